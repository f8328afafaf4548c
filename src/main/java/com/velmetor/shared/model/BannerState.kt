/*
 * Holds one banner's kind, texts, time and detail; the defaults describe no banner.
 */
package com.velmetor.shared.model

data class BannerState(
    val kind: BannerKind = BannerKind.NONE,
    val text: String = "",
    val subText: String = "",
    val atMs: Long = 0L,
    val detail: String = "",
)
