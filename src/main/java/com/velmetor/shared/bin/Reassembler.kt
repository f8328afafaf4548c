package com.velmetor.shared.bin

import java.nio.ByteBuffer
import java.util.zip.CRC32

/**
 * Reassembles frames from valid segments, tolerating out-of-order arrival,
 * and enforcing bounded resources: a cap on concurrent partial frames, a max
 * reassembled size, and a stale-frame eviction window. Segment validation
 * (magic/version/len/crc32) happens at this boundary only — callers never
 * see a malformed payload from here.
 */
class Reassembler(
    private val maxConcurrentFrames: Int = 8,
    private val maxFrameBytes: Int = 64 * 1024,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val staleAfterMs: Long = 5_000,
) {
    private inner class Pending(
        val frameId: Int,
        var finSeq: Int = -1,
        val chunks: HashMap<Int, ByteArray> = HashMap(),
        var totalBytes: Int = 0,
        var lastUpdateMs: Long = nowMs(),
    )

    // Insertion order makes the first key the oldest-created partial frame, which the cap eviction
    // below relies on. Updates to an existing frame do not move it.
    private val pending = LinkedHashMap<Int, Pending>()

    /**
     * Feed one raw received packet. Returns the complete reassembled payload
     * ONLY when this call completed a frame; returns null otherwise — including
     * when the packet was rejected outright (bad magic/version, wrong total-len,
     * bad crc32, oversize).
     */
    @Synchronized
    fun feed(packet: ByteArray): ByteArray? {
        // 14-byte header: magic (2), version, flags, frame id, seq, len, crc32.
        if (packet.size < Packetizer.HEADER_SIZE) return null
        val buf = ByteBuffer.wrap(packet)
        // Magic and version validated at this one boundary.
        if (buf.get().toInt() and 0xFF != Packetizer.MAGIC0) return null
        if (buf.get().toInt() and 0xFF != Packetizer.MAGIC1) return null
        if (buf.get().toInt() and 0xFF != Packetizer.VERSION) return null

        val segFlags = buf.get().toInt() and 0xFF
        val frameId = buf.short.toInt() and 0xFFFF
        val segSeq = buf.short.toInt() and 0xFFFF
        val segTotalLen = buf.short.toInt() and 0xFFFF
        /**
         * The length field must equal the bytes after the 14-byte header exactly, so truncated
         * packets and packets with trailing bytes are both rejected.
         */
        if (packet.size - Packetizer.HEADER_SIZE != segTotalLen) return null
        val crc = buf.int

        val chunk = packet.copyOfRange(Packetizer.HEADER_SIZE, packet.size)
        val check = CRC32()
        check.update(chunk)
        /**
         * CRC32.value is an unsigned 32-bit Long; toInt() keeps the low 32 bits so it compares
         * equal to the signed int read from the header.
         */
        if (check.value.toInt() != crc) return null

        // Resource cap: if this is a *new* frame_id and we're already at the
        // cap, evict the oldest partial frame first.
        val p = pending.getOrPut(frameId) {
            if (pending.size >= maxConcurrentFrames) {
                // Eviction is by creation order, not by last update, so a busy frame created early
                // can still be dropped.
                pending.keys.firstOrNull()?.let { pending.remove(it) }
            }
            Pending(frameId)
        }
        p.lastUpdateMs = nowMs()
        // Bit 0 of the flags marks the final segment.
        if (segFlags and 1 != 0) p.finSeq = segSeq

        /**
         * A duplicate seq keeps its first copy and is not counted again in totalBytes.
         */
        if (!p.chunks.containsKey(segSeq)) {
            p.totalBytes += chunk.size
            // Only newly stored bytes count toward the cap. An oversize frame is dropped whole,
            // and later segments with the same id start a fresh entry.
            if (p.totalBytes > maxFrameBytes) {
                // Abort this frame's reassembly rather than grow unbounded.
                pending.remove(frameId)
                return null
            }
            p.chunks[segSeq] = chunk
        }

        val fin = p.finSeq
        if (fin < 0 || !p.chunks.containsKey(fin)) return null
        // Need every seq 0..fin.
        for (s in 0..fin) if (!p.chunks.containsKey(s)) return null
        val out = ByteArray(p.totalBytes)
        var pos = 0
        for (s in 0..fin) {
            val c = p.chunks.getValue(s)
            c.copyInto(out, pos)
            pos += c.size
        }
        pending.remove(frameId)
        return out
    }

    /** Evict any partial frame with no update within the stale window. */
    @Synchronized
    fun sweepStale(): Int {
        val now = nowMs()
        val before = pending.size
        // A frame updated exactly staleAfterMs ago survives; only a strictly older one is evicted.
        pending.entries.removeIf { (now - it.value.lastUpdateMs) > staleAfterMs }
        return before - pending.size
    }

    @Synchronized
    fun inFlight(): Int = pending.size

    @Synchronized
    fun reset() = pending.clear()
}
