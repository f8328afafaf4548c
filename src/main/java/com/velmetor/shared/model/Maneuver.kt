package com.velmetor.shared.model

/** A maneuver plus its road instruction. */
data class Maneuver(
    val type: ManeuverType = ManeuverType.STRAIGHT,
    val instruction: String = "",
)
