package com.velmetor.glasses

import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app with Robolectric as the host (see README): -Ddemo=true, -Dseconds=N,
 * -Dextras=k=v,…, -Dkeys=NAME@second,… (KeyEvent names, TAP, RESTART), -Dcamera=grant|deny,
 * -Dturn=degrees per second for the stand-in rotation sensor, -Dshots=folder, -DshotEvery=seconds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCamera::class, StandInYuvImage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlanceRun {
    /**
     * A property set to the empty string counts as unset, so -Dseconds= falls back to the default
     * rather than failing to parse.
     */
    private fun prop(name: String, def: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: def

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = Host(prop("camera", "grant") == "grant")
        val cls = if (prop("demo", "false") == "true") DemoActivity::class.java else MainActivity::class.java
        val intent = Intent(RuntimeEnvironment.getApplication(), cls).apply {
            putExtra("relay", "")
            // Entries without '=' are skipped, and limit = 2 keeps any later '=' inside the value.
            // Listed keys are typed as the activity reads them: a bad number throws here and stops
            // the run.
            for (kv in prop("extras", "").split(',').filter { '=' in it }) {
                val (k, v) = kv.split('=', limit = 2)
                when (k) {
                    "fps", "imuHz" -> putExtra(k, v.toFloat())
                    "w", "h" -> putExtra(k, v.toInt())
                    "sensors", "camera", "imu", "bin" -> putExtra(k, v.toBoolean())
                    else -> putExtra(k, v)
                }
            }
        }
        val keys = prop("keys", "").split(',').filter { '@' in it }
            .map { it.substringBefore('@') to it.substringAfter('@').toDouble() }.toMutableList()
        val shots = File(prop("shots", "target/shots")).also { it.mkdirs() }
        val every = prop("shotEvery", "5").toDouble()
        val seconds = prop("seconds", "30").toDouble()
        val turn = prop("turn", "0").toDouble()

        var ctl: ActivityController<out MainActivity> = Robolectric.buildActivity(cls, intent).setup()
        val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        val start = System.currentTimeMillis()
        var nextShot = 0.0
        // Each pass takes about 100 ms plus drawing time, so key times and shot times are only met
        // to that granularity.
        while (true) {
            val t = (System.currentTimeMillis() - start) / 1000.0
            if (t > seconds) break
            host.yawDeg = turn * t
            // Due keys fire in list order and are removed first, so each one fires exactly once
            // even if several fall in the same pass.
            val due = keys.filter { it.second <= t }
            keys.removeAll(due)
            due.forEach { (name, _) ->
                val a = ctl.get()
                when (name) {
                    "RESTART" -> { ctl.pause().stop().destroy(); ctl = Robolectric.buildActivity(cls, intent).setup() }
                    "TAP" -> SystemClock.uptimeMillis().let { now ->
                        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 320f, 240f, 0)) }
                    else -> KeyEvent.keyCodeFromString("KEYCODE_$name").let { code ->
                        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                    }
                }
                println("GlanceRun: key $name at %.1f s".format(t))
            }
            host.draw(ctl.get(), bmp)
            // nextShot advances by fixed steps instead of from t, so shots stay on the 0, 5, 10 …
            // grid; with the default of 5 the files are shot-0000, shot-0005 and so on, named by
            // whole seconds.
            if (t >= nextShot) {
                File(shots, "shot-%04d.png".format(t.toInt())).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                nextShot += every
            }
            host.pump(ctl.get(), 100)
        }
        ctl.pause().stop().destroy()
    }
}
