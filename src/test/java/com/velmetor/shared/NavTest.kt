/*
 * Tests the navigation engine against a small L-shaped route. The route runs 200 m north from a to
 * a right turn, then 200 m east to b, for 400 m in all. A manual clock advances one second per
 * position update. Other tests cover OSRM parsing, voice command parsing, and the geometry and
 * unit formatting helpers the engine relies on.
 */
package com.velmetor.shared

import com.velmetor.shared.geo.GeoMath
import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.Json
import com.velmetor.shared.model.BannerKind
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.ManeuverType
import com.velmetor.shared.model.NavStatus
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.model.PoiGeo
import com.velmetor.shared.nav.NavEngine
import com.velmetor.shared.nav.NavRoute
import com.velmetor.shared.nav.OsrmJson
import com.velmetor.shared.nav.Units
import com.velmetor.shared.nav.VoiceIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NavTest {
    private val a = GeoPoint(40.7, -73.99)
    private val turn = GeoMath.destination(a, 0.0, 200.0)
    private val b = GeoMath.destination(turn, 90.0, 200.0)
    /**
     * Starts well above zero, so no timing check can pass merely because the clock began at 0.
     */
    private var now = 1_000_000L
    /**
     * OSRM-style coordinates are [lng, lat], which is why each pair is written longitude first.
     */
    private val route0 = NavRoute.fromOsrmLike(Json.parse("""{"coordinates":[[${a.lng},${a.lat}],[${turn.lng},${turn.lat}],[${b.lng},${b.lat}]],
        "steps":[{"location":[${a.lng},${a.lat}],"type":"depart","name":"Jay St"},
                 {"location":[${turn.lng},${turn.lat}],"type":"turn","modifier":"right","name":"Front St"},
                 {"location":[${b.lng},${b.lat}],"type":"arrive","name":""}],"duration":300}""") as JVal.JObj, "Home", null)!!
    private val engine = NavEngine { now }.apply { setRoute(route0) }

    /**
     * The clock advances 1 s before each update. The lambda receives the 1-based step number, and
     * every frame is returned so tests can inspect particular seconds.
     */
    private fun walk(seconds: Int, at: (Int) -> GeoPoint?) = (1..seconds).map { now += 1000; engine.update(at(it), 0.0) }

    @Test
    fun followsTheRouteToArrival() {
        var arrived = 0
        engine.onArrived = { arrived++ }
        // The first fix at a names the upcoming manoeuvre, the right turn onto Front St 200 m
        // ahead, rather than the departure.
        val first = engine.update(a, 0.0)
        assertEquals(BannerKind.ROUTE_STARTED, first.banner.kind)
        assertEquals(ManeuverType.RIGHT to "Front St", first.maneuver.type to first.street)
        assertEquals(200.0, first.distanceToTurnM, 1.0)
        // 100 steps of 1.5 m put the walker 150 m along: 150 / 400 gives progress 0.375, and 200 −
        // 150 leaves 50 m to the turn.
        val mid = walk(100) { GeoMath.destination(a, 0.0, it * 1.5) }.last()
        assertEquals(0.375, mid.progress, 0.01)
        assertEquals(50.0, mid.distanceToTurnM, 1.0)
        assertEquals(ManeuverType.RIGHT, mid.maneuver.type)
        // Three updates at b, yet the arrival callback fires only once.
        val end = walk(3) { b }.last()
        assertEquals(NavStatus.ARRIVED, end.status)
        assertEquals(BannerKind.DESTINATION_REACHED, end.banner.kind)
        assertTrue(end.routeLocalM.isEmpty())
        assertEquals(1, arrived)
    }

    @Test
    fun offRouteRequestsOneReroute() {
        val asked = ArrayList<GeoPoint>()
        engine.onRerouteNeeded = { asked += it }
        engine.update(a, 0.0)
        // 50 m north and then 40 m west puts the point about 40 m off the first leg.
        val off = GeoMath.destination(GeoMath.destination(a, 0.0, 50.0), 270.0, 40.0)
        val frames = walk(8) { off }
        // Frames are 0-based, so status stays NAVIGATING for the first three seconds off route,
        // turns OFF_ROUTE on the fourth, and is REROUTING by the sixth.
        assertEquals(NavStatus.NAVIGATING, frames[2].status)
        assertEquals(NavStatus.OFF_ROUTE, frames[3].status)
        assertEquals(NavStatus.REROUTING, frames[5].status)
        // Eight off-route updates produce exactly one reroute request, made from the off-route
        // position.
        assertEquals(listOf(off), asked)
        engine.setRoute(NavRoute.straight(off, b, "Home"), isReroute = true)
        now += 1000
        val next = engine.update(off, 0.0)
        // After a route set with isReroute the engine navigates again but keeps a REROUTING
        // banner.
        assertEquals(NavStatus.NAVIGATING to BannerKind.REROUTING, next.status to next.banner.kind)
    }

    @Test
    fun deadReckonsWhenTheSignalIsLost() {
        // Ten steps of 1.35 m set both the position, 13.5 m along, and the speed used for dead
        // reckoning.
        walk(10) { GeoMath.destination(a, 0.0, it * 1.35) }
        val lost = walk(5) { null }
        assertEquals(NavStatus.SIGNAL_LOST, lost.last().status)
        assertEquals(BannerKind.SIGNAL_LOST, lost.last().banner.kind)
        assertTrue(lost.last().signal.deadReckon && !lost.last().signal.hasFix)
        // Five lost seconds at the last speed add 5 × 1.35 m, so about 20.25 m of the 400 m route
        // is covered.
        assertEquals(13.5 + 5 * 1.35, lost.last().progress * route0.lengthM, 1.0)
        // A single fresh fix ends dead reckoning.
        assertEquals(NavStatus.NAVIGATING, walk(1) { GeoMath.destination(a, 0.0, 21.0) }.last().status)
    }

    @Test
    fun highlightsASavedPlaceOnceWhenNear() {
        // The café sits 100 m north of a and 20 m east of the route.
        val cafe = GeoMath.destination(GeoMath.destination(a, 0.0, 100.0), 90.0, 20.0)
        engine.pois = listOf(PoiGeo("s", "Joe Coffee", cafe.lat, cafe.lng, PoiCategory.SAVED),
            PoiGeo("g", "Shop", cafe.lat, cafe.lng), PoiGeo("far", "Far", b.lat + 0.01, b.lng))
        // At 90 m along, the destination blip comes first, then both nearby places; the one about
        // 1.1 km past b is left out.
        val near = walk(1) { GeoMath.destination(a, 0.0, 90.0) }.last()
        assertEquals(listOf("dest", "s", "g"), near.blips.map { it.id })
        // Only the SAVED place is highlighted, with reason "SAVED PLACE"; the generic place at the
        // same spot is not.
        assertTrue(near.blips[1].highlight && near.blips[1].reason == "SAVED PLACE")
        assertFalse(near.blips[2].highlight)
        // Together with the 1 s that walk adds, more than HIGHLIGHT_MS has passed, and the same
        // place is not highlighted again.
        now += NavEngine.HIGHLIGHT_MS
        assertFalse(walk(1) { GeoMath.destination(a, 0.0, 95.0) }.last().blips[1].highlight)
    }

    @Test
    fun parsesOsrmResponses() {
        assertEquals(3, route0.points.size)
        assertEquals(listOf(ManeuverType.DEPART, ManeuverType.RIGHT, ManeuverType.ARRIVE), route0.steps.map { it.type })
        assertEquals(b, route0.dest)
        assertEquals(400.0, route0.lengthM, 1.0)
        // This response has two legs, a string in place of a coordinate, and a final step without
        // a maneuver object.
        val resp = """{"code":"Ok","routes":[{"duration":99,"geometry":{"coordinates":[[1,2],[1,3],"x"]},
            "legs":[{"steps":[{"name":"A","maneuver":{"location":[1,2],"type":"depart"}}]},
                    {"steps":[{"name":"B","maneuver":{"location":[1,3],"type":"turn","modifier":"sharp left"}},{"name":"C"}]}]}]}"""
        val r = OsrmJson.parseResponse(Json.parse(resp), "X", GeoPoint(3.0, 1.0))!!
        // [lng, lat] pairs become GeoPoint(lat, lng), and the "x" entry is skipped.
        assertEquals(listOf(GeoPoint(2.0, 1.0), GeoPoint(3.0, 1.0)), r.points)
        // Steps from both legs are joined into one list. "sharp left" maps to SHARP_LEFT, and step
        // C, which has no maneuver, is dropped.
        assertEquals(listOf("A" to ManeuverType.DEPART, "B" to ManeuverType.SHARP_LEFT), r.steps.map { it.street to it.type })
        assertEquals(99.0, r.durationS!!, 0.0)
        // Any code other than "Ok" gives null instead of a route.
        assertNull(OsrmJson.parseResponse(Json.parse(resp.replace("\"Ok\"", "\"NoRoute\"")), "X", a))
        // A single coordinate cannot make a route, so the result is null.
        assertNull(NavRoute.fromOsrmLike(Json.parse("""{"coordinates":[[1,2]]}""") as JVal.JObj, "X", null))
    }

    @Test
    fun parsesVoiceIntents() {
        // Wake words, "the", punctuation and case are removed, leaving only the destination.
        assertEquals(VoiceIntent.NavigateTo("park"), VoiceIntent.parse("Hey Glasses, navigate to the park!"))
        assertEquals(VoiceIntent.NavigateTo("joe coffee"), VoiceIntent.parse("take me to Joe Coffee"))
        assertEquals(VoiceIntent.GoThere, VoiceIntent.parse("Glance go there."))
        assertEquals(VoiceIntent.Stop, VoiceIntent.parse("cancel route"))
        assertEquals(VoiceIntent.Demo, VoiceIntent.parse("start the demo"))
        // "Demorest" starts with "demo" but is still read as a destination, not as the demo
        // command.
        assertEquals(VoiceIntent.NavigateTo("demorest cafe"), VoiceIntent.parse("navigate to Demorest Cafe"))
        assertEquals(VoiceIntent.WhereAmI, VoiceIntent.parse("where am I?"))
        // Unrecognised text, and "navigate" with no destination, come back as Unknown holding the
        // original text.
        assertEquals(VoiceIntent.Unknown("Finder"), VoiceIntent.parse("Finder"))
        assertEquals(VoiceIntent.Unknown("navigate"), VoiceIntent.parse("navigate"))
    }

    @Test
    fun geoMathAndUnitsFormat() {
        // One degree of latitude is about 111 195 m.
        assertEquals(111195.0, GeoMath.haversineM(GeoPoint(0.0, 0.0), GeoPoint(1.0, 0.0)), 1.0)
        assertEquals(90.0, GeoMath.bearingDeg(GeoPoint(0.0, 0.0), GeoPoint(0.0, 1.0)), 1e-9)
        assertEquals(330.0, GeoMath.wrapDeg(-30.0), 0.0)
        // The difference is measured across north: 350° and 10° are 20° apart, not 340°.
        assertEquals(20.0, GeoMath.angleDiffDeg(350.0, 10.0), 1e-9)
        assertTrue(GeoMath.inFov(350.0, 10.0, 30.0))
        assertEquals(listOf("N", "E", "NW"), listOf(350.0, 80.0, 300.0).map { GeoMath.compassLabel(it) })
        // The point lies 10 m east of the turn, past the end of segment a→turn, so the projection
        // clamps to the turn: 200 m along and 10 m to the side.
        val (near, along, perp) = GeoMath.projectOnSegment(GeoMath.destination(turn, 90.0, 10.0), a, turn)
        assertEquals(200.0 to 10.0, Math.round(along).toDouble() to Math.round(perp).toDouble())
        assertEquals(0.0, GeoMath.haversineM(near, turn), 0.01)
        // 999.9 m gives "999 M", so metres are truncated, not rounded up to "1.0 KM"; above 10 km
        // no decimal is shown.
        assertEquals(listOf("999 M", "1.5 KM", "12 KM"), listOf(999.9, 1500.0, 12500.0).map { GeoMath.formatDistance(it) })
        // Zero seconds still shows "1 MIN"; 4320 s is 72 minutes, shown as "1 H 12 M".
        assertEquals(listOf("1 MIN", "1 H 12 M"), listOf(0L, 4320L).map { GeoMath.formatEta(it) })
        // Points 200 m apart with 1.0 as the third argument give 15, not 200.
        assertEquals(15.0, GeoMath.speedMps(a, turn, 1.0), 0.0)
        // 123 m gives "400 FT" and 87 m gives "85 M", so short distances are rounded to coarse
        // steps; NaN gives "--". The results are trimmed, so any padding goes unchecked.
        assertEquals(listOf("400 FT", "0.6 MI", "85 M", "1.2 KM", "--"),
            listOf(Units.distance(123.0, true), Units.distance(1000.0, true), Units.distance(87.0, false),
                Units.distance(1234.0, false), Units.distance(Double.NaN, true)).map { it.trim() })
    }
}
