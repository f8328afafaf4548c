package com.velmetor.glasses

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.net.URI
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.cos
import kotlin.math.sin
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor

/**
 * The host's part of a run under Robolectric: stand-in sensors and camera registered through
 * Robolectric's shadows and fed plain changing readings, the user's answer to the camera prompt,
 * and the main looper run in step with the wall clock.
 */
class Host(private val grantCamera: Boolean = true) {
    private val app = RuntimeEnvironment.getApplication()
    private val sm = app.getSystemService(SensorManager::class.java)
    private val sensors = HashMap<Int, Sensor>()
    private var answered: ShadowActivity.PermissionsRequest? = null
    private var elapsedMs = 0L

    /** Heading of the stand-in rotation sensor, degrees from north; the glasses are upright. */
    var yawDeg = 0.0

    init {
        for (type in listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_PRESSURE)) {
            sensors[type] = ShadowSensor.newInstance(type).also { shadowOf(sm).addSensor(it) }
        }
        @Suppress("DEPRECATION")
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90
        })
    }

    /** Runs the main looper for [ms] of wall-clock time, feeding the sensors as it goes. */
    fun pump(activity: Activity?, ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            val step = minOf(20L, end - System.currentTimeMillis())
            if (step <= 0) break
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            elapsedMs += step
            feed()
            activity?.let { answerPermission(it) }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps until [cond] holds, for at most [timeoutMs]. */
    fun until(activity: Activity?, timeoutMs: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) { if (System.currentTimeMillis() > end) return false; pump(activity, 40) }
        return true
    }

    private fun send(type: Int, vararg values: Float) {
        val s = sensors.getValue(type)
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(s).setValues(values).setTimestamp(elapsedMs * 1_000_000).build(), s)
    }

    private fun feed() {
        // Upright glasses (device x 90° up) turned to yawDeg about the vertical: q = qz(-yaw) * qx(90°).
        val h = Math.toRadians(-yawDeg) / 2; val c = cos(h); val s = sin(h); val r = Math.sqrt(0.5)
        send(Sensor.TYPE_ROTATION_VECTOR, (c * r).toFloat(), (s * r).toFloat(), (s * r).toFloat(), (c * r).toFloat())
        send(Sensor.TYPE_ACCELEROMETER, 0f, 9.81f, 0.2f * sin(elapsedMs / 700.0).toFloat())
        send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f)
        send(Sensor.TYPE_STEP_COUNTER, 5000f + elapsedMs / 550)
        send(Sensor.TYPE_PRESSURE, 1013.2f + 0.1f * sin(elapsedMs / 5000.0).toFloat())
    }

    /** Circles of the last [draw]: centre, radius, paint colour and whether the paint fills. */
    data class Circle(val x: Float, val y: Float, val r: Float, val color: Int, val filled: Boolean)
    val circles = ArrayList<Circle>()

    /** Lays the HUD out at 640x480, draws one frame (one tick of the app) and returns its texts. */
    fun draw(activity: Activity, bmp: Bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)): List<String> {
        val hud = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        hud.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY))
        hud.layout(0, 0, 640, 480)
        val texts = ArrayList<String>()
        circles.clear()
        hud.draw(object : Canvas(bmp) {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                circles += Circle(cx, cy, radius, paint.color, paint.style == Paint.Style.FILL)
                super.drawCircle(cx, cy, radius, paint)
            }
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                if (paint.style == Paint.Style.FILL) texts += text
                super.drawText(text, x, y, paint)
            }
        })
        return texts
    }

    /** Answers the app's permission prompt as a user would: grants or withholds it. */
    private fun answerPermission(activity: Activity) {
        val req = shadowOf(activity).lastRequestedPermission ?: return
        if (req === answered) return
        answered = req
        if (grantCamera) shadowOf(app).grantPermissions(*req.requestedPermissions)
        val result = if (grantCamera) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { result })
    }
}

/** A phone on the LAN or behind the relay: a WebSocket client that keeps what it receives. */
class Phone(url: String) : WebSocketClient(URI(url)) {
    val texts = LinkedBlockingQueue<String>()
    val binaries = LinkedBlockingQueue<ByteArray>()
    override fun onOpen(handshakedata: ServerHandshake?) {}
    override fun onMessage(message: String) { texts.add(message) }
    override fun onMessage(bytes: ByteBuffer) { binaries.add(ByteArray(bytes.remaining()).also { bytes.get(it) }) }
    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
    override fun onError(ex: Exception?) {}
}
