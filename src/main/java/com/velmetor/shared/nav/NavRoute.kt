/*
 * Builds navigation routes, either as a straight two-point line or from an OSRM-like JSON object,
 * turning [lng, lat] pairs into GeoPoint and OSRM maneuver type and modifier strings into
 * ManeuverType. The lngLat and osrmManeuver helpers are also used by OsrmJson's full-response
 * parser. hudText maps each ManeuverType to the uppercase phrase for the HUD maneuver line.
 */
package com.velmetor.shared.nav

import com.velmetor.shared.geo.GeoMath
import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.asArr
import com.velmetor.shared.json.asNum
import com.velmetor.shared.json.asObj
import com.velmetor.shared.json.asStr
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.ManeuverType

/** A decoded route. All coordinates are [GeoPoint] (lat/lng). */
data class NavRoute(
    val points: List<GeoPoint>,
    val steps: List<RouteStep>,
    val destName: String,
    val dest: GeoPoint,
    val durationS: Double? = null,
) {
    /** Total route length in meters. */
    val lengthM: Double by lazy { GeoMath.polylineLengthM(points) }

    companion object {
        /** Two-point straight-line route from [from] to [to]. */
        fun straight(from: GeoPoint, to: GeoPoint, destName: String) = NavRoute(
            points = listOf(from, to),
            steps = listOf(
                RouteStep(from, ManeuverType.DEPART, "Direct"),
                RouteStep(to, ManeuverType.ARRIVE, destName),
            ),
            destName = destName,
            dest = to,
        )

        /** Parses an OSRM-shaped JSON object (coordinates = [[lng,lat]...], steps). */
        fun fromOsrmLike(o: JVal.JObj, destName: String, dest: GeoPoint?): NavRoute? {
            // A missing or non-array coordinates field rejects the whole route, but single
            // malformed entries are only dropped by mapNotNull.
            val coords = asArr(o["coordinates"])?.items ?: return null
            val pts = coords.mapNotNull { lngLat(it) }
            // At least two valid points are needed for a polyline; three entries with one
            // malformed still pass with two points.
            if (pts.size < 2) return null
            // Steps are optional: a missing steps array gives an empty list, and entries that are
            // not objects or lack a readable location are skipped rather than failing the route.
            val steps = asArr(o["steps"])?.items?.mapNotNull { sv ->
                val so = asObj(sv) ?: return@mapNotNull null
                val loc = lngLat(so["location"]) ?: return@mapNotNull null
                RouteStep(loc, osrmManeuver(asStr(so["type"]) ?: "", asStr(so["modifier"])), asStr(so["name"]) ?: "")
            } ?: listOf()
            // Without a supplied dest, the last polyline point is used as the destination;
            // duration stays null when absent or not a number.
            return NavRoute(pts, steps, destName, dest ?: pts.last(), asNum(o["duration"]))
        }

        /** Reads a `[lng, lat]` array into a [GeoPoint]. */
        internal fun lngLat(v: JVal?): GeoPoint? {
            // JSON order is longitude first, so [13.4, 52.5] becomes GeoPoint(lat = 52.5, lng =
            // 13.4); elements past the second are ignored.
            val a = asArr(v)?.items ?: return null
            if (a.size < 2) return null
            val lng = asNum(a[0]) ?: return null
            val lat = asNum(a[1]) ?: return null
            return GeoPoint(lat, lng)
        }

        /**
         * depart and arrive win regardless of modifier; every other type is classed only by its
         * modifier, so a turn with modifier left becomes LEFT and a missing modifier becomes
         * STRAIGHT.
         */
        fun osrmManeuver(type: String, modifier: String?): ManeuverType = when (type) {
            "depart" -> ManeuverType.DEPART
            "arrive" -> ManeuverType.ARRIVE
            else -> when (modifier) {
                "sharp left" -> ManeuverType.SHARP_LEFT
                "left" -> ManeuverType.LEFT
                "slight left" -> ManeuverType.SLIGHT_LEFT
                "right" -> ManeuverType.RIGHT
                "sharp right" -> ManeuverType.SHARP_RIGHT
                "slight right" -> ManeuverType.SLIGHT_RIGHT
                "uturn" -> ManeuverType.UTURN
                else -> ManeuverType.STRAIGHT // "straight" and unknown modifiers
            }
        }
    }
}

/** Short imperative phrase for the HUD maneuver line. */
fun hudText(type: ManeuverType): String = when (type) {
    // This when has no else branch, so adding a ManeuverType constant stops compilation until it
    // gets a phrase here.
    ManeuverType.DEPART -> "HEAD OUT"
    ManeuverType.STRAIGHT -> "CONTINUE"
    ManeuverType.SLIGHT_LEFT -> "BEAR LEFT"
    ManeuverType.LEFT -> "TURN LEFT"
    ManeuverType.SHARP_LEFT -> "SHARP LEFT"
    ManeuverType.UTURN -> "TURN AROUND"
    ManeuverType.SLIGHT_RIGHT -> "BEAR RIGHT"
    ManeuverType.RIGHT -> "TURN RIGHT"
    ManeuverType.SHARP_RIGHT -> "SHARP RIGHT"
    ManeuverType.ARRIVE -> "ARRIVE"
}
