/*
 * Builds a walking-navigation demo from two JSON strings: the route file supplies named start,
 * destination and wrong-turn points plus a main route and a reroute, and the POI file supplies the
 * OSM POI list. `pois` reorders those POIs into saved picks, a timed event, then the rest. `track`
 * simulates GPS samples by walking each polyline in fixed steps. It uses `cumulative` distance
 * arrays, `pointAlong` interpolation and `alongOf` projection. Each call starts a fresh generator
 * seeded with 285, so the jitter sequence depends only on the order of its draws.
 */
package com.velmetor.shared.demo

import com.velmetor.shared.geo.GeoMath
import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.Json
import com.velmetor.shared.json.asArr
import com.velmetor.shared.json.asNum
import com.velmetor.shared.json.asObj
import com.velmetor.shared.json.asStr
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.ManeuverType
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.model.PoiGeo
import com.velmetor.shared.nav.NavRoute
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.ceil

/**
 * Shared demo core: the demo route, the POIs and the simulated GPS positions are parsed
 * from the route and POI JSON and computed by this code.
 *
 * Positions are a pure function of (cumulative distances, speed, seed).
 */
class WebDemo(routeJson: String, poisJson: String) {

    val startName: String
    val start: GeoPoint
    val destName: String
    val destSubtitle: String
    val dest: GeoPoint
    val wrongTurn: GeoPoint
    val route: NavRoute
    val reroute: NavRoute
    val osmPois: List<PoiGeo>

    init {
        // A missing or mistyped required field fails fast: `!!` throws on a null value, and
        // `error` throws when the root or a route cannot be used; only the names and subtitle fall
        // back to defaults.
        val root = Json.parse(routeJson).asObj() ?: error("demo-route.json: not an object")
        root["start"].let {
            val o = it.asObj()!!
            startName = o["name"].asStr() ?: "Start"
            start = GeoPoint(o["lat"].asNum()!!, o["lng"].asNum()!!)
        }
        root["destination"].let {
            val o = it.asObj()!!
            destName = o["name"].asStr() ?: "Destination"
            destSubtitle = o["subtitle"].asStr() ?: ""
            dest = GeoPoint(o["lat"].asNum()!!, o["lng"].asNum()!!)
        }
        val wt = root["wrongTurn"].asObj()!!
        wrongTurn = GeoPoint(wt["lat"].asNum()!!, wt["lng"].asNum()!!)
        // Both routes are built with the same destination name and point, so the reroute ends at
        // the same place as the main route.
        route = NavRoute.fromOsrmLike(root["route"].asObj()!!, destName, dest)
            ?: error("bad route")
        reroute = NavRoute.fromOsrmLike(root["reroute"].asObj()!!, destName, dest)
            ?: error("bad reroute")
        // A POI file that is not an array gives an empty list, and entries rejected by
        // `parseOsmPoi` are dropped.
        osmPois = (Json.parse(poisJson).asArr()?.items ?: emptyList()).mapNotNull { parseOsmPoi(it) }
    }

    /** Live POI set: "Saved" picks + the PowerHouse event, then the remaining OSM POIs. */
    fun pois(nowMs: Long): List<PoiGeo> {
        // With duplicate names, `associateBy` keeps the last POI for each name.
        val byName = osmPois.associateBy { it.name }
        val out = mutableListOf<PoiGeo>()
        // The order of `SAVED` fixes the output order; names not found in the OSM list are
        // skipped, and each copy gets an id prefixed with "saved-".
        for (name in SAVED) byName[name]?.let {
            out.add(PoiGeo("saved-${it.id}", it.name, it.lat, it.lng, PoiCategory.SAVED, isSaved = it.isSaved, reason = "SAVED"))
        }
        byName["PowerHouse Arena"]?.let {
            out.add(PoiGeo("event-powerhouse", "Smart Glasses Builders Night", it.lat, it.lng, PoiCategory.EVENT, isSaved = false, reason = "EVENT ${eventLabel(nowMs)}: PowerHouse Arena"))
        }
        // Any OSM POI whose name is already in the output is skipped; the arena itself is still
        // added, because the event carries a different name.
        val taken = out.map { it.name }.toHashSet()
        osmPois.forEach { p -> if (p.name !in taken) out.add(p) }
        return out
    }

    data class Sample(val t: Double, val pos: GeoPoint, val accuracy: Double, val noFix: Boolean, val course: Double)

