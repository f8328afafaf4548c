/*
 * Builds a vector outline for each POI category in a 24-unit design space and caches it, so later
 * calls for that category return the same Path object; filled marks which categories are solid
 * shapes.
 */
package com.velmetor.glasses.render

import android.graphics.Path
import android.graphics.RectF
import com.velmetor.shared.model.PoiCategory

/** Minimal line icons (24-unit viewbox). [filled] marks the categories drawn
 *  as solid shapes.
 */
object Icons {
    fun filled(c: PoiCategory): Boolean =
        c == PoiCategory.SAVED || c == PoiCategory.DESTINATION

    /**
     * Returned Paths are the cached instances, so transforming one in place changes it for every
     * later caller.
     */
    private val cache = HashMap<PoiCategory, Path>()

    /** 24-unit design-space path for [c], built once and cached. */
    fun path(c: PoiCategory): Path = cache.getOrPut(c) {
        Path().apply {
            when (c) {
                PoiCategory.SAVED -> star(this)
                PoiCategory.EVENT -> {
                    // Ticket outline with circular notches on both sides.
                    moveTo(3f, 7f)
                    lineTo(21f, 7f)
                    lineTo(21f, 9.6f)
                    // Oval centred at (21, 12) with radius 2.4: starting at the top and sweeping
                    // −180° passes through x = 18.6, cutting the notch inward.
                    arcTo(RectF(18.6f, 9.6f, 23.4f, 14.4f), 270f, -180f, false)
                    lineTo(21f, 17f)
                    lineTo(3f, 17f)
                    lineTo(3f, 14.4f)
                    // Mirror notch centred at (3, 12), running from the bottom through x = 5.4
                    // back up to the top.
                    arcTo(RectF(0.6f, 9.6f, 5.4f, 14.4f), 90f, -180f, false)
                    close()
                    // Dashed separator.
                    moveTo(9f, 8.5f); lineTo(9f, 10f)
                    moveTo(9f, 11.3f); lineTo(9f, 12.7f)
                    moveTo(9f, 14f); lineTo(9f, 15.5f)
                }
                PoiCategory.FOOD -> {
                    moveTo(7f, 2f); lineTo(7f, 9f); quadTo(7f, 11f, 9f, 11f); lineTo(9f, 22f)
                    moveTo(5f, 2f); lineTo(5f, 8f)
                    moveTo(9f, 2f); lineTo(9f, 8f)
                    moveTo(17f, 22f); lineTo(17f, 2f); quadTo(14f, 3.5f, 14f, 8.5f)
                    lineTo(14f, 13f); lineTo(17f, 13f)
                }
                PoiCategory.STORE -> {
                    moveTo(5f, 8f); lineTo(19f, 8f); lineTo(17.8f, 21f); lineTo(6.2f, 21f); close()
                    // Half-circle of radius 3 about (12, 6.5), from its left point over the top to
                    // the right, forming the handle.
                    moveTo(9f, 8f); lineTo(9f, 6.5f); arcTo(RectF(9f, 3.5f, 15f, 9.5f), 180f, 180f, false)
                    lineTo(15f, 8f)
                }
                PoiCategory.DESTINATION -> {
                    moveTo(12f, 3f); lineTo(19f, 12f); lineTo(12f, 21f); lineTo(5f, 12f); close()
                    // Inner diamond cut out as a hole.
                    moveTo(12f, 8.5f); lineTo(9.2f, 12f); lineTo(12f, 15.5f); lineTo(14.8f, 12f); close()
                    // Even-odd fill leaves the area inside both diamonds empty.
                    fillType = Path.FillType.EVEN_ODD
                }
                PoiCategory.GENERIC -> {
                    moveTo(12f, 21f); quadTo(5.5f, 14.8f, 5.5f, 10f)
                    arcTo(RectF(5.5f, 3.5f, 18.5f, 16.5f), 180f, 180f, false)
                    quadTo(18.5f, 14.8f, 12f, 21f); close()
                    addCircle(12f, 10f, 2.5f, Path.Direction.CW)
                }
            }
        }
    }

    private fun star(p: Path) {
        val cx = 12f; val cy = 12.6f; val ro = 10f; val ri = 4.3f
        // Ten vertices alternate between outer radius 10 and inner radius 4.3 at 36° steps from
        // −90°; i = 0 gives the top point (12, 2.6), and i = 4 at 54° reaches y ≈ 20.7.
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) ro else ri
            val a = Math.toRadians((i * 36 - 90).toDouble())
            val x = (r * kotlin.math.cos(a)).toFloat() + cx
            val y = (r * kotlin.math.sin(a)).toFloat() + cy
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close()
    }
}
