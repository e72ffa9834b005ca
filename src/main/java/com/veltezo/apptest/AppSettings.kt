/*
 * Each property reads the private "app_settings" SharedPreferences store on every get and writes
 * it with apply() on every set, so nothing is cached in the object and separate instances share
 * one store. Boolean and Int settings go through the flag and number delegates, which bind a key
 * and its default, while the two strings and the Float are spelled out by hand. A missing key
 * yields the default given beside it.
 */
package com.veltezo.apptest

import android.content.Context

/** The app's settings, read from and written straight to SharedPreferences. */
class AppSettings(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * getString with a null default lets the elvis supply the build's default URL whenever the key
     * has never been written.
     */
    var serverUrl: String
        get() = prefs.getString("serverUrl", null) ?: BuildConfig.DEFAULT_SERVER_URL
        set(v) = prefs.edit().putString("serverUrl", v).apply()
    var labelDefault: String
        get() = prefs.getString("labelDefault", null) ?: "real"
        set(v) = prefs.edit().putString("labelDefault", v).apply()
    /**
     * The key strings match the property names, so renaming a property without its key keeps
     * reading the old stored value.
     */
    var uploadEnabled by flag("uploadEnabled", false)
    var activeLightEnabled by flag("activeLightEnabled", true)
    var recordVideo by flag("recordVideo", false)
    var lockExposure by flag("lockExposure", true)
    var landmarksShow by flag("landmarksShow", true)
    var poseShow by flag("poseShow", true)
    var mirror by flag("mirror", true)
    var securityShow by flag("securityShow", true)
    var blurDetect by flag("blurDetect", false)
    var rawDng by flag("rawDng", false)
    var torchAssist by flag("torchAssist", false)
    var debugOverlay by flag("debugOverlay", false)
    var minFaceSize by number("minFaceSize", 120)
    var poseThreshold by number("poseThreshold", 15)
    var detectMaxEdge by number("detectMaxEdge", 512)
    var detectInterval by number("detectInterval", 2)
    /**
     * Compared in CaptureActivity against the per-frame sharpness score; a score below it counts
     * as blurred.
     */
    var blurThreshold: Float
        get() = prefs.getFloat("blurThreshold", 0.10f)
        set(v) = prefs.edit().putFloat("blurThreshold", v).apply()

    /**
     * Returns a fresh delegate per property; thisRef and property are ignored, so the key alone
     * selects the stored value.
     */
    private fun flag(key: String, def: Boolean) = object : kotlin.properties.ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = prefs.getBoolean(key, def)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * The Int counterpart of flag, with the same key-only lookup and apply() writes.
     */
    private fun number(key: String, def: Int) = object : kotlin.properties.ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = prefs.getInt(key, def)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Int) =
            prefs.edit().putInt(key, value).apply()
    }
}
