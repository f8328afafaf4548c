/*
 * Runs the glasses HUD activity. It builds a renderer and view that call `input` once per drawn
 * frame, then starts head tracking, a WebSocket server on the protocol port, service advertising,
 * a relay client and the sensor stream. Server and relay callbacks post to the main looper, so the
 * phone frame, banner override, selection and toast are only changed on the main thread and are
 * read back in `input`. Relay traffic goes into the server's own dispatch, so a phone in the relay
 * room is handled by the same callbacks as one on the LAN. A running demo player takes priority
 * over phone frames, and any phone frame cancels it.
 */
package com.velmetor.glasses

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import com.velmetor.glasses.render.HudRenderer
import com.velmetor.glasses.render.HudView
import com.velmetor.glasses.sensors.SensorStreamController
import com.velmetor.glasses.server.GlassesServer
import com.velmetor.glasses.server.NsdAdvertiser
import com.velmetor.glasses.server.RelayClient
import com.velmetor.shared.demo.DemoPlayer
import com.velmetor.shared.demo.WebDemo
import com.velmetor.shared.map.MapData
import com.velmetor.shared.model.BannerState
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.model.NavStatus
import com.velmetor.shared.proto.GlanceMessage
import com.velmetor.shared.proto.GlanceProto
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The HUD: idle screen until a phone sends frames over the LAN server or the relay, or the
 * standalone demo loop. Joins the renderer, head tracking, the phone link and the sensor stream.
 */
open class MainActivity : Activity() {

    /**
     * When a subclass returns true, onCreate starts the demo loop at launch without waiting for a
     * tap.
     */
    open val startInDemo: Boolean get() = false

    private val tag = "Glance"
    private val main = Handler(Looper.getMainLooper())
    private lateinit var hud: HudView
    private lateinit var imu: ImuEngine
    private lateinit var server: GlassesServer
    private lateinit var nsd: NsdAdvertiser
    private lateinit var relay: RelayClient
    private lateinit var sensors: SensorStreamController
    /**
     * A blank URL hides the room code on the idle screen.
     */
    private var relayUrl = ""

    // Main-thread state; the server and relay threads post to the main looper.
    private var phoneFrame: HudFrame? = null
    /**
     * Refreshed by every phone frame and message; linkLost compares it to the frame time with a
     * 5000 ms limit, so `now` and this value must come from the same wall clock.
     */
    private var lastPhoneMs = 0L
    /**
     * A banner sent on its own overrides the frame's banner until it is 6000 ms old, a phone frame
     * arrives, or the demo starts.
     */
    private var overBanner: BannerState? = null
    private var overBannerAtMs = 0L
    private var demo: WebDemo? = null
    private var player: DemoPlayer? = null
    /**
     * The frame last handed to the renderer, kept so tap and selectNext act on what is on screen.
     */
    private var frame: HudFrame? = null
    private var shownBanner: BannerState? = null
    /**
     * Reset whenever the shown banner changes, so the renderer gets the banner's age.
     */
    private var bannerSinceMs = 0L
    private var selected: String? = null
    private var debug = false
    private var toast: String? = null
    private var toastAtMs = 0L
    private var address = ""
    /**
     * Volatile because the advertiser and relay callbacks write these directly, without posting to
     * the main looper, and the per-frame code reads them.
     */
    @Volatile private var nsdOk = false
    @Volatile private var relayState = RelayClient.State.OFF

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val renderer = HudRenderer(resources.getFont(R.font.bebas_neue),
            Typeface.create("sans-serif-condensed", Typeface.NORMAL))
        renderer.map = MapData.parse(asset("demo-map.json"))
        // The view pulls its state by calling input with the current time for every frame it
        // draws.
        hud = HudView(this, renderer) { now -> input(now) }
        setContentView(hud)
        // The address shown on the idle screen; lanAddress falls back to 127.0.0.1.
        address = lanAddress() + ":" + GlanceProto.WS_PORT

        imu = ImuEngine(this).also { it.start() }

        // Frames, messages and sensor messages from any thread are posted to the main looper,
        // while client count changes are only logged.
        server = GlassesServer(GlanceProto.WS_PORT,
            onFrame = { f, _ -> main.post { onPhoneFrame(f) } },
            onMessage = { m, _ -> main.post { onPhoneMessage(m) } },
            onClientCountChange = { n -> Log.i(tag, "clients: $n") },
            onSensorMessage = { m, _ -> main.post { sensors.onMessage(m); askCameraIfWanted() } },
            onClientConnected = { main.post { sensors.sendStatus() } })
        server.startOnBackgroundThread()

        nsd = NsdAdvertiser(this)
        nsd.advertise(GlanceProto.WS_PORT) { ok -> nsdOk = ok }

