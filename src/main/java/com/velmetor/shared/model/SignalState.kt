/*
 * Location signal status; by default it reports a fix, a null accuracy and no dead reckoning.
 */
package com.velmetor.shared.model

data class SignalState(
    val hasFix: Boolean = true,
    val accuracyM: Double? = null,
    val deadReckon: Boolean = false,
)
