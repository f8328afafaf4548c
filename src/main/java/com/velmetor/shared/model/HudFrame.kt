package com.velmetor.shared.model

/** Everything the lens needs to render one HUD tick. */
data class HudFrame(
    val frameId: Long = 0,
    val tsMs: Long = 0,
    val maneuver: Maneuver = Maneuver(),
    val distanceToTurnM: Double = Double.MAX_VALUE,
    val street: String = "",
    val etaSec: Long = 0,
    val headingDeg: Double = 0.0,
    val speedMps: Double = 0.0,
    val position: GeoPoint? = null,
    val routeLocalM: List<LocalXY> = emptyList(),   // route polyline in local metres
    val nextTurnLocalM: LocalXY? = null,            // position of the next turn
    val blips: List<Blip> = emptyList(),            // landmark blips
    val destDistM: Double = 0.0,
    val destEtaSec: Long = 0,
    val destName: String = "",
    val banner: BannerState = BannerState(),
    val signal: SignalState = SignalState(),
    val status: NavStatus = NavStatus.IDLE,
    val pitchDeg: Double? = null,                   // device pitch, if known
    val progress: Double = 0.0,                     // 0..1 journey completed
    val thenManeuver: ManeuverType? = null,         // maneuver after the current one
    /** Walked trail in local metres (else empty). */
    val walkedLocalM: List<LocalXY> = emptyList(),
    val imperial: Boolean = true,                    // distance + speed units
    val hint: String = "",                           // non-urgent hint for the primary maneuver (empty = none)
    /** Public transit departure info, or null. */
    val transit: Transit? = null,
)
