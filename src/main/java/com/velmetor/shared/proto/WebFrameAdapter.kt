/*
 * Decodes one JSON web frame into a HudFrame. tryDecode parses the text and accepts only objects
 * that pass looksLikeWebFrame, then hands them to convert with the current wall-clock time.
 * convert reads each short key independently and falls back to a default whenever a field is
 * missing or has the wrong type. It projects the destination, nearby POIs and route points into
 * local metres around the frame position through GeoMath. No state is kept between calls.
 */
package com.velmetor.shared.proto

import com.velmetor.shared.geo.GeoMath
import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.JVal.JArr
import com.velmetor.shared.json.JVal.JObj
import com.velmetor.shared.json.JVal.JStr
import com.velmetor.shared.json.Json
import com.velmetor.shared.json.asArr
import com.velmetor.shared.json.asNum
import com.velmetor.shared.json.asObj
import com.velmetor.shared.json.asStr
import com.velmetor.shared.model.BannerKind
import com.velmetor.shared.model.BannerState
import com.velmetor.shared.model.Blip
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.model.Maneuver
import com.velmetor.shared.model.NavStatus
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.model.SignalState
import com.velmetor.shared.nav.NavEngine
import com.velmetor.shared.nav.NavRoute
import com.velmetor.shared.nav.hudText
import kotlin.math.floor

/**
 * Best-effort decoder for the web frame format. Turns a `p`/`ph` JSON frame
 * into a HudFrame.
 */
object WebFrameAdapter {

    /**
     * convert force-unwraps "p" as an array, so this check must pass before convert is called
     * directly.
     */
    fun looksLikeWebFrame(o: JObj): Boolean = o["p"] is JArr && o["ph"] is JStr

    /** Safe decode entry: null if [text] isn't a parseable web frame. */
    fun tryDecode(text: String): HudFrame? {
        // Any parse exception becomes null, so malformed text returns null instead of throwing.
        val parsed = runCatching { Json.parse(text) }.getOrNull() ?: return null
        val obj = asObj(parsed) ?: return null
        return if (looksLikeWebFrame(obj)) convert(obj, System.currentTimeMillis()) else null
    }

    /** Hint text: the `hint` field, else non-blank `sub` fields joined. */
    private fun webHint(o: JObj): String {
        // A blank hint counts as absent and falls through to the sub fields.
        asStr(o["hint"])?.takeIf { it.isNotBlank() }?.let { return it }
        val sub = asObj(o["sub"]) ?: return ""
        return listOf("stage", "line", "direction", "countdown", "stops", "text").mapNotNull { k ->
            val v = sub[k] ?: return@mapNotNull null
            // Whole numbers print without a fraction, so 3.0 becomes "3" and 2.5 stays "2.5".
            // Values appear in the fixed key order and are joined with " · ".
            asStr(v) ?: asNum(v)?.let { n ->
                if (n == floor(n)) n.toLong().toString() else n.toString()
            }
        }.filter { it.isNotBlank() }.joinToString(" · ")
    }

