package com.velmetor.shared.model

/** 要: 相対位置・距離・方位つきのPOI点。 */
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