    /** GPS track at ~1 Hz: straight → wrong turn → 2 s drift → reroute (jittered accuracy). */
    fun track(speed: Double = 1.45): List<Sample> {
        val rnd = Mulberry32(285)
        val out = mutableListOf<Sample>()
        var t = 0.0

        fun push(pos: GeoPoint, course: Double, noFix: Boolean = false) {
            val acc = 6.0 + rnd.next() * 6.0 // ~6–12 m
            // Three draws per sample (accuracy, north offset, east offset), so changing their
            // order changes every later position. Each offset is (r − 0.5)·acc; for r = 0.9 and
            // acc = 10, that is 4 m.
            var p = GeoMath.destination(pos, 0.0, (rnd.next() - 0.5) * 2 * acc * 0.5)
            p = GeoMath.destination(p, 90.0, (rnd.next() - 0.5) * 2 * acc * 0.5)
            out.add(Sample(t, p, acc, noFix, course))
            // Time advances one second per sample, so `speed` is metres per sample.
            t += 1.0
        }

        // 1) main route, with a GPS-loss tunnel ~735–805 m
        val main = route
        val mainCum = cumulative(main.points)
        /**
         * The missed turn is the first right turn whose street contains "Water"; if none is found,
         * step min(5, last index) is used.
         */
        val missIdx = main.steps.indexOfFirst { it.street.contains("Water") && it.type == ManeuverType.RIGHT }
            .let { if (it < 0) minOf(5, main.steps.size - 1) else it }
        /**
         * The turn's arc-length position on the main route; the straight phase stops there.
         */
        val missAt = alongOf(main.points, mainCum, main.steps[missIdx].location)
        val tunnel = 735.0..805.0
        var d = 0.0
        while (d < missAt) {
            val p = pointAlong(main.points, mainCum, d)
            // Course points at a spot 3 m further on; near the end both points clamp to the last
            // vertex.
            val ahead = pointAlong(main.points, mainCum, 3 + d)
            // Samples inside the tunnel range are still positioned and jittered but flagged as
            // no-fix.
            push(p, GeoMath.bearingDeg(p, ahead), noFix = d in tunnel)
            d += speed
        }
        // 2) the wrong turn — off-route
        val from = pointAlong(main.points, mainCum, missAt)
        val len = GeoMath.haversineM(from, wrongTurn)
        val brg = GeoMath.bearingDeg(from, wrongTurn)
        d = 0.0
        /**
         * Straight-line walk from the missed turn toward the wrong-turn point, off the route
         * polyline.
         */
        while (d < len) {
            val p = GeoMath.destination(from, brg, d); push(p, brg); d += speed
        }
        push(wrongTurn, brg); push(wrongTurn, brg)   // sustained 2 s
        // 3) follow the reroute
        val rCum = cumulative(reroute.points)
        d = 0.0
        /**
         * Runs one step past the reroute's length, so the final samples clamp to its last point.
         */
        while (d <= rCum.last() + speed) {
            val p = pointAlong(reroute.points, rCum, d)
            val ahead = pointAlong(reroute.points, rCum, 3 + d)
            push(p, GeoMath.bearingDeg(p, ahead), noFix = false)
            d += speed
        }
        // 4) arrive + linger
        val last = reroute.points.last()
        /**
         * Six extra samples at the end point, each reusing the previous sample's course.
         */
        repeat(6) { push(last, out.last().course) }
        return out
    }

    companion object {
        val SAVED = listOf("Superfine", "La Bagel Delight", "Ippudo V", "Los Tacos Al Pastor",
            "Almondine Bakery", "Joe Coffee")

        fun parseOsmPoi(v: JVal): PoiGeo? {
            val o = v.asObj() ?: return null
            // A missing or unknown category becomes GENERIC.
            val cat = when (o["category"].asStr()) {
                "event" -> PoiCategory.EVENT
                "food" -> PoiCategory.FOOD
                "saved" -> PoiCategory.SAVED
                "store" -> PoiCategory.STORE
                else -> PoiCategory.GENERIC
            }
            // An entry lacking id, name, lat or lng is rejected with null.
            return PoiGeo(o["id"].asStr() ?: return null, o["name"].asStr() ?: return null,
                o["lat"].asNum() ?: return null, o["lng"].asNum() ?: return null, cat)
        }

        fun eventLabel(nowMs: Long): String {
            val q = 15 * 60_000L
            // Adds 40 minutes and rounds up to a quarter hour. A time of 10:07 becomes 10:47,
            // which rounds to 11:00, while 10:20 lands exactly on 11:00 and stays there.
            val start = (ceil((nowMs + 40 * 60_000L).toDouble() / q) * q).toLong()
            val cal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"))
            cal.timeInMillis = start
            // `Calendar.HOUR` runs 0–11, so 0 is shown as 12.
            val h = cal.get(Calendar.HOUR).let { if (it == 0) 12 else it }
            val m = cal.get(Calendar.MINUTE)
            val ap = if (cal.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM"
            // Minutes appear only when non-zero, giving labels such as "11AM" or "1:45PM".
            return if (m == 0) "$h$ap" else "$h:%02d$ap".format(m)
        }

        fun cumulative(pts: List<GeoPoint>): DoubleArray {
            // Entry 0 stays 0 and each later entry adds the haversine length of the segment before
            // it.
            val out = DoubleArray(pts.size)
            for (i in 1 until pts.size) out[i] = out[i - 1] + GeoMath.haversineM(pts[i - 1], pts[i])
            return out
        }

        fun pointAlong(pts: List<GeoPoint>, cum: DoubleArray, d: Double): GeoPoint {
            // Below zero the result is the first point and past the end it is the last point; a
            // zero-length segment yields its start. With cum = [0, 100, 300] and d = 150, segment
            // 2 is chosen with f = 0.25, interpolated linearly in lat/lng.
            if (d <= 0) return pts.first()
            for (i in 1 until pts.size) {
                if (cum[i] >= d) {
                    val segLen = cum[i] - cum[i - 1]
                    val f = if (segLen <= 0) 0.0 else (d - cum[i - 1]) / segLen
                    return GeoPoint(pts[i - 1].lat + (pts[i].lat - pts[i - 1].lat) * f,
                        pts[i - 1].lng + (pts[i].lng - pts[i - 1].lng) * f)
                }
            }
            return pts.last()
        }

        /** Arc-length position of `p` projected onto the polyline. */
        fun alongOf(pts: List<GeoPoint>, cum: DoubleArray, p: GeoPoint): Double {
            // The segment with the smallest perpendicular distance wins, and ties keep the earlier
            // segment. With fewer than two points the loop never runs and 0 is returned.
            var best = Double.MAX_VALUE
            var along = 0.0
            for (i in 0 until pts.size - 1) {
                val (_, t, perp) = GeoMath.projectOnSegment(p, pts[i], pts[i + 1])
                if (perp < best) { best = perp; along = cum[i] + t }
            }
            return along
        }
    }
}
