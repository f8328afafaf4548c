package com.velmetor.shared.proto

import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.Json
import com.velmetor.shared.json.arr
import com.velmetor.shared.json.asArr
import com.velmetor.shared.json.asBool
import com.velmetor.shared.json.asLong
import com.velmetor.shared.json.asNum
import com.velmetor.shared.json.asObj
import com.velmetor.shared.json.asStr
import com.velmetor.shared.json.bool
import com.velmetor.shared.json.num
import com.velmetor.shared.json.obj
import com.velmetor.shared.json.str

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Base64

/**
 * The live-sensor wire protocol: camera frames, IMU samples, control and status messages,
 * each carried as one [encode]d JSON text message. Camera frames also have a compact binary form.
 */
sealed class SensorMessage {

    abstract fun toJson(): JVal

    /** A single camera frame. [jpeg] is the raw compressed bytes; base64 only at the JSON boundary. */
    class CameraFrame(
        val seq: Long,
        val tsMs: Long,
        val width: Int,
        val height: Int,
        val jpeg: ByteArray,
        val rotationDeg: Int = 0,
    ) : SensorMessage() {
        override fun toJson(): JVal.JObj = obj(
            "type" to str(TYPE_CAMERA),
            "seq" to num(seq),
            "ts" to num(tsMs),
            "w" to num(width),
            "h" to num(height),
            "rot" to num(rotationDeg),
            // JPEG bytes are base64-encoded inside the JSON text.
            "jpeg" to str(Base64.getEncoder().encodeToString(jpeg)),
        )

        /**
         * ByteArray equality is by identity, so the JPEG payload is compared by content here.
         */
        override fun equals(other: Any?): Boolean = other is CameraFrame &&
            seq == other.seq && tsMs == other.tsMs && width == other.width &&
            height == other.height && rotationDeg == other.rotationDeg &&
            jpeg.contentEquals(other.jpeg)
        /**
         * Width, height and rotation are left out of the hash. That is consistent with equals,
         * since equal frames still hash equally.
         */
        override fun hashCode(): Int = (seq * 31 + tsMs).hashCode() * 31 + jpeg.contentHashCode()
    }

    /** One IMU/pose sample. Fields are nullable because a sensor may be absent. */
    data class Imu(
        val tsMs: Long,
        val headingDeg: Double? = null,
        val pitchDeg: Double? = null,
        val rollDeg: Double? = null,
        val steps: Long? = null,
        val stepEvents: Int? = null,
        val pressureHpa: Double? = null,
        val ax: Double? = null,
        val ay: Double? = null,
        val az: Double? = null,
    ) : SensorMessage() {
        override fun toJson(): JVal.JObj = obj(
            "type" to str(TYPE_IMU),
            "ts" to num(tsMs),
            "hdg" to finiteNumOrNull(headingDeg),
            "pitch" to finiteNumOrNull(pitchDeg),
            "roll" to finiteNumOrNull(rollDeg),
            "steps" to finiteNumOrNull(steps?.toDouble()),
            "stepEv" to finiteNumOrNull(stepEvents?.toDouble()),
            "hpa" to finiteNumOrNull(pressureHpa),
            "ax" to finiteNumOrNull(ax),
            "ay" to finiteNumOrNull(ay),
            "az" to finiteNumOrNull(az),
        )
    }

    /** Sensor control (start/stop streaming, tune rate/size). Only non-null fields are sent. */
    data class Control(
        val camera: Boolean? = null,        // start or stop the camera stream
        val imu: Boolean? = null,           // start or stop the IMU stream
        val fps: Double? = null,            // requested camera frame rate
        val width: Int? = null,             // requested frame width
        val height: Int? = null,            // requested frame height
        val imuHz: Double? = null,          // requested IMU sample rate
        val binary: Boolean? = null,        // request binary camera frames
    ) : SensorMessage() {
        /**
         * Absent settings are omitted rather than sent as null, so a receiver can tell "leave
         * unchanged" from false. decode maps missing keys back to null.
         */
        override fun toJson(): JVal = JVal.JObj(LinkedHashMap(buildMap {
            put("type", str(TYPE_CONTROL))
            camera?.let { put("camera", bool(it)) }
            imu?.let { put("imu", bool(it)) }
            fps?.let { put("fps", num(it)) }
            width?.let { put("w", num(it)) }
            height?.let { put("h", num(it)) }
            imuHz?.let { put("imuHz", num(it)) }
            binary?.let { put("bin", bool(it)) }
        }))
    }

