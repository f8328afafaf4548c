package com.velmetor.glasses.server

import android.os.Build
import android.util.Log
import com.velmetor.shared.bin.FrameCodec
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.proto.GlanceMessage
import com.velmetor.shared.proto.GlanceProto
import com.velmetor.shared.proto.SensorMessage
import com.velmetor.shared.proto.WebFrameAdapter
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * Thin wrapper over Java-WebSocket that adapts it to the Glance wire
 * codec. The super class drives onOpen/onMessage/onClose/onError and
 * manages the listening socket; the [GlassesServer] subclass adds:
 *
 *  - Kotlin lambda callbacks for frames and messages.
 *  - Automatic Hello handshake on new connection.
 *  - Broadcast convenience helpers.
 */
class GlassesServer(
    private val port: Int = GlanceProto.WS_PORT,
    private val onFrame: (HudFrame, String) -> Unit,
    private val onMessage: (GlanceMessage, String) -> Unit,
    private val onClientCountChange: (Int) -> Unit,
    // a camera / lidar sensor message arrived from a client.
    private val onSensorMessage: ((SensorMessage, String) -> Unit)? = null,
    // called once per just-connected client with its socket, so the owner
    // can send it catch-up messages.
    private val onClientConnected: ((WebSocket) -> Unit)? = null
) : WebSocketServer(InetSocketAddress(port)) {

    private val tag = "GlassesServer"

    init {
        setReuseAddr(true)
        this.connectionLostTimeout = 10
    }

    /** Count of extra clients, set and read by the owner. */
    @Volatile
    var extraClients: Int = 0

    /** Runs the server on its own daemon thread — Java-WebSocket owns its
     *  own select loop. */
    fun startOnBackgroundThread() {
        val t = Thread({
            try {
                run()
                Log.i(tag, "WebSocket server stopped")
            } catch (e: Exception) {
                Log.e(tag, "WebSocket server failed", e)
            }
        }, "GlassesWsServer")
        t.isDaemon = true
        t.start()
        Log.i(tag, "WebSocket server starting on ws://0.0.0.0:$port")
    }

    /** Tear down the socket; failures are only logged. */
    fun shutdown() {
        try {
            stop()
        } catch (e: Exception) {
            Log.w(tag, "server stop: ${e.message}")
        }
    }

    // ----- Broadcast helpers ---------------------------------------------

    fun broadcast(msg: GlanceMessage) {
        broadcastText(GlanceMessage.encode(msg))
    }

    fun broadcastText(text: String) {
        try {
            broadcast(text)   // fans out to LAN clients (super.broadcast)
        } catch (e: Exception) {
            Log.w(tag, "broadcastText: ${e.message}")
        }
        // also publish to the mirror, if one is wired.
        mirror?.first?.invoke(text)
    }

    /** Fan a BINARY frame to all open LAN connections (super.broadcast) and
     *  to the mirror, if one is wired. */
    fun broadcastBytes(bytes: ByteArray) {
        try {
            broadcast(bytes)        // glasses LAN
        } catch (e: Exception) {
            Log.w(tag, "broadcastBytes: ${e.message}")
        }
        // also publish to the mirror, if one is wired.
        mirror?.second?.invoke(bytes)
    }

    // ----- State machine (delegates from Java-WebSocket) -----------------

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        Log.i(tag, "client connected: ${conn.remoteSocketAddress}")
        conn.send(
            GlanceMessage.encode(
                GlanceMessage.Hello(
                    "glasses",
                    GlanceProto.VERSION,
                    Build.MODEL
                )
            )
        )
        onClientCountChange(connections.size)
        onClientConnected?.invoke(conn)
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        Log.i(tag, "client gone: ${conn.remoteSocketAddress} code=$code")
        onClientCountChange(connections.size)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val from = conn.remoteSocketAddress?.address?.hostAddress ?: "?"
        dispatchText(message, from)
    }

    // Public dispatch core (no websocket peer needed): parse routing +
    // sensor dispatch.
    fun dispatchText(message: String, from: String) {
        // sensor messages are routed before the GlanceMessage codec.
        if (SensorMessage.looksLikeSensorMessage(message)) {
            SensorMessage.decode(message)?.let { onSensorMessage?.invoke(it, from); return }
        }
        val decoded = GlanceMessage.decode(message)
        if (decoded == null) {
            // Not a Glance message — try the web-UI frame shape. If that also
            // fails, log and drop it.
            WebFrameAdapter.tryDecode(message)?.let { frame ->
                onFrame(frame, from)
            } ?: Log.w(tag, "unparseable text message (${message.length} ch)")
            return
        }
        when (decoded) {
            is GlanceMessage.Frame -> onFrame(decoded.frame, from)
            else -> onMessage(decoded, from)
        }
    }

    fun dispatchBinary(raw: ByteArray, from: String) {
        // camera binary frames are not HUD frames; they must never reach
        // FrameCodec.decode.
        if (SensorMessage.isCameraBinary(raw)) return
        try {
            val frame = FrameCodec.decode(raw)
            onFrame(frame, from)
        } catch (e: FrameCodec.CodecException) {
            Log.w(tag, "bad binary frame: ${e.message}")
        }
    }

    override fun onMessage(conn: WebSocket, bytes: ByteBuffer) {
        val raw = ByteArray(bytes.remaining()).also { bytes.get(it) }
        val from = conn.remoteSocketAddress?.address?.hostAddress ?: "?"
        dispatchBinary(raw, from)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        Log.w(tag, "ws error: ${ex.message}")
    }

    override fun onStart() {
        Log.i(tag, "onStart")
    }

    // ----- Mirror: optional text / binary sinks wired by the owner -------

    @Volatile
    var mirror: Pair<((String) -> Unit)?, ((ByteArray) -> Unit)?>? = null
}
