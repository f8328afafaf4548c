package com.velmetor.shared.model

/** A turn instruction in the HUD. */
enum class ManeuverType {
    /**
     * Maneuver defaults to STRAIGHT, so a Maneuver built without a type shows it.
     */
    DEPART, STRAIGHT, SLIGHT_LEFT, LEFT, SHARP_LEFT,
    UTURN, SLIGHT_RIGHT, RIGHT, SHARP_RIGHT, ARRIVE,
}
