/*
 * Parses map JSON into polylines projected to local metres around the bbox centre, ordered for
 * drawing. parse reads the root, derives the origin and passes each park, building and road point
 * list to mk, which projects the points and tracks their bounds. The output is parks, then
 * buildings, then roads stably sorted by ROAD_ORDER.
 */
package com.velmetor.shared.map

import com.velmetor.shared.geo.GeoMath
import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.Json
import com.velmetor.shared.json.asArr
import com.velmetor.shared.json.asNum
import com.velmetor.shared.json.asObj
import com.velmetor.shared.json.asStr
import com.velmetor.shared.model.GeoPoint

/** Map data: only light geometry, projected and trimmed for display. */
class MapData(
    val origin: GeoPoint,
    val features: List<Feature>,
) {
    enum class Kind { ROAD, BUILDING, PARK }
    /**
     * When built by mk, xy holds interleaved x,y pairs of at least two points, all within the
     * min/max fields.
     */
    class Feature(
        val kind: Kind,
        val cls: Char,          // road class / b = building / p = park
        val xy: FloatArray,     // [x0,y0,x1,y1,...] in metres
        val minX: Float, val minY: Float, val maxX: Float, val maxY: Float,
    )

    companion object {
        /** Road draw order (earlier classes are drawn first). */
        const val ROAD_ORDER = "wcfvrtspm"

        /**
         * Json parse errors propagate, and a root that is not an object throws
         * IllegalStateException via error.
         */
        @Throws(Json.JsonException::class)
        fun parse(text: String): MapData {
            val root = Json.parse(text).asObj() ?: error("map: not an object")
            val roads = root["roads"].asArr()?.items ?: emptyList()
            val blds = root["buildings"].asArr()?.items ?: emptyList()
            val parks = root["parks"].asArr()?.items ?: emptyList()
            // The origin is the centre of bbox [w,s,e,n].
            val bb = root["bbox"].asArr()?.items?.mapNotNull { it.asNum() }
            // Non-numbers are dropped first, so exactly four numbers must remain; for example
            // [-74.0, 40.6, -73.9, 40.8] gives lat 40.7, lng -73.95.
            val origin = if (bb != null && bb.size == 4)
                GeoPoint((bb[1] + bb[3]) / 2, (bb[0] + bb[2]) / 2)
            else GeoPoint(40.699, -73.9895)  // default origin

            val feats = ArrayList<Feature>(roads.size + blds.size + parks.size)
            // Parks and buildings first, roads last.
            for (p in parks) mk(origin, Kind.PARK, 'p', p)?.let { feats.add(it) }
            for (b in blds) mk(origin, Kind.BUILDING, 'b', b)?.let { feats.add(it) }
            // Roads that are not objects are skipped, and a missing or empty "c" means 'r'.
            // Classes absent from ROAD_ORDER get index -1, so they sort first.
            val roadList = roads.mapNotNull { v ->
                val o = v.asObj() ?: return@mapNotNull null
                val c = o["c"].asStr()?.firstOrNull() ?: 'r'
                mk(origin, Kind.ROAD, c, o["p"])
            }
            // Stable sort into ROAD_ORDER.
            roadList.sortedBy { ROAD_ORDER.indexOf(it.cls) }
                .forEach { feats.add(it) }
            return MapData(origin, feats)
        }

        /**
         * Malformed points are skipped one by one; the result is null unless at least two points
         * survive.
         */
        private fun mk(origin: GeoPoint, kind: Kind, cls: Char, v: JVal?): Feature? {
            val pts = v.asArr()?.items ?: return null
            if (pts.size < 2) return null
            val buf = FloatArray(pts.size * 2)
            var n = 0
            var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
            // Float.MIN_VALUE is the smallest positive float, so the negative maximum is the
            // correct starting floor.
            var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            for (p in pts) {
                val pa = p.asArr()?.items ?: continue
                val lng = pa.getOrNull(0).asNum() ?: continue
                val lat = pa.getOrNull(1).asNum() ?: continue
                val l = GeoMath.toLocalM(origin, GeoPoint(lat, lng))
                val x = l.x.toFloat(); val y = l.y.toFloat()
                buf[n++] = x; buf[n++] = y
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
            }
            if (n < 4) return null
            // Trims the slots left by skipped points: three inputs with one bad give n 4 and
            // copyOf(4).
            val xy = if (n == buf.size) buf else buf.copyOf(n)
            return Feature(kind, cls, xy, minX, minY, maxX, maxY)
        }
    }
}
