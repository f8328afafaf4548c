package com.velmetor.shared.demo

import com.velmetor.shared.geo.GeoMath
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.nav.NavEngine
import kotlin.math.sin

/**
 * Drives the scripted track at engine frame rate rather than at the sample
 * cadence. Between samples we interpolate position AND course linearly, then
 * EWMA the heading so a corner sweeps in instead of snapping on a sample.
 * Speed multiplier + pause control playback.
 */
class DemoPlayer(
    private val demo: WebDemo,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    private var baseMs: Long = clock()
    // Engine time is the demo timeline offset from baseMs, so seek, speed and pause move the
    // engine's clock too.
    val engine: NavEngine = NavEngine({ baseMs + (demoT * 1000).toLong() })

    private val track = demo.track()
    private var demoT = 0.0
    private var lastWallMs = 0L
    private var smoothHeading = Double.NaN

    var speed = 1.0
    var paused = false
    var finished = false
        private set

    val durationS: Double
        get() = track.last().t

    fun start() {
        demoT = 0.0
        baseMs = clock()
        lastWallMs = baseMs
        finished = false
        smoothHeading = Double.NaN
        engine.pois = demo.pois(clock())
        engine.onRerouteNeeded = { _ -> engine.setRoute(demo.reroute, true) }
        engine.setRoute(demo.route)
    }

    /** Jump the timeline (seconds). */
    fun seek(deltaS: Double) {
        demoT = (demoT + deltaS).coerceIn(0.0, durationS)
    }

    /** Advance to wall-clock "now". */
    fun tick(): HudFrame {
        val now = clock()
        // Zero lastWallMs means no tick since start, so the first frame advances nothing.
        val dtS = if (lastWallMs == 0L) 0.0 else (now - lastWallMs) / 1000.0
        lastWallMs = now
        if (!paused) demoT += dtS * speed
        // Playback ends 8 s after the last sample; the position holds at the end meanwhile.
        if (demoT >= durationS + 8) finished = true

        val tt = demoT.coerceAtMost(durationS)
        // Samples are one second apart: at tt = 3.25 this blends samples 3 and 4 with f = 0.25.
        val i = Math.floor(tt).toInt().coerceIn(0, track.size - 1)
        val a = track[i]
        val b = track[(i + 1).coerceAtMost(track.size - 1)]
        val f = tt - i
        val pos = GeoPoint(
            a.pos.lat + (b.pos.lat - a.pos.lat) * f,
            a.pos.lng + (b.pos.lng - a.pos.lng) * f
        )
        val course = a.course + GeoMath.angleDiffDeg(a.course, b.course) * f
        // Adds a ±4° sway with a period of about 10.5 s.
        val wobble = sin(0.6 * tt) * 4.0
        val target = course + wobble
        // NaN means no heading yet, so the first frame takes the target directly; later frames
        // close 12% of the gap.
        smoothHeading = if (smoothHeading.isNaN()) target
        else GeoMath.wrapDeg(
            smoothHeading + 0.12 * GeoMath.angleDiffDeg(
                smoothHeading,
                target
            )
        )

        return engine.update(
            if (a.noFix) null else pos, smoothHeading, !a.noFix,
            a.accuracy
        )
    }
}
