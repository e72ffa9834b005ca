/*
 * Runs a set of tamper and environment checks and collects their findings in one ordered flag map,
 * returned with a hard-failure boolean. When the native library is available, scan first decodes
 * its space-separated key=value report. It then runs Kotlin checks on the signing certificate,
 * data directory, installed packages, exposure statistics, front camera, module directory, frame
 * size and timing, and the encoder, and finally scores device risk. Every check writes into the
 * same LinkedHashMap, and the chk_ summaries and deviceRisk read keys written earlier, so the call
 * order inside scan matters. The caller fills Probe with measured frame data and a file-descriptor
 * baseline from snapshotFds taken beforehand.
 */
package com.veltezo.capturecore

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecList
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.Calendar
import java.util.LinkedHashSet

/**
 * 위변조 방지 — SDK 내장.
 * Native 엔진(JNI)이 우선 경로이며, 로드되지 않으면 native_unavailable 플래그만 남기고 나머지 검사를 수행.
 */
object AntiInjection {
    /**
     * When non-null this set fully replaces the BuildConfig list, and an empty set makes the
     * signature check skip. Entries are compared as given against uppercase, separator-free hex
     * digests, so they must be in that form. Volatile makes a write on one thread visible to a
     * later scan on another.
     */
    @Volatile var expectedSigningOverride: Set<String>? = null

    /**
     * Yields "err" if the native call throws and "n/a" when the native library is not available.
     */
    fun version(): String = if (AntiInjectionNative.available)
        runCatching { AntiInjectionNative.nativeVersion() }.getOrDefault("err") else "n/a"

    /**
     * Returns an empty array when the native library is unavailable or the call fails, and an
     * empty baseline makes scan skip the new-descriptor count.
     */
    fun snapshotFds(): LongArray =
        if (AntiInjectionNative.available) runCatching { AntiInjectionNative.nativeFdSnapshot() }.getOrElse { LongArray(0) }
        else LongArray(0)

    /**
     * With the defaults every probe-based check is skipped: zero width or height skips the
     * resolution check, and fewer than five intervals or exposures skip the timing and sensor
     * statistics. A targetFps of 30 means an expected interval of about 33.3 ms.
     */
    data class Probe(
        val baselineFds: LongArray = LongArray(0),
        val frameWidth: Int = 0,
        val frameHeight: Int = 0,
        val frameDtMs: DoubleArray = DoubleArray(0),
        val exposureSeq: List<Long> = emptyList(),
        val targetFps: Float = 30f,
    )

    fun scan(ctx: Context, probe: Probe): IntegrityResult {
        val flags = LinkedHashMap<String, Any>()
        var hard = false

        if (AntiInjectionNative.available) {
            try {
                val m = parseScan(AntiInjectionNative.nativeScan())
                // H 비트는 하드 실패, A 비트는 참고 플래그
                val h = m["H"]?.toLongOrNull(16) ?: 0L
                // A missing key or non-hex value becomes 0 and sets nothing. For example H=5 sets
                // bits 1 and 4, giving frida_file and frida_thread and a hard failure.
                val a = m["A"]?.toLongOrNull(16) ?: 0L
                if ((h and 1L) != 0L) { flags["frida_file"] = true; hard = true }
                if ((h and 2L) != 0L) { flags["hook_maps"] = m["hook"] ?: ""; hard = true }
                if ((h and 4L) != 0L) { flags["frida_thread"] = true; hard = true }
                if ((a and 0x100L) != 0L) flags["frida_port_listen"] = true
                if ((a and 0x200L) != 0L) flags["tracer_attached"] = true
                if ((a and 0x400L) != 0L) flags["root_detected"] = m["root"] ?: ""
                if ((a and 0x800L) != 0L) flags["emulator"] = m["emu"] ?: ""
                // New descriptors are counted only against a non-empty baseline, and only a
                // positive count is recorded.
                if (probe.baselineFds.isNotEmpty()) {
                    val n = AntiInjectionNative.nativeFdNewCount(probe.baselineFds)
                    if (n > 0) flags["fd_new_ipc_count"] = n
                }
            } catch (_: Throwable) {
                flags["native_scan_error"] = true
            }
        } else {
            flags["native_unavailable"] = true
        }

        // These calls run in order because deviceRisk and the summaries below only see keys
        // already in the map.
        if (signatureMismatch(ctx, flags)) hard = true
        if (antiCloning(ctx, flags)) hard = true
        sensorAuthenticity(probe.exposureSeq, flags)
        if (cameraIntegrity(ctx, flags)) hard = true
        resolutionConformance(probe, flags)
        jitter(probe, flags)
        codecFingerprint(flags)
        deviceRisk(ctx, flags)

        // The frida_ prefix also matches the advisory frida_port_listen, so that flag alone marks
        // chk_frida as detected.
        flags["chk_frida"] = chk(flags.keys.any { it.startsWith("frida_") })
        flags["chk_hook"] = chk("hook_maps" in flags)
        flags["chk_tracer"] = chk("tracer_attached" in flags)
        flags["chk_root"] = chk("root_detected" in flags || "root_manager" in flags)
        flags["chk_emulator"] = chk("emulator" in flags)
        flags["chk_vcam"] = chk("vcam_package" in flags || "magisk_vcam_module" in flags)
        flags["chk_injection_tool"] = chk("injection_tool_present" in flags || "virtual_space_host" in flags)
        flags["chk_clone"] = chk("cloned_data_dir" in flags)
        // A mismatch outranks a skipped or failed check, and "정상" is reported only when neither
        // key is present.
        flags["chk_signature"] = when {
            "signature_mismatch" in flags -> "불일치"
            "signature_check_skipped" in flags || "signature_check_error" in flags -> "미검증"
            else -> "정상"
        }
        flags["chk_native_core"] = if (AntiInjectionNative.available) "활성" else "미가용"
        return IntegrityResult(hard, flags)
    }

