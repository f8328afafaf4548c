/*
 * Turns a stream of position fixes into one HudFrame per update call, covering route progress, the
 * next maneuver, route and trail geometry in wearer-local meters, POI blips and banners. setRoute
 * installs a route and precomputes cumulative vertex distances (cum) and step positions along the
 * line (stepAlong). Every projection, interpolation and remaining-distance figure reads those
 * arrays, so they must match the current route. update keeps state across calls: the last
 * along-route position, a smoothed walking pace, off-route timers and the highlight history.
 * Reroute and arrival callbacks fire only after the frame is built, and the caller answers a
 * reroute by calling setRoute again with isReroute set.
 */
package com.velmetor.shared.nav

import com.velmetor.shared.geo.GeoMath.bearingDeg
import com.velmetor.shared.geo.GeoMath.haversineM
import com.velmetor.shared.geo.GeoMath.projectOnSegment
import com.velmetor.shared.geo.GeoMath.toLocalM
import com.velmetor.shared.geo.GeoMath.wrapDeg
import com.velmetor.shared.model.BannerKind
import com.velmetor.shared.model.BannerState
import com.velmetor.shared.model.Blip
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.model.Maneuver
import com.velmetor.shared.model.ManeuverType
import com.velmetor.shared.model.NavStatus
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.model.PoiGeo
import com.velmetor.shared.model.SignalState
import java.util.Calendar
import kotlin.math.roundToLong

/**
 * Navigation engine: turns position fixes into HUD frames. It does no network
 * access itself; the caller supplies routes through [setRoute] and is told via
 * [onRerouteNeeded] when a new route is needed.
 */
class NavEngine(private val clock: () -> Long = { System.currentTimeMillis() }) {