    fun convert(o: JObj, nowMs: Long): HudFrame {
        // Missing or non-numeric coordinates default to 0.0, which places the position at lat 0,
        // lng 0.
        val pArr = asArr(o["p"])!!.items
        val pos = GeoPoint(asNum(pArr.getOrNull(0)) ?: 0.0, asNum(pArr.getOrNull(1)) ?: 0.0)
        val mn = asObj(o["mn"])
        val mType = NavRoute.osrmManeuver(
            asStr(mn?.get("type")) ?: "",
            asStr(mn?.get("modifier")),
        )
        val rm = asObj(o["rm"])
        val hl = asObj(o["hl"])
        // The POI whose id matches this value is marked highlighted in the loop below.
        val hlId = asStr(asObj(hl?.get("poi"))?.get("id"))

        val blips = mutableListOf<Blip>()
        // The destination blip is added whenever "d" is an object. It is neither radius-filtered
        // nor highlighted.
        asObj(o["d"])?.let { d ->
            val g = GeoPoint(asNum(d["lat"]) ?: 0.0, asNum(d["lng"]) ?: 0.0)
            val l = GeoMath.toLocalM(pos, g)
            blips += Blip(
                id = "dest",
                name = asStr(d["name"]) ?: "",
                category = PoiCategory.DESTINATION,
                x = l.x,
                y = l.y,
                distM = GeoMath.haversineM(pos, g),
                bearingDeg = GeoMath.bearingDeg(pos, g),
                highlight = false,
            )
        }
        for (el in asArr(o["po"])?.items ?: emptyList()) {
            val p = asObj(el) ?: continue
            // An element without numeric lat and lng is skipped rather than defaulted.
            val lat = asNum(p["lat"]) ?: continue
            val lng = asNum(p["lng"]) ?: continue
            val g = GeoPoint(lat, lng)
            // POIs farther than NavEngine.BLIP_RADIUS_M from the position are dropped, so the blip
            // list holds only nearby points plus the destination.
            if (GeoMath.haversineM(pos, g) > NavEngine.BLIP_RADIUS_M) continue
            val id = asStr(p["id"]) ?: ""
            val pHl = id == hlId
            val l = GeoMath.toLocalM(pos, g)
            blips += Blip(
                id = id,
                name = asStr(p["name"]) ?: "",
                category = convertCategory(asStr(p["category"])),
                x = l.x,
                y = l.y,
                distM = GeoMath.haversineM(pos, g),
                bearingDeg = GeoMath.bearingDeg(pos, g),
                highlight = pHl,
                reason = asStr(if (pHl) { hl?.get("reason") } else p["reason"]),
            )
        }

        // A missing "b" yields a default BannerState, and any unrecognised kind maps to
        // POI_NEARBY.
        val b = asObj(o["b"])?.let { bo ->
            val kind = when (asStr(bo["kind"])) {
                "reroute" -> BannerKind.REROUTING
                "arrive" -> BannerKind.DESTINATION_REACHED
                "start" -> BannerKind.ROUTE_STARTED
                else -> BannerKind.POI_NEARBY
            }
            BannerState(
                kind = kind,
                text = asStr(bo["title"]) ?: "",
                subText = asStr(bo["subtitle"]) ?: "",
                atMs = nowMs - (asNum(bo["age"]) ?: 0.0).toLong(),
                detail = asStr(bo["detail"]) ?: "",
            )
        } ?: BannerState()

        // A missing or unknown phase string maps to IDLE.
        val status = when (asStr(o["ph"])) {
            "offroute" -> NavStatus.OFF_ROUTE
            "rerouting" -> NavStatus.REROUTING
            "arrived" -> NavStatus.ARRIVED
            "signal_lost" -> NavStatus.SIGNAL_LOST
            "navigating" -> NavStatus.NAVIGATING
            else -> NavStatus.IDLE
        }
        val r = convertPoints(o["r"])
        // Route points come from "r", with "a" used only when "r" is absent or yields no valid
        // points.
        val a = if (r.isEmpty()) convertPoints(o["a"]) else r
        // frameId is the decode time, and distanceToTurnM is Double.MAX_VALUE when no distance is
        // given. imperial is true when "u" is 0 or missing, and hasFix is false only when "s"
        // equals "lost". Both etaSec and destEtaSec read rm.seconds.
        return HudFrame(
            tsMs = (asNum(o["t"]) ?: 0.0).toLong(),
            frameId = nowMs,
            maneuver = Maneuver(mType, asStr(mn?.get("instruction")) ?: hudText(mType)),
            distanceToTurnM = asNum(mn?.get("distance")) ?: Double.MAX_VALUE,
            street = asStr(mn?.get("street")) ?: "",
            etaSec = (asNum(rm?.get("seconds")) ?: 0.0).toLong(),
            speedMps = asNum(o["h"]) ?: 0.0,
            position = pos,
            routeLocalM = a.map { GeoMath.toLocalM(pos, it) },
            blips = blips,
            destDistM = asNum(rm?.get("meters")) ?: 0.0,
            destEtaSec = (asNum(rm?.get("seconds")) ?: 0.0).toLong(),
            destName = asStr(o["d"]?.let { asObj(it) }?.get("name")) ?: "",
            banner = b,
            signal = SignalState(hasFix = asStr(o["s"]) != "lost"),
            status = status,
            pitchDeg = asNum(o["pi"]),
            progress = asNum(o["pr"]) ?: 0.0,
            imperial = (asNum(o["u"]) ?: 0.0) == 0.0,
            hint = webHint(o),
            transit = TransitJson.fromJson(o["tr"]),
        )
    }

    private fun convertPoints(v: JVal?): List<GeoPoint> =
        asArr(v)?.items?.mapNotNull { el ->
            val pt = asArr(el)?.items ?: return@mapNotNull null
            // Entries that are not arrays, or lack two leading numbers, are dropped, and any extra
            // items are ignored.
            GeoPoint(asNum(pt.getOrNull(0)) ?: return@mapNotNull null, asNum(pt.getOrNull(1)) ?: return@mapNotNull null)
        } ?: emptyList()

    /**
     * Null and unrecognised category strings map to GENERIC.
     */
    private fun convertCategory(s: String?): PoiCategory = when (s) {
        "saved" -> PoiCategory.SAVED
        "food" -> PoiCategory.FOOD
        "store" -> PoiCategory.STORE
        "event" -> PoiCategory.EVENT
        "destination" -> PoiCategory.DESTINATION
        else -> PoiCategory.GENERIC
    }
}
