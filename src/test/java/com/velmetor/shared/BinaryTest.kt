/*
 * Tests the binary side of the shared protocol. FrameCodec must round-trip a HudFrame and reject
 * damaged input with a message naming the fault. Packetizer splits a payload into packets, and
 * Reassembler puts them back together. The reassembler must tolerate reordering and duplicates,
 * drop bad packets, and keep its state bounded by frame count, frame size and age.
 */
package com.velmetor.shared

import com.velmetor.shared.bin.FrameCodec
import com.velmetor.shared.bin.Packetizer
import com.velmetor.shared.bin.Reassembler
import com.velmetor.shared.model.BannerKind
import com.velmetor.shared.model.BannerState
import com.velmetor.shared.model.Blip
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.model.LocalXY
import com.velmetor.shared.model.Maneuver
import com.velmetor.shared.model.ManeuverType
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.model.SignalState
import java.nio.ByteBuffer
import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BinaryTest {
    /**
     * Every optional part is filled, including a non-ASCII name and a second blip left at its
     * defaults, so the round trip covers each field the codec writes.
     */
    private val frame = HudFrame(7, 1234, Maneuver(ManeuverType.LEFT, "TURN LEFT"), 42.5, "Jay St", 300, 90.0, 1.25,
        GeoPoint(40.7, -73.99), listOf(LocalXY(0.0, 0.0), LocalXY(2.5, 40.0)), LocalXY(2.5, 40.0),
        listOf(Blip("b", "Café", PoiCategory.FOOD, 1.0, 2.0, 2.5, 30.0, true, "FOOD"), Blip("c", "X")), 800.0, 600, "Home",
        BannerState(BannerKind.SIGNAL_LOST, "SIGNAL LOST", "DEAD RECKONING", 99L), SignalState(false, 12.0, true))

    /** The body of [bytes] changed by [edit], with a fresh CRC. */
    private fun reseal(bytes: ByteArray, edit: (ByteArray) -> ByteArray): ByteArray {
        // The last 4 bytes are the CRC trailer. The edit runs on the body alone, and a big-endian
        // CRC32 of the edited body is appended. Decoding then passes the CRC check and reaches the
        // check the case targets.
        val body = edit(bytes.copyOf(bytes.size - 4))
        return body + ByteBuffer.allocate(4).putInt(CRC32().apply { update(body) }.value.toInt()).array()
    }

    @Test
    fun frameCodecRoundTripsAndRejectsDamage() {
        val bytes = FrameCodec.encode(frame)
        assertEquals(frame, FrameCodec.decode(bytes))
        // Only "CRC mismatch" alters a byte without resealing. The other cases reseal, so each one
        // fails on its own rule: a body 3 bytes short, a first byte of 2, one extra byte, or a
        // 3-byte input.
        val cases = mapOf(
            "CRC mismatch" to bytes.copyOf().also { it[10] = (it[10] + 1).toByte() },
            "Truncated" to reseal(bytes) { it.copyOf(it.size - 3) },
            "Unsupported version" to reseal(bytes) { it.also { b -> b[0] = 2 } },
            "trailing bytes" to reseal(bytes) { it + 0 },
            "too short" to byteArrayOf(1, 2, 3),
        )
        for ((msg, b) in cases) {
            val e = assertThrows(FrameCodec.CodecException::class.java) { FrameCodec.decode(b) }
            assertTrue("${e.message}", e.message!!.contains(msg))
        }
    }

    @Test
    fun packetsReassembleOutOfOrderWithDuplicates() {
        val payload = ByteArray(300) { (it * 7).toByte() }
        val packets = Packetizer.pack(payload, 42)
        // The three packets total 342 bytes for a 300-byte payload, 14 bytes more per packet than
        // its share of the data.
        assertEquals(listOf(128, 128, 86), packets.map { it.size })
        val r = Reassembler()
        // The last packet arrives first and the first one twice. The frame completes only when the
        // missing middle packet arrives, and that packet returns the whole payload.
        assertNull(r.feed(packets[2]))
        assertNull(r.feed(packets[0]))
        assertNull(r.feed(packets[0]))
        assertArrayEquals(payload, r.feed(packets[1]))
        // A completed frame is released, so nothing stays in flight.
        assertEquals(0, r.inFlight())
        // An empty payload still yields one packet.
        assertEquals(1, Packetizer.pack(ByteArray(0), 1).size)
        assertThrows(IllegalArgumentException::class.java) { Packetizer.pack(payload, 1, 14) }
    }

    @Test
    fun reassemblerRejectsBadPacketsAndBoundsItsState() {
        val packets = Packetizer.pack(ByteArray(200) { 1 }, 1)
        // The clock lambda reads the test's now field on every call, so the test can age frames
        // without sleeping.
        val r = Reassembler(maxConcurrentFrames = 2, maxFrameBytes = 150, nowMs = { now }, staleAfterMs = 1000)
        // Each damaged copy is rejected before it can open a frame, which is why no frame is in
        // flight afterwards.
        assertNull(r.feed(packets[0].copyOf().also { it[20] = 9 }))                 // payload CRC
        assertNull(r.feed(packets[0].copyOf().also { it[0] = 0 }))                  // magic
        assertNull(r.feed(packets[0].copyOf(packets[0].size - 1)))                  // length
        assertEquals(0, r.inFlight())
        assertNull(r.feed(packets[0]))
        assertNull(r.feed(Packetizer.pack(ByteArray(200), 2)[0]))
        // With room for two frames, opening a third leaves the count at two.
        assertNull(r.feed(Packetizer.pack(ByteArray(200), 3)[0]))                   // evicts frame 1
        assertEquals(2, r.inFlight())
        assertNull(r.feed(packets[1]))                                             // frame 1 starts over
        assertNull(r.feed(Packetizer.pack(ByteArray(400), 4)[1]))
        // The 400-byte frame exceeds maxFrameBytes of 150, so its state is discarded.
        assertNull(r.feed(Packetizer.pack(ByteArray(400), 4)[2]))                   // over 150 bytes: dropped
        // One millisecond past staleAfterMs of 1000, the single frame still held counts as stale
        // and is swept.
        now += 1001
        assertEquals(1, r.sweepStale())
    }

    /**
     * Declared after its use, but the lambda reads it only when the reassembler asks for the time.
     */
    private var now = 0L
}
