package com.velmetor.shared.model

/** A POI point with its position, distance and bearing relative to the wearer. */
data class Blip(
    val id: String,
    val name: String,
    val category: PoiCategory = PoiCategory.GENERIC,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val distM: Double = 0.0,
    val bearingDeg: Double = 0.0,
    val highlight: Boolean = false,
    val reason: String? = null,
)
