package com.velmetor.glasses.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread

import com.velmetor.shared.proto.SensorMessage

/**
 * IMU orientation + ambient environment stream at user-chosen cadence. Orientation
 * uses the rotation-vector (or game rotation-vector) sensor, falling back to the
 * rotation matrix computed from accelerometer+magnetometer. Heading is 0 = north
 * (magnetic) 0-360; pitch/roll in degrees.
 * Steps use the cumulative step counter, falling back to counted step-detector
 * events, and barometric pressure is reported when a sensor is present.
 * Emits [SensorMessage.Imu] on a fixed timer (steady rate regardless of sensor rate).
 */
class ImuStreamer(context: Context, private val onSample: (SensorMessage.Imu) -> Unit) : SensorEventListener {
    /**
     * Null when the system has no sensor service; available() then reports nothing and start()
     * only stops.
     */
    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var periodMs = 100L
    @Volatile var running = false
        private set

    // underlying source rates (fast); the timer decides what's forwarded
    @Volatile private var roll: Double? = null
    @Volatile private var pitch: Double? = null
    @Volatile private var heading: Double? = null
    @Volatile private var accel: FloatArray? = null
    @Volatile private var counterSteps: Long? = null     // steps since start, from the step counter
    @Volatile private var counterBase: Float? = null
    @Volatile private var detectorSteps: Long = 0L       // fallback: count detector events
    @Volatile private var stepEventsSinceLast = 0
    @Volatile private var pressure: Double? = null       // hPa

    private var gravity: FloatArray? = null
    private var geomag: FloatArray? = null
    private val rot = FloatArray(9)
    private val remapped = FloatArray(9)
    private val ori = FloatArray(3)

    /** Names of the sensor types this device provides. */
    fun available(): List<String> = listOf(
        Sensor.TYPE_ROTATION_VECTOR to "rotation_vector",
        Sensor.TYPE_GAME_ROTATION_VECTOR to "game_rotation_vector",
        Sensor.TYPE_ACCELEROMETER to "accelerometer",
        Sensor.TYPE_MAGNETIC_FIELD to "magnetometer",
        Sensor.TYPE_GYROSCOPE to "gyroscope",
        Sensor.TYPE_STEP_COUNTER to "step_counter",
        Sensor.TYPE_STEP_DETECTOR to "step_detector",
        Sensor.TYPE_PRESSURE to "pressure",
    ).filter { sm?.getDefaultSensor(it.first) != null }.map { it.second }

    fun start(hz: Double) {
        // Tears down any previous thread and listeners first, so calling start() again restarts
        // cleanly at the new rate.
        stop()
        val m = sm ?: return
        // Rate is clamped to 1..50 Hz and truncated to whole ms: 10 Hz gives 100 ms, 3 Hz gives
        // 333 ms, 50 Hz gives 20 ms.
        periodMs = (1000.0 / hz.coerceIn(1.0, 50.0)).toLong()
        val t = HandlerThread("GlanceImuStream").also { it.start() }
        thread = t
        val h = Handler(t.looper); handler = h

        // Steps count from this start, not from an earlier run.
        counterBase = null; counterSteps = null
        detectorSteps = 0L; stepEventsSinceLast = 0

        val us = 20_000 // ~50 Hz underlying; timer throttles output
        // The chain falls through only when a sensor is absent; a failed registration does not try
        // the next source.
        m.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { m.registerListener(this, it, us, h) }
            ?: m.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)?.let { m.registerListener(this, it, us, h) }
            ?: run {
                // no fused sensor: drive from accel + mag (see onSensorChanged)
                m.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let { m.registerListener(this, it, us, h) }
            }
        // Always registered: it supplies ax/ay/az and also the gravity vector for the accel+mag
        // fallback.
        m.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { m.registerListener(this, it, us, h) }
        // slow/low-frequency sensors: no need to hammer them
        m.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let { m.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL, h) }
        m.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)?.let { m.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL, h) }
        m.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let { m.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL, h) }

        running = true
        h.postDelayed(tick, periodMs)
    }

    fun stop() {
        // Cleared before unregistering so a tick that is already queued returns without emitting.
        running = false
        sm?.unregisterListener(this)
        handler?.removeCallbacks(tick)
        thread?.quitSafely(); thread = null; handler = null
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val a = accel
            // The counter wins once it has reported; detector steps count only when at least one
            // arrived, else steps stays null.
            val steps = counterSteps ?: if (detectorSteps > 0) detectorSteps else null
            // Read-and-reset is safe without a lock because sensor callbacks and this tick run on
            // the same handler thread.
            val ev = stepEventsSinceLast
            stepEventsSinceLast = 0
            onSample(
                SensorMessage.Imu(
                    tsMs = System.currentTimeMillis(),
                    headingDeg = heading, pitchDeg = pitch, rollDeg = roll,
                    steps = steps, stepEvents = ev, pressureHpa = pressure,
                    ax = a?.get(0)?.toDouble(), ay = a?.get(1)?.toDouble(), az = a?.get(2)?.toDouble(),
                ),
            )
            // Rescheduled after emitting, so each interval is measured from the end of the
            // previous tick.
            handler?.postDelayed(this, periodMs)
        }
    }

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rot, e.values)
                updateOrientation()
            }
            Sensor.TYPE_ACCELEROMETER -> {
                // Copies take three values, so the stored readings are independent of the event's
                // array.
                accel = e.values.copyOf(3); gravity = e.values.copyOf(3)
                // No dedicated rotation sensor: derive orientation from gravity (accel)
                // + geomagnetic readings.
                if (sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null &&
                    sm?.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) == null) {
                    val g = gravity; val mg = geomag
                    // If getRotationMatrix returns false, the previous heading, pitch and roll are
                    // kept.
                    if (g != null && mg != null && SensorManager.getRotationMatrix(rot, null, g, mg)) updateOrientation()
                }
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                geomag = e.values.copyOf(3)
            }
            // barometric pressure in hPa
            Sensor.TYPE_PRESSURE -> pressure = e.values[0].toDouble()
            // Step COUNTER is cumulative since boot; report steps relative to the
            // first value seen after start.
            Sensor.TYPE_STEP_COUNTER -> {
                val total = e.values[0]
                // The first total after start becomes the base: totals 5230 then 5241 give 11
                // steps.
                val base = counterBase ?: total.also { counterBase = it }
                // A total below the base gives 0 rather than a negative count.
                counterSteps = (total - base).toLong().coerceAtLeast(0)
            }
            // detector fallback: one event per step
            Sensor.TYPE_STEP_DETECTOR -> {
                detectorSteps += 1; stepEventsSinceLast += 1
            }
        }
    }

    /** remapped rotation matrix → azimuth (0 = magnetic north), pitch, roll; shared by
     *  the rotation-vector and accel+mag paths. */
    private fun updateOrientation() {
        // remap so the device's Z axis takes the place of Y before reading orientation
        SensorManager.remapCoordinateSystem(rot, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped)
        SensorManager.getOrientation(remapped, ori)
        // Azimuth is magnetic: 0 = magnetic north, increasing clockwise (≈ east 90,
        // south 180, west 270). Convert to a 0–360 compass heading.
        var az = Math.toDegrees(ori[0].toDouble()) % 360.0
        // Shifts negative azimuths into 0–360: -90° becomes 270°.
        if (az < 0.0) az += 360.0
        heading = az
        // Sign is flipped from getOrientation's pitch.
        pitch = -Math.toDegrees(ori[1].toDouble())   // tilt up/down
        roll = Math.toDegrees(ori[2].toDouble())
    }

    override fun onAccuracyChanged(s: Sensor?, acc: Int) {}
}