    private fun chk(hit: Boolean) = if (hit) "감지" else "정상"

    /**
     * Splits on single spaces and keeps tokens whose '=' is not the first character, so the value
     * may itself contain '='. A later duplicate key overwrites an earlier one. For example "H=3
     * hook=lib.so x" gives {H=3, hook=lib.so}.
     */
    private fun parseScan(s: String): Map<String, String> {
        val m = HashMap<String, String>()
        for (tok in s.split(' ')) {
            val i = tok.indexOf('='); if (i > 0) m[tok.substring(0, i)] = tok.substring(i + 1)
        }
        return m
    }

    private fun getExpectedSigning(): Set<String> {
        // The BuildConfig value is a comma list that is trimmed, uppercased and stripped of
        // blanks. signatureMismatch calls this again for each current certificate.
        return expectedSigningOverride ?: BuildConfig.EXPECTED_SIGNING_SHA256.split(",").map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toSet()
    }

    /**
     * Returns true only for a definite mismatch. An empty set of current digests or any exception
     * is recorded as a check error and does not fail hard.
     */
    private fun signatureMismatch(ctx: Context, flags: LinkedHashMap<String, Any>): Boolean {
        if (getExpectedSigning().isEmpty()) { flags["signature_check_skipped"] = true; return false }
        return try {
            val cur = currentSigningSha256(ctx)
            when {
                cur.isEmpty() -> { flags["signature_check_error"] = true; false }
                // A single current certificate found in the expected set is enough to pass.
                cur.none { it in getExpectedSigning() } -> { flags["signature_mismatch"] = true; true }
                else -> false
            }
        } catch (_: Exception) { flags["signature_check_error"] = true; false }
    }

