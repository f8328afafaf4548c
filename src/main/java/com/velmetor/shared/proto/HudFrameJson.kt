/*
 * Converts a HudFrame to and from a compact JSON object tree with short keys, and carries it as
 * text inside a frame message. toJsonValue maps each field to a JVal. numFinite turns NaN and
 * infinite doubles into null, and nullable fields are written as explicit JNull instead of being
 * left out. fromJsonValue reads the same keys back and puts in a default for any value that is
 * missing, has the wrong type, or names an unknown enum constant. encode and decode wrap the frame
 * in GlanceMessage.Frame, and banner and transit subtrees are handled by bannerToJsonValue,
 * bannerFromJsonValue and TransitJson.
 */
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
import com.velmetor.shared.model.BannerState
import com.velmetor.shared.model.Blip
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.model.LocalXY
import com.velmetor.shared.model.Maneuver
import com.velmetor.shared.model.ManeuverType
import com.velmetor.shared.model.NavStatus
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.model.SignalState

/**
 * Serialization of [HudFrame] over the hand-rolled JVal layer. The JSON shape is kept compact —
 * short keys, null for "unknown" fields.
 */
internal object HudFrameJson {

    /**
     * Always writes "v" as 1 alongside the fields. Only some doubles go through numFinite;
     * position, route points, walked points and blip x/y/dist use plain num. For example, a
     * distanceToTurnM of +Infinity is written as "dturn": null, and fromJsonValue reads that back
     * as Double.MAX_VALUE. pitchDeg becomes null when it is absent and also when it is non-finite,
     * so the two cases cannot be told apart after decoding.
     */
    fun toJsonValue(f: HudFrame): JVal.JObj = obj(
        "v" to num(1.0),
        "id" to num(f.frameId),
        "ts" to num(f.tsMs),
        "man" to obj(
            "type" to str(f.maneuver.type.name),
            "instr" to str(f.maneuver.instruction),
        ),
        "dturn" to numFinite(f.distanceToTurnM),
        "street" to str(f.street),
        "eta" to num(f.etaSec),
        "hdg" to numFinite(f.headingDeg),
        "spd" to numFinite(f.speedMps),
        "pos" to (f.position?.let { obj("lat" to num(it.lat), "lng" to num(it.lng)) } ?: JVal.JNull),
        "route" to arr(f.routeLocalM.map { obj("x" to num(it.x), "y" to num(it.y)) }),
        "turnxy" to (f.nextTurnLocalM?.let { obj("x" to num(it.x), "y" to num(it.y)) } ?: JVal.JNull),
        "blips" to arr(f.blips.map { b ->
            obj(
                "id" to str(b.id),
                "name" to str(b.name),
                "cat" to str(b.category.name),
                "x" to num(b.x),
                "y" to num(b.y),
                "dist" to num(b.distM),
                "bearing" to numFinite(b.bearingDeg),
                "hl" to bool(b.highlight),
                "reason" to (b.reason?.let { str(it) } ?: JVal.JNull),
            )
        }),
        "ddist" to numFinite(f.destDistM),
        "deta" to num(f.destEtaSec),
        "dname" to str(f.destName),
        "banner" to bannerToJsonValue(f.banner),
        "sig" to run {
            // When decoding, a missing "fix" reads as true and a missing "dr" reads as false, so a
            // signal object without those keys is treated as having a fix.
            val s = f.signal
            // A missing accuracy is written as an explicit JNull.
            obj(
                "fix" to bool(s.hasFix),
                "acc" to (s.accuracyM?.let { num(it) } ?: JVal.JNull),
                "dr" to bool(s.deadReckon),
            )
        },
        "st" to str(f.status.name),
        "pitch" to (f.pitchDeg?.let { numFinite(it) } ?: JVal.JNull),
        "prog" to numFinite(f.progress),
        "then" to (f.thenManeuver?.let { str(it.name) } ?: JVal.JNull),
        "walked" to arr(f.walkedLocalM.map { obj("x" to num(it.x), "y" to num(it.y)) }),
        "imp" to bool(f.imperial),
        "hint" to str(f.hint),
        "tr" to (f.transit?.let { TransitJson.toJson(it) } ?: JVal.JNull),
    )

