package com.velmetor.glasses

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Yaw/pitch from the rotation-vector sensor, yaw drift-corrected toward the
 *  phone heading. */
class ImuEngine(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val main = Handler(Looper.getMainLooper())
    private var rotationVector: Sensor? = null

    @Volatile var yawDeg: Float? = null; private set
    @Volatile var pitchDeg: Float? = null; private set

    private var phoneHeadingDeg: Float? = null
    private var yawOffset = 0f
    private var lastSampleMs = 0L

    private val rotationMatrix = FloatArray(9)
    private val remapped = FloatArray(9)
    private val orientation = FloatArray(3)

    /** Returns whether a rotation-vector sensor was found and registered. */
    fun start(): Boolean {
        val sm = sensorManager ?: return false
        rotationVector = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val s = rotationVector ?: return false
        // Events arrive on the main thread through this handler, about every 20 ms.
        sm.registerListener(this, s, 20000 /* µs, ~20ms */, main)
        return true
    }

    fun stop() { sensorManager?.unregisterListener(this) }

    /** Phone heading (deg from north). */
    fun onHeading(headingDeg: Double) { phoneHeadingDeg = headingDeg.toFloat() }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor?.type != Sensor.TYPE_ROTATION_VECTOR) return

        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        // Face-on display: map the world to the screen axes (x=right, y=up).
        SensorManager.remapCoordinateSystem(
            rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped)
        SensorManager.getOrientation(remapped, orientation)

        val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()  // 0=N
        val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()    // up +

        val now = SystemClock.elapsedRealtime()
        // The first sample has no predecessor, so it assumes 0.1 s. Later gaps clamp to 0.01–1 s,
        // so a stall cannot overshoot the correction.
        val dt = if (lastSampleMs == 0L) 0.1f
                 else ((now - lastSampleMs) / 1000f).coerceIn(0.01f, 1f)
        lastSampleMs = now

        // Nudge the offset toward the phone heading at a rate scaled by the sample interval.
        val ph = phoneHeadingDeg
        if (ph != null) {
            // Wrapped to ±180 so the offset turns the short way: heading 10 against yaw 350 gives
            // +20, not -340.
            val diff = wrapDeg180(ph - (yawOffset + azimuth))
            // The gain is 0.08 per 0.1 s, capped at 0.05. A 20 ms sample gives 0.016, so a 10° gap
            // shrinks by 0.16°.
            val gain = 0.08f * dt / 0.1f
            yawOffset += gain.coerceAtMost(0.05f) * diff
        }

        yawDeg = wrapDeg360(yawOffset + azimuth)
        // Negated so looking up is positive, then clamped to -45..80 degrees.
        pitchDeg = (-pitch).coerceIn(-45f, 80f)  // display y + = up
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun wrapDeg360(d: Float): Float {
        var x = d % 360f
        if (x < 0f) x += 360f
        return x
    }

    private fun wrapDeg180(d: Float): Float {
        var x = d % 360f
        if (x > 180f) x -= 360f
        if (x < -180f) x += 360f
        return x
    }

    /** Bearing in degrees of a local (x, y) offset, 0 along +y; 0 at the origin. */
    fun bearingOfLocal(x: Double, y: Double): Double {
        if (x == 0.0 && y == 0.0) return 0.0
        // The arguments are swapped from the usual atan2(y, x), so 0 is +y and (1, 0) gives 90.
        return Math.toDegrees(Math.atan2(x, y))
    }
}