    // Thresholds for buildBlips: a POI can be highlighted within 60 m, a highlight lasts 9 s,
    // blips come from within 450 m, and at most 28 POI blips are shown.
    companion object {
        const val HIGHLIGHT_RADIUS_M = 60.0
        const val HIGHLIGHT_MS = 9_000L
        const val BLIP_RADIUS_M = 450.0
        const val MAX_BLIPS = 28

        /**
         * Supplies the caption for a highlighted blip whose POI carries no reason of its own.
         */
        fun defaultReason(c: PoiCategory): String = when (c) {
            PoiCategory.EVENT -> "EVENT NEARBY"
            PoiCategory.SAVED -> "SAVED PLACE"
            PoiCategory.FOOD -> "FOOD"
            PoiCategory.STORE -> "STORE"
            else -> "NEARBY"
        }

        /**
         * Formats a 12-hour clock in the default time zone. Calendar.HOUR reports 0 for both noon
         * and midnight, so 0 maps to 12; 13:05 becomes "1:05 PM".
         */
        fun clockText(ms: Long): String {
            val c = Calendar.getInstance().apply { timeInMillis = ms }
            val h12 = c.get(Calendar.HOUR).let { if (it == 0) 12 else it }
            val ap = if (c.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM"
            val m = "%02d".format(c.get(Calendar.MINUTE))
            return "$h12:$m $ap"
        }
    }

    // ── Outputs / hooks ───────────────────────────────────────────────────
    var onRerouteNeeded: ((GeoPoint) -> Unit)? = null
    // Fired once per arrival, from the end of update, after the frame is returned.
    var onArrived: (() -> Unit)? = null
    /** Points of interest shown as blips. */
    var pois: List<PoiGeo> = emptyList()
    /** Imperial display units for formatted distances. */
    var imperial: Boolean = true

    // ── Route state ───────────────────────────────────────────────────────
    var route: NavRoute? = null
        // Only setRoute and clear replace the route.
        private set
    // Only setRoute, clear and update's status machine change this.
    var status: NavStatus = NavStatus.IDLE
        private set
    // cum[0] is 0 and cum.last() is the route's total length in meters.
    private var cum = DoubleArray(0)          // cumulative route distance per polyline vertex
    private var stepAlong = DoubleArray(0)    // along-route distance of each step's location

    private var frameId = 0L
    private var lastUpdateMs = 0L
    private var lastFixMs = 0L
    private var lastPos: GeoPoint? = null
    // Never moves backward by more than 3 m unless the projection jumps back over 30 m.
    private var lastAlong = 0.0               // along estimate kept across GPS dropouts
    // High-water mark of lastAlong, used so each forward meter is counted into walkedM only once.
    private var maxAlong = 0.0
    // 0 means the wearer is currently inside the corridor.
    private var offSinceMs = 0L
    private var rerouteRequested = false

    // Trip telemetry.
    private var startedAtMs = 0L
    private var walkedM = 0.0
    private var speedEma = 1.35               // smoothed walking speed, m/s

    private var banner = BannerState()
    // An id entered here is never highlighted again until a non-reroute setRoute clears the map;
    // clear() leaves it intact.
    private val highlighted = HashMap<String, Long>()   // id → first-surfaced time
    // Pair of POI id and the time it was surfaced; buildBlips drops it once HIGHLIGHT_MS has
    // passed.
    private var activeHighlight: Pair<String, Long>? = null

    // Callbacks are fired at the end of [update], after the frame is built.
    private var pendingReroute: GeoPoint? = null
    // Set inside update and consumed at its end, so a callback never sees a half-built frame.
    private var pendingArrived = false

    // ── Route installation ────────────────────────────────────────────────
    fun setRoute(r: NavRoute, isReroute: Boolean = false) {
        // route and cum must be assigned before stepAlong, because project reads both.
        route = r
        cum = DoubleArray(r.points.size)
        for (i in 1 until r.points.size) cum[i] = cum[i - 1] + haversineM(r.points[i - 1], r.points[i])
        // A hint of -1 disables the proximity penalty, so each step snaps to its truly nearest
        // segment.
        stepAlong = DoubleArray(r.steps.size) { i -> project(r.steps[i].location, -1.0).first }
        lastAlong = 0.0; maxAlong = 0.0; offSinceMs = 0L; rerouteRequested = false
        val now = clock()
        status = NavStatus.NAVIGATING
        // A reroute keeps the trip start time, the walked distance and the highlight history, so
        // arrival stats cover the whole trip.
        if (isReroute) {
            banner = BannerState(BannerKind.REROUTING, "NEW ROUTE", "RECALCULATED", now)
        } else {
            startedAtMs = now; walkedM = 0.0
            highlighted.clear(); activeHighlight = null
            // etaFor returns seconds; it is scaled to milliseconds for the arrival clock.
            val eta = etaFor(r.lengthM, r)
            banner = BannerState(BannerKind.ROUTE_STARTED, "ROUTE STARTED",
                r.destName.uppercase(),
                now, "ARRIVE ${clockText(now + eta * 1000)} · ${Units.distance(r.lengthM, imperial)}")
        }
    }

    // Leaves lastPos, trip telemetry and highlights in place; later updates fall through to
    // free-roam frames.
    fun clear() {
        route = null; status = NavStatus.IDLE
        banner = BannerState(); activeHighlight = null
    }

    // ── The hot path ──────────────────────────────────────────────────────
    fun update(pos: GeoPoint?, headingDeg: Double, hasFix: Boolean = pos != null,
               accuracyM: Double? = null, pitchDeg: Double? = null): HudFrame {
        val now = clock()
        // Seconds since the previous call, 0 on the first call and capped at 5 so a long pause
        // cannot teleport the dead-reckoned position.
        val dt = if (lastUpdateMs == 0L) 0.0 else ((now - lastUpdateMs) / 1000.0).coerceIn(0.0, 5.0)
        lastUpdateMs = now
        val r = route

        // Dead-reckon when signal drops: advance the last along-position at the
        // wearer's learned pace instead of holding a frozen marker.
        val fix = if (hasFix) pos else null
        var cur = fix
        var deadReckoning = false
        if (fix != null) {
            lastPos?.let {
                val inst = haversineM(it, fix)
                // Only jumps under 25 m at plausible walking speeds (0.2–4 m/s) update the pace.
                // For example, 1.35 m/s and a sample of 2.0 give 1.35·0.85 + 2.0·0.15 = 1.4475.
                if (dt > 0 && inst < 25) { val v = inst / dt; if (v in 0.2..4.0) speedEma = speedEma * 0.85 + v * 0.15 }
            }
            lastFixMs = now
        } else if (r != null && lastPos != null && status != NavStatus.ARRIVED) {
            deadReckoning = true
            lastAlong = (lastAlong + speedEma * dt).coerceAtMost(cum.last())
            cur = pointAt(lastAlong)
        } else cur = lastPos
        // No fix has ever been seen, so there is nothing to place.
        if (cur == null) return idleFrame(headingDeg, pitchDeg, now)
        lastPos = cur

        // Free roam (no route): only POI blips.
        if (r == null) return freeRoamFrame(cur, headingDeg, pitchDeg, accuracyM, hasFix, now)

        // The hint biases projection toward the current progress. While dead reckoning, the point
        // lies on the line by construction, so perp is 0.
        val (along, perp) = if (deadReckoning) lastAlong to 0.0 else project(cur, lastAlong)
        if (!deadReckoning && status != NavStatus.ARRIVED)
            // Allows a 3 m backward jitter but accepts large backward jumps. With lastAlong 100,
            // along 98 gives 98, along 90 gives 97, and along 60 gives 60.
            lastAlong = if (along < lastAlong - 30) along else maxOf(along, lastAlong - 3)
        if (lastAlong > maxAlong) {
            // Gains of 40 m or more, such as after a reroute snap, move maxAlong without counting
            // as walked.
            if (lastAlong - maxAlong < 40.0) walkedM += lastAlong - maxAlong
            maxAlong = lastAlong
        }
        val total = cum.last()
        val remaining = (total - lastAlong).coerceAtLeast(0.0)
        val toDest = haversineM(cur, r.dest)

        // Status machine.
        if (status != NavStatus.ARRIVED) {
            // Arrival triggers on either the along-route remainder or the straight-line distance
            // to the destination.
            if (remaining < 10.0 || toDest < 12.0) {
                status = NavStatus.ARRIVED
                // Elapsed trip time split into whole minutes and the leftover seconds.
                val mins = (now - startedAtMs) / 60_000; val secs = ((now - startedAtMs) / 1000) % 60
                banner = BannerState(BannerKind.DESTINATION_REACHED,
                    "DESTINATION REACHED", r.destName.uppercase(), now,
                    "${Units.distance(walkedM, imperial)} WALKED · $mins:" + "%02d".format(secs))
                pendingArrived = true
            } else if (!hasFix) {
                // The banner is set only on entering SIGNAL_LOST, so its timestamp keeps the
                // moment the signal dropped.
                if (status != NavStatus.SIGNAL_LOST) banner = BannerState(
                    BannerKind.SIGNAL_LOST, "SIGNAL LOST", "DEAD RECKONING", now)
                status = NavStatus.SIGNAL_LOST
            } else {
                // The corridor is at least 28 m and widens with poor accuracy; 30 m accuracy gives
                // 45 m.
                val corridor = maxOf(28.0, (accuracyM ?: 0.0) * 1.5)
                // The wearer must stay outside the corridor 2.5 s to show OFF_ROUTE and 4 s to
                // request a reroute, which is requested only once until the wearer returns.
                if (perp > corridor) {
                    if (offSinceMs == 0L) offSinceMs = now
                    val off = now - offSinceMs
                    if (off > 2500 && !rerouteRequested) status = NavStatus.OFF_ROUTE
                    if (off > 4000 && !rerouteRequested) {
                        rerouteRequested = true; status = NavStatus.REROUTING; pendingReroute = cur
                    }
                } else if (perp < 18.0) {
                    offSinceMs = 0L
                    if (status == NavStatus.OFF_ROUTE || status == NavStatus.SIGNAL_LOST ||
                        (status == NavStatus.REROUTING && perp < 10.0)) {
                        status = NavStatus.NAVIGATING; rerouteRequested = false
                    }
                }
                // Any SIGNAL_LOST not replaced above returns to NAVIGATING now that a fix is back.
                if (status == NavStatus.SIGNAL_LOST) status = NavStatus.NAVIGATING
            }
        }

        // Upcoming maneuver: first real step whose vertex is still ahead.
        var nextIdx = -1
        // The step must lie more than 2 m ahead, so a maneuver being passed does not flicker back.
        for (i in stepAlong.indices) if (r.steps[i].type != ManeuverType.DEPART && stepAlong[i] > lastAlong + 2.0) { nextIdx = i; break }
        val nextType: ManeuverType; val nextStreet: String; val distToTurn: Double; val turnPoint: GeoPoint
        if (nextIdx >= 0) {
            nextType = r.steps[nextIdx].type
            // A blank street name falls back to the destination name.
            nextStreet = r.steps[nextIdx].street.ifBlank { null } ?: r.destName
            distToTurn = stepAlong[nextIdx] - lastAlong
            turnPoint = pointAt(stepAlong[nextIdx])
        } else {
            // With no step ahead, the final leg is shown as an arrival at the destination.
            nextType = ManeuverType.ARRIVE; nextStreet = r.destName
            distToTurn = remaining; turnPoint = r.dest
        }
        // Then-turn: the closely-following step after nextIdx.
        val thenTurn = if (nextIdx >= 0) {
            (nextIdx + 1 until r.steps.size).firstOrNull { r.steps[it].type != ManeuverType.DEPART }
                ?.takeIf { stepAlong[it] - stepAlong[nextIdx] < 60.0 }?.let { r.steps[it].type }
        } else null

        // Wearer-local frame: origin snaps to the route projection while on the
        // corridor or dead-reckoning, otherwise it stays at the raw position.
        val proj = pointAt(lastAlong)
        // Snapping hides GPS wobble while on the corridor; off route the raw position is kept, so
        // the wearer sees the gap.
        val snapped = status == NavStatus.SIGNAL_LOST ||
            (status == NavStatus.NAVIGATING && perp < 20.0)
        val origin = if (snapped) proj else cur
        // The route line starts at the wearer (off route) or at the projection, then lists
        // vertices ahead, stopping with an interpolated point 900 m out.
        val routeAhead = buildList {
            add(toLocalM(origin, if (status == NavStatus.OFF_ROUTE || status == NavStatus.REROUTING) origin else proj))
            for (i in cum.indices) {
                if (cum[i] <= lastAlong) continue
                if (cum[i] - lastAlong > 900.0) { add(toLocalM(origin, pointAt(lastAlong + 900))); break }
                add(toLocalM(origin, r.points[i]))
            }
        }
        // The trail holds vertices up to 400 m behind and ends at the projected position.
        val walked = buildList {
            for (i in cum.indices) {
                if (cum[i] >= lastAlong) break
                if (lastAlong - cum[i] < 400.0) add(toLocalM(origin, r.points[i]))
            }
            if (isNotEmpty()) add(toLocalM(origin, proj))
        }
        val blips = buildBlips(origin, now, r)
        val eta = etaFor(remaining, r)
        // Frame ids increase by one on every path, including idle and free-roam frames.
        frameId += 1
        return HudFrame(
            frameId, now,
            (if (status == NavStatus.ARRIVED) ManeuverType.ARRIVE else nextType).let { Maneuver(it, hudText(it)) },
            distToTurn, nextStreet, eta, wrapDeg(headingDeg), speedEma,
            origin, if (status == NavStatus.ARRIVED) emptyList() else routeAhead,
            toLocalM(origin, turnPoint), blips, remaining, eta,
            r.destName, banner,
            SignalState(hasFix, accuracyM, deadReckoning), status, pitchDeg,
            if (total > 0) (lastAlong / total).coerceIn(0.0, 1.0) else 1.0,
            thenTurn, walked, imperial,
        ).also {
            // Pending flags are cleared before invoking, so a callback that calls setRoute or
            // update cannot fire twice.
            pendingReroute?.let { p -> pendingReroute = null; onRerouteNeeded?.invoke(p) }
            if (pendingArrived) { pendingArrived = false; onArrived?.invoke() }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────
    /**
     * Nearest point on the whole line: returns (along-meters, perp-meters).
     * Segments far from [hint] are penalised unless [hint] is negative.
     */
    private fun project(p: GeoPoint, hint: Double): Pair<Double, Double> {
        // Without a route the result is (0, 0).
        val pts = route?.points ?: return 0.0 to 0.0
        var best = Double.MAX_VALUE; var bestA = 0.0; var bestPerp = 0.0
        for (i in 0 until pts.size - 1) {
            val (_, segAlong, perp) = projectOnSegment(p, pts[i], pts[i + 1])
            val a = cum[i] + segAlong
            // Candidates outside −25..+150 m of the hint score 35 m worse. With the hint at 100, a
            // segment at 300 m with perp 10 scores 45 and wins only over nearby segments farther
            // than 45 m.
            val penalty = if (hint < 0 || (a >= hint - 25 && a <= hint + 150)) 0.0 else 35.0
            if (perp + penalty < best) { best = perp + penalty; bestA = a; bestPerp = perp }
        }
        return bestA to bestPerp
    }

    // Interpolates lat/lng linearly within the segment containing d, clamped to the route's ends.
    private fun pointAt(d: Double): GeoPoint {
        val pts = route!!.points
        if (d <= 0) return pts.first()
        for (i in 1 until pts.size) {
            if (cum[i] >= d) {
                val seg = cum[i] - cum[i - 1]
                // Zero-length segments from duplicate vertices return their start point instead of
                // dividing by zero.
                val t = if (seg <= 0) 0.0 else (d - cum[i - 1]) / seg
                val a = pts[i - 1]; val b = pts[i]
                return GeoPoint(a.lat + (b.lat - a.lat) * t, a.lng + (b.lng - a.lng) * t)
            }
        }
        return pts.last()
    }

    private fun etaFor(meters: Double, r: NavRoute): Long {
        // Pace comes from the route's own length and duration, clamped to 0.8–2.0 m/s. For 1200 m
        // over 900 s that is 1.33 m/s, so 400 m remaining gives 300 s.
        val pace = r.durationS?.takeIf { it > 0 }?.let { r.lengthM / it } ?: 1.35
        return (meters / pace.coerceIn(0.8, 2.0)).roundToLong()
    }

    private fun buildBlips(origin: GeoPoint, now: Long, r: NavRoute?): List<Blip> {
        activeHighlight?.let { if (now - it.second > HIGHLIGHT_MS) activeHighlight = null }
        val near = pois.map { it to haversineM(origin, GeoPoint(it.lat, it.lng)) }
            .filter { it.second <= BLIP_RADIUS_M }.sortedBy { it.second }
        // At most one highlight is active at a time. The nearest eligible, never-highlighted POI
        // within 60 m wins, and none are chosen while status is IDLE.
        if (activeHighlight == null && status != NavStatus.IDLE) {
            near.firstOrNull { (p, d) ->
                (p.highlight || p.category == PoiCategory.SAVED || p.category == PoiCategory.EVENT) &&
                    d < HIGHLIGHT_RADIUS_M && p.id !in highlighted
            }?.let { (p, _) -> highlighted[p.id] = now; activeHighlight = p.id to now }
        }
        val out = ArrayList<Blip>()
        // The destination blip comes first and does not count toward MAX_BLIPS.
        r?.let {
            val l = toLocalM(origin, it.dest)
            out.add(Blip("dest", it.destName, PoiCategory.DESTINATION, l.x, l.y,
                haversineM(origin, it.dest), bearingDeg(origin, it.dest), false, null))
        }
        for ((p, d) in near.take(MAX_BLIPS)) {
            val g = GeoPoint(p.lat, p.lng)
            val l = toLocalM(origin, g)
            val hl = activeHighlight?.first == p.id
            out.add(Blip(p.id, p.name, p.category, l.x, l.y, d, bearingDeg(origin, g), hl,
                if (hl) p.reason ?: defaultReason(p.category) else p.reason))
        }
        return out
    }

    // Free roam always reports IDLE with no route geometry, whatever the stored status is.
    private fun freeRoamFrame(cur: GeoPoint, heading: Double, pitch: Double?, acc: Double?,
                              hasFix: Boolean, now: Long): HudFrame {
        frameId += 1
        return HudFrame(frameId, now, Maneuver(), 0.0, "", 0, wrapDeg(heading), 0.0, cur, emptyList(), null,
            buildBlips(cur, now, null), 0.0, 0, "", banner,
            SignalState(hasFix, acc, false), NavStatus.IDLE, pitch, 0.0, null, emptyList(), imperial)
    }

    // The stored banner is left untouched; only this frame carries an empty one.
    private fun idleFrame(heading: Double, pitch: Double?, now: Long): HudFrame {
        frameId += 1
        return HudFrame(frameId, now, Maneuver(), 0.0, "", 0, heading, 0.0,
            null, emptyList(), null, emptyList(), 0.0, 0, "", BannerState(), SignalState(false),
            NavStatus.IDLE, pitch, 0.0, null, emptyList(), imperial)
    }
}