    /**
     * Each key is read through a typed accessor, and each field has its own fallback: 0 or an
     * empty string for scalars, an empty list for arrays, and default-constructed BannerState and
     * SignalState. An unknown blip category falls back to GENERIC, and an unknown status falls
     * back to IDLE. Array elements that are not objects are dropped by mapNotNull, and the "v" key
     * is never read.
     */
    fun fromJsonValue(o: JVal.JObj): HudFrame {
        val manO = o["man"].asObj
        // Enum names go through valueOf inside runCatching, so an unrecognised type name falls
        // back to STRAIGHT instead of failing the whole frame. If the "man" object is absent, the
        // result is STRAIGHT with an empty instruction.
        val maneuver = Maneuver(
            type = manO?.get("type").asStr?.let { runCatching { ManeuverType.valueOf(it) }.getOrNull() }
                ?: ManeuverType.STRAIGHT,
            instruction = manO?.get("instr").asStr.orEmpty(),
        )
        // Some defaults differ from zero and are worth noting. distanceToTurnM falls back to
        // Double.MAX_VALUE, imperial falls back to true, and thenManeuver and pitchDeg stay null
        // when their keys are missing or unparseable.
        return HudFrame(
            frameId = o["id"].asLong ?: 0L,
            tsMs = o["ts"].asLong ?: 0L,
            maneuver = maneuver,
            distanceToTurnM = o["dturn"].asNum ?: Double.MAX_VALUE,
            street = o["street"].asStr.orEmpty(),
            etaSec = o["eta"].asLong ?: 0L,
            headingDeg = o["hdg"].asNum ?: 0.0,
            speedMps = o["spd"].asNum ?: 0.0,
            position = o["pos"].asObj?.let { p -> GeoPoint(p["lat"].asNum ?: 0.0, p["lng"].asNum ?: 0.0) },
            routeLocalM = o["route"].asArr?.items
                ?.mapNotNull { it.asObj?.let { p -> LocalXY(p["x"].asNum ?: 0.0, p["y"].asNum ?: 0.0) } }
                ?: emptyList(),
            nextTurnLocalM = o["turnxy"].asObj?.let { p -> LocalXY(p["x"].asNum ?: 0.0, p["y"].asNum ?: 0.0) },
            blips = o["blips"].asArr?.items
                ?.mapNotNull { it.asObj?.let { b ->
                    Blip(
                        id = b["id"].asStr.orEmpty(),
                        name = b["name"].asStr.orEmpty(),
                        category = b["cat"].asStr
                            ?.let { runCatching { PoiCategory.valueOf(it) }.getOrNull() }
                            ?: PoiCategory.GENERIC,
                        x = b["x"].asNum ?: 0.0,
                        y = b["y"].asNum ?: 0.0,
                        distM = b["dist"].asNum ?: 0.0,
                        bearingDeg = b["bearing"].asNum ?: 0.0,
                        highlight = b["hl"].asBool ?: false,
                        reason = b["reason"].asStr,
                    )
                } }
                ?: emptyList(),
            destDistM = o["ddist"].asNum ?: 0.0,
            destEtaSec = o["deta"].asLong ?: 0L,
            destName = o["dname"].asStr.orEmpty(),
            banner = o["banner"].asObj?.let { bannerFromJsonValue(it) } ?: BannerState(),
            signal = o["sig"].asObj?.let { s ->
                SignalState(
                    hasFix = s["fix"].asBool ?: true,
                    accuracyM = s["acc"].asNum,
                    deadReckon = s["dr"].asBool ?: false,
                )
            } ?: SignalState(),
            status = o["st"].asStr?.let { runCatching { NavStatus.valueOf(it) }.getOrNull() } ?: NavStatus.IDLE,
            pitchDeg = o["pitch"].asNum,
            progress = o["prog"].asNum ?: 0.0,
            thenManeuver = o["then"].asStr?.let { runCatching { ManeuverType.valueOf(it) }.getOrNull() },
            walkedLocalM = o["walked"].asArr?.items
                ?.mapNotNull { it.asObj?.let { p -> LocalXY(p["x"].asNum ?: 0.0, p["y"].asNum ?: 0.0) } }
                ?: emptyList(),
            imperial = o["imp"].asBool ?: true,
            hint = o["hint"].asStr.orEmpty(),
            transit = TransitJson.fromJson(o["tr"]),
        )
    }

    /**
     * The frame is wrapped in GlanceMessage.Frame before being written, so the text carries the
     * message envelope and not just the bare frame object.
     */
    fun encode(f: HudFrame): String = Json.write(GlanceMessage.Frame(f).toJson())

    /**
     * Returns null when the text decodes to a message other than a Frame. It also returns null
     * whenever GlanceMessage.decode yields null.
     */
    fun decode(text: String): HudFrame? = (GlanceMessage.decode(text) as? GlanceMessage.Frame)?.frame

    // NaN and infinities are not valid JSON numbers, so they are written as null.
    private fun numFinite(d: Double): JVal = if (!d.isInfinite() && !d.isNaN()) num(d) else JVal.JNull
}
