/*
 * libanti_injection: the native checks behind AntiInjectionNative.
 * nativeScan reads the file system and /proc as on an Android device and reports
 * "H=<hex> A=<hex> hook=<lib> root=<path> emu=<path>":
 *   H (hard) 1 frida file, 2 hooking library mapped, 4 frida thread;
 *   A (advisory) 0x100 frida port listening, 0x200 tracer attached, 0x400 root, 0x800 emulator.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define VERSION "anti_injection/1.0"

static const char *FRIDA_FILES[] = {"/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server",
    "/system/bin/frida-server", "/system/xbin/frida-server", "/sdcard/frida-gadget.so", NULL};
static const char *HOOK_LIBS[] = {"frida", "gadget", "xposed", "substrate", "lsposed", "riru", "zygisk", NULL};
static const char *FRIDA_THREADS[] = {"gum-js-loop", "gmain", "gdbus", "pool-frida", NULL};
static const char *SU_PATHS[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
    "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/data/adb/magisk", "/sbin/.magisk", NULL};
static const char *EMU_PATHS[] = {"/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud", "/sys/qemu_trace",
    "/system/bin/qemu-props", "/system/lib/libc_malloc_debug_qemu.so", NULL};

static const char *first_existing(const char **paths) {
    struct stat st;
    for (; *paths; paths++) if (stat(*paths, &st) == 0) return *paths;
    return NULL;
}

static const char *contains_any(const char *s, const char **needles) {
    for (; *needles; needles++) if (strstr(s, *needles)) return *needles;
    return NULL;
}

/* First mapped file whose path names a hooking library; its file name goes to out. */
static int hook_in_maps(char *out, size_t cap) {
    FILE *f = fopen("/proc/self/maps", "r");
    if (!f) return 0;
    char line[1024];
    int found = 0;
    while (!found && fgets(line, sizeof line, f)) {
        char *path = strchr(line, '/');
        if (!path) continue;
        path[strcspn(path, "\n")] = 0;
        const char *name = strrchr(path, '/') + 1;
        if (contains_any(name, HOOK_LIBS)) { snprintf(out, cap, "%s", name); found = 1; }
    }
    fclose(f);
    return found;
}

static int frida_thread(void) {
    DIR *d = opendir("/proc/self/task");
    if (!d) return 0;
    struct dirent *e;
    int found = 0;
    while (!found && (e = readdir(d))) {
        if (e->d_name[0] == '.') continue;
        char path[300], comm[64] = {0};
        snprintf(path, sizeof path, "/proc/self/task/%s/comm", e->d_name);
        FILE *f = fopen(path, "r");
        if (!f) continue;
        if (fgets(comm, sizeof comm, f)) {
            comm[strcspn(comm, "\n")] = 0;
            for (const char **t = FRIDA_THREADS; *t; t++) if (strcmp(comm, *t) == 0) found = 1;
        }
        fclose(f);
    }
    closedir(d);
    return found;
}

/* Frida's default port 27042 (0x69A2) in state LISTEN (0A). */
static int frida_port(void) {
    const char *tables[] = {"/proc/net/tcp", "/proc/net/tcp6"};
    int found = 0;
    for (int t = 0; t < 2 && !found; t++) {
        FILE *f = fopen(tables[t], "r");
        if (!f) continue;
        char line[512];
        while (!found && fgets(line, sizeof line, f)) {
            char local[128], remote[128], state[8];
            if (sscanf(line, " %*d: %127s %127s %7s", local, remote, state) != 3) continue;
            char *port = strrchr(local, ':');
            if (port && strcmp(port + 1, "69A2") == 0 && strcmp(state, "0A") == 0) found = 1;
        }
        fclose(f);
    }
    return found;
}

static int tracer_attached(void) {
    FILE *f = fopen("/proc/self/status", "r");
    if (!f) return 0;
    char line[256];
    int pid = 0;
    while (fgets(line, sizeof line, f)) if (sscanf(line, "TracerPid: %d", &pid) == 1) break;
    fclose(f);
    return pid != 0;
}

JNIEXPORT jstring JNICALL Java_com_veltezo_capturecore_AntiInjectionNative_nativeVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jstring JNICALL Java_com_veltezo_capturecore_AntiInjectionNative_nativeScan(JNIEnv *env, jobject thiz) {
    unsigned h = 0, a = 0;
    char hook[256] = "";
    if (first_existing(FRIDA_FILES)) h |= 1;
    if (hook_in_maps(hook, sizeof hook)) h |= 2;
    if (frida_thread()) h |= 4;
    if (frida_port()) a |= 0x100;
    if (tracer_attached()) a |= 0x200;
    const char *root = first_existing(SU_PATHS), *emu = first_existing(EMU_PATHS);
    if (root) a |= 0x400;
    if (emu) a |= 0x800;
    char report[1024];
    snprintf(report, sizeof report, "H=%x A=%x hook=%s root=%s emu=%s", h, a, hook, root ? root : "", emu ? emu : "");
    return (*env)->NewStringUTF(env, report);
}

/* One key per open descriptor: its number and the inode it points at, so a reused number is new. */
static int fd_keys(jlong *keys, int cap, int ipc_only) {
    DIR *d = opendir("/proc/self/fd");
    if (!d) return 0;
    struct dirent *e;
    int n = 0;
    while ((e = readdir(d)) && n < cap) {
        if (e->d_name[0] == '.') continue;
        char path[300], target[256];
        struct stat st;
        snprintf(path, sizeof path, "/proc/self/fd/%s", e->d_name);
        ssize_t len = readlink(path, target, sizeof target - 1);
        if (len < 0 || stat(path, &st) != 0) continue;
        target[len] = 0;
        if (ipc_only && strncmp(target, "socket:", 7) && strncmp(target, "pipe:", 5) && strncmp(target, "anon_inode:", 11))
            continue;
        keys[n++] = ((jlong) atoi(e->d_name) << 32) | (jlong) (st.st_ino & 0xffffffffu);
    }
    closedir(d);
    return n;
}

#define MAX_FDS 65536

JNIEXPORT jlongArray JNICALL Java_com_veltezo_capturecore_AntiInjectionNative_nativeFdSnapshot(JNIEnv *env, jobject thiz) {
    jlong *keys = malloc(sizeof(jlong) * MAX_FDS);
    int n = keys ? fd_keys(keys, MAX_FDS, 0) : 0;
    jlongArray arr = (*env)->NewLongArray(env, n);
    if (arr && n) (*env)->SetLongArrayRegion(env, arr, 0, n, keys);
    free(keys);
    return arr;
}

JNIEXPORT jint JNICALL Java_com_veltezo_capturecore_AntiInjectionNative_nativeFdNewCount(JNIEnv *env, jobject thiz, jlongArray baseline) {
    jsize nb = (*env)->GetArrayLength(env, baseline);
    jlong *base = (*env)->GetLongArrayElements(env, baseline, NULL);
    jlong *keys = malloc(sizeof(jlong) * MAX_FDS);
    int n = keys ? fd_keys(keys, MAX_FDS, 1) : 0, count = 0;
    for (int i = 0; i < n; i++) {
        int seen = 0;
        for (jsize j = 0; j < nb && !seen; j++) seen = base[j] == keys[i];
        if (!seen) count++;
    }
    free(keys);
    (*env)->ReleaseLongArrayElements(env, baseline, base, JNI_ABORT);
    return count;
}
