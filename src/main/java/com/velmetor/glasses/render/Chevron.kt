package com.velmetor.glasses.render

/** Screen-edge point for an off-view object. */
data class Chev(val d: Double, val xs: FloatArray, val ys: FloatArray)
