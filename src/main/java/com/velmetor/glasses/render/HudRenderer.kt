/*
 * Draws one heads-up display frame per render call onto an Android Canvas, choosing between an
 * idle pairing screen and a navigation view built from a HudFrame plus per-call Input such as
 * heading, pitch, clock and banner age. Callers call resize when the surface size changes and then
 * render; every helper multiplies 640x480 design units by the shared scale s, and until resize
 * runs the layout assumes 640x480 at scale 1. World content goes through project, which puts the
 * eye at the local origin and turns local metres into screen pixels from heading, pitch, eye
 * height and field of view, while the minimap draws the same local coordinates top-down. All
 * helpers share and mutate one set of Paint objects, one Path and some scratch points, so drawing
 * must stay on one thread and each helper sets the paint state it relies on before drawing.
 */
package com.velmetor.glasses.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import com.velmetor.shared.geo.GeoMath
import com.velmetor.shared.map.MapData
import com.velmetor.shared.model.BannerKind
import com.velmetor.shared.model.Blip
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.model.LocalXY
import com.velmetor.shared.model.ManeuverType
import com.velmetor.shared.model.NavStatus
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.model.Transit
import com.velmetor.shared.model.TransitLine
import com.velmetor.shared.nav.NavEngine
import com.velmetor.shared.nav.Units
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * HUD painter: world-locked route chevrons, POI beacons, rotating minimap, maneuver and ETA rail,
 * banners, status pills, highlight card, transit panels and the idle screen — drawn on a Canvas
 * and scaled from a 640x480 design space to any display size.
 */
class HudRenderer(display: Typeface, condensed: Typeface) {

    /**
     * Shared palette; Color.rgb yields opaque ARGB ints, so withAlpha can put any opacity on them.
     */
    companion object {
        val ROUTE = Color.rgb(0xFF, 0x3D, 0xF2)
        val ROUTE_LIGHT = Color.rgb(0xFF, 0x8C, 0xF7)
        val ACCENT = Color.rgb(0x3D, 0xF5, 0xFF)
        val GOLD = Color.rgb(0xFF, 0xC8, 0x3D)
        val RED = Color.rgb(0xFF, 0x4D, 0x4D)
        val GOOD = Color.rgb(0x5D, 0xFF, 0x8A)

        /**
         * The when is an expression with no else branch, so it must cover every PoiCategory and a
         * new category will not compile until it gets a color here.
         */
        fun categoryColor(c: PoiCategory) = when (c) {
            PoiCategory.DESTINATION -> ROUTE
            PoiCategory.FOOD -> Color.rgb(0xFF, 0x9F, 0x43)
            PoiCategory.STORE -> Color.rgb(0x7C, 0xFF, 0x6B)
            PoiCategory.EVENT -> ACCENT
            PoiCategory.SAVED -> Color.rgb(0xFF, 0xD2, 0x3F)
            PoiCategory.GENERIC -> Color.rgb(0xE8, 0xE8, 0xE8)
        }

        /**
         * Keeps the RGB bits of color and discards whatever alpha it had, then puts in a, clamped
         * to 0..1 and scaled to 0..255 with truncation; a = 0.55 gives 140.25, so the alpha byte
         * is 140 (0x8C).
         */
        fun withAlpha(color: Int, a: Float): Int =
            (color and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)

        /** width px, color per road class. */
        fun roadStyle(cls: Char): Pair<Float, Int> = when (cls) {
            'f' -> 2f to Color.rgb(0x48, 0x4E, 0x68)
            'p' -> 8f to Color.rgb(0x6C, 0x73, 0x91)
            'm' -> 9f to Color.rgb(0x60, 0x66, 0x82)
            's' -> 7f to Color.rgb(0x64, 0x6A, 0x86)
            't' -> 6f to Color.rgb(0x5C, 0x62, 0x7E)
            'r' -> 5f to Color.rgb(0x56, 0x5C, 0x76)
            'v' -> 3f to Color.rgb(0x42, 0x47, 0x5E)
            'w' -> 1.4f to Color.rgb(0x38, 0x3D, 0x54)
            'c' -> 1.5f to Color.rgb(0x3C, 0x50, 0x5A)
            else -> 2f to Color.rgb(0x50, 0x50, 0x50)
        }
    }

    /**
     * Connection details for the idle screen: clients above 0 switches the status pill to the
     * connected text, a non-empty room selects the pairing-code layout over the plain address, and
     * linkLost also raises a red pill over a navigation frame.
     */
    data class IdleInfo(
        val address: String, val clients: Int, val nsd: Boolean, val linkLost: Boolean,
        val room: String = "", val relayState: String = "",
    )

    /**
     * Per-call snapshot handed to render; the frame may be null, and the ages are millisecond
     * values from the caller, where a bannerAgeMs outside the banner's window, including a
     * negative one, hides the banner.
     */
    data class Input(
        val frame: HudFrame?,
        val nowMs: Long,
        val bannerAgeMs: Long,
        val headingDeg: Double,
        /** head pitch; null falls back to the frame's pitch, then the default. */
        val pitchDeg: Double?,
        val selectedBlipId: String?,
        val idle: IdleInfo?,
        val debugLines: List<String>,
        val toast: String?,
        val toastAgeMs: Long,
        val sourceLabel: String,
    )

    /**
     * Horizontal field of view in degrees, eye height in metres above the ground plane, the pitch
     * used when neither Input nor frame supplies one, and the minimap radius in metres.
     */
    private val fov = 62.0
    private val eye = 1.6
    private val defaultPitch = -14.0
    private val minimapRadiusM = 170f

    /**
     * Current surface size and the design-to-pixel scale, replaced by resize.
     */
    private var w = 640f
    private var h = 480f
    private var s = 1f

