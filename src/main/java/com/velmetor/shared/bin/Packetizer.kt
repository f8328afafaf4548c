package com.velmetor.shared.bin

import java.nio.ByteBuffer
import java.util.zip.CRC32

/**
 * Transport-agnostic chunker.
 *
 * Splits a payload into packets of at most chunkSize bytes (DEFAULT_CHUNK by
 * default). Each packet starts with a big-endian header:
 *
 *   magic     u8 u8 0x47 0x4C ("GL")
 *   version   u8    1
 *   flags     u8    bit0 = FIN (last fragment)
 *   frameId   u16
 *   chunkSeq  u16   0-based within frame
 *   chunkLen  u16
 *   crc32     u32   CRC32 of the chunk payload
 *   [payload: chunkLen bytes]
 */
object Packetizer {

    /**
     * 2 magic + version + flags + frameId(2) + seq(2) + len(2) + crc(4) = 14 bytes.
     */
    const val HEADER_SIZE: Int = 14
    /**
     * This guarantees at least one payload byte per packet, so the loop in pack always advances.
     */
    const val MIN_CHUNK: Int = HEADER_SIZE + 1
    const val MAX_CHUNK: Int = 244
    const val MAGIC0 = 0x47 // 'G'
    const val MAGIC1 = 0x4C // 'L'
    const val VERSION = 1
    const val DEFAULT_CHUNK = 128

    fun pack(payload: ByteArray, frameId: Int, chunkSize: Int = DEFAULT_CHUNK): List<ByteArray> {
        require(chunkSize in MIN_CHUNK..MAX_CHUNK) {
            "chunkSize $chunkSize out of range [$MIN_CHUNK, $MAX_CHUNK]"
        }
        require(frameId in 0 until 65536) { "frameId must fit u16" }

        if (payload.isEmpty()) {
            // An empty payload still produces one header-only packet: seq 0, FIN set, CRC of
            // nothing.
            return listOf(header(frameId, 0, 0, 1, ByteArray(0)))
        }

        val out = mutableListOf<ByteArray>()
        var seq = 0
        var off = 0
        while (off < payload.size) {
            // For example, the default 128 leaves 114 payload bytes, so 300 bytes split as 114,
            // 114, 72 (seq 0..2).
            val len = minOf(chunkSize - HEADER_SIZE, payload.size - off)
            val chunk = payload.copyOfRange(off, off + len)
            // FIN is set only on the packet that reaches the end of the payload.
            val fin = if (off + len >= payload.size) 1 else 0
            out.add(header(frameId, seq, len, fin, chunk))
            seq++
            off += len
        }
        return out
    }

    private fun header(frameId: Int, seq: Int, len: Int, flags: Int, chunk: ByteArray): ByteArray {
        // The CRC covers only the chunk payload, not the header.
        val crc = CRC32().apply { update(chunk) }.value.toInt()
        val buf = ByteBuffer.allocate(HEADER_SIZE + len)
        buf.put(MAGIC0.toByte())
        buf.put(MAGIC1.toByte())
        buf.put(VERSION.toByte())
        buf.put(flags.toByte())
        buf.putShort(frameId.toShort())
        buf.putShort(seq.toShort())
        buf.putShort(len.toShort())
        buf.putInt(crc)
        // The payload is copied into the backing array right after the header. The buffer position
        // is not used here.
        chunk.copyInto(buf.array(), HEADER_SIZE)
        return buf.array()
    }
}
