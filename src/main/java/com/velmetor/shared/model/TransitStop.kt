/*
 * Immutable stop pairing a name with a state string; both fields are required.
 */
package com.velmetor.shared.model

data class TransitStop(
    val name: String,
    val state: String,
)