    /**
     * Paints shared by every helper; each helper sets color, width and typeface before it draws,
     * so no value can be assumed to carry over from another helper.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = display }
    /**
     * Black outline paint that label draws under each string; its alpha is copied from the text
     * color on each call.
     */
    private val textStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = display; style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND
        color = Color.BLACK
    }
    private val displayTf = display
    private val condensedTf = condensed
    private val path = Path()
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // scratch points reused by the projection
    private class ScreenPoint(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f)
    /**
     * Six scratch points for the chevron corners plus two for marker projection, reused so
     * projection does not allocate per point; each new projection overwrites their contents.
     */
    private val pts = Array(6) { ScreenPoint() }
    private val mp = ScreenPoint()
    private val gp = ScreenPoint()

    // map polylines cached per MapData instance
    var map: MapData? = null
    /**
     * The MapData the cached paths were built from, compared by reference in mapPaths.
     */
    private var cachedMap: MapData? = null
    private var cachedPaths: List<Path> = emptyList()

    /**
     * Returns one Path per map feature, in the same order as m.features, so drawMinimap can index
     * both lists with the same i. A rebuild happens only when a different MapData instance
     * arrives, checked with !== rather than equality.
     */
    private fun mapPaths(m: MapData): List<Path> {
        if (cachedMap !== m) {
            cachedPaths = m.features.map { f ->
                val p = Path()
                val xy = f.xy
                var i = 0
                while (i < xy.size) {
                    // xy is read as flat x,y pairs: the first pair starts the path and each later
                    // pair extends it; an empty array yields an empty Path.
                    if (i == 0) p.moveTo(xy[i], xy[i + 1]) else p.lineTo(xy[i], xy[i + 1])
                    i += 2
                }
                // Roads stay open polylines; every other kind is closed into a ring, so buildings
                // get a full outline and parks can be filled.
                if (f.kind != MapData.Kind.ROAD) p.close()
                p
            }
            cachedMap = m
        }
        return cachedPaths
    }

    /**
     * s is the smaller of the two axis ratios, so the 640x480 design fits without stretching; for
     * 1280x720 the ratios are 2.0 and 1.5, so s = 1.5.
     */
    fun resize(width: Int, height: Int) {
        w = width.toFloat()
        h = height.toFloat()
        s = minOf(w / 640f, h / 480f)
    }

    // ------------------------------------------------------------------ frame
    fun render(c: Canvas, inp: Input) {
        // Nothing else paints a full background; every layer below draws only its own shapes over
        // this cleared canvas, later calls on top of earlier ones.
        c.drawColor(Color.BLACK)
        val f = inp.frame
        // The idle screen is used when there is no frame, or when idle info is present and the
        // frame is IDLE with no position; an IDLE frame that has a position falls through to the
        // free-roam view below.
        if (f == null || (inp.idle != null && f.status == NavStatus.IDLE && f.position == null)) {
            drawIdle(c, inp)
        } else {
            // Chevrons and the maneuver panel appear only while a route is active; IDLE and
            // ARRIVED frames still get markers, minimap, clock and status.
            val navigating = f.status != NavStatus.IDLE && f.status != NavStatus.ARRIVED
            if (navigating) drawChevrons(c, f, inp)
            drawWorldMarkers(c, f, inp)
            drawMinimap(c, f, inp)
            val tr = f.transit
            // Walking stages keep the normal chevrons and maneuver panel plus a small line chip;
            // any other transit stage replaces the maneuver panel with the transit panel, which
            // uses the same top-left box.
            val walking = tr != null && (tr.stage == "walk_in" || tr.stage == "walk_out")
            if (tr != null && !walking) drawTransit(c, tr) else if (navigating) drawManeuver(c, f)
            if (tr != null && walking) drawTransitChip(c, tr)
            drawEta(c, f, inp)
            drawStatus(c, f, inp)
            drawHighlight(c, f, inp)
            drawBanner(c, f, inp)
            if (f.status == NavStatus.IDLE) drawFreeRoamHint(c, inp)
            inp.idle?.let {
                if (it.linkLost) {
                    pill(c, "PHONE LINK LOST · HOLDING LAST ROUTE", w / 2, h - 14 * s, 15f, RED, inp.nowMs)
                }
            }
        }
        // Toast and debug text are drawn in both branches and last, so they sit above the idle or
        // navigation layers.
        drawToast(c, inp)
        if (inp.debugLines.isNotEmpty()) drawDebug(c, inp)
    }

    // ------------------------------------------------------------ projection
    private fun focal() = (w / 2 / Math.tan(Math.toRadians(fov / 2))).toFloat()

    /**
     * Projects a local point (metres, eye at the origin) at the given height into screen pixels,
     * writing into out and returning false when the point is too close or behind. Heading turns
     * world axes into forward and right, pitch then tilts forward and up into depth z and vertical
     * yc, and the pinhole step divides by z.
     */
    private fun project(x: Double, y: Double, height: Double, hdg: Double, pitchDeg: Double,
                        out: ScreenPoint): Boolean {
        val hr = Math.toRadians(hdg)
        // With heading 0 forward is +y and right is +x; at heading 90 forward is +x and right is
        // -y, so heading is measured clockwise from +y.
        val fwd = x * sin(hr) + y * cos(hr)
        val right = x * cos(hr) - y * sin(hr)
        val pitch = Math.toRadians(pitchDeg)
        val up = height - eye
        // Negative pitch looks down. With pitch -14 and a ground point 10 m ahead (up = -1.6): z =
        // 10 * 0.970 + 0.387 = 10.09 and yc = -1.552 + 2.42 = 0.87, so on a 640 px wide surface
        // (focal about 532.6) it lands at y = 240 - 532.6 * 0.87 / 10.09, about 194.
        val z = fwd * cos(pitch) + up * sin(pitch)
        val yc = up * cos(pitch) - fwd * sin(pitch)
        // Points less than 0.6 m deep, or behind the viewer, are rejected so the division below
        // cannot explode or flip the point to the other side.
        if (z < 0.6) return false
        // Focal length in pixels is half the width over tan(31 degrees), about 532.6 px at 640
        // wide; the same value scales both axes, so pixels stay square.
        val fo = focal()
        out.x = (w / 2 + fo * right / z).toFloat()
        out.y = (h / 2 - fo * yc / z).toFloat()
        out.z = z.toFloat()
        return true
    }

    // ------------------------------------------------------------- chevrons
    private fun drawChevrons(c: Canvas, f: HudFrame, inp: Input) {
        val route = f.routeLocalM
        // A route needs at least one segment before any chevron can be placed.
        if (route.size < 2) return
        // Pitch precedence: head pitch from Input, then the frame's pitch, then defaultPitch.
        val pitch = inp.pitchDeg ?: f.pitchDeg ?: defaultPitch
        // cumulative arc length
        val cum = DoubleArray(route.size)
        // cum[i] is the distance in metres along the route up to point i, so total is the route
        // length and each chevron can be placed by distance.
        for (i in 1 until route.size) cum[i] = cum[i - 1] +
            hypot(route[i].x - route[i - 1].x, route[i].y - route[i - 1].y)
        val total = cum.last()
        val spacing = 3.2
        val scroll = (inp.nowMs / 1000.0) * 2.2
        val l = 0.6
        val thick = 0.32

        val chevrons = mutableListOf<Chev>()
        // Chevrons sit 3.2 m apart, the first between 4 and 7.2 m ahead; scroll grows by 2.2 m per
        // second and shrinks the start, so the pattern slides toward the viewer and wraps every
        // 3.2 m. At nowMs = 1000 scroll is 2.2, so d starts at 4 + 1.0 = 5.0, then 8.2, 11.4 and
        // so on.
        var d = 4 + (spacing - (scroll % spacing))
        // Chevrons stop at 70 m or at the route end, whichever is nearer.
        val maxRange = min(total, 70.0)
        while (d < maxRange) {
            // locate point at distance d along route
            var i = 1
            // Finds the first segment whose end lies at or past d, stopping at the last segment,
            // so d beyond the route end is held on it by the cap on t.
            while (i < cum.size - 1 && cum[i] < d) i++
            val a = route[i - 1]; val b = route[i]
            // A zero-length segment uses 1.0 so the division stays finite.
            val segLen = (cum[i] - cum[i - 1]).let { if (it > 0) it else 1.0 }
            val t = ((d - cum[i - 1]) / segLen).coerceIn(0.0, 1.0)
            val px = a.x + (b.x - a.x) * t
            val py = a.y + (b.y - a.y) * t
            val dirX = (b.x - a.x) / segLen
            val dirY = (b.y - a.y) / segLen
            val perpX = dirY; val perpY = -dirX   // right side of travel direction
            // Chevron outline in metres in the route frame: the first value runs along travel, the
            // second across it. The tip is l/2 ahead on the centre line, the arms reach 0.55 m to
            // each side, and the back edge is shifted by thick to give the arrow its body.
            val local = arrayOf(
                doubleArrayOf(-l / 2, -0.55),
                doubleArrayOf(l / 2, 0.0),
                doubleArrayOf(-l / 2, 0.55),
                doubleArrayOf(-l / 2 - thick, 0.55),
                doubleArrayOf(l / 2 - thick, 0.0),
                doubleArrayOf(-l / 2 - thick, -0.55),
            )
            // Fresh arrays for each chevron, because the pts scratch points are overwritten by the
            // next chevron's projection.
            val xs = FloatArray(6); val ys = FloatArray(6)
            var ok = true
            for (k in 0 until 6) {
                val wx = px + dirX * local[k][0] + perpX * local[k][1]
                val wy = py + dirY * local[k][0] + perpY * local[k][1]
                // If any corner fails to project, the whole chevron is dropped rather than drawn
                // with a missing corner.
                if (!project(wx, wy, 0.0, inp.headingDeg, pitch, pts[k])) { ok = false; break }
                xs[k] = pts[k].x; ys[k] = pts[k].y
            }
            if (ok) chevrons += Chev(d, xs, ys)
            d += spacing
        }
        // far→near so near chevrons overlay
        for (ch in chevrons.asReversed()) {
            // The first factor falls linearly from 1 at 8 m to 0 at 68 m, the second is min(1, d /
            // 2.5), and opacity maps the product onto 0.25..1. For d = 38 the first factor is 1 -
            // 0.5 = 0.5, so a = 0.25 + 0.375 = 0.625.
            val fade = (1 - ((ch.d - 8) / 60).coerceIn(0.0, 1.0)) *
                (1.0.coerceAtMost(ch.d / 2.5))
            val a = 0.25f + 0.75f * fade.toFloat()
            path.reset()
            for (k in 0 until 6) if (k == 0) path.moveTo(ch.xs[k], ch.ys[k])
                else path.lineTo(ch.xs[k], ch.ys[k])
            path.close()
            // The body is a translucent fill with a glow; the outline in the lighter route color
            // is then stroked on top at alpha a.
            fill.color = withAlpha(ROUTE, a * 0.55f)
            fill.setShadowLayer(12 * s, 0f, 0f, withAlpha(ROUTE, a * 0.55f))
            c.drawPath(path, fill)
            // Shadow layers are cleared right after each draw so the glow does not spread to other
            // shapes drawn with the shared paints.
            fill.clearShadowLayer()
            stroke.strokeWidth = 1.5f * s
            stroke.color = withAlpha(ROUTE_LIGHT, a)
            c.drawPath(path, stroke)
        }
    }

    // -------------------------------------------------------- world markers
    private fun drawWorldMarkers(c: Canvas, f: HudFrame, inp: Input) {
        val pitch = inp.pitchDeg ?: f.pitchDeg ?: defaultPitch
        // While a banner is within its first 4 s, only prominent markers are drawn, so the banner
        // stays readable.
        val bannerDominant = f.banner.kind != BannerKind.NONE && inp.bannerAgeMs in 0..4000

        val minor = if (bannerDominant) emptyList<Blip>() else {
            // Minor markers: ordinary blips within 90 m and within 29 degrees of the heading (half
            // the field of view less a 2-degree margin), ordered with BlipByDistance, with only
            // the first four kept.
            f.blips.filter { b ->
                val rel = abs(GeoMath.angleDiffDeg(inp.headingDeg, b.bearingDeg))
                b.category != PoiCategory.DESTINATION && !b.highlight &&
                    b.id != inp.selectedBlipId && b.distM < 90 && rel < fov / 2 - 2
            }.sortedWith(BlipByDistance()).take(4)
        }
        // Prominent markers are the destination (only while not IDLE), every highlighted blip and
        // the selected one; distinctBy keeps one entry per id, and drawing in this descending
        // order puts nearer markers over farther ones.
        val markers = (f.blips.filter {
            (it.category == PoiCategory.DESTINATION && f.status != NavStatus.IDLE) ||
                it.highlight || it.id == inp.selectedBlipId
        } + minor)
            .distinctBy { it.id }
            .sortedWith(BlipByDistanceDescending())   // far first → near on top

        for (b in markers) {
            val isDest = b.category == PoiCategory.DESTINATION
            val rel = GeoMath.angleDiffDeg(inp.headingDeg, b.bearingDeg)
            val inView = abs(rel) < fov / 2 - 2
            val color = categoryColor(b.category)
            val prominent = isDest || b.highlight || b.id == inp.selectedBlipId

            // Outside the view cone only prominent markers get an edge pointer, and none after
            // arrival; ordinary ones are skipped.
            if (!inView) {
                // edge arrow when a highlighted target is off-FOV
                if (prominent && f.status != NavStatus.ARRIVED) {
                    // A negative angle difference counts as left, putting the arrow 34 px (scaled)
                    // from the left edge with its tip pointing outward; otherwise it goes on the
                    // right edge.
                    val side = if (rel < 0) -1f else 1f
                    val ex = if (side < 0) 34 * s else w - 34 * s
                    val ey = h * 0.42f
                    c.save(); c.translate(ex, ey)
                    path.reset()
                    path.moveTo(16 * side * s, 0f); path.lineTo(-side * 6 * s, -14 * s)
                    path.lineTo(-side * 1 * s, 0f); path.lineTo(-side * 6 * s, 14 * s); path.close()
                    fill.color = color
                    fill.setShadowLayer(10 * s, 0f, 0f, color)
                    c.drawPath(path, fill)
                    fill.clearShadowLayer()
                    label(c, Units.distance(b.distM, f.imperial), -side * 2 * s, 30 * s, 16f, color,
                        Paint.Align.CENTER, displayTf)
                    c.restore()
                }
                continue
            }
            // Markers float above their ground point, destinations at 6 m and all others at 3.2 m.
            val wz = if (isDest) 6.0 else 3.2
            if (!project(b.x, b.y, wz, inp.headingDeg, pitch, mp)) continue
            // screen clamp (pinned labels)
            val sx = mp.x.coerceIn(30 * s, w - 30 * s)
            val sy = mp.y.coerceIn(140 * s, h * 0.62f)
            // keep destination labels off the maneuver panel (top-left corner)
            if (mp.x < 300 * s && sy < 150 * s && isDest) continue

            // Icon scale shrinks with distance as 40 / max(10, distM), clamped to 0.55..1.15, then
            // multiplied by 1.2 for prominent and 0.85 for other markers. At 20 m a prominent
            // marker gets 1.15 * 1.2 = 1.38; at 100 m an ordinary one gets 0.55 * 0.85, about
            // 0.47.
            val scale = (40.0 / maxOf(10.0, b.distM)).coerceIn(0.55, 1.15).toFloat() *
                (if (prominent) 1.2f else 0.85f)
            c.save()
            c.translate(sx, sy)

            if (isDest) {
                // ping runs from 0 to 1 every 1.4 s; the ring grows from 14 to 40 (times scale and
                // s) while fading out.
                val ping = (inp.nowMs % 1400) / 1400f
                stroke.color = withAlpha(color, 1f - ping)
                stroke.strokeWidth = 2 * s
                c.drawCircle(0f, 0f, (14 + 26 * ping) * s * scale, stroke)
                // beacon column down to the anchor
                if (project(b.x, b.y, 0.0, inp.headingDeg, pitch, gp)) {
                    // The column runs from just below the icon to the projected ground anchor and
                    // is at least 20 px (scaled) long; the canvas is already translated to the
                    // marker, so gp.y - sy is the anchor's offset below it.
                    val colLen = max(20 * s, gp.y - sy)
                    // Eight segments with opacity stepping from 0.7 down to 0.0875 fade the column
                    // toward the ground.
                    for (k in 0 until 8) {
                        val col = withAlpha(color, (1f - k / 8f) * 0.7f)
                        stroke.color = col; stroke.strokeWidth = 3 * s
                        c.drawLine(0f, 14 * s + (colLen - 14 * s) * k / 8f,
                            0f, 14 * s + (colLen - 14 * s) * (k + 1) / 8f, stroke)
                    }
                }
            }
            // The selected marker gets a white square frame slightly larger than its icon.
            if (b.id == inp.selectedBlipId) {
                stroke.color = Color.WHITE; stroke.strokeWidth = 2 * s
                val r = 19 * s * scale
                c.drawRect(-r, -r, r, r, stroke)
            }
            blip(c, 0f, 0f, 13 * s * scale, b.category, color)
            // Name and distance are shown for prominent markers and for any marker within 45 m;
            // the name is shortened to fit 220 px (scaled).
            if (prominent || b.distM < 45) {
                label(
                    c, ellipsize(b.name.uppercase(), 220 * s, 15f * max(0.9f, scale), condensedTf),
                    0f, -22 * s * scale,
                    15f * max(0.9f, scale), Color.WHITE, Paint.Align.CENTER, condensedTf
                )
                label(c, Units.distance(b.distM, f.imperial), 0f, 30 * s * scale, 13f,
                    color, Paint.Align.CENTER, displayTf)
            }
            c.restore()
        }
    }

    // ---------------------------------------------------------------- minimap
    private fun drawMinimap(c: Canvas, f: HudFrame, inp: Input) {
        // The minimap sits in the bottom-left corner: with s = 1 on a 480 px tall surface its
        // centre is at (110, 358) and its radius is 92 px.
        val R = 92 * s
        val cx = 18 * s + R
        val cy = h - 30 * s - R
        // Pixels per metre; at s = 1 it is 92 / 170, about 0.54, so the rim lies 170 m away.
        val k = R / minimapRadiusM
        val hdg = inp.headingDeg.toFloat()
        c.save()
        path.reset(); path.addCircle(cx, cy, R, Path.Direction.CW)
        // Until the matching restore everything is clipped to the disc and turned by minus the
        // heading, so the wearer's heading points up.
        c.clipPath(path)
        c.translate(cx, cy)
        c.rotate(-hdg)
        val m = map
        val pos = f.position
        if (m != null && pos != null) {
            // The map uses its own local frame around m.origin; the wearer's position is converted
            // into it, and the canvas is then shifted so that position sits at the disc centre.
            val me = GeoMath.toLocalM(m.origin, pos)
            val mex = me.x.toFloat(); val mey = me.y.toFloat()
            val lim = minimapRadiusM * 1.5f
            val paths = mapPaths(m)
            c.save()
            c.scale(k, -k)              // local-m → screen px, north up
            c.translate(-mex, -mey)
            for (i in m.features.indices) {
                val f2 = m.features[i]
                // Features whose bounding box lies entirely more than 255 m (1.5 times the radius)
                // from the wearer on either axis are skipped before drawing.
                if (f2.maxX < mex - lim || f2.minX > mex + lim ||
                    f2.maxY < mey - lim || f2.minY > mey + lim) continue
                val p = paths[i]
                when (f2.kind) {
                    MapData.Kind.BUILDING -> {
                        // Inside the k-scaled canvas widths are in metres, so dividing by k keeps
                        // outlines at a fixed pixel width: 0.7 * s / k metres renders as 0.7 * s
                        // px.
                        stroke.color = Color.argb(70, 110, 120, 160); stroke.strokeWidth = 0.7f * s / k
                        c.drawPath(p, stroke)
                    }
                    MapData.Kind.PARK -> { fill.color = Color.argb(50, 40, 140, 80); c.drawPath(p, fill) }
                    MapData.Kind.ROAD -> {
                        val (rw, col) = roadStyle(f2.cls)
                        stroke.color = withAlpha(col, 0.72f)
                        // Road width mixes both units: rw * 1.3 is in metres and scales with the
                        // map, plus 0.4 px (scaled). For class 'p' at s = 1 this is 10.4 m, about
                        // 5.6 px, plus 0.4 px, about 6.0 px.
                        stroke.strokeWidth = rw * 1.3f + 0.4f * s / k
                        c.drawPath(p, stroke)
                    }
                }
            }
            c.restore()
        } else {
            // Without map data or a position, two faint range rings at one third and two thirds of
            // the radius are drawn instead.
            stroke.color = Color.argb(60, 255, 255, 255); stroke.strokeWidth = 1 * s
            c.drawCircle(0f, 0f, R * 0.33f, stroke)
            c.drawCircle(0f, 0f, R * 0.66f, stroke)
        }
        // walked portion (dim) + remaining route (bright + glow)
        polyline(c, f.walkedLocalM, k, withAlpha(ROUTE, 0.3f), 3 * s, false)
        // Both polylines are drawn about the disc centre without the map's position shift, so
        // their local origin sits under the puck, matching how drawChevrons treats routeLocalM
        // with the eye at the origin.
        polyline(c, f.routeLocalM, k, ROUTE, 5 * s, true)
        c.restore()

        // POI dots (heading-relative)
        val hr = Math.toRadians(inp.headingDeg)
        // Draws one blip from its local x, y, which like the route are taken relative to the
        // wearer: the offset is rotated and scaled by hand and added to the disc centre.
        fun blipAt(b: Blip, size: Float, pulse: Boolean) {
            // The canvas rotation is already restored, so blips are turned by hand to match the
            // map: counter-clockwise by the heading, as canvas.rotate(−heading) turns it.
            var dx = ((b.x * cos(hr) - b.y * sin(hr)) * k).toFloat()
            var dy = (-(b.x * sin(hr) + b.y * cos(hr)) * k).toFloat()
            // Example: heading 90 and a blip 10 m along +x give dx = 0 and dy = -10 * k, about
            // -5.4 px at s = 1, so a blip straight ahead appears straight above the centre.
            val dist = hypot(dx, dy)
            // Blips beyond the inner rim are pulled onto a circle 10 px (scaled) inside the border
            // and drawn at 80 percent size.
            val clamped = dist > R - 10 * s
            if (clamped) { dx *= (R - 10 * s) / dist; dy *= (R - 10 * s) / dist }
            val col = categoryColor(b.category)
            if (pulse) {
                val ping = (inp.nowMs % 1400) / 1400f
                stroke.color = withAlpha(col, 1f - ping)
                stroke.strokeWidth = 2 * s
                c.drawCircle(cx + dx, cy + dy, size * (1f + ping * 1.6f), stroke)
            }
            blip(c, cx + dx, cy + dy, if (clamped) size * 0.8f else size, b.category, col)
            if (b.id == inp.selectedBlipId) {
                stroke.color = Color.WHITE; stroke.strokeWidth = 1.5f * s
                c.drawCircle(cx + dx, cy + dy, size + 4 * s, stroke)
            }
        }
        // Non-destination blips within 272 m (1.6 times the radius) are drawn, pulsing when
        // highlighted; those between 170 and 272 m end up clamped on the rim.
        for (b in f.blips) {
            if (b.category != PoiCategory.DESTINATION && b.distM < minimapRadiusM * 1.6) blipAt(b, 6.5f * s, b.highlight)
        }
        // Only the first destination blip is drawn, after the others so it sits on top, and only
        // while not IDLE.
        f.blips.firstOrNull { it.category == PoiCategory.DESTINATION }
            ?.let { if (f.status != NavStatus.IDLE) blipAt(it, 8.5f * s, true) }

        // border + north marker + puck
        stroke.color = Color.argb(217, 255, 255, 255); stroke.strokeWidth = 3 * s
        c.drawCircle(cx, cy, R, stroke)
        stroke.color = Color.argb(64, 255, 255, 255); stroke.strokeWidth = 1 * s
        c.drawCircle(cx, cy, R - 6 * s, stroke)
        // N marker on the rim
        val na = Math.toRadians(-inp.headingDeg - 90)
        // The N disc sits on the rim at minus heading minus 90 degrees: heading 0 gives -90, the
        // top; heading 90 gives -180, the left, which is where +y lies for someone facing +x.
        val nx = cx + (cos(na) * R).toFloat(); val ny = cy + (sin(na) * R).toFloat()
        fill.color = Color.BLACK; c.drawCircle(nx, ny, 10 * s, fill)
        stroke.color = Color.WHITE; stroke.strokeWidth = 2 * s; c.drawCircle(nx, ny, 10 * s, stroke)
        label(c, "N", nx, ny + 5.5f * s, 14f, Color.WHITE, Paint.Align.CENTER, displayTf)
        // puck triangle (always "up" = heading)
        path.reset()
        path.moveTo(cx, cy - 11 * s); path.lineTo(cx + 8 * s, cy + 9 * s)
        path.lineTo(cx, cy + 4 * s); path.lineTo(cx - 8 * s, cy + 9 * s); path.close()
        fill.color = Color.WHITE
        fill.setShadowLayer(6 * s, 0f, 0f, Color.argb(200, 255, 255, 255))
        c.drawPath(path, fill); fill.clearShadowLayer()

        // progress / signal bars under the minimap
        val barW = 2 * R
        val bx = cx - R; val by = cy + R + 10 * s
        // Each bar is a faint full-length track with a colored part proportional to frac, clamped
        // to 0..1.
        fun bar(x: Float, wd: Float, frac: Float, col: Int) {
            fill.color = Color.argb(31, 255, 255, 255); c.drawRect(x, by, x + wd, by + 6 * s, fill)
            fill.color = col; c.drawRect(x, by, x + wd * frac.coerceIn(0f, 1f), by + 6 * s, fill)
        }
        bar(bx, barW * 0.62f, f.progress.toFloat(), GOOD)
        // Signal bar: 8 percent with no fix, 45 percent when reported accuracy is worse than 25 m,
        // full otherwise; a missing accuracy counts as 0 and so shows full.
        val sigFrac = when {
            !f.signal.hasFix -> 0.08f
            (f.signal.accuracyM ?: 0.0).let { it > 25 } -> 0.45f
            else -> 1f
        }
        bar(bx + barW * 0.65f, barW * 0.35f, sigFrac, if (f.signal.hasFix) ACCENT else RED)
    }

    /**
     * Draws local points around the current canvas origin at k pixels per metre; fewer than two
     * points draw nothing.
     */
    private fun polyline(c: Canvas, pts: List<LocalXY>, k: Float, color: Int, width: Float, glow: Boolean) {
        if (pts.size < 2) return
        path.reset()
        for ((i, p) in pts.withIndex()) {
            // y is negated because local +y points up on the map while canvas y grows downward.
            val x = (p.x * k).toFloat(); val y = (-p.y * k).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        stroke.color = color; stroke.strokeWidth = width
        // The glow color is the route color whatever color is passed in.
        if (glow) stroke.setShadowLayer(8 * s, 0f, 0f, withAlpha(ROUTE, 0.55f))
        c.drawPath(path, stroke)
        stroke.clearShadowLayer()
    }

    // -------------------------------------------------------------- maneuver
    private fun drawManeuver(c: Canvas, f: HudFrame) {
        // Panel origin and glyph box size; drawTransit uses the same origin and box, and render
        // draws only one of the two.
        val x = 24 * s; val y = 22 * s; val box = 78 * s
        // glyph plate
        run {
            val isUturn = f.maneuver.type == ManeuverType.UTURN
            c.save(); c.translate(x + box / 2, y + box / 2)
            // U-turns are drawn in red, every other maneuver in white.
            maneuverArrow(c, f.maneuver.type, box * 0.82f, if (isUturn) RED else Color.WHITE)
            c.restore()
        }
        // A distance to the turn above 1e8 m is treated as no turn, and the remaining destination
        // distance is shown instead; Units.split gives value and unit as separate strings so they
        // can be sized differently.
        val (dv, du) = Units.split(
            if (f.distanceToTurnM > 1e8) f.destDistM else f.distanceToTurnM, f.imperial
        )
        val tx = x + box + 14 * s
        label(c, dv, tx, y + 56 * s, 64f, Color.WHITE, Paint.Align.LEFT, displayTf)
        // unit next to the measured value
        run {
            // The value is measured with the same typeface and size label just used (letter
            // spacing 0), so the unit starts 6 px (scaled) after the value's last glyph.
            text.typeface = displayTf; text.textSize = 64 * s
            val vw = text.measureText(dv)
            label(c, du, tx + vw + 6 * s, y + 56 * s, 28f, ACCENT, Paint.Align.LEFT, displayTf)
        }
        // A U-turn overrides the street; otherwise the street name is used, falling back to the
        // maneuver instruction when blank.
        val streetLine = if (f.maneuver.type == ManeuverType.UTURN) "TURN AROUND"
            else f.street.ifBlank { f.maneuver.instruction }
        label(c, ellipsize(streetLine.uppercase(), 330 * s, 22f, condensedTf), tx, y + 84 * s, 22f,
            Color.rgb(0xE9, 0xE9, 0xF2), Paint.Align.LEFT, condensedTf)
        // then-arrow
        val then = f.thenManeuver
        // The follow-up maneuver is previewed only within 120 m of the current turn.
        if (then != null && f.distanceToTurnM < 120) {
            c.save(); c.translate(x + box / 2, y + box + 26 * s)
            label(c, "THEN", -18 * s, 6 * s, 14f, Color.argb(153, 255, 255, 255),
                Paint.Align.RIGHT, condensedTf)
            c.translate(6 * s, 0f)
            maneuverArrow(c, then, 26 * s, Color.argb(204, 255, 255, 255))
            c.restore()
        }
        // hint line under the street
        if (f.hint.isNotBlank()) label(c, ellipsize(f.hint.uppercase(), 420 * s, 18f, condensedTf), tx, y + 108 * s,
            18f, GOLD, Paint.Align.LEFT, condensedTf)
    }

    /**
     * Draws a maneuver glyph around the current canvas origin on a 100-unit grid, using the shared
     * stroke for shafts and the shared fill for heads; callers translate the canvas to the glyph
     * centre first.
     */
    private fun maneuverArrow(c: Canvas, type: ManeuverType, size: Float, color: Int) {
        // arrow drawn on a 100-unit grid
        val u = size / 100f
        stroke.color = color; stroke.strokeWidth = 13 * u
        fill.color = color
        when (type) {
            ManeuverType.ARRIVE -> {
                c.drawLine(-14 * u, 40 * u, -14 * u, -40 * u, stroke)
                path.reset(); path.moveTo(-14 * u, -40 * u)
                path.lineTo(30 * u, -26 * u); path.lineTo(-14 * u, -10 * u); path.close()
                c.drawPath(path, fill)
            }
            ManeuverType.UTURN -> {
                path.reset()
                path.moveTo(18 * u, 42 * u); path.lineTo(18 * u, -8 * u)
                // The oval spans x -30..18 and y -32..16, a circle of radius 24 around (-6, -8);
                // starting at 0 degrees, the point (18, -8) where the shaft ends, and sweeping
                // -180 degrees, it passes over the top to (-30, -8).
                path.arcTo(-30 * u, -32 * u, 18 * u, 16 * u, 0f, -180f, false)
                path.lineTo(-30 * u, 18 * u)
                // The hook must be drawn before maneuverArrowHead, which resets the shared path.
                c.drawPath(path, stroke)
                // arrowhead below the end of the hook, pointing down
                maneuverArrowHead(c, u, -30 * u, 26 * u, 180f)
            }
            else -> {
                // Turn angles in degrees clockwise from straight up; straight and every type not
                // listed get 0, an upward arrow.
                val ang = when (type) {
                    ManeuverType.SLIGHT_LEFT -> -40f; ManeuverType.LEFT -> -90f; ManeuverType.SHARP_LEFT -> -135f
                    ManeuverType.SLIGHT_RIGHT -> 40f; ManeuverType.RIGHT -> 90f; ManeuverType.SHARP_RIGHT -> 135f
                    else -> 0f
                }
                val rad = Math.toRadians(ang.toDouble())
                val jy = 6 * u
                // The stem runs from (0, 46u) up to the joint at (0, 6u), and the branch goes 38u
                // in the turn direction. For RIGHT (90 degrees) the end is (38u, 6u), a horizontal
                // branch to the right.
                val ex = (sin(rad) * 38 * u).toFloat(); val ey = jy - (cos(rad) * 38 * u).toFloat()
                path.reset(); path.moveTo(0f, 46 * u); path.lineTo(0f, jy); path.lineTo(ex, ey)
                c.drawPath(path, stroke)
                // The head sits 6u past the branch end and is rotated by the same angle, since its
                // triangle points up before rotation.
                maneuverArrowHead(c, u, ex + (sin(rad) * 6 * u).toFloat(),
                    ey - (cos(rad) * 6 * u).toFloat(), ang)
            }
        }
    }

    /**
     * Filled triangle pointing up in its own frame, tip 20u above the anchor, rotated by angDeg
     * about (x, y).
     */
    private fun maneuverArrowHead(c: Canvas, u: Float, x: Float, y: Float, angDeg: Float) {
        c.save(); c.translate(x, y); c.rotate(angDeg)
        path.reset()
        path.moveTo(0f, -20 * u); path.lineTo(19 * u, 4 * u); path.lineTo(-19 * u, 4 * u); path.close()
        c.drawPath(path, fill)
        c.restore()
    }

    // ---------------------------------------------------------------- ETA
    private fun drawEta(c: Canvas, f: HudFrame, inp: Input) {
        // The current clock is drawn top right on every navigation frame; only the ETA block below
        // it depends on state.
        val x = w - 22 * s
        label(c, NavEngine.clockText(inp.nowMs), x, 34 * s, 22f,
            Color.argb(191, 255, 255, 255), Paint.Align.RIGHT, displayTf)
        // The ETA block is skipped when idle or arrived, when the transit panel shows its own big
        // countdown, and during transit once destDistM is zero or less.
        if (f.status == NavStatus.IDLE || f.status == NavStatus.ARRIVED ||
            f.transit?.big?.isNotBlank() == true || (f.transit != null && f.destDistM <= 0)) return
        // Minutes are rounded and at least 1: 95 s gives 1.58, shown as 2; 20 s gives 0.33, shown
        // as 1.
        val min = maxOf(1L, (f.destEtaSec / 60.0).roundToInt().toLong())
        label(c, "$min", x - 34 * s, 80 * s, 44f, Color.WHITE, Paint.Align.RIGHT, displayTf)
        label(c, "MIN", x, 80 * s, 18f, ACCENT, Paint.Align.RIGHT, displayTf)
        // remaining distance + arrival clock
        val arrivalClock = NavEngine.clockText(inp.nowMs + f.destEtaSec * 1000)
        // The second line joins remaining distance and the arrival time, taken as now plus the ETA
        // in milliseconds.
        label(c, "${Units.distance(f.destDistM, f.imperial)} · $arrivalClock", x, 102 * s, 16f,
            Color.argb(204, 255, 255, 255), Paint.Align.RIGHT, condensedTf)
    }

    // ----------------------------------------------------------- status/banners
    private fun drawStatus(c: Canvas, f: HudFrame, inp: Input) {
        // REROUTING and OFF_ROUTE show in gold, SIGNAL_LOST in red; any other status shows WRONG
        // WAY only when the current maneuver is a U-turn, and nothing otherwise.
        val (label, color) = when (f.status) {
            NavStatus.REROUTING -> "REROUTING" to GOLD
            NavStatus.OFF_ROUTE -> "OFF ROUTE" to GOLD
            NavStatus.SIGNAL_LOST -> "SIGNAL LOST · DEAD RECKONING" to RED
            else -> if (f.maneuver.type == ManeuverType.UTURN) "WRONG WAY" to RED else "" to RED
        }
        if (label.isEmpty()) return
        // suppressed while the full-width banner owns top-center
        if (f.banner.kind != BannerKind.NONE && inp.bannerAgeMs in 0..3800) return
        // Drawn at 150 px (scaled), below the maneuver panel.
        pill(c, label, w / 2, 150 * s, 26f, color, inp.nowMs)
    }

    private fun pill(c: Canvas, t: String, x: Float, y: Float, size: Float, color: Int, now: Long) {
        // opacity pulse via alpha
        val pulse = 0.55f + 0.45f * abs(sin(now / 260.0)).toFloat()
        label(c, t, x, y, size, withAlpha(color, pulse), Paint.Align.CENTER, displayTf)
    }

    private fun drawHighlight(c: Canvas, f: HudFrame, inp: Input) {
        // The selected blip takes priority over the first highlighted one; with neither, the card
        // is not drawn.
        val b = f.blips.firstOrNull { it.id == inp.selectedBlipId }
            ?: f.blips.firstOrNull { it.highlight } ?: return
        val color = categoryColor(b.category)
        val x = w - 22 * s; val y = h - 150 * s
        // accent rule
        stroke.color = color; stroke.strokeWidth = 3 * s
        c.drawLine(x, y - 4 * s, x, y + 92 * s, stroke)
        // A selected blip reads SELECTED; others use their own reason, or NavEngine.defaultReason
        // for the category when it is null.
        val reason = (if (b.id == inp.selectedBlipId) "SELECTED" else b.reason
            ?: NavEngine.defaultReason(b.category)).uppercase()
        label(c, ellipsize(reason, 260 * s, 17f, displayTf), x - 12 * s, y + 14 * s, 17f, color,
            Paint.Align.RIGHT, displayTf)
        label(c, ellipsize(b.name.uppercase(), 250 * s, 30f, displayTf), x - 12 * s, y + 44 * s, 30f,
            Color.WHITE, Paint.Align.RIGHT, displayTf)
        label(c, Units.distance(b.distM, f.imperial), x - 46 * s, y + 76 * s, 24f, Color.WHITE,
            Paint.Align.RIGHT, displayTf)
        // heading-relative wedge
        val rel = GeoMath.angleDiffDeg(inp.headingDeg, b.bearingDeg).toFloat()
        // The wedge points up when the target lies dead ahead and turns by the heading difference,
        // clockwise for a positive value.
        c.save(); c.translate(x - 28 * s, y + 68 * s); c.rotate(rel)
        path.reset()
        path.moveTo(0f, -13 * s); path.lineTo(10 * s, 10 * s); path.lineTo(0f, 5 * s)
        path.lineTo(-10 * s, 10 * s); path.close()
        fill.color = color; c.drawPath(path, fill); c.restore()
        // The call-to-action differs between a selected blip and a highlighted one.
        label(c, if (b.id == inp.selectedBlipId) "TAP = GO THERE" else "SAY \"GO THERE\"",
            x - 12 * s, y + 96 * s, 13f, Color.argb(140, 255, 255, 255), Paint.Align.RIGHT, condensedTf)
    }

    private fun drawBanner(c: Canvas, f: HudFrame, inp: Input) {
        val b = f.banner
        if (b.kind == BannerKind.NONE || b.text.isBlank()) return
        // Destination-reached banners last 6 s, all others 3.8 s; drawStatus uses the same 3.8 s
        // window to stand aside while a banner is up.
        val dur = when (b.kind) { BannerKind.DESTINATION_REACHED -> 6000L; else -> 3800L }
        val age = inp.bannerAgeMs
        // Negative ages and ages past the duration draw nothing.
        if (age > dur || age < 0) return
        // Opacity ramps in over 300 ms and out over the last 500 ms, the lower ramp winning, and
        // the banner zooms from 1.35x down to 1x during the fade-in. At age 150 ms inT = 0.5, so a
        // = 0.5 and the scale is 1.175; at 3550 ms into a 3.8 s banner outT = 0.5.
        val inT = min(1f, age / 300f)
        val outT = ((dur - age) / 500f).coerceIn(0f, 1f)
        val a = min(inT, outT)
        val color = when (b.kind) {
            BannerKind.REROUTING, BannerKind.OFF_ROUTE -> ACCENT
            BannerKind.SIGNAL_LOST -> RED
            BannerKind.DESTINATION_REACHED -> GOLD
            else -> Color.WHITE
        }
        val cy = h * 0.4f
        // zoom-in on entry
        val sc = 1f + (1f - inT) * 0.35f
        c.save(); c.translate(w / 2, cy); c.scale(sc, sc)
        val rule = min(w * 0.42f, (age / 600f) * w * 0.42f)   // rules grow in over 600 ms
        stroke.color = withAlpha(color, a); stroke.strokeWidth = 2 * s
        c.drawLine(-rule, -46 * s, rule, -46 * s, stroke)
        c.drawLine(-rule, 34 * s, rule, 34 * s, stroke)
        // The main text is not shortened, unlike the sub-lines, and uses wider letter spacing.
        label(c, b.text, 0f, 8 * s, 54f, withAlpha(color, a), Paint.Align.CENTER, displayTf, 0.09f)
        if (b.subText.isNotBlank()) {
            label(c, ellipsize(b.subText.uppercase(), w * 0.9f, 24f, condensedTf), 0f, 64 * s, 24f,
                withAlpha(Color.WHITE, a), Paint.Align.CENTER, condensedTf, 0.06f)
        }
        if (b.detail.isNotBlank()) {
            label(c, ellipsize(b.detail.uppercase(), w * 0.9f, 18f, condensedTf), 0f, 92 * s, 18f,
                withAlpha(Color.WHITE, a * 0.75f), Paint.Align.CENTER, condensedTf, 0.06f)
        }
        c.restore()
    }

    // --------------------------------------------------------------- transit
    private fun parseColor(hex: String, def: Int): Int = try {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse; every
        // exception here falls back to def.
        Color.parseColor(hex)
    } catch (e: Exception) {
        def
    }

    /** colored disc + contrasting line letter. */
    private fun bullet(c: Canvas, x: Float, y: Float, r: Float, l: TransitLine) {
        // An unparseable line color falls back to mid gray, an unparseable text color to white.
        val col = parseColor(l.color, 0xFF888888.toInt())
        fill.color = col
        fill.setShadowLayer(0.8f * r, 0f, 0f, col)
        c.drawCircle(x, y, r, fill)
        fill.clearShadowLayer()
        stroke.color = Color.argb(230, 255, 255, 255)
        // Rim width scales with the disc radius but not below 1.5 px.
        stroke.strokeWidth = max(1.5f, 0.12f * r)
        c.drawCircle(x, y, r, stroke)
        // Text is sized to 1.25r and its baseline dropped 0.44r below the centre so the letters
        // sit near the middle of the disc.
        text.typeface = condensedTf; text.textSize = 1.25f * r; text.textAlign = Paint.Align.CENTER
        text.letterSpacing = 0f
        text.color = parseColor(l.text, Color.WHITE)
        // At most the first two characters of the line name are drawn.
        c.drawText(l.name.take(2), x, y + 0.44f * r, text)
    }

    /** element-specific transit glyphs. */
    private fun transitIcon(c: Canvas, icon: String, cx: Float, cy: Float, size: Float, color: Int) {
        // drawn on a 10-unit grid
        val u = size / 10f
        // A 10-unit grid across the given size; the canvas is translated so (0, 0) is the icon
        // centre.
        stroke.color = color; stroke.strokeWidth = 1.1f * u
        fill.color = color
        c.save(); c.translate(cx, cy)
        // The shared path is reset once before the switch; cases with two triangles add both as
        // subpaths and fill them in one call.
        path.reset()
        when (icon) {
            "transfer" -> {
                c.drawLine(-4 * u, -1.5f * u, 3 * u, -1.5f * u, stroke)
                c.drawLine(4 * u, 1.5f * u, -3 * u, 1.5f * u, stroke)
                // end caps (arrow tail/head)
                path.moveTo(4 * u, -1.5f * u); path.lineTo(2 * u, -3.2f * u); path.lineTo(2 * u, 0.2f * u); path.close()
                path.moveTo(-4 * u, 1.5f * u); path.lineTo(-2 * u, -0.2f * u); path.lineTo(-2 * u, 3.2f * u); path.close()
                c.drawPath(path, fill)
            }
            "elevator" -> {
                c.drawRect(-3.5f * u, -4 * u, 3.5f * u, 4 * u, stroke)
                path.moveTo(-1.5f * u, -0.5f * u); path.lineTo(0f, -2.5f * u); path.lineTo(1.5f * u, -0.5f * u); path.close()
                path.moveTo(-1.5f * u, 0.8f * u); path.lineTo(0f, 2.8f * u); path.lineTo(1.5f * u, 0.8f * u); path.close()
                c.drawPath(path, fill)
            }
            "stairs", "escalator" -> {
                path.moveTo(-4 * u, 4 * u); path.lineTo(-2 * u, 4 * u); path.lineTo(-2 * u, 2 * u)
                path.lineTo(0f, 2 * u); path.lineTo(0f, 0f); path.lineTo(2 * u, 0f)
                path.lineTo(2 * u, -2 * u); path.lineTo(4 * u, -2 * u)
                c.drawPath(path, stroke)
                // The escalator is the stairs outline plus one diagonal line.
                if (icon == "escalator") c.drawLine(-4 * u, u, 3 * u, -4 * u, stroke)
            }
            "exit" -> {
                c.drawRect(-4 * u, -4 * u, 1 * u, 4 * u, stroke)
                c.drawLine(-1 * u, 0f, 4.5f * u, 0f, stroke)
                path.moveTo(4.5f * u, 0f); path.lineTo(2.5f * u, -1.8f * u); path.lineTo(2.5f * u, 1.8f * u); path.close()
                c.drawPath(path, fill)
            }
            "train" -> {
                c.drawRoundRect(-3 * u, -4 * u, 3 * u, 2.5f * u, 1.2f * u, 1.2f * u, stroke)
                c.drawLine(-3 * u, -0.5f * u, 3 * u, -0.5f * u, stroke)
                c.drawLine(-2 * u, 2.5f * u, -3.2f * u, 4.5f * u, stroke)
                c.drawLine(2 * u, 2.5f * u, 3.2f * u, 4.5f * u, stroke)
            }
            else -> { // walking figure (default)
                // Any icon name not matched above draws the walking figure; drawTransit passes
                // "walk" for a blank icon, which lands here too.
                c.drawCircle(0.5f * u, -3.6f * u, 1.1f * u, fill)
                path.moveTo(0f, -2 * u); path.lineTo(-0.6f * u, 1.2f * u); path.lineTo(-2.2f * u, 4.2f * u)
                path.moveTo(-0.6f * u, 1.2f * u); path.lineTo(1.4f * u, 2.6f * u); path.lineTo(1.8f * u, 4.4f * u)
                path.moveTo(-2.2f * u, -0.4f * u); path.lineTo(0f, -2 * u); path.lineTo(2 * u, -0.2f * u)
                c.drawPath(path, stroke)
            }
        }
        c.restore()
    }

    /** transit stage: bullet or icon, title, countdown, next-stop list with progress spine, confidence bar. */
    private fun drawTransit(c: Canvas, tr: Transit) {
        val x = 24 * s; val y = 22 * s; val box = 78 * s
        // transit glyph plate: line bullet or element icon
        val line = tr.line
        // A line bullet fills the glyph box only in the wait, ride and to_platform stages and only
        // with a line set; other stages show an icon.
        if (line != null && (tr.stage == "wait" || tr.stage == "ride" || tr.stage == "to_platform")) {
            bullet(c, x + box / 2, y + box / 2, box * 0.42f, line)
        } else {
            transitIcon(c, tr.icon.ifBlank { "walk" }, x + box / 2, y + box / 2, box * 0.8f, Color.WHITE)
        }
        val tx = x + box + 14 * s
        label(c, ellipsize(tr.title.uppercase(), 300 * s, 54f, displayTf), tx, y + 50 * s, 54f, Color.WHITE,
            Paint.Align.LEFT, displayTf)
        if (tr.detail.isNotBlank()) {
            label(c, ellipsize(tr.detail.uppercase(), 360 * s, 22f, condensedTf), tx, y + 78 * s, 22f, ACCENT,
                Paint.Align.LEFT, condensedTf)
        }
        if (tr.tip.isNotBlank()) {
            label(c, ellipsize(tr.tip.uppercase(), 380 * s, 18f, condensedTf), tx, y + 101 * s, 18f,
                Color.rgb(0xE9, 0xE9, 0xF2), Paint.Align.LEFT, condensedTf)
        }
        // alternative line bullets
        var bx = x + 14 * s
        // Up to four alternative line bullets sit in a row under the glyph box, 26 px (scaled)
        // apart.
        for (a in tr.alt.take(4)) {
            bullet(c, bx, y + box + 22 * s, 11 * s, a)
            bx += 26 * s
        }
        // big countdown (right) with its unit
        if (tr.big.isNotBlank()) {
            val bxR = w - 22 * s
            // The unit is right-aligned at the edge and the number placed to its left by the
            // unit's measured width plus a 6 px gap, measured with the same typeface, size and
            // zero spacing; with a blank unit the number takes the edge.
            label(c, tr.bigUnit, bxR, 140 * s, 18f, ACCENT, Paint.Align.RIGHT, displayTf)
            text.typeface = displayTf; text.textSize = 18 * s; text.letterSpacing = 0f
            val unitW = if (tr.bigUnit.isNotBlank()) text.measureText(tr.bigUnit) + 6 * s else 0f
            label(c, tr.big, bxR - unitW, 140 * s, 48f, Color.WHITE, Paint.Align.RIGHT, displayTf)
        }
        // next-stop list with progress spine
        if (tr.stops.isNotEmpty()) {
            // The current stop is the first marked here or next, or the first stop when none is.
            val here = tr.stops.indexOfFirst { it.state == "here" || it.state == "next" }
                .let { if (it < 0) 0 else it }
            // Five stops are shown, starting one before the current stop and shifted back so the
            // window stays inside the list. With 12 stops and the current at index 10 the start
            // becomes 7, showing 7..11; with 3 stops the start is 0 and all three show.
            val startIdx = (here - 1).coerceAtLeast(0)
                .coerceAtMost((tr.stops.size - 5).coerceAtLeast(0))
            val vis = tr.stops.subList(startIdx, minOf(tr.stops.size, startIdx + 5))
            val sx = w - 190 * s; val sy = 262 * s
            val spacing = 36 * s
            val spineCol = line?.let { parseColor(it.color, ROUTE) } ?: ROUTE
            stroke.color = spineCol; stroke.strokeWidth = 5 * s
            stroke.setShadowLayer(8 * s, 0f, 0f, spineCol)
            // The spine spans from the first to the last visible stop in the line color, or in the
            // route color when there is no line or its color cannot be parsed.
            c.drawLine(sx, sy, sx, sy + (vis.size - 1) * spacing, stroke)
            stroke.clearShadowLayer()
            for ((i, stop) in vis.withIndex()) {
                val py = sy + i * spacing
                // here, next and target stops get larger dots; past stops are gray and dimmed, and
                // the target is gold with a GET OFF suffix.
                val big = stop.state == "here" || stop.state == "next" || stop.state == "target"
                fill.color = when (stop.state) {
                    "past" -> Color.rgb(0x55, 0x55, 0x55)
                    "target" -> GOLD
                    else -> Color.WHITE
                }
                c.drawCircle(sx, py, (if (big) 8f else 5f) * s, fill)
                val col = when (stop.state) {
                    "past" -> Color.argb(102, 255, 255, 255)
                    "target" -> GOLD
                    else -> Color.WHITE
                }
                label(c, ellipsize((if (stop.state == "target") stop.name + " · GET OFF" else stop.name).uppercase(),
                    160 * s, 17f, condensedTf), sx + 16 * s, py + 6 * s, 17f, col,
                    Paint.Align.LEFT, condensedTf)
            }
        }
        // confidence bar
        tr.confidence?.let { conf ->
            val cx = w / 2 - 60 * s; val cy = 178 * s
            // Confidence is clamped to 0..1; above 0.6 the bar is green, above 0.3 gold, else red,
            // and the caption switches to LOW CONFIDENCE at 0.3 or below.
            val frac = conf.toFloat().coerceIn(0f, 1f)
            fill.color = Color.argb(46, 255, 255, 255)
            c.drawRect(cx, cy, cx + 120 * s, cy + 5 * s, fill)
            fill.color = when {
                frac > 0.6f -> Color.rgb(0x7D, 0xFF, 0xA8)
                frac > 0.3f -> GOLD
                else -> RED
            }
            c.drawRect(cx, cy, cx + 120 * s * frac, cy + 5 * s, fill)
            label(c, if (frac > 0.3f) "LOCKED ON" else "LOW CONFIDENCE",
                w / 2, cy - 6 * s, 13f, Color.argb(191, 255, 255, 255), Paint.Align.CENTER, condensedTf)
        }
    }

    /** small line chip shown during the walk_in / walk_out stages, over the routed chevrons. */
    private fun drawTransitChip(c: Canvas, tr: Transit) {
        val cx = 36 * s; val cy = 150 * s
        var ox = cx
        // Shows the line bullet when there is a line and shifts the title right to make room;
        // without a line the title starts where the bullet would be.
        tr.line?.let { bullet(c, ox, cy, 13 * s, it); ox += 22 * s }
        label(c, ellipsize(tr.title.uppercase(), 280 * s, 20f, displayTf), ox, cy + 7 * s, 20f, Color.WHITE,
            Paint.Align.LEFT, displayTf)
    }

    // ------------------------------------------------------------------ idle
    private fun drawIdle(c: Canvas, inp: Input) {
        val idle = inp.idle
        // nowMs in seconds drives the sweep at 90 degrees per second, one turn every 4 s.
        val t = inp.nowMs / 1000.0
        val cx = w / 2; val cy = h * 0.36f
        val r = 70 * s
        // radar rings
        stroke.color = withAlpha(ROUTE, 0.9f); stroke.strokeWidth = 3 * s
        c.drawCircle(cx, cy, r, stroke)
        stroke.color = withAlpha(ROUTE, 0.35f); stroke.strokeWidth = 1.5f * s
        c.drawCircle(cx, cy, r * 0.6f, stroke)
        // sweep line
        val a = Math.toRadians((t * 90) % 360)
        stroke.color = withAlpha(ACCENT, 0.9f); stroke.strokeWidth = 2.5f * s
        c.drawLine(cx, cy, cx + (cos(a) * r).toFloat(), cy + (sin(a) * r).toFloat(), stroke)
        label(c, "GLANCE", cx, cy + 14 * s, 44f, Color.WHITE, Paint.Align.CENTER, displayTf, 0.12f)

        // Without idle info only the radar, title and demo prompt are drawn.
        if (idle != null) {
            val status = if (idle.clients > 0) "PHONE CONNECTED · WAITING FOR ROUTE"
            else "WAITING FOR PHONE"
            // The pill turns green once at least one client is connected.
            pill(c, status, cx, h * 0.585f, 22f, if (idle.clients > 0) GOOD else ACCENT, inp.nowMs)
            // A non-empty room switches to the pairing layout: the room string large in gold, the
            // relay state under it, and the LAN address last.
            if (idle.room.isNotEmpty()) {
                // pairing code + relay state
                label(c, idle.room, cx, h * 0.585f + 62 * s, 56f, GOLD, Paint.Align.CENTER,
                    displayTf, 0.22f)
                // A blank relay state reads RELAY; the caption turns green only for the exact
                // string RELAY ONLINE.
                val relayInfo = idle.relayState.ifBlank { "RELAY" }
                label(c, "PHONE CODE · $relayInfo", cx, h * 0.585f + 84 * s, 14f,
                    if (idle.relayState == "RELAY ONLINE") GOOD
                    else Color.argb(150, 255, 255, 255), Paint.Align.CENTER, condensedTf, 0.06f)
                label(c, "LAN  ${idle.address}", cx, h * 0.585f + 106 * s, 16f, Color.WHITE,
                    Paint.Align.CENTER, displayTf, 0.04f)
            } else {
                // Without a room the address is the main line, followed by auto-discovery or
                // manual-entry text depending on nsd.
                label(c, idle.address, cx, h * 0.585f + 34 * s, 22f, Color.WHITE, Paint.Align.CENTER,
                    displayTf, 0.04f)
                label(c, if (idle.nsd) "AUTO-DISCOVERY ON (_glance._tcp)" else "ENTER THIS ADDRESS IN THE PHONE APP",
                    cx, h * 0.585f + 58 * s, 15f, Color.argb(160, 255, 255, 255),
                    Paint.Align.CENTER, condensedTf)
            }
        }
        label(c, "TAP / ENTER = STANDALONE DEMO", cx, h - 14 * s, 16f, GOLD, Paint.Align.CENTER, condensedTf)
    }

    private fun drawFreeRoamHint(c: Canvas, inp: Input) {
        label(c, "FREE ROAM · PICK A DESTINATION ON THE PHONE", w - 22 * s, h - 14 * s, 14f,
            Color.argb(150, 255, 255, 255), Paint.Align.RIGHT, condensedTf)
    }

    private fun drawToast(c: Canvas, inp: Input) {
        val t = inp.toast ?: return
        if (inp.toastAgeMs > 2200) return
        // Toasts show for 2.2 s, at full opacity until 1.7 s and then fading linearly; at 1950 ms
        // alpha is 0.5.
        val a = (1f - (inp.toastAgeMs - 1700) / 500f).coerceIn(0f, 1f)
        label(c, t, w / 2, h * 0.75f, 22f, withAlpha(Color.WHITE, a), Paint.Align.CENTER, displayTf, 0.06f)
    }

    private fun drawDebug(c: Canvas, inp: Input) {
        // Debug lines start at 150 px and step down 15 px (scaled), left-aligned just left of
        // centre.
        var y = 150 * s
        for (line in inp.debugLines) {
            label(c, line, w / 2 - 60 * s, y, 13f, Color.rgb(0x78, 0xFF, 0xA0), Paint.Align.LEFT, condensedTf)
            y += 15 * s
        }
    }

    // ----------------------------------------------------------------- glyphs
    private fun blip(c: Canvas, x: Float, y: Float, r: Float, cat: PoiCategory, color: Int) {
        // Marker glyph: black disc, colored ring at least 1.2 px wide, and the category icon on
        // top.
        fill.color = Color.BLACK
        c.drawCircle(x, y, r, fill)
        stroke.color = color; stroke.strokeWidth = max(1.2f, 0.16f * r)
        c.drawCircle(x, y, r, stroke)
        // Icons.path is treated as a 24-unit box: translating by -12 centres it, and sc makes it
        // 1.25r wide, inside the disc of diameter 2r.
        val sc = 1.25f * r / 24f
        c.save(); c.translate(x, y); c.scale(sc, sc); c.translate(-12f, -12f)
        // iconPaint is reset on each call because Icons.filled picks fill or stroke per category,
        // and leftover stroke settings would otherwise carry into the next icon.
        iconPaint.reset()
        iconPaint.isAntiAlias = true
        iconPaint.color = color
        if (Icons.filled(cat)) {
            iconPaint.style = Paint.Style.FILL
        } else {
            iconPaint.style = Paint.Style.STROKE
            // This stroke width is in icon units and scales with the canvas.
            iconPaint.strokeWidth = 2.4f
            iconPaint.strokeCap = Paint.Cap.ROUND
            iconPaint.strokeJoin = Paint.Join.ROUND
        }
        c.drawPath(Icons.path(cat), iconPaint)
        c.restore()
    }

    private fun label(c: Canvas, t: String, x: Float, y: Float, size: Float, color: Int,
                      align: Paint.Align, tf: Typeface, spacing: Float = 0f) {
        // Sizes are design units times s. Each string is drawn twice, a black outline first and
        // the fill on top, so text stays legible over the map, glows and other text.
        val px = size * s
        text.typeface = tf; text.textSize = px; text.textAlign = align; text.color = color
        text.letterSpacing = spacing
        textStroke.typeface = tf; textStroke.textSize = px; textStroke.textAlign = align
        textStroke.letterSpacing = spacing
        // Outline width is 14 percent of the pixel size, at least 2 px; its alpha follows the text
        // color so fading text fades its outline too.
        textStroke.strokeWidth = max(2f, 0.14f * px)
        textStroke.alpha = Color.alpha(color)
        c.drawText(t, x, y, textStroke)
        c.drawText(t, x, y, text)
    }

    /**
     * Shortens t with a trailing ellipsis until it fits maxW at the given design size, measured
     * with letter spacing 0; text that already fits comes back unchanged. It overwrites the shared
     * text paint's typeface and size, which is why callers that measure afterwards set them again.
     */
    private fun ellipsize(t: String, maxW: Float, size: Float, tf: Typeface): String {
        text.typeface = tf; text.textSize = size * s; text.letterSpacing = 0f
        if (text.measureText(t) <= maxW) return t
        var e = t
        // Drops one trailing character per step and measures again; the loop stops at one
        // character, so a very narrow limit still returns one character plus the ellipsis.
        while (e.length > 1 && text.measureText("$e…") > maxW) e = e.dropLast(1)
        return "$e…"
    }
}
