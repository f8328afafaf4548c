package com.velmetor.glasses.render

/** One projected route chevron: its distance along the route and its six screen vertices. */
data class Chev(val d: Double, val xs: FloatArray, val ys: FloatArray)