        relayUrl = intent.getStringExtra("relay") ?: BuildConfig.RELAY_URL
        relay = RelayClient(relayUrl, RelayClient.newRoomCode(),
            onText = { server.dispatchText(it, "relay") },
            onBinary = { server.dispatchBinary(it, "relay") },
            onState = { relayState = it },
            onPresence = { n -> server.extraClients = n })
        server.mirror = Pair({ t: String -> relay.sendText(t) }, { b: ByteArray -> relay.sendBinary(b) })
        relay.start()

        // Sensor output is broadcast to every server client, and busy reports the relay's backlog
        // so the stream can hold back while the relay is behind.
        sensors = SensorStreamController(this, object : SensorStreamController.Sink {
            override fun sendText(text: String) = server.broadcastText(text)
            override fun sendBinary(bytes: ByteArray) = server.broadcastBytes(bytes)
            override fun clientCount(): Int = this@MainActivity.clientCount()
            override fun busy(): Boolean = relay.busy
        })
        // The launch intent's extras can preconfigure the stream, for example camera, fps, size,
        // IMU rate and binary mode.
        sensors.applyIntent(intent)
        askCameraIfWanted()

        if (startInDemo) startDemo()
    }

    override fun onResume() { super.onResume(); hud.start() }

    override fun onPause() { hud.stop(); super.onPause() }

    override fun onDestroy() {
        hud.stop()
        imu.stop()
        sensors.shutdown()
        nsd.unregister()
        relay.stop()
        server.shutdown()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The controller re-checks the permission, and the status is resent so the phone sees
        // whether the camera could start.
        if (requestCode == SensorStreamController.REQ_CAMERA) { sensors.onPermissionResult(); sensors.sendStatus() }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Enter and the D-pad centre act like a screen tap.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> tap()
            KeyEvent.KEYCODE_DPAD_RIGHT -> selectNext(1)
            KeyEvent.KEYCODE_DPAD_LEFT -> selectNext(-1)
            // Toggles the debug lines that input adds to each frame.
            KeyEvent.KEYCODE_D -> debug = !debug
            KeyEvent.KEYCODE_CAMERA -> { sensors.toggle(); askCameraIfWanted() }
            else -> return super.onKeyDown(keyCode, event)
        }
        // Only the handled keys reach this line and report consumed; any other key goes to the
        // default handling.
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every touch event is consumed, and only the finger lifting counts as a tap.
        if (event?.action == MotionEvent.ACTION_UP) tap()
        return true
    }

    // ----------------------------------------------------------------- input

    private fun input(now: Long): HudRenderer.Input {
        // Builds each frame's render state: choose the source frame, apply the banner override,
        // feed the IMU, track banner age, then assemble idle and debug info.
        val p = player
        // For example, a banner that arrived at 10000 ms is dropped at any frame after 16000 ms.
        if (now - overBannerAtMs > 6000) overBanner = null
        // The demo loops by restarting the player as soon as it reports finished; without a
        // player, the last phone frame is used, and null gives the idle screen.
        var f = if (p != null) p.tick().also { if (p.finished) p.start() } else phoneFrame
        // The override only applies when there is a frame to copy it onto.
        overBanner?.let { b -> f = f?.copy(banner = b) }
        frame = f
        // The frame's heading is given to the IMU engine, which the tests show pulling the tracked
        // yaw back toward the phone's heading.
        f?.let { imu.onHeading(it.headingDeg) }
        // Any change, including to or from no banner, restarts the banner's age at zero.
        if (f?.banner != shownBanner) { shownBanner = f?.banner; bannerSinceMs = now }
        // Head yaw wins when the IMU has one; otherwise the frame heading is used, and 0 when
        // there is no frame.
        val yaw = imu.yawDeg
        val source = if (p != null) "DEMO" else "PHONE"
        val idle = HudRenderer.IdleInfo(address, clientCount(), nsdOk, linkLost(now),
            if (relayUrl.isBlank()) "" else relay.room, relayLabel())
        return HudRenderer.Input(
            frame = f,
            nowMs = now,
            bannerAgeMs = now - bannerSinceMs,
            headingDeg = yaw?.toDouble() ?: f?.headingDeg ?: 0.0,
            pitchDeg = imu.pitchDeg?.toDouble(),
            selectedBlipId = selected,
            idle = idle,
            debugLines = if (debug) debugLines(f, yaw, source) else emptyList(),
            toast = toast,
            toastAgeMs = now - toastAtMs,
            sourceLabel = source,
        )
    }

    private fun debugLines(f: HudFrame?, yaw: Float?, source: String): List<String> = listOf(
        "SRC $source · FRAME ${f?.frameId ?: "-"} · ${f?.status ?: "NONE"}",
        "CLIENTS ${clientCount()} · RELAY ${relayState} · NSD ${if (nsdOk) "ON" else "OFF"}",
        "IMU YAW ${yaw?.let { "%.0f".format(it) } ?: "-"} PITCH ${imu.pitchDeg?.let { "%.0f".format(it) } ?: "-"}",
        sensors.config.let { "SENSORS CAM ${it.camera} IMU ${it.imu} ${it.width}x${it.height}@${it.fps} BIN ${it.binary}" },
    )

    /**
     * LAN connections plus the relay's reported peers.
     */
    private fun clientCount() = server.connections.size + server.extraClients

    /**
     * True only while a non-idle phone frame is held, no demo is playing, and either no client
     * remains or nothing has arrived for over 5000 ms; for example, last contact at 1000 ms and
     * now 6500 ms counts as lost, while the frame stays on screen.
     */
    private fun linkLost(now: Long): Boolean {
        val f = phoneFrame ?: return false
        return player == null && f.status != NavStatus.IDLE &&
            (clientCount() == 0 || now - lastPhoneMs > 5000)
    }

    private fun relayLabel(): String = when (relayState) {
        RelayClient.State.CONNECTED -> "RELAY ONLINE"
        RelayClient.State.CONNECTING -> "RELAY CONNECTING"
        RelayClient.State.RETRYING -> "RELAY RETRYING"
        RelayClient.State.OFF -> "RELAY OFF"
    }

    // ------------------------------------------------------------ phone link

    private fun onPhoneFrame(f: HudFrame) {
        // A phone frame ends the demo and drops any banner override.
        player = null
        overBanner = null
        phoneFrame = f
        lastPhoneMs = System.currentTimeMillis()
    }

    private fun onPhoneMessage(m: GlanceMessage) {
        // Every message, not just frames, counts as link activity for linkLost.
        lastPhoneMs = System.currentTimeMillis()
        // A banner message starts a 6000 ms override; "stop" and Bye clear the phone frame and
        // return to the idle screen; "select" with an empty argument clears the selection; unknown
        // commands and messages are only logged.
        when (m) {
            is GlanceMessage.BannerMsg -> { overBanner = m.banner; overBannerAtMs = lastPhoneMs }
            is GlanceMessage.Command -> when (m.cmd) {
                "demo" -> startDemo()
                "stop" -> { player = null; phoneFrame = null }
                "select" -> selected = m.arg.ifEmpty { null }
                else -> Log.i(tag, "command ignored: ${m.cmd}")
            }
            is GlanceMessage.Hello -> showToast("PHONE ${m.device.uppercase()} CONNECTED")
            is GlanceMessage.Bye -> { player = null; phoneFrame = null; showToast("PHONE LEFT") }
            else -> Log.i(tag, "message ignored: $m")
        }
    }

    // -------------------------------------------------------------- actions

    private fun tap() {
        // With no frame, or an idle frame without a position, a tap starts the demo; otherwise a
        // tap with a blip selected broadcasts a "go" command and toasts the blip's name, or its id
        // when no blip matches.
        val f = frame
        val sel = selected
        if (f == null || (f.status == NavStatus.IDLE && f.position == null)) startDemo()
        else if (sel != null) {
            server.broadcast(GlanceMessage.Command("go", sel))
            showToast("GO THERE · ${f.blips.firstOrNull { it.id == sel }?.name?.uppercase() ?: sel}")
        }
    }

    /**
     * Cycles the selection through the current frame's blip ids and wraps: with three ids, index 2
     * and dir 1 gives index 0, and index 0 and dir -1 gives index 2; with nothing selected, or a
     * selected id no longer in the frame, right picks the first id and left picks the last.
     */
    private fun selectNext(dir: Int) {
        val ids = frame?.blips?.map { it.id } ?: return
        if (ids.isEmpty()) return
        val i = ids.indexOf(selected)
        selected = ids[if (i < 0) (if (dir > 0) 0 else ids.size - 1) else (i + dir).mod(ids.size)]
    }

    private fun startDemo() {
        // The route and points are parsed once and cached, and each start creates a fresh player
        // from the beginning.
        val d = demo ?: WebDemo(asset("demo-route.json"), asset("demo-pois.json")).also { demo = it }
        player = DemoPlayer(d).also { it.start() }
        // The phone's banner and selected id don't belong to the demo frames, so both are cleared.
        overBanner = null
        selected = null
    }

    private fun askCameraIfWanted() {
        // Only asks when the current sensor config wants the camera.
        if (sensors.config.camera) SensorStreamController.ensureCameraPermission(this)
    }

    private fun showToast(t: String) { toast = t; toastAtMs = System.currentTimeMillis() }

    /**
     * Reads the whole asset as text and closes the stream.
     */
    private fun asset(name: String): String = assets.open(name).bufferedReader().use { it.readText() }

    private fun lanAddress(): String = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.1"
    } catch (e: Exception) { "127.0.0.1" }
}
