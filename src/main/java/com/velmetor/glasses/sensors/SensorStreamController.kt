package com.velmetor.glasses.sensors

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.util.Size

import com.velmetor.shared.proto.SensorMessage

import java.util.concurrent.atomic.AtomicLong

/**
 * Orchestrates the camera + IMU streams from the glasses to the phone.
 *
 * It owns both [CameraStreamer] and [ImuStreamer], holds the current config,
 * persists it (so it survives restarts), and fans image frames out over
 * the [Sink] (binary when enabled, else JSON text).
 *
 * Config changes arrive from the phone as [SensorMessage.Control] via
 * [onMessage], or locally (UI toggle / boot intent extras) via [applyIntent].
 * Every change goes through [setConfig], which clamps the values and restarts
 * the streamers only when needed.
 */
class SensorStreamController(
    private val context: Context,
    private val sink: Sink,
) {
    /**
     * Transport the controller pushes frames and status through (text-send +
     * binary-send); `clientCount()` reports how many clients are listening.
     */
    interface Sink {
        fun sendText(text: String)
        fun sendBinary(bytes: ByteArray)
        fun clientCount(): Int
        /** True while the transport is busy; handed to the camera streamer. */
        fun busy(): Boolean = false
    }

    /** Runtime-applied sensor config. Defaults keep sensors OFF. */
    data class Config(
        val camera: Boolean = false,
        val imu: Boolean = false,
        val fps: Double = 5.0,
        val width: Int = 320,
        val height: Int = 240,
        val imuHz: Double = 10.0,
        val binary: Boolean = false,    // false = JSON text; true = binary frames
    )

    private val tag = "GlanceSensors"
    private val prefs = context.getSharedPreferences("glance_sensors", Context.MODE_PRIVATE)
    /**
     * Frame sequence numbers start at 1 and keep rising across restarts of the camera.
     */
    private val seq = AtomicLong(0)

    /**
     * Loaded during construction, so prefs must be declared above this line.
     */
    @Volatile private var current: Config = load()

    val config: Config get() = current

    // last actuator/streamer error, surfaced in Status so the phone UI can show it
    @Volatile private var lastError: String? = null

    private val camera: CameraStreamer = CameraStreamer(
        context = context,
        onFrame = { jpeg, w, h, rot, ts ->
            publishFrame(SensorMessage.CameraFrame(seq.incrementAndGet(), ts, w, h, jpeg, rot))
        },
        onError = { e -> Log.w(tag, e); lastError = e; sendStatus() },
        busy = { sink.busy() },
    )

    /**
     * IMU samples are dropped when no client is listening.
     */
    private val imu: ImuStreamer = ImuStreamer(context) { msg ->
        if (sink.clientCount() > 0) sink.sendText(SensorMessage.encode(msg))
    }

    /**
     * Runs after camera and imu are built; it must stay below their declarations.
     */
    init { apply(config) }

    /** Apply a phone [SensorMessage.Control]; null fields keep current values. */
    fun onMessage(m: SensorMessage) {
        // Message types other than Control are ignored.
        if (m !is SensorMessage.Control) return
        setConfig(
            config.copy(
                camera = m.camera ?: config.camera,
                imu = m.imu ?: config.imu,
                fps = m.fps ?: config.fps,
                width = m.width ?: config.width,
                height = m.height ?: config.height,
                imuHz = m.imuHz ?: config.imuHz,
                binary = m.binary ?: config.binary,
            ),
        )
    }

    /** Convenience: one-shot master on/off (used by the local button + boot intent). */
    fun setEnabled(on: Boolean) {
        setConfig(config.copy(camera = on, imu = on))
    }

    /**
     * If either stream is on, both turn off; only when both are off do both turn on.
     */
    fun toggle() = setEnabled(!(config.camera || config.imu))

    /**
     * Apply boot/adb-provided overrides from an Intent, e.g.
     *   --ez sensors true --ef fps 2.0 --ei w 320 --ei h 240 --ef imuHz 10 --ez bin true
     * Any absent extra leaves the current config untouched.
     */
    fun applyIntent(intent: Intent?) {
        intent ?: return
        var c = config
        if (intent.hasExtra("sensors")) {
            val on = intent.getBooleanExtra("sensors", false)
            // The master switch is applied first so the "camera"/"imu" extras below can override
            // it.
            c = c.copy(camera = on, imu = on)             // master override
        }
        if (intent.hasExtra("camera")) c = c.copy(camera = intent.getBooleanExtra("camera", c.camera))
        if (intent.hasExtra("imu")) c = c.copy(imu = intent.getBooleanExtra("imu", c.imu))
        // An extra stored with another type (such as an int) yields the default, so the current
        // fps is kept.
        if (intent.hasExtra("fps")) c = c.copy(fps = intent.getFloatExtra("fps", c.fps.toFloat()).toDouble())
        if (intent.hasExtra("w")) c = c.copy(width = intent.getIntExtra("w", c.width))
        if (intent.hasExtra("h")) c = c.copy(height = intent.getIntExtra("h", c.height))
        if (intent.hasExtra("imuHz")) c = c.copy(imuHz = intent.getFloatExtra("imuHz", c.imuHz.toFloat()).toDouble())
        if (intent.hasExtra("bin")) c = c.copy(binary = intent.getBooleanExtra("bin", c.binary))
        // Compared before clamping, so out-of-range values that clamp to the current config still
        // persist and restart.
        if (c != config) setConfig(c)
    }

    /** Call after the runtime camera-permission prompt is granted/denied. */
    fun onPermissionResult() {
        // Retries only when the camera is wanted but not running, for example after a prompt was
        // answered.
        if (config.camera && !camera.running) apply(config)
    }

    /**
     * Clamp, store and persist a new config. The streamers are restarted only when
     * something they were started with changed; an fps-only change is passed to the
     * running camera directly.
     */
    @Synchronized
    fun setConfig(c: Config) {
        // Ranges: fps 0.5–15, width 160–1280, height 120–960, imuHz 1–50.
        val clamped = c.copy(
            fps = c.fps.coerceIn(0.5, 15.0),
            width = c.width.coerceIn(160, 1280),
            height = c.height.coerceIn(120, 960),
            imuHz = c.imuHz.coerceIn(1.0, 50.0),
        )
        val old = current
        current = clamped
        // Persisted before the streamers react, so a failed start still keeps the requested
        // config.
        save(clamped)
        if (old.camera == clamped.camera && old.width == clamped.width &&
            old.height == clamped.height && old.imu == clamped.imu) {
            // A camera that should run but isn't, such as one blocked by permission, falls through
            // to a full restart. A change to binary alone restarts nothing, because publishFrame
            // reads it on each frame.
            if (old.imuHz == clamped.imuHz && (camera.running || !clamped.camera)) {
                if (old.fps != clamped.fps) camera.setFps(clamped.fps)
            } else {
                apply(clamped)
            }
        } else {
            apply(clamped)
        }
        sendStatus()
    }

    /** Push a fresh status (capabilities, what's running, actual size) to the phone. */
    fun sendStatus() {
        val c = config
        // The camera may choose a size other than the requested one; the config size is reported
        // until it does.
        val actual: Size? = camera.actualSize
        val m = SensorMessage.Status(
            camera = c.camera && camera.running,
            imu = c.imu && imu.running,
            fps = c.fps,
            width = actual?.width ?: c.width,
            height = actual?.height ?: c.height,
            binary = c.binary,
            hasCamera = camera.hasCamera(),
            sensors = imu.available(),
            error = lastError,
        )
        // Status is sent even when clientCount is 0, unlike frames and IMU samples.
        sink.sendText(SensorMessage.encode(m))
    }

    fun shutdown() {
        // Config is not changed, so the next construction resumes what was persisted.
        camera.stop()
        imu.stop()
    }

    private fun apply(c: Config) {
        // Each apply clears the old error; the status then shows only errors from this start.
        lastError = null
        if (c.camera) camera.start(c.width, c.height, c.fps) else camera.stop()
        if (c.imu) imu.start(c.imuHz) else imu.stop()
        Log.i(tag, "sensors camera=${c.camera} imu=${c.imu} ${c.width}x${c.height}@${c.fps}fps bin=${c.binary}")
    }

    private fun publishFrame(f: SensorMessage.CameraFrame) {
        // Skip when no client is listening; the wire format follows the current config.
        if (sink.clientCount() == 0) return
        if (config.binary) {
            sink.sendBinary(SensorMessage.encodeCameraBinary(f))
        } else {
            sink.sendText(SensorMessage.encode(f))
        }
    }

    // ── persistence ──
    private fun load() = Config(
        camera = prefs.getBoolean("camera", false),
        imu = prefs.getBoolean("imu", false),
        fps = prefs.getFloat("fps", 5f).toDouble(),
        width = prefs.getInt("w", 320),
        height = prefs.getInt("h", 240),
        imuHz = prefs.getFloat("imuHz", 10f).toDouble(),
        binary = prefs.getBoolean("bin", false),
    )

    private fun save(c: Config) {
        // apply() writes asynchronously. The keys must match those read by load().
        prefs.edit()
            .putBoolean("camera", c.camera)
            .putBoolean("imu", c.imu)
            .putFloat("fps", c.fps.toFloat())
            .putInt("w", c.width)
            .putInt("h", c.height)
            .putFloat("imuHz", c.imuHz.toFloat())
            .putBoolean("bin", c.binary)
            .apply()
    }

    companion object {
        /** Request code used for the camera runtime-permission prompt. */
        const val REQ_CAMERA = 4711

        /**
         * Ensures CAMERA permission is granted, prompting if not. Returns true if
         * already granted (caller can start immediately); false if a prompt was
         * shown and [onPermissionResult] must be called on the controller once
         * the user responds (in Activity.onRequestPermissionsResult).
         */
        fun ensureCameraPermission(activity: Activity): Boolean {
            val granted = activity.checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // The answer arrives in onRequestPermissionsResult with REQ_CAMERA; the
                // controller's onPermissionResult must then be called.
                activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            }
            return granted
        }
    }
}
