/*
 * Immutable point of interest at lat/lng; only id, name and coordinates are required, and the
 * other fields have defaults.
 */
package com.velmetor.shared.model

data class PoiGeo(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val category: PoiCategory = PoiCategory.GENERIC,
    val highlight: Boolean = false,
    val reason: String? = null,
    val isSaved: Boolean = false,
)
