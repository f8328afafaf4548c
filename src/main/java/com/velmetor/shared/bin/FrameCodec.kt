/*
 * Turns a HudFrame into a versioned big-endian body followed by a u32 CRC32 of that body, and
 * parses such bytes back into a HudFrame. encode writes the fields in one fixed order through a
 * DataOutputStream. decode checks the CRC and the version, then reads the same fields in the same
 * order through the private Reader, so any field change must be mirrored in both methods. Enums
 * travel as ordinals, and unknown ordinals decode to a default constant.
 */
package com.velmetor.shared.bin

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

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32

/**
 * Compact binary codec for [HudFrame].
 *
 * A frame is a big-endian body followed by the CRC32 of that body (u32).
 */
object FrameCodec {

    /**
     * Written as the first body byte; decode rejects any other value.
     */
    const val FRAME_VERSION: Int = 1
    const val MAX_FRAME_BYTES: Int = 64 * 1024

    /**
     * Every failure while writing the body, including writeStr's require, surfaces as
     * CodecException.
     */
    fun encode(frame: HudFrame): ByteArray {
        val body = ByteArrayOutputStream(512)
        val out = DataOutputStream(body)
        try {
            out.writeByte(FRAME_VERSION)
            out.writeLong(frame.frameId)
            out.writeLong(frame.tsMs)

            // Only the ordinal is sent, so reordering ManeuverType constants changes what existing
            // frames mean.
            out.writeByte(frame.maneuver.type.ordinal)
            writeStr(out, frame.maneuver.instruction)
            writeF(out, frame.distanceToTurnM)
            writeStr(out, frame.street)
            // The Long ETA is clamped into the int range, so -5 becomes 0 and 3_000_000_000
            // becomes 2147483647.
            out.writeInt(frame.etaSec.coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            writeF(out, frame.headingDeg)
            writeF(out, frame.speedMps)

            // A presence byte of 1 is followed by lat then lng as f64, while 0 means no position;
            // decode tests for exactly 1.
            frame.position?.let { p ->
                out.writeByte(1)
                out.writeDouble(p.lat)
                out.writeDouble(p.lng)
            } ?: out.writeByte(0)

            // Route polyline
            val rm = frame.routeLocalM.take(65535)
            // take(65535) keeps the count within u16, and decode reads it back unsigned, so 65535
            // stays 65535.
            out.writeShort(rm.size)
            for (p in rm) { writeF(out, p.x); writeF(out, p.y) }

            // Next-turn point
            frame.nextTurnLocalM?.let { p ->
                out.writeByte(1); writeF(out, p.x); writeF(out, p.y)
            } ?: out.writeByte(0)

            // Blips are capped at 65535 for the same u16 count as the route.
            val bl = frame.blips.take(65535)
            out.writeShort(bl.size)
            for (b in bl) {
                writeStr(out, b.id)
                writeStr(out, b.name)
                out.writeByte(b.category.ordinal)
                writeF(out, b.x); writeF(out, b.y)
                writeF(out, b.distM); writeF(out, b.bearingDeg)
                out.writeByte(if (b.highlight) 1 else 0)
                // A null reason is sent as an empty string, and decode maps empty back to null, so
                // a reason of "" also decodes as null.
                writeStr(out, b.reason ?: "")
            }

            writeF(out, frame.destDistM)
            out.writeInt(frame.destEtaSec.coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            writeStr(out, frame.destName)

            out.writeByte(frame.banner.kind.ordinal)
            writeStr(out, frame.banner.text)
            writeStr(out, frame.banner.subText)
            out.writeLong(frame.banner.atMs)

            val sig = frame.signal
            val flags =
                (if (sig.hasFix) 1 else 0) or
                    (if (sig.deadReckon) 2 else 0) or
                    (if (sig.accuracyM != null) 4 else 0)
            // Bit 1 is fix, bit 2 is dead reckoning and bit 4 says an accuracy float follows; for
            // example a fix with accuracy gives 5.
            out.writeByte(flags)
            sig.accuracyM?.let { writeF(out, it) }
        } catch (e: Exception) {
            throw CodecException("encode failed: ${e.message}")
        }

        val bytes = body.toByteArray()
        val crc = CRC32().apply { update(bytes) }
        // crc.value lies in 0..2^32-1, and toInt keeps its low 32 bits, possibly negative, which
        // is the same form decode compares.
        val crcInt = crc.value.toInt()

        val buf = ByteBuffer.allocate(bytes.size + 4)
        buf.put(bytes)
        // ByteBuffer defaults to big-endian, so the CRC follows the body's byte order.
        buf.putInt(crcInt)
        return buf.array()
    }

    fun decode(bytes: ByteArray): HudFrame {
        // At least 5 bytes are needed: the 4 CRC bytes plus the version byte.
        if (bytes.size < 5) throw CodecException("Frame too short (${bytes.size}B)")

        val body = bytes.copyOfRange(0, bytes.size - 4)
        val crc32 = ByteBuffer.wrap(bytes, bytes.size - 4, 4).int
        val actual = CRC32().apply { update(body) }.value.toInt()
        if (crc32 != actual) {
            throw CodecException("CRC mismatch (expected %08x, got %08x)".format(crc32, actual))
        }

        val r = Reader(body)
        val v = r.u8()
        if (v != FRAME_VERSION) throw CodecException("Unsupported version $v")

        val frameId = r.u64()
        val tsMs = r.u64()
        // The ordinal argument is evaluated before r.str(), matching the write order; an
        // out-of-range ordinal becomes STRAIGHT.
        val maneuver = Maneuver(enumOrdinal<ManeuverType>(r.u8(), ManeuverType.STRAIGHT), r.str())
        // Values were narrowed to f32 on encode, so decoded doubles carry only float precision.
        val distanceToTurnM = r.f32().toDouble()
        val street = r.str()
        val etaSec = r.i32().toLong().coerceAtLeast(0)
        val headingDeg = r.f32().toDouble()
        val speedMps = r.f32().toDouble()

        val position = if (r.u8() == 1) {
            // Kotlin evaluates arguments left to right, so lat is read before lng, as written.
            GeoPoint(r.f64(), r.f64())
        } else null

        val rmN = r.u16()
        val routeLocalM = ArrayList<LocalXY>(rmN)
        for (i in 0 until rmN) routeLocalM.add(LocalXY(r.f32().toDouble(), r.f32().toDouble()))

        val nextTurnLocalM = if (r.u8() == 1) LocalXY(r.f32().toDouble(), r.f32().toDouble()) else null

        val nBlips = r.u16()
        val blips = ArrayList<Blip>(nBlips)
        for (i in 0 until nBlips) {
            blips.add(
                Blip(
                    id = r.str(),
                    name = r.str(),
                    category = enumOrdinal<PoiCategory>(r.u8(), PoiCategory.GENERIC),
                    x = r.f32().toDouble(), y = r.f32().toDouble(),
                    distM = r.f32().toDouble(), bearingDeg = r.f32().toDouble(),
                    highlight = r.u8() == 1, reason = r.str().ifEmpty { null },
                ),
            )
        }

        val destDistM = r.f32().toDouble()
        val destEtaSec = r.i32().toLong().coerceAtLeast(0)
        val destName = r.str()

        val bannerKind = enumOrdinal(r.u8(), BannerKind.NONE)
        // The arguments read text, subText and then atMs, in encode's order.
        val banner = BannerState(bannerKind, r.str(), r.str(), r.u64())

        val flags = r.u8()
        val signal = SignalState(
            hasFix = (flags and 1) != 0,
            accuracyM = if ((flags and 4) != 0) r.f32().toDouble() else null,
            deadReckon = (flags and 2) != 0,
        )

        // Every body byte must be consumed, so extra data after the signal block is rejected.
        if (r.hasLeftover()) throw CodecException("${body.size - r.pos} trailing bytes")

        return HudFrame(
            frameId = frameId,
            tsMs = tsMs,
            maneuver = maneuver,
            distanceToTurnM = distanceToTurnM,
            street = street,
            etaSec = etaSec,
            headingDeg = headingDeg,
            speedMps = speedMps,
            position = position,
            routeLocalM = routeLocalM,
            nextTurnLocalM = nextTurnLocalM,
            blips = blips,
            destDistM = destDistM,
            destEtaSec = destEtaSec,
            destName = destName,
            banner = banner,
            signal = signal,
        )
    }

    /**
     * The u16 length prefix counts UTF-8 bytes, not characters, so 30000 three-byte characters
     * (90000 bytes) fail the require.
     */
    private fun writeStr(out: DataOutputStream, s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        require(bytes.size <= 65535) { "String too long (${bytes.size}B)" }
        out.writeShort(bytes.size)
        out.write(bytes)
    }

    private fun writeF(out: DataOutputStream, d: Double) {
        // NaN fails both comparisons and reaches the NaN branch; infinities clamp to
        // ±Float.MAX_VALUE.
        out.writeFloat(when {
            d >= Float.MAX_VALUE -> Float.MAX_VALUE
            d <= -Float.MAX_VALUE -> -Float.MAX_VALUE
            d.isNaN() -> 0f
            else -> d.toFloat()
        })
    }

    /**
     * getOrNull returns the default for any ordinal outside the enum's range.
     */
    private inline fun <reified E : Enum<E>> enumOrdinal(i: Int, def: E): E =
        enumValues<E>().getOrNull(i) ?: def

    class CodecException(message: String) : Exception(message)

    /**
     * This is a cursor over the body. Each read calls req first, so a short buffer raises
     * CodecException rather than an index error.
     */
    private class Reader(val bytes: ByteArray, var pos: Int = 0) {
        fun remaining(): Int = bytes.size - pos
        fun hasLeftover(): Boolean = pos != bytes.size

        fun u8(): Int { req(1); return bytes[pos++].toInt() and 0xFF }
        fun u16(): Int {
            req(2)
            // The two bytes are assembled by hand as an unsigned big-endian value in 0..65535.
            val v = ((bytes[pos].toInt() and 0xFF) shl 8) or (bytes[pos + 1].toInt() and 0xFF)
            pos += 2; return v
        }
        /**
         * wrap sets the buffer's own position to pos, and apply then advances the Reader's pos,
         * which leaves the buffer reading from the old offset.
         */
        fun i32(): Int { req(4); return ByteBuffer.wrap(bytes, pos, 4).apply { pos += 4 }.int }
        fun u64(): Long { req(8); return ByteBuffer.wrap(bytes, pos, 8).apply { pos += 8 }.long }
        fun f32(): Float { req(4); return ByteBuffer.wrap(bytes, pos, 4).apply { pos += 4 }.float }
        fun f64(): Double { req(8); return ByteBuffer.wrap(bytes, pos, 8).apply { pos += 8 }.double }
        fun str(): String {
            // The length is checked before the String is built, so a bad length throws
            // CodecException; malformed UTF-8 is replaced rather than rejected.
            val len = u16(); req(len)
            val s = String(bytes, pos, len, Charsets.UTF_8); pos += len; return s
        }
        private fun req(n: Int) {
            if (remaining() < n) throw CodecException("Truncated frame (need $n at $pos, have ${remaining()})")
        }
    }
}
