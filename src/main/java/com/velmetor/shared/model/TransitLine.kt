/*
 * Transit line holding name and color strings; the text field defaults to "#FFFFFF" when omitted.
 */
package com.velmetor.shared.model

data class TransitLine(
    val name: String,
    val color: String,
    val text: String = "#FFFFFF",
)
