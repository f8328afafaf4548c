/*
 * Formats meter distances as metric or imperial value and unit strings, rounding short distances
 * to coarse steps.
 */
package com.velmetor.shared.nav

import kotlin.math.roundToLong

object Units {
    fun distance(m: Double, imperial: Boolean): String {
        val (v, u) = split(m, imperial)
        return "$v $u"
    }

    /** (value, unit) pair for a distance in meters. */
    fun split(m: Double, imperial: Boolean): Pair<String, String> {
        if (m.isInfinite() || m.isNaN()) return "--" to ""
        return if (imperial) {
            val ft = m * 3.28084
            // Below 1000 ft rounds to 10 ft: 100 m is 328.084 ft, 32.8 rounds to 33, giving 330
            // FT.
            if (ft < 1000) "${((ft / 10).roundToLong() * 10).coerceAtLeast(0L)}" to "FT"
            else {
                val mi = m / 1609.344
                (if (mi < 10) "%.1f".format(mi) else mi.roundToLong().toString()) to "MI"
            }
        } else {
            // Meters round to multiples of 5, so 123 m shows as 125 M; negatives clamp to 0.
            if (m < 1000) "${((m / 5).roundToLong() * 5).coerceAtLeast(0L)}" to "M"
            else "%.1f".format(m / 1000) to "KM"
        }
    }
}
