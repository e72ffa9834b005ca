/*
 * Records accelerometer, gyroscope, rotation vector and light readings on one clock, milliseconds
 * of elapsedRealtime since start(), and turns them into a JSON summary. start() registers this
 * object for every sensor the device has, onSensorChanged appends timestamped samples to
 * per-sensor lists, and stop() unregisters it. Each motion list is guarded by locking on the list
 * itself, so toJson can copy the lists while events still arrive. It then computes magnitude
 * statistics and thinned sample arrays from those copies. Light is kept only as a running sum and
 * count.
 */
package com.veltezo.apptest

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thu accelerometer + gyro + rotation vector + cảm biến ánh sáng song song CÙNG
 * dòng thời gian (elapsedRealtime ms, tính từ start()) trong suốt phiên.
 * Mỗi cảm biến chuyển động giữ tối đa 6000 mẫu.
 */
class MotionCollector(ctx: Context) : SensorEventListener {
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accelSensor = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyroSensor = sm?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val rotSensor = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val lightSensor = sm?.getDefaultSensor(Sensor.TYPE_LIGHT)
    private val accel = ArrayList<Sample>()
    private val gyro = ArrayList<Sample>()
    private val orient = ArrayList<Sample>()   // rotation vector (x,y,z)
    private var t0 = 0L
    @Volatile private var running = false
    @Volatile private var luxSum = 0.0
    @Volatile private var luxCount = 0
    @Volatile private var luxLast: Float = Float.NaN

    private data class Sample(val tMs: Long, val x: Float, val y: Float, val z: Float)

    /**
     * Only the accelerometer or gyroscope decides support; a device with just a rotation or light
     * sensor reports false, and toJson then writes the state unsupported.
     */
    val supported: Boolean get() = accelSensor != null || gyroSensor != null
    val lightSupported: Boolean get() = lightSensor != null

    /** Lux trung bình phiên, null nếu chưa có mẫu ánh sáng */
    fun ambientLux(): Double? = if (luxCount > 0) luxSum / luxCount else null

    fun start() {
        // A missing SensorManager makes start a no-op, and the running check stops a second call
        // from registering the listeners twice.
        if (sm == null || running) return
        running = true
        // Every sample time is measured from this instant.
        t0 = SystemClock.elapsedRealtime()
        accelSensor?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        gyroSensor?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        rotSensor?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        // Light uses the slower NORMAL rate, while the three motion sensors use GAME.
        lightSensor?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    fun stop() {
        if (!running) return
        running = false
        // One call removes this listener from all the sensors it was registered for.
        try { sm?.unregisterListener(this) } catch (_: Exception) {}
    }

    override fun onSensorChanged(e: SensorEvent) {
        // Events that are already queued when stop runs are dropped here.
        if (!running) return
        val t = SystemClock.elapsedRealtime() - t0
        when (e.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> if (e.values.size >= 3)
                // Each motion list stops growing at 6000 samples; later events are ignored rather
                // than replacing old ones.
                synchronized(accel) { if (accel.size < 6000) accel.add(Sample(t, e.values[0], e.values[1], e.values[2])) }
            Sensor.TYPE_GYROSCOPE -> if (e.values.size >= 3)
                synchronized(gyro) { if (gyro.size < 6000) gyro.add(Sample(t, e.values[0], e.values[1], e.values[2])) }
            Sensor.TYPE_LIGHT -> { luxLast = e.values[0]; luxSum += e.values[0]; luxCount++ }
            Sensor.TYPE_ROTATION_VECTOR -> if (e.values.size >= 3)   // x,y,z = vector; w ngầm = cos(θ/2)
                synchronized(orient) { if (orient.size < 6000) orient.add(Sample(t, e.values[0], e.values[1], e.values[2])) }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun toJson(): JSONObject {
        val a: List<Sample>; val g: List<Sample>; val o: List<Sample>
        synchronized(accel) { a = accel.toList() }
        synchronized(gyro) { g = gyro.toList() }
        synchronized(orient) { o = orient.toList() }
        // Duration is the last accelerometer time, else the last gyroscope time, else 0.
        val durMs = a.lastOrNull()?.tMs ?: g.lastOrNull()?.tMs ?: 0L
        return JSONObject().apply {
            put("supported", supported)
            put("state", if (supported) "granted" else "unsupported")
            put("durationMs", durMs)
            put("nAccel", a.size); put("nGyro", g.size); put("nOrient", o.size)
            put("accelMag", magStats(a))
            put("gyroMag", magStats(g))
            put("accel", downsample(a, 120))
            put("gyro", downsample(g, 120))
            // rotation vector (x,y,z)
            put("orient", downsample(o, 120))
        }
    }

    private fun mag(s: Sample) = Math.sqrt((s.x * s.x + s.y * s.y + s.z * s.z).toDouble())

    private fun magStats(list: List<Sample>): JSONObject {
        // An empty list gives zeros instead of the NaN from average() or the exception from max().
        if (list.isEmpty()) return JSONObject().apply { put("mean", 0.0); put("std", 0.0); put("max", 0.0) }
        val m = list.map { mag(it) }
        val mean = m.average()
        // Divides by n, so this is the population standard deviation: magnitudes 1 and 3 give mean
        // 2 and std 1.
        val variance = m.sumOf { (it - mean) * (it - mean) } / m.size
        return JSONObject().apply { put("mean", mean); put("std", Math.sqrt(variance)); put("max", m.max()) }
    }

    /** Lấy mẫu đều khoảng `targetN` điểm, mỗi điểm là [tMs, x, y, z] */
    private fun downsample(list: List<Sample>, targetN: Int): JSONArray {
        val arr = JSONArray()
        if (list.isEmpty()) return arr
        // Integer division makes the count approximate: 6000 samples give step 50 and 120 points,
        // 250 give step 2 and 125 points, and 239 give step 1 and all 239.
        val step = maxOf(1, list.size / targetN)
        var i = 0
        while (i < list.size) {
            val s = list[i]
            arr.put(JSONArray().apply { put(s.tMs); put(s.x.toDouble()); put(s.y.toDouble()); put(s.z.toDouble()) })
            i += step
        }
        return arr
    }
}
