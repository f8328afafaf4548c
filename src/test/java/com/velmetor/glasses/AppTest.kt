/*
 * Robolectric tests that launch the HUD activity and drive it as a wearer and a phone would: key
 * events, WebSocket clients connected to the real server port or a relay stub, and sensor control
 * messages. The host helper draws the activity to a list of text lines, pumps the main looper for
 * a given time, and waits until a condition holds, returning whether it did. Each test waits on
 * visible text or received messages instead of fixed delays. Activities and phones opened by a
 * test are all closed in tearDown.
 */
package com.velmetor.glasses

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.view.KeyEvent
import com.velmetor.shared.bin.FrameCodec
import com.velmetor.shared.model.BannerKind
import com.velmetor.shared.model.BannerState
import com.velmetor.shared.model.Blip
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.model.NavStatus
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.proto.GlanceMessage
import com.velmetor.shared.proto.SensorMessage
import stubs.RelayStub
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCamera::class, StandInYuvImage::class])
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A var so a test can swap in a host that denies the camera before starting an activity.
     */
    private var host = Host()
    private val started = ArrayList<ActivityController<out MainActivity>>()
    private val phones = ArrayList<Phone>()

    @After
    fun tearDown() {
        phones.forEach { it.close() }
        // Phones are closed before the activities that serve them are destroyed.
        started.forEach { it.pause().stop().destroy() }
    }

    private fun start(cls: Class<out MainActivity> = MainActivity::class.java, intent: Intent.() -> Unit = {}): MainActivity {
        // The relay extra defaults to blank so no relay URL is configured; a test can override it
        // in the block.
        val i = Intent(app, cls).putExtra("relay", "").apply(intent)
        return Robolectric.buildActivity(cls, i).setup().also { started += it }.get()
    }

    private fun stop(a: MainActivity) {
        // Removed from the list so tearDown does not destroy it a second time.
        started.first { it.get() === a }.also { started.remove(it) }.pause().stop().destroy()
    }

    /**
     * Defaults to the activity's LAN server and fails the test unless connected within 5 s.
     */
    private fun phone(url: String = "ws://127.0.0.1:8765") = Phone(url).also { assertTrue(it.connectBlocking(5, TimeUnit.SECONDS)); phones += it }

    private fun shows(a: MainActivity, text: String, timeoutMs: Long = 10000) = host.until(a, timeoutMs) { text in host.draw(a) }

    /**
     * Returns the first text message containing the given string, failing the test if none arrives
     * within 10 s.
     */
    private fun received(a: MainActivity, p: Phone, contains: String): String {
        var found: String? = null
        assertTrue("no message with $contains", host.until(a, 10000) { p.texts.firstOrNull { contains in it }.also { found = it } != null })
        return found!!
    }

    private val navFrame = HudFrame(status = NavStatus.NAVIGATING, position = GeoPoint(40.7, -73.99), street = "Jay St",
        distanceToTurnM = 50.0, destDistM = 300.0, destEtaSec = 240, destName = "Harbor Hall",
        blips = listOf(Blip("dest", "Harbor Hall", PoiCategory.DESTINATION, 30.0, 0.0, 30.0, 90.0)))

    @Test
    fun idleScreenShowsAddressAndStartsTheDemoOnEnter() {
        val a = start()
        val idle = host.draw(a)
        assertTrue(idle.containsAll(listOf("GLANCE", "WAITING FOR PHONE", "TAP / ENTER = STANDALONE DEMO")))
        assertTrue(idle.any { it.endsWith(":8765") })
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // Enter on the idle screen has no frame to act on, so it starts the demo route.
        assertTrue(shows(a, "ROUTE STARTED"))
    }

    @Test
    fun nsdAdvertisesTheServer() {
        assertTrue(shows(start(), "AUTO-DISCOVERY ON (_glance._tcp)"))
    }

    @Test
    fun demoActivityDrawsTheDemoHud() {
        val a = start(DemoActivity::class.java)
        // The demo starts at launch, so pumping briefly is enough for its first frame.
        host.pump(a, 300)
        val t = host.draw(a)
        assertTrue(t.containsAll(listOf("ROUTE STARTED", "HARBOR HALL", "FRONT ST", "MIN")))
    }

    @Test
    fun phoneLinkDrawsFramesAndActsOnMessages() {
        val a = start()
        val p = phone()
        assertTrue(received(a, p, "\"type\":\"hello\"").contains("\"app\":\"glasses\""))
        assertTrue(shows(a, "PHONE CONNECTED · WAITING FOR ROUTE"))
        p.send(GlanceMessage.encode(GlanceMessage.Frame(navFrame)))
        assertTrue(shows(a, "JAY ST"))
        p.send(FrameCodec.encode(navFrame.copy(blips = listOf(navFrame.blips[0].copy(name = "Front St Cafe", highlight = true)))))
        assertTrue(shows(a, "FRONT ST CAFE"))
        p.send("""{"p":[40.7,-73.99],"ph":"navigating","mn":{"type":"turn","modifier":"right","distance":40,"street":"Water St"}}""")
        assertTrue(shows(a, "WATER ST"))
        p.send(GlanceMessage.encode(GlanceMessage.BannerMsg(BannerState(BannerKind.POI_NEARBY, "COFFEE AHEAD"))))
        assertTrue(shows(a, "COFFEE AHEAD"))
        p.send(GlanceMessage.encode(GlanceMessage.Frame(navFrame)))
        p.send(GlanceMessage.encode(GlanceMessage.Command("select", "dest")))
        assertTrue(shows(a, "SELECTED"))
        p.send(GlanceMessage.encode(GlanceMessage.Command("demo")))
        assertTrue(shows(a, "ROUTE STARTED"))
        p.send(GlanceMessage.encode(GlanceMessage.Command("stop")))
        // "stop" clears the phone frame while the phone stays connected.
        assertTrue(shows(a, "PHONE CONNECTED · WAITING FOR ROUTE"))
        p.send(GlanceMessage.encode(GlanceMessage.Frame(navFrame)))
        assertTrue(shows(a, "JAY ST"))
        p.send(GlanceMessage.encode(GlanceMessage.Bye))
        assertTrue(shows(a, "PHONE CONNECTED · WAITING FOR ROUTE"))
        p.send(GlanceMessage.encode(GlanceMessage.Frame(navFrame)))
        assertTrue(shows(a, "JAY ST"))
        p.closeBlocking()
        // Closing the socket leaves no clients while a navigating frame is held, so the link
        // counts as lost and the route stays on screen.
        assertTrue(shows(a, "PHONE LINK LOST · HOLDING LAST ROUTE"))
    }

    @Test
    fun relayRoomCarriesThePhoneLink() {
        var relay = RelayStub(18765).also { it.start() }
        try {
            val a = start { putExtra("relay", "ws://127.0.0.1:18765") }
            assertTrue(shows(a, "PHONE CODE · RELAY ONLINE"))
            // The room code is read off the idle screen as four characters from A-Z and 2-9.
            val room = host.draw(a).first { it.matches(Regex("[A-Z2-9]{4}")) }
            val p = phone("ws://127.0.0.1:18765/room/$room?role=phone")
            assertTrue(shows(a, "PHONE CONNECTED · WAITING FOR ROUTE"))
            p.send(GlanceMessage.encode(GlanceMessage.Frame(navFrame)))
            assertTrue(shows(a, "JAY ST"))
            p.send(SensorMessage.encode(SensorMessage.Control(imu = true)))
            // Sensor control sent through the relay is answered through the relay.
            assertTrue(received(a, p, "sensor_status").contains("\"imu\":true"))
            assertTrue(host.until(a) { p.texts.any { "\"type\":\"imu\"" in it } })
            p.send(GlanceMessage.encode(GlanceMessage.Command("stop")))
            assertTrue(shows(a, "PHONE CODE · RELAY ONLINE"))
            relay.stop()
            // Stopping the relay puts the client into retrying, and a new relay on the same port
            // must be reconnected to within 20 s.
            assertTrue(shows(a, "PHONE CODE · RELAY RETRYING"))
            relay = RelayStub(18765).also { it.start() }
            assertTrue(shows(a, "PHONE CODE · RELAY ONLINE", 20000))
        } finally {
            relay.stop()
        }
    }

    @Test
    fun sensorCtlStreamsCameraFrames() {
        val a = start()
        val p = phone()
        // Camera on at 2 frames a second, sent as raw JSON.
        p.send("""{"type":"sensor_ctl","camera":true,"fps":2}""")
        val status = received(a, p, "\"camera\":true")
        assertTrue(status.contains("\"type\":\"sensor_status\"") && status.contains("\"hasCamera\":true") && status.contains("\"err\":null"))
        val frame = SensorMessage.decode(received(a, p, "camera_frame")) as SensorMessage.CameraFrame
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), frame.jpeg[0]); assertEquals(0xD8.toByte(), frame.jpeg[1])
        assertEquals(90, frame.rotationDeg)
        p.send("""{"type":"sensor_ctl","bin":true}""")
        // With binary mode on, camera frames arrive as binary messages starting with "GCAM".
        assertTrue(host.until(a) { p.binaries.any { String(it, 0, 4) == "GCAM" } })
    }

    @Test
    fun cameraWithoutPermissionReportsAnError() {
        host = Host(grantCamera = false)
        val a = start()
        val p = phone()
        p.send("""{"type":"sensor_ctl","camera":true}""")
        // Without the grant the camera stays off, the status carries the error, and a permission
        // request was made.
        assertTrue(received(a, p, "\"err\":\"camera permission denied\"").contains("\"camera\":false"))
        assertNotNull(shadowOf(a).lastRequestedPermission)
    }

    @Test
    fun imuFollowsTheRotationSensorAndTheSettingSurvivesARestart() {
        val a = start()
        val p = phone()
        p.send(SensorMessage.encode(SensorMessage.Control(imu = true, imuHz = 10.0)))
        host.yawDeg = 90.0
        assertTrue(host.until(a) {
            p.texts.mapNotNull { SensorMessage.decode(it) as? SensorMessage.Imu }.any { Math.abs((it.headingDeg ?: 0.0) - 90) < 2 }
        })
        // The second activity starts with IMU streaming on, so the setting outlives the activity.
        stop(a)
        val b = start()
        val q = phone()
        assertTrue(received(b, q, "sensor_status").contains("\"imu\":true"))
        assertTrue(host.until(b) { q.texts.any { "\"type\":\"imu\"" in it } })
    }

    @Test
    fun intentExtrasConfigureTheSensorStream() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = start {
            putExtra("sensors", true); putExtra("fps", 2f); putExtra("w", 640); putExtra("h", 480)
            putExtra("imuHz", 5f); putExtra("bin", true)
        }
        val s = SensorMessage.decode(received(a, phone(), "sensor_status")) as SensorMessage.Status
        assertTrue(s.camera && s.imu && s.binary)
        assertEquals(2.0, s.fps, 0.0)
        assertEquals(640 to 480, s.width to s.height)
    }

    @Test
    fun headTrackingTurnsTheWorldLockedHud() {
        val a = start()
        val p = phone()
        p.send(GlanceMessage.encode(GlanceMessage.Frame(navFrame.copy(headingDeg = 0.0))))
        assertTrue(shows(a, "JAY ST"))
        host.pump(a, 500)
        assertFalse("HARBOR HALL" in host.draw(a))
        host.yawDeg = 90.0
        host.pump(a, 40)
        assertTrue("HARBOR HALL" in host.draw(a))
        // Facing east, the minimap shows the destination 30 m east straight above its centre.
        val rim = host.circles.first { !it.filled && it.color == Color.argb(217, 255, 255, 255) }
        val dest = host.circles.first { it.filled && it.color == Color.BLACK && Math.hypot((it.x - rim.x).toDouble(), (it.y - rim.y).toDouble()) < rim.r }
        assertTrue(Math.abs(dest.x - rim.x) < 2 && dest.y < rim.y)
        // The yaw drifts back toward the phone's heading.
        assertTrue(host.until(a) { "HARBOR HALL" !in host.draw(a) })
    }
}
