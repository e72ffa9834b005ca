/*
 * Runs AntiInjection.scan against conditions created inside the test process. These are new
 * sockets after a descriptor snapshot, a loopback listener, a mapped library file, a named thread,
 * installed packages, a signing certificate and frame timing data. Each case reads the
 * string-keyed flags map and the hard verdict that the scan returns. Probe carries the optional
 * inputs: a descriptor baseline, frame size, frame gaps and exposures.
 */
package com.veltezo.capturecore

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.channels.FileChannel
import java.util.concurrent.CountDownLatch

/** AntiInjection.scan with the native libanti_injection and its Java checks. */
@RunWith(RobolectricTestRunner::class)
class AntiInjectionTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The signing override is global, so it is cleared after each test to keep it from reaching
     * the next one.
     */
    @After fun clearOverride() { AntiInjection.expectedSigningOverride = null }

    @Test fun nativeCoreRunsAndCountsNewSockets() {
        assertEquals("anti_injection/1.0", AntiInjection.version())
        // The descriptor snapshot is taken before the server socket opens, so the socket counts as
        // new.
        val baseline = AntiInjection.snapshotFds()
        assertTrue(baseline.isNotEmpty())
        ServerSocket(0).use {
            val r = AntiInjection.scan(app, AntiInjection.Probe(baselineFds = baseline))
            // The native-core flag is set, no scan error is reported, and at least one new IPC
            // descriptor is counted.
            assertEquals("활성", r.flags["chk_native_core"])
            assertFalse(r.flags.containsKey("native_scan_error"))
            assertTrue(r.flags["fd_new_ipc_count"] as Int >= 1)
        }
    }

    @Test fun reportBitsBecomeFlags() {
        // Frida's port listening is advisory; its thread and a mapped gadget library are hard.
        ServerSocket(27042, 1, InetAddress.getLoopbackAddress()).use {
            val port = AntiInjection.scan(app, AntiInjection.Probe())
            assertEquals(true, port.flags["frida_port_listen"])
            assertEquals("감지", port.flags["chk_frida"])
            // This listener alone raises a flag but leaves hard false.
            assertFalse(port.hard)
        }
        val lib = tmp.newFile("frida-gadget-test.so").apply { writeBytes(ByteArray(4096)) }
        // The file is mapped read-only so that its name appears among the process's mappings
        // during the next scan.
        val map = FileChannel.open(lib.toPath()).use { it.map(FileChannel.MapMode.READ_ONLY, 0, 4096) }
        val hooked = AntiInjection.scan(app, AntiInjection.Probe())
        assertEquals("frida-gadget-test.so", hooked.flags["hook_maps"])
        assertEquals("감지", hooked.flags["chk_hook"])
        assertTrue(hooked.hard)
        // Using the buffer after the scan keeps the mapping reachable until the scan has read it.
        assertTrue(map.capacity() > 0)
        // started ensures the named thread is running before the scan, and release lets it end
        // afterwards so join returns.
        val release = CountDownLatch(1)
        val started = CountDownLatch(1)
        val t = Thread({ started.countDown(); release.await() }, "gum-js-loop").apply { start() }
        started.await()
        try {
            assertEquals(true, AntiInjection.scan(app, AntiInjection.Probe()).flags["frida_thread"])
        } finally { release.countDown(); t.join() }
    }

    @Test fun installedToolsAndSignatureAreChecked() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        // Two packages are installed; the first is reported as the root manager, and the vcam
        // check is also expected to fire.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.vcam" })
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3, 4)))) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        // The override replaces the expected certificate digests, so "00" cannot match, and the
        // mismatch makes the result hard.
        AntiInjection.expectedSigningOverride = setOf("00")
        val r = AntiInjection.scan(app, AntiInjection.Probe())
        assertEquals("com.topjohnwu.magisk", r.flags["root_manager"])
        assertEquals("감지", r.flags["chk_root"])
        assertEquals("감지", r.flags["chk_vcam"])
        assertEquals("불일치", r.flags["chk_signature"])
        assertTrue(r.hard)
        // SHA-256 of the certificate bytes 01 02 03 04.
        AntiInjection.expectedSigningOverride = setOf("9F64A747E1B97F131FABB6B447296C9B6F0201E79FB3C5356E6C77E89B6A806A")
        assertEquals("정상", AntiInjection.scan(app, AntiInjection.Probe()).flags["chk_signature"])
    }

    @Test fun frameTimingResolutionAndExposureAreJudged() {
        val r = AntiInjection.scan(app, AntiInjection.Probe(frameWidth = 640, frameHeight = 480,
            frameDtMs = DoubleArray(20) { 33.3 }, exposureSeq = List(10) { 10_000_000L }))
        assertEquals(true, r.flags["resolution_mismatch"])
        assertEquals(true, r.flags["suspiciously_uniform"])
        assertEquals(true, r.flags["sensor_stats_dead"])
        assertFalse(r.flags.containsKey("fps_underrun"))
        val slow = AntiInjection.scan(app, AntiInjection.Probe(frameWidth = 720, frameHeight = 1280,
            frameDtMs = DoubleArray(20) { if (it % 2 == 0) 90.0 else 110.0 }))
        assertEquals(true, slow.flags["fps_underrun"])
        assertEquals(true, slow.flags["framerate_mismatch"])
        assertFalse(slow.flags.containsKey("resolution_mismatch"))
    }
}
