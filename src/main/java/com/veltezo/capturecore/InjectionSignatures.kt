package com.veltezo.capturecore

/** Package names and module-name fragments that AntiInjection looks for. */
object InjectionSignatures {
    /** App cloners / virtual environments that run another app inside their own process. */
    val VIRTUAL_SPACE_HOSTS = listOf(
        "com.lbe.parallel.intl",
        "com.excelliance.dualaid",
        "com.ludashi.dualspace",
        "io.va.exposed",
    )

    /** Hooking frameworks and their managers. */
    val INJECTION_TOOL_PACKAGES = listOf(
        "de.robv.android.xposed.installer",
        "org.lsposed.manager",
        "org.meowcat.edxposed.manager",
        "com.saurik.substrate",
    )

    /** Root managers. */
    val ROOT_PACKAGES = listOf(
        "com.topjohnwu.magisk",
        "eu.chainfire.supersu",
        "com.noshufou.android.su",
        "com.koushikdutta.superuser",
        "me.weishu.kernelsu",
    )

    /** Virtual-camera apps that replace the camera feed. */
    val VCAM_PACKAGES = listOf(
        "com.example.vcam",
    )

    /** Fragments of Magisk/Xposed module directory names that fake the camera. */
    val MODULE_HINTS = listOf("vcam", "virtualcam", "virtual_camera", "fakecam", "camerahook")
}
