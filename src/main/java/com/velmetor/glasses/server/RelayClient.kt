package com.velmetor.glasses.server

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.Json
import java.net.URI
import java.nio.ByteBuffer
import java.security.SecureRandom
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * Connects to ONE relay room as role=glasses and reconnects with exponential
 * backoff (1s doubling, capped at 15s) on any drop while running.
 *
 * The `{"relay":…}` presence frame is not app data: it drives onPresence and
 * is never forwarded to onText.
 */
class RelayClient(
    private val baseUrl: String,
    val room: String,
    private val onText: (String) -> Unit,
    private val onBinary: (ByteArray) -> Unit,
    private val onState: (State) -> Unit,
    // called on every relay presence frame with the room's phone + viewer
    // count.
    private val onPresence: (Int) -> Unit = {}
) {
    private val tag = "RelayClient"
    private val main = Handler(Looper.getMainLooper())

    enum class State { OFF, CONNECTING, CONNECTED, RETRYING }

    @Volatile var state: State = State.OFF
        private set
    @Volatile private var ws: WebSocketClient? = null
    @Volatile private var running = false
    private var backoffMs = 1000L

    val url get() = baseUrl.trimEnd('/') + "/room/" + room + "?role=glasses"

    /** True when outbound sends are queuing in the socket's buffer. */
    val busy: Boolean get() = ws?.hasBufferedData() == true

    fun start() {
        if (baseUrl.isBlank()) { set(State.OFF); return }   // relay not configured
        running = true
        connect()
    }

    fun stop() {
        running = false
        main.removeCallbacksAndMessages(null)
        try { ws?.close() } catch (_: Exception) {}
        ws = null
        set(State.OFF)
    }

    fun sendText(text: String) { val c = ws ?: return; if (c.isOpen) try { c.send(text) } catch (e: Exception) { Log.w(tag, "send: ${e.message}") } }

    fun sendBinary(bytes: ByteArray) {
        val c = ws ?: return
        if (!c.isOpen || c.hasBufferedData()) return   // drop if slow consumer
        try { c.send(bytes) } catch (e: Exception) { Log.w(tag, "sendBin: ${e.message}") }
    }

    private fun connect() {
        if (!running) return
        set(State.CONNECTING)
        val client = object : WebSocketClient(URI(url)) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                Log.i(tag, "relay connected $url"); backoffMs = 1000L; set(State.CONNECTED)
            }
            override fun onMessage(message: String) {
                if (message == "pong") return
                // Relay presence frame — {"relay":{...}}. Not an app message: drive the
                // presence callback and never forward to onText.
                if (message.startsWith("{\"relay\"")) {
                    val j = (runCatching { Json.parse(message) }.getOrNull() as? JVal.JObj)?.get("relay") as? JVal.JObj
                    val phone = (j?.get("phone") as? JVal.JNum)?.value?.toInt() ?: 0
                    val viewer = (j?.get("viewer") as? JVal.JNum)?.value?.toInt() ?: 0
                    onPresence(phone + viewer)
                    return
                }
                onText(message)
            }
            override fun onMessage(bytes: ByteBuffer) { val b = ByteArray(bytes.remaining()); bytes.get(b); onBinary(b) }
            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                Log.i(tag, "relay closed $code $reason"); retry()
            }
            override fun onError(ex: Exception?) { Log.w(tag, "relay error: ${ex?.message}") }
        }
        client.connectionLostTimeout = 20
        ws = client
        try { client.connect() } catch (e: Exception) { retry() }
    }

    private fun retry() {
        if (!running) return
        set(State.RETRYING)
        val delay = backoffMs
        backoffMs = (backoffMs * 2).coerceAtMost(15000L)
        main.postDelayed({ connect() }, delay)
    }

    private fun set(s: State) { state = s; onState(s) }

    companion object {
        // Unambiguous A–Z/2–9 (no 0/O/1/I) — avoids look-alike glyphs when a room
        // code is read or typed.
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        /** Generate a 4-char room code (~1M combinations). */
        fun newRoomCode(): String {
            val r = SecureRandom()
            return (1..4).map { ALPHABET[r.nextInt(ALPHABET.length)] }.joinToString("")
        }
    }
}
