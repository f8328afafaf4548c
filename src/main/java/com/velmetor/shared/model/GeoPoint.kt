package com.velmetor.shared.model

/** A latitude/longitude coordinate. */
data class GeoPoint(val lat: Double, val lng: Double)