    private fun currentSigningSha256(ctx: Context): Set<String> {
        val pm = ctx.packageManager; val pkg = ctx.packageName
        val md = MessageDigest.getInstance("SHA-256"); val out = LinkedHashSet<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            val si: SigningInfo = info.signingInfo ?: return emptySet()
            // With several signers only the APK content signers are hashed. Otherwise the whole
            // signing history is hashed, so a certificate from before rotation can still match.
            val certs = if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
            // MessageDigest.digest resets the instance after each call, which lets one md hash
            // every certificate.
            certs?.forEach { out.add(hex(md.digest(it.toByteArray()))) }
        } else {
            @Suppress("DEPRECATION") val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION") info.signatures?.forEach { out.add(hex(md.digest(it.toByteArray()))) }
        }
        return out
    }

    /**
     * Writes two uppercase hex characters per byte with no separators, so a SHA-256 digest becomes
     * 64 characters.
     */
    private fun hex(b: ByteArray): String = buildString { for (x in b) append("%02X".format(x)) }

    private fun antiCloning(ctx: Context, flags: LinkedHashMap<String, Any>): Boolean {
        var hard = false
        try {
            val pkg = ctx.packageName
            val dataDir = ctx.applicationInfo.dataDir ?: ""
            val canonical = File(dataDir).canonicalPath
            // Accepts /data/data/<pkg> or /data/user/<n>/<pkg>, optionally followed by a subpath,
            // after the path is resolved canonically. /data/user/10/<pkg> passes, while any other
            // prefix fails.
            val ok = Regex("^/data/(data|user/\\d+)/" + Regex.escape(pkg) + "(/.*)?$").matches(canonical)
            if (!ok) {
                flags["abnormal_data_dir"] = canonical
                // It fails hard only when the path lacks the "/<pkg>" segment entirely. A
                // nonstandard path that still contains it is recorded only as abnormal_data_dir.
                if (!canonical.contains("/$pkg")) { flags["cloned_data_dir"] = true; hard = true }
            }
        } catch (_: Exception) { flags["data_dir_check_error"] = true }

        try { val uid = android.os.Process.myUid(); flags["uid"] = uid
            // A uid below the first application uid is recorded but does not fail hard.
            if (uid < android.os.Process.FIRST_APPLICATION_UID) flags["abnormal_uid"] = true } catch (_: Exception) {}

        try {
            val pm = ctx.packageManager
            // Each list keeps only the installed names and stores them comma-joined. An exception
            // here skips the remaining lists.
            val hosts = InjectionSignatures.VIRTUAL_SPACE_HOSTS.filter { isInstalled(pm, it) }
            if (hosts.isNotEmpty()) flags["virtual_space_host"] = hosts.joinToString(",")
            val tools = InjectionSignatures.INJECTION_TOOL_PACKAGES.filter { isInstalled(pm, it) }
            if (tools.isNotEmpty()) flags["injection_tool_present"] = tools.joinToString(",")
            val roots = InjectionSignatures.ROOT_PACKAGES.filter { isInstalled(pm, it) }
            if (roots.isNotEmpty()) flags["root_manager"] = roots.joinToString(",")
            val vcams = InjectionSignatures.VCAM_PACKAGES.filter { isInstalled(pm, it) }
            if (vcams.isNotEmpty()) flags["vcam_package"] = vcams.joinToString(",")
        } catch (_: Exception) {}

        try {
            // cmdline holds NUL-separated arguments, and the first is the process name. startsWith
            // lets secondary processes named "<pkg>:suffix" pass.
            val procName = File("/proc/self/cmdline").readText().substringBefore('\u0000').trim()
            if (procName.isNotEmpty() && !procName.startsWith(ctx.packageName))
                flags["proc_name_mismatch"] = procName
        } catch (_: Exception) {}
        return hard
    }

    /**
     * Any exception from the lookup, including a not-found error, counts as not installed.
     */
    private fun isInstalled(pm: PackageManager, p: String): Boolean = try {
        pm.getPackageInfo(p, 0); true } catch (_: Exception) { false }

    /**
     * Computes the coefficient of variation of the exposure values with population variance. Its
     * score is cv/0.01, clamped to the range 0 to 1. For example, a mean of 1000 with a deviation
     * of 5 gives cv 0.005 and a score of "0.50". A cv below 0.0015 is flagged as dead statistics.
     */
    private fun sensorAuthenticity(expSeq: List<Long>, flags: LinkedHashMap<String, Any>) {
        if (expSeq.size < 5) return
        val mean = expSeq.average()
        if (mean <= 0) return
        val v = expSeq.sumOf { (it - mean) * (it - mean) } / expSeq.size
        val cv = Math.sqrt(v) / mean
        flags["sensor_authenticity"] = "%.2f".format((cv / 0.01).coerceIn(0.0, 1.0))
        if (cv < 0.0015) flags["sensor_stats_dead"] = true
    }

    /**
     * Only a matching module directory fails hard here. With several front cameras front_hw_level
     * keeps the last one read, and a single LEGACY front camera is enough to set
     * front_camera_legacy.
     */
    private fun cameraIntegrity(ctx: Context, flags: LinkedHashMap<String, Any>): Boolean {
        var hard = false
        try {
            val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            var hasFront = false
            for (id in cm.cameraIdList) {
                val ch = cm.getCameraCharacteristics(id)
                if (ch.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    hasFront = true
                    val lvl = ch.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                    flags["front_hw_level"] = hwLevel(lvl)
                    if (lvl == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                        flags["front_camera_legacy"] = true
                }
            }
            if (!hasFront) flags["no_front_camera"] = true
        } catch (_: Exception) {}

        try {
            val mod = File("/data/adb/modules")
            if (mod.isDirectory) {
                // Takes the first entry whose name contains any hint, ignoring case.
                val f = mod.listFiles()?.firstOrNull { child ->
                    InjectionSignatures.MODULE_HINTS.any { child.name.contains(it, true) }
                }
                if (f != null) { flags["magisk_vcam_module"] = f.name; hard = true }
            }
        } catch (_: Exception) {}
        return hard
    }

    /**
     * A null or unlisted level maps to "UNKNOWN".
     */
    private fun hwLevel(l: Int?) = when (l) {
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
        else -> "UNKNOWN"
    }

    private fun resolutionConformance(probe: Probe, flags: LinkedHashMap<String, Any>) {
        val w = probe.frameWidth; val h = probe.frameHeight
        if (w <= 0 || h <= 0) return
        flags["frame_resolution"] = "${w}x${h}"
        // The check ignores orientation: 720x1280 and 1280x720 both pass, while 1920x1080 is
        // flagged.
        if (maxOf(w, h) != 1280 || minOf(w, h) != 720) flags["resolution_mismatch"] = true
    }

    private fun jitter(probe: Probe, flags: LinkedHashMap<String, Any>) {
        val dts = probe.frameDtMs
        if (dts.size < 5) return
        val mean = dts.average()
        val cv = (dts.sumOf { (it - mean) * (it - mean) } / dts.size)
            .let { Math.sqrt(it) } / (1e-6 + mean)
        flags["frame_dt_mean_ms"] = "%.1f".format(mean)
        flags["frame_dt_cv"] = "%.3f".format(cv)
        val exp = 1000.0 / probe.targetFps
        // With targetFps 30 the expected interval is 33.3 ms, so a mean outside 13.3 to 83.3 ms is
        // flagged.
        if (mean > 0 && (mean < 0.4 * exp || mean > 2.5 * exp)) flags["framerate_mismatch"] = true
        // Near-constant intervals count only with more than ten samples.
        if (cv < 0.005 && dts.size > 10) flags["suspiciously_uniform"] = true
        val measFps = if (mean > 0) 1000.0 / mean else 0.0
        flags["measured_fps"] = "%.1f".format(measFps)
        // At a 30 fps target, underrun means below 15 fps, which is a mean above about 66.7 ms. A
        // zero mean gives 0 fps and is always flagged.
        if (measFps < probe.targetFps * 0.5) flags["fps_underrun"] = true
    }

    /**
     * Stops at the first hardware AVC encoder. If none is found, the last AVC encoder seen is
     * reported with one strike, and "none" also scores one strike. If listing the codecs fails, no
     * encoder is recorded and strikes are set to 0.
     */
    private fun codecFingerprint(flags: LinkedHashMap<String, Any>) {
        try {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            var name = ""; var hw = false
            for (info in list.codecInfos) {
                if (!info.isEncoder) continue
                if (info.supportedTypes.any { it.equals("video/avc", true) }) {
                    name = info.name
                    // Before Q, hardware support is inferred from the name: software-style
                    // prefixes and names containing "sw" count as software.
                    hw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isHardwareAccelerated
                    else !(info.name.startsWith("OMX.google") || info.name.contains("sw", true) || info.name.startsWith("c2.android"))
                    if (hw) break
                }
            }
            flags["codec_encoder"] = name.ifEmpty { "none" }
            flags["codec_strikes"] = if (name.isNotEmpty() && hw) 0 else 1
        } catch (_: Throwable) { flags["codec_strikes"] = 0 }
    }

    /**
     * Adds fixed weights for keys already in the map and clamps the sum to 1. The weights can
     * total 2.2. For example, root plus ADB enabled gives 0.43.
     */
    private fun deviceRisk(ctx: Context, flags: LinkedHashMap<String, Any>) {
        var r = 0.0
        if ("root_detected" in flags || "root_manager" in flags) r += 0.35
        if ("emulator" in flags) r += 0.3
        if (flags.keys.any { it.startsWith("frida_") } || "hook_maps" in flags || "tracer_attached" in flags) r += 0.4
        if ("signature_mismatch" in flags) r += 0.3
        if ("cloned_data_dir" in flags || "virtual_space_host" in flags || "injection_tool_present" in flags) r += 0.25
        if ("vcam_package" in flags || "magisk_vcam_module" in flags) r += 0.25
        if ("front_camera_legacy" in flags) r += 0.1
        try {
            val cr = ctx.contentResolver
            if (android.provider.Settings.Global.getInt(cr, android.provider.Settings.Global.ADB_ENABLED, 0) == 1) r += 0.08
            if (android.provider.Settings.Global.getInt(cr, android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) r += 0.05
        } catch (_: Exception) {}
        try {
            val p = Build.VERSION.SECURITY_PATCH
            // Expects SECURITY_PATCH to be in YYYY-MM-DD form. A shorter string makes substring
            // throw, which skips patch scoring.
            val py = p.take(4).toIntOrNull(); val pm = p.substring(5, 7).toIntOrNull()
            if (py != null && pm != null) {
                val cal = Calendar.getInstance()
                // Calendar.MONTH counts from zero, hence the +1. A patch from month 3 checked in
                // month 8 of the next year gives 12+5=17 months, which adds 0.06.
                val months = (cal.get(Calendar.YEAR) - py) * 12 + (cal.get(Calendar.MONTH) + 1 - pm)
                flags["security_patch_age_mo"] = months
                if (months >= 18) r += 0.12 else if (months >= 9) r += 0.06
            }
        } catch (_: Exception) {}
        flags["device_risk"] = "%.2f".format(r.coerceIn(0.0, 1.0))
    }
}
