package com.velmetor.shared.geo

import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.LocalXY
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Small, dependency-free geo helpers.
 *
 * Distances use a spherical-Earth (haversine) model. All angles are in degrees
 * (North = 0, East = 90) unless the name says otherwise.
 */
object GeoMath {

    /** Mean Earth radius, metres. */
    const val EARTH_R = 6_371_000.0

    /** Great-circle distance between two lat/lng points, in metres (haversine). */
    fun haversineM(a: GeoPoint, b: GeoPoint): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val la1 = Math.toRadians(a.lat)
        val la2 = Math.toRadians(b.lat)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(la1) * cos(la2) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_R * atan2(sqrt(h), sqrt(1 - h))
    }

    /** Initial bearing from [a] to [b], degrees in 0 until 360 (North = 0). */
    fun bearingDeg(a: GeoPoint, b: GeoPoint): Double {
        val la1 = Math.toRadians(a.lat)
        val la2 = Math.toRadians(b.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val y = sin(dLng) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLng)
        // atan2 gives -180..180, so negative bearings are wrapped, e.g. -90 becomes 270.
        return wrapDeg(Math.toDegrees(atan2(y, x)))
    }

    /** Wrap any degree value (incl. negatives) into 0 until 360; NaN and infinities give 0. */
    fun wrapDeg(deg: Double): Double {
        if (deg.isNaN() || deg.isInfinite()) return 0.0
        // Kotlin % keeps the dividend's sign, so -30 % 360 is -30 and the next line turns it into
        // 330.
        var d = deg % 360
        if (d < 0) d += 360
        return d
    }

    /** Signed smallest rotation from [a] to [b], degrees in (-180, 180]. */
    fun angleDiffDeg(a: Double, b: Double): Double {
        // % keeps the sign, so d lies in (-360, 360) and one correction suffices: a=350, b=10
        // gives -340, then 20. A NaN input gives NaN, which makes inFov false.
        var d = (b - a) % 360
        if (d > 180) d -= 360
        else if (d <= -180) d += 360
        return d
    }

    /** Destination point given start, bearing (deg), and distance (m). */
    fun destination(p: GeoPoint, bearingDeg: Double, distM: Double): GeoPoint {
        val d = distM / EARTH_R
        val br = Math.toRadians(bearingDeg)
        val la1 = Math.toRadians(p.lat)
        val lo1 = Math.toRadians(p.lng)
        val la2 = asin(sin(la1) * cos(d) + cos(la1) * sin(d) * cos(br))
        // Longitude is not wrapped, so the result can fall outside -180..180.
        val lo2 = lo1 + atan2(sin(br) * sin(d) * cos(la1), cos(d) - sin(la1) * sin(la2))
        return GeoPoint(Math.toDegrees(la2), Math.toDegrees(lo2))
    }

    /**
     * Project [p] onto the segment [a]→[b] in a local tangent plane.
     *
     * @return Triple(nearest point on the segment, distance along the segment
     *   from [a] to that nearest point in metres, perpendicular distance from
     *   [p] to the segment in metres).
     */
    fun projectOnSegment(p: GeoPoint, a: GeoPoint, b: GeoPoint): Triple<GeoPoint, Double, Double> {
        // Work in metres on a flat plane anchored at `a`.
        val bx = xMeters(a, b)
        val by = yMeters(a, b)
        val px = xMeters(a, p)
        val py = yMeters(a, p)
        val len2 = bx * bx + by * by
        val t = if (len2 < 1e-9) 0.0 else ((px * bx + py * by) / len2).coerceIn(0.0, 1.0)
        val nx = bx * t
        val ny = by * t
        // Measured on the flat plane, so it can differ slightly from a haversine distance.
        val along = sqrt(nx * nx + ny * ny)
        val perp = sqrt((px - nx) * (px - nx) + (py - ny) * (py - ny))
        val nearest = if (len2 < 1e-9) a else offsetMeters(a, nx, ny)
        return Triple(nearest, along, perp)
    }

    /** Local-tangent-plane (east-x, north-y) metres from [origin] to [p]. */
    fun toLocalM(origin: GeoPoint, p: GeoPoint): LocalXY =
        LocalXY(xMeters(origin, p), yMeters(origin, p))

    /** Inverse of [toLocalM]: lat/lng for a point (xM, yM) metres from [origin]. */
    fun offsetMeters(origin: GeoPoint, xM: Double, yM: Double): GeoPoint {
        val dLat = yM / EARTH_R
        // Floor cos(lat) so points at a pole don't divide by ~0 and give an absurd longitude.
        val dLng = xM / (EARTH_R * cos(Math.toRadians(origin.lat)).coerceAtLeast(1e-6))
        return GeoPoint(origin.lat + Math.toDegrees(dLat), origin.lng + Math.toDegrees(dLng))
    }

    /**
     * Scales longitude by the cosine of the mean latitude of both points, while offsetMeters uses
     * the origin latitude only.
     */
    private fun xMeters(origin: GeoPoint, p: GeoPoint): Double =
        Math.toRadians(p.lng - origin.lng) * EARTH_R *
            cos(Math.toRadians((origin.lat + p.lat) / 2.0))

    private fun yMeters(origin: GeoPoint, p: GeoPoint): Double =
        Math.toRadians(p.lat - origin.lat) * EARTH_R

    /** Total length of a polyline, metres. */
    fun polylineLengthM(points: List<GeoPoint>): Double {
        var sum = 0.0
        // An empty or one-point list gives 0.
        for (i in 1 until points.size) sum += haversineM(points[i - 1], points[i])
        return sum
    }

    /** 8-point compass label for a bearing: "N", "NE", "E", ... */
    fun compassLabel(bearingDeg: Double): String {
        val labels = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // "and 7" folds index 8 back to N: 350 / 45 is 7.78, which rounds to 8 and becomes 0.
        val idx = Math.round(wrapDeg(bearingDeg) / 45.0).toInt() and 7
        return labels[idx]
    }

    /** Human distance string: "120 M", "1.4 KM" or "12 KM". */
    fun formatDistance(m: Double): String = when {
        // toInt truncates, so 999.9 shows as "999 M".
        m < 1000 -> "${m.toInt()} M"
        // String.format uses the default locale, so the decimal separator may be a comma.
        m < 10_000 -> "%.1f KM".format(m / 1000.0)
        else -> "${(m / 1000.0).toInt()} KM"
    }

    /** Human ETA string: "6 MIN" or "1 H 12 M". */
    fun formatEta(sec: Long): String {
        // Round UP so a sub-minute trip is never shown as 0 MIN.
        val totalMin = (sec + 59) / 60
        return when {
            // Covers sec <= 0, where totalMin is 0 or negative; 4320 s is 72 min and gives "1 H 12
            // M".
            totalMin < 60 -> "${totalMin.coerceAtLeast(1)} MIN"
            else -> "${totalMin / 60} H ${"%02d".format(totalMin % 60)} M"
        }
    }

    /** Speed between two points observed over [dtSec], m/s (0 if no time elapsed). */
    fun speedMps(from: GeoPoint, to: GeoPoint, dtSec: Double): Double {
        if (dtSec <= 0) return 0.0
        val v = haversineM(from, to) / dtSec
        // Clamp implausible GPS-jump spikes (> ~54 km/h).
        return v.coerceAtMost(15.0)
    }

    /**
     * Whether a bearing-to-target lies inside a field of view centred on
     * [headingDeg] with [fovHalfDeg] half-angle. Robust to the 0/360 wrap.
     */
    fun inFov(headingDeg: Double, bearingToTargetDeg: Double, fovHalfDeg: Double): Boolean =
        abs(angleDiffDeg(headingDeg, bearingToTargetDeg)) <= fovHalfDeg
}
