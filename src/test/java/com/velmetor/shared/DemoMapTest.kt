/*
 * Tests the demo content and map data shipped in the app's assets. A whole demo loop is driven on
 * a fake clock to confirm that every navigation phase and banner appears. The parsed map must come
 * out in drawing order and skip malformed entries. The scripted demo poses are checked at chosen
 * times.
 */
package com.velmetor.shared

import com.velmetor.shared.demo.DemoData
import com.velmetor.shared.demo.DemoPlayer
import com.velmetor.shared.demo.WebDemo
import com.velmetor.shared.geo.GeoMath
import com.velmetor.shared.map.MapData
import com.velmetor.shared.model.BannerKind
import com.velmetor.shared.model.NavStatus
import com.velmetor.shared.model.PoiCategory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DemoMapTest {
    /**
     * The path is relative, so these tests must run with the module directory as the working
     * directory.
     */
    private fun asset(name: String) = File("src/main/assets/$name").readText()

    @Test
    fun demoLoopPlaysEveryPhaseOfTheAppsDemoRoute() {
        var now = 0L
        val demo = WebDemo(asset("demo-route.json"), asset("demo-pois.json"))
        val pois = demo.pois(0)
        assertEquals(WebDemo.SAVED, pois.filter { it.category == PoiCategory.SAVED }.map { it.name })
        assertTrue(pois.any { it.id == "event-powerhouse" && it.reason!!.startsWith("EVENT ") })
        val player = DemoPlayer(demo) { now }.apply { start() }
        val statuses = HashSet<NavStatus>(); val banners = HashSet<BannerKind>(); var highlights = 0
        // Time advances 200 ms per tick until the player reports itself finished; a player that
        // never finishes would hang this test.
        while (!player.finished) {
            now += 200
            val f = player.tick()
            statuses += f.status; banners += f.banner.kind
            if (f.blips.any { it.highlight }) highlights++
        }
        // The status set must match exactly: a phase that never appears fails the test, and so
        // does any unexpected extra phase.
        assertEquals(setOf(NavStatus.NAVIGATING, NavStatus.SIGNAL_LOST, NavStatus.OFF_ROUTE, NavStatus.REROUTING, NavStatus.ARRIVED), statuses)
        assertTrue(banners.containsAll(listOf(BannerKind.ROUTE_STARTED, BannerKind.SIGNAL_LOST, BannerKind.REROUTING, BannerKind.DESTINATION_REACHED)))
        assertTrue(highlights > 0)
        // Ending on the demo's reroute shows that the reroute was applied to the engine during the
        // loop.
        assertEquals(demo.reroute, player.engine.route)
    }

    @Test
    fun mapDataParsesTheAppsMap() {
        val m = MapData.parse(asset("demo-map.json"))
        val kinds = m.features.map { it.kind }
        assertEquals(MapData.Kind.PARK, kinds.first())
        // sortedBy is stable, so this holds only if parks come first, roads come last, and
        // everything else sits between them in its original order.
        assertEquals(kinds.sortedBy { it != MapData.Kind.PARK }.sortedBy { it == MapData.Kind.ROAD }, kinds)
        // Roads must also be ordered by their class's position in ROAD_ORDER.
        val roads = m.features.filter { it.kind == MapData.Kind.ROAD }.map { MapData.ROAD_ORDER.indexOf(it.cls) }
        assertEquals(roads.sorted(), roads)
        val small = MapData.parse("""{"bbox":[0,0,2,2],"roads":[{"p":[[0,0],[0,1],["x"]]},{"c":"m","p":[[1,1]]}],"buildings":[[[0,0],"x",[1,1]]]}""")
        // The origin comes out as (1, 1), the centre of the bbox [0,0,2,2].
        assertEquals(1.0 to 1.0, small.origin.lat to small.origin.lng)
        // The point ["x"], the string inside the building, and the second road are tolerated. The
        // result is one building followed by one road, and that road's xy list has 4 entries.
        assertEquals(listOf('b', 'r'), small.features.map { it.cls })
        assertEquals(4, small.features[1].xy.size)
        // A top-level array is rejected with an IllegalStateException.
        assertThrows(IllegalStateException::class.java) { MapData.parse("[]") }
    }

    @Test
    fun demoDataPosesFollowTheScript() {
        // A time before the start clamps to the start position.
        assertEquals(0.0, GeoMath.haversineM(DemoData.poseAt(-5.0).pos, DemoData.START), 1e-6)
        val tunnel = DemoData.poseAt(160.0)
        assertFalse(tunnel.hasFix); assertEquals(45.0, tunnel.accuracyM, 0.0)
        val wrong = DemoData.poseAt(106.5)
        assertTrue(wrong.offRoute)
        assertEquals(22.0, GeoMath.haversineM(wrong.pos, DemoData.poseAt(106.5).let { GeoMath.destination(it.pos, it.courseDeg - 90, 22.0) }), 0.01)
        // A time far past the end clamps to the destination: the full distance along the route, on
        // the last segment.
        val end = DemoData.poseAt(10_000.0)
        assertEquals(DemoData.totalDistanceM, end.alongM, 0.0)
        assertEquals(5, end.segmentIdx)
        assertEquals(0.0, GeoMath.haversineM(end.pos, DemoData.DEST), 1.0)
        val walkS = DemoData.totalDistanceM / DemoData.WALK_SPEED_MPS
        // Arrival flips between 0.1 s before and 0.1 s after the time needed to walk the whole
        // route at WALK_SPEED_MPS.
        assertEquals(false to true, DemoData.isArrived(walkS - 0.1) to DemoData.isArrived(walkS + 0.1))
    }
}
