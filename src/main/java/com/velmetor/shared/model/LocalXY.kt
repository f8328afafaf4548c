package com.velmetor.shared.model

/** A point in local metres: x east, y north of an origin. */
data class LocalXY(val x: Double, val y: Double)
