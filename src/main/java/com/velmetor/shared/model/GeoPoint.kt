package com.velmetor.shared.model

/** 要: 緯度経度の座標。 */
data class GeoPoint(val lat: Double, val lng: Double)
