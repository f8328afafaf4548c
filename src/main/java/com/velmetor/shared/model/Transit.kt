/*
 * Immutable transit step; only stage and title are required, optional text fields default to empty
 * strings, lists default to empty, and line and confidence default to null.
 */
package com.velmetor.shared.model

data class Transit(
    val stage: String,
    val title: String,
    val detail: String = "",
    val tip: String = "",
    val line: TransitLine? = null,
    val alt: List<TransitLine> = emptyList(),
    val big: String = "",
    val bigUnit: String = "",
    val icon: String = "",
    val stops: List<TransitStop> = emptyList(),
    val confidence: Double? = null,
)
