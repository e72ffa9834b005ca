/*
 * Checks that MotionCollector records accelerometer, gyroscope, rotation-vector and light events
 * only between start and stop. toJson reduces them to counts, a duration, magnitude statistics and
 * raw rows. Samples are timed by the clock the test advances, not by the event timestamps, which
 * are all 0.
 */
package com.veltezo.apptest

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MotionCollectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Test fun collectsEverySensorOnOneTimeline() {
        // The four shadow sensors are registered before the collector is built, and with them in
        // place supported is true.
        val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_LIGHT)
            .associateWith { ShadowSensor.newInstance(it).also { s -> shadowOf(sm).addSensor(s) } }
        fun send(type: Int, vararg v: Float) = shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensors[type]!!, v).setTimestamp(0).build())
        val m = MotionCollector(app)
        assertTrue(m.supported)
        m.start()
        // Each of the three rounds advances the clock 20 ms before sending, so the rows fall at
        // 20, 40 and 60 ms and durationMs comes to 60.
        repeat(3) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            // The vector (0, 3, 4) has magnitude 5 every time, so the mean is 5 and the standard
            // deviation is 0.
            send(Sensor.TYPE_ACCELEROMETER, 0f, 3f, 4f)
            send(Sensor.TYPE_GYROSCOPE, 0f, 0f, 1f)
        }
        send(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, 0f, 1f)
        send(Sensor.TYPE_LIGHT, 100f)
        // Two light readings of 100 and 300 lx average to 200.
        send(Sensor.TYPE_LIGHT, 300f)
        assertEquals(200.0, m.ambientLux()!!, 1e-9)
        m.stop()
        // This event is sent after stop and must not be counted, so nAccel stays 3.
        send(Sensor.TYPE_ACCELEROMETER, 9f, 9f, 9f)
        val j = m.toJson()
        assertEquals("granted", j.getString("state"))
        assertEquals(3, j.getInt("nAccel"))
        assertEquals(3, j.getInt("nGyro"))
        assertEquals(1, j.getInt("nOrient"))
        assertEquals(60, j.getLong("durationMs"))
        assertEquals(5.0, j.getJSONObject("accelMag").getDouble("mean"), 1e-6)
        assertEquals(0.0, j.getJSONObject("accelMag").getDouble("std"), 1e-6)
        // Each accel row holds the time, then x, y and z.
        assertEquals(listOf(20.0, 0.0, 3.0, 4.0), j.getJSONArray("accel").getJSONArray(0).let { a -> (0..3).map { a.getDouble(it) } })
    }

    @Test fun withoutMotionSensorsItIsUnsupported() {
        // No sensors are registered here, so the collector is unsupported, with null lux, zeroed
        // statistics and no rows.
        val m = MotionCollector(app)
        m.start()
        assertFalse(m.supported)
        assertNull(m.ambientLux())
        val j = m.toJson()
        assertEquals("unsupported", j.getString("state"))
        assertEquals(0.0, j.getJSONObject("gyroMag").getDouble("max"), 0.0)
        assertEquals(0, j.getJSONArray("accel").length())
    }
}