    /** Live sensor state. */
    data class Status(
        val camera: Boolean,
        val imu: Boolean,
        val fps: Double,
        val width: Int,
        val height: Int,
        val binary: Boolean,
        val hasCamera: Boolean,
        val sensors: List<String> = emptyList(),
        val error: String? = null,
    ) : SensorMessage() {
        override fun toJson(): JVal.JObj = obj(
            "type" to str(TYPE_STATUS),
            "camera" to bool(camera),
            "imu" to bool(imu),
            "fps" to num(fps),
            "w" to num(width),
            "h" to num(height),
            "bin" to bool(binary),
            "hasCamera" to bool(hasCamera),
            "sensors" to arr(sensors.map { str(it) }),
            "err" to (error?.let { str(it) } ?: JVal.JNull),
        )
    }

    companion object {
        const val TYPE_CAMERA = "camera_frame"
        const val TYPE_IMU = "imu"
        const val TYPE_CONTROL = "sensor_ctl"
        const val TYPE_STATUS = "sensor_status"
        private val TYPES = setOf(TYPE_CAMERA, TYPE_IMU, TYPE_CONTROL, TYPE_STATUS)

        /**
         * NaN and Infinity are not valid JSON numbers, so they are written as null.
         */
        private fun finiteNumOrNull(d: Double?): JVal = if (d == null || d.isInfinite() || d.isNaN()) JVal.JNull else num(d)

        fun encode(msg: SensorMessage): String = Json.write(msg.toJson())

        /**
         * Cheap broad pre-check: a text message might be a sensor message.
         * [decode] still performs full structural validation.
         */
        fun looksLikeSensorMessage(text: String): Boolean =
            text.contains("\"$TYPE_CONTROL\"") ||
                text.contains("\"$TYPE_CAMERA\"") ||
                text.contains("\"$TYPE_STATUS\"") ||
                text.contains("\"type\":\"$TYPE_IMU\"")

        /** Decode a sensor JSON object; returns null if [text] is not a recognizable sensor message. */
        fun decode(text: String): SensorMessage? {
            val o = try {
                // A top-level array, string or number is not a message, and neither is malformed
                // JSON. Both return null.
                Json.parse(text).asObj() ?: return null
            } catch (_: Json.JsonException) {
                return null
            }
            val type = o["type"].asStr() ?: return null
            if (type !in TYPES) return null
            return when (type) {
                TYPE_CAMERA -> {
                    val b64 = o["jpeg"].asStr() ?: return null
                    val bytes = try {
                        // An invalid Base64 payload rejects the whole frame rather than yielding
                        // an empty image.
                        Base64.getDecoder().decode(b64)
                    } catch (_: IllegalArgumentException) { return null }
                    // Only "jpeg" is required here. Missing numeric fields default to 0, and
                    // fractional values are truncated by toInt.
                    CameraFrame(
                        seq = o["seq"].asLong() ?: 0L,
                        tsMs = o["ts"].asLong() ?: 0L,
                        width = o["w"].asNum()?.toInt() ?: 0,
                        height = o["h"].asNum()?.toInt() ?: 0,
                        rotationDeg = o["rot"].asNum()?.toInt() ?: 0,
                        jpeg = bytes,
                    )
                }
                TYPE_IMU -> Imu(
                    tsMs = o["ts"].asLong() ?: 0L,
                    headingDeg = o["hdg"].asNum(),
                    pitchDeg = o["pitch"].asNum(),
                    rollDeg = o["roll"].asNum(),
                    steps = o["steps"].asLong(),
                    stepEvents = o["stepEv"].asNum()?.toInt(),
                    pressureHpa = o["hpa"].asNum(),
                    ax = o["ax"].asNum(),
                    ay = o["ay"].asNum(),
                    az = o["az"].asNum(),
                )
                TYPE_CONTROL -> Control(
                    camera = o["camera"].asBool(),
                    imu = o["imu"].asBool(),
                    fps = o["fps"].asNum(),
                    width = o["w"].asNum()?.toInt(),
                    height = o["h"].asNum()?.toInt(),
                    imuHz = o["imuHz"].asNum(),
                    binary = o["bin"].asBool(),
                )
                // A status with missing fields still decodes, with false, 0 or an empty list for
                // each absent value.
                TYPE_STATUS -> Status(
                    camera = o["camera"].asBool() ?: false,
                    imu = o["imu"].asBool() ?: false,
                    fps = o["fps"].asNum() ?: 0.0,
                    width = o["w"].asNum()?.toInt() ?: 0,
                    height = o["h"].asNum()?.toInt() ?: 0,
                    binary = o["bin"].asBool() ?: false,
                    hasCamera = o["hasCamera"].asBool() ?: false,
                    sensors = o["sensors"].asArr()?.items?.mapNotNull { it.asStr() } ?: emptyList(),
                    error = o["err"].asStr(),
                )
                else -> null
            }
        }

        //  -- compact binary camera frames ----------------------------------
        //
        // Carries one camera frame compactly with no JSON and no Base64.

        private val MAGIC = byteArrayOf(0x47, 0x43, 0x41, 0x4D) // "GCAM"
        const val BIN_VERSION = 1
        /**
         * Header is 4 magic + 1 version + 8 seq + 8 ts + 2 width + 2 height + 2 rotation + 4
         * length = 31 bytes, all big-endian.
         */
        const val BIN_HEADER_BYTES = 31                   // magic+ver+seq+ts+w+h+rot+jpegLen
        const val MAX_JPEG_BYTES = 2 * 1024 * 1024        // sanity cap on one frame's compressed payload

        /** True iff [bytes] is long enough for a header and starts with the magic. Cheap; does not fully parse. */
        fun isCameraBinary(bytes: ByteArray): Boolean =
            bytes.size >= BIN_HEADER_BYTES &&
                bytes[0] == MAGIC[0] && bytes[1] == MAGIC[1] &&
                bytes[2] == MAGIC[2] && bytes[3] == MAGIC[3]

        /** Encode a CameraFrame as a binary frame (big-endian header + raw JPEG bytes). */
        @Throws(IOException::class)
        fun encodeCameraBinary(f: CameraFrame): ByteArray {
            // Presizing to the exact output length avoids regrowing the buffer while writing.
            val out = ByteArrayOutputStream(f.jpeg.size + BIN_HEADER_BYTES)
            val d = DataOutputStream(out)
            d.write(MAGIC)
            // writeByte writes only the low 8 bits of the Int.
            d.writeByte(BIN_VERSION)
            d.writeLong(f.seq)
            d.writeLong(f.tsMs)
            // writeShort keeps only the low 16 bits, and the decoder reads them back unsigned, so
            // width, height and rotation round-trip only within 0..65535.
            d.writeShort(f.width)
            d.writeShort(f.height)
            d.writeShort(f.rotationDeg)
            d.writeInt(f.jpeg.size)
            d.write(f.jpeg)
            d.flush()
            return out.toByteArray()
        }

        /** Decode a binary frame, or null if it is not a well-formed v1 image frame. */
        fun decodeCameraBinary(bytes: ByteArray): CameraFrame? {
            // This guarantees at least 31 bytes, so the fixed header reads below cannot run past
            // the end of the buffer.
            if (!isCameraBinary(bytes)) return null
            val b = ByteBuffer.wrap(bytes)
            b.position(4)
            // Any version other than 1 is rejected rather than parsed with the v1 layout.
            if (b.get() != BIN_VERSION.toByte()) return null
            val seq = b.getLong()
            val ts = b.getLong()
            // Masking with 0xFFFF reads the field unsigned, so a width of 40000 comes back as
            // 40000 rather than -25536.
            val w = b.getShort().toInt() and 0xFFFF
            val h = b.getShort().toInt() and 0xFFFF
            val rot = b.getShort().toInt() and 0xFFFF
            val len = b.getInt()
            // The length must match the bytes that follow exactly, so trailing or missing bytes
            // reject the frame. A high-bit length reads as negative, and the cap is checked before
            // the array is allocated.
            if (len < 0 || len > MAX_JPEG_BYTES || len != b.remaining()) return null
            val jpeg = ByteArray(len)
            b.get(jpeg)
            return CameraFrame(seq, ts, w, h, jpeg, rot)
        }
    }
}
