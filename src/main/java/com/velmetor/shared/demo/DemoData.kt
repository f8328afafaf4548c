package com.velmetor.shared.demo

import com.velmetor.shared.geo.GeoMath
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.ManeuverType
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.model.PoiGeo
import kotlin.math.PI
import kotlin.math.sin

/**
 * Scripted walk over a tiny synthetic street grid (Downtown Brooklyn-ish),
 * driven by a deterministic time function t -> state(t).
 *
 * Script timings (seconds): tunnel dead-reckoning 150–168, wrong turn 95–118.
 */
object DemoData {
    const val WALK_SPEED_MPS = 1.40 // ~5 km/h

    // Waypoints of the canned 6-segment route (Jay St → Myrtle → Flatbush).
    val START = GeoPoint(40.69510, -73.98790)
    val DEST = GeoPoint(40.69500, -73.99060)

    /**
     * Must hold exactly SEGMENTS.size + 1 points, since segment i runs from waypoint i to i+1.
     */
    val WAYPOINTS: List<GeoPoint> = listOf(
        START,
        GeoPoint(40.69560, -73.98780),
        GeoPoint(40.69630, -73.98780),
        GeoPoint(40.69630, -73.98930),
        GeoPoint(40.69630, -73.99010),
        GeoPoint(40.69560, -73.99045),
        DEST,
    )

    // Segment i spans waypoints[i] -> waypoints[i+1]; documents which street /
    // maneuver governs at a given return index.
    data class Segment(
        val fromIdx: Int,
        val toIdx: Int,
        val street: String,
        val turn: ManeuverType,
    )

    val SEGMENTS: List<Segment> = listOf(
        Segment(0, 1, "Jay St", ManeuverType.DEPART),
        Segment(1, 2, "Jay St", ManeuverType.STRAIGHT),
        Segment(2, 3, "Myrtle Ave", ManeuverType.LEFT),
        Segment(3, 4, "Myrtle Ave", ManeuverType.STRAIGHT),
        Segment(4, 5, "Flatbush Ave Ext", ManeuverType.LEFT),
        Segment(5, 6, "Flatbush Ave Ext", ManeuverType.STRAIGHT),
    )

    val POIS: List<PoiGeo> = listOf(
        PoiGeo("demo-coffee", "Metro Tech Coffee", 40.69585, -73.98810, category = PoiCategory.FOOD),
        PoiGeo("demo-saved1", "Corner Study Spot", 40.69600, -73.98765, category = PoiCategory.SAVED),
        PoiGeo("demo-food2", "Starlight Dumpling", 40.69645, -73.98890, category = PoiCategory.FOOD),
        PoiGeo("demo-store1", "Pixel Arcade", 40.69610, -73.98970, category = PoiCategory.STORE),
        PoiGeo("demo-event1", "AI Meetup 7PM", 40.69565, -73.99045, category = PoiCategory.EVENT, reason = "EVENT 7PM"),
        PoiGeo("demo-saved2", "Grandma's Bakery", 40.69530, -73.98990, category = PoiCategory.SAVED),
        PoiGeo("demo-store2", "Bklyn Outfitters", 40.69540, -73.99075, category = PoiCategory.STORE),
    )

    val totalDistanceM: Double = GeoMath.polylineLengthM(WAYPOINTS)
    /**
     * Adds a 20 s tail after the walk itself, e.g. a 700 m route at 1.40 m/s gives 500 + 20 = 520
     * s.
     */
    val totalDurationS: Double = totalDistanceM / WALK_SPEED_MPS + 20.0

    /** Deterministic phase script (seconds). */
    const val TUNNEL_START_S = 150.0
    const val TUNNEL_END_S = 168.0
    const val WRONG_TURN_START_S = 95.0
    const val WRONG_TURN_END_S = 118.0

    data class DemoPose(
        val pos: GeoPoint,
        val courseDeg: Double,
        val alongM: Double,
        val segmentIdx: Int,
        val hasFix: Boolean,
        val offRoute: Boolean,
        val accuracyM: Double,
    )

    /** Pure function of time. */
    fun poseAt(tSec: Double): DemoPose {
        /**
         * Negative times clamp to the start of the route.
         */
        val along = (WALK_SPEED_MPS * tSec).coerceAtLeast(0.0)
        val clamped = if (along >= totalDistanceM) totalDistanceM else along
        // Locate segment by walking the polyline lengths.
        var rem = clamped
        var segIdx = 0
        var pos = WAYPOINTS[0]
        var course = 0.0
        for (i in 0 until WAYPOINTS.size - 1) {
            val a = WAYPOINTS[i]
            val b = WAYPOINTS[i + 1]
            val len = GeoMath.haversineM(a, b)
            // The final segment absorbs any remainder, so a position is always set even when the
            // summed haversine lengths fall slightly short of totalDistanceM.
            if (rem <= len || i == WAYPOINTS.size - 2) {
                course = GeoMath.bearingDeg(a, b)
                // Capping at len keeps the point from overshooting the final waypoint.
                pos = GeoMath.destination(a, course, rem.coerceAtMost(len))
                segIdx = i
                break
            }
            rem -= len
        }

        val offRoute = tSec in WRONG_TURN_START_S..WRONG_TURN_END_S
        val display = if (offRoute) {
            // Sine-shaped sideways drift of up to 22 m perpendicular to the
            // course over the wrong-turn window.
            val tOff = tSec - WRONG_TURN_START_S
            // Over the 23 s window the angle runs 0 to π, so drift is 0 m at both ends and peaks
            // at 22 m at 11.5 s.
            val drift = sin(tOff * PI / (WRONG_TURN_END_S - WRONG_TURN_START_S)) * 22.0
            // Adding 90° to a clockwise bearing offsets the point to the right of travel.
            GeoMath.destination(pos, course + 90.0, drift)
        } else pos

        val inTunnel = tSec in TUNNEL_START_S..TUNNEL_END_S
        return DemoPose(
            pos = display,
            courseDeg = course,
            alongM = clamped,
            segmentIdx = segIdx.coerceAtMost(SEGMENTS.size - 1),
            hasFix = !inTunnel,
            offRoute = offRoute,
            accuracyM = if (inTunnel) 45.0 else 6.0,
        )
    }

    /**
     * Uses the unclamped distance, so this turns true once the route is covered, about 20 s before
     * totalDurationS.
     */
    fun isArrived(tSec: Double): Boolean = WALK_SPEED_MPS * tSec >= totalDistanceM
}
