/*
 * Converts banner and point-of-interest models to and from JSON values. Each writer has a matching
 * reader that uses the same short keys. Readers do not throw on missing fields: strings become
 * empty, numbers zero and booleans false. Unknown enum names fall back to a default constant.
 */
package com.velmetor.shared.proto

import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.asBool
import com.velmetor.shared.json.asLong
import com.velmetor.shared.json.asNum
import com.velmetor.shared.json.asStr
import com.velmetor.shared.json.bool
import com.velmetor.shared.json.num
import com.velmetor.shared.json.obj
import com.velmetor.shared.json.str
import com.velmetor.shared.model.BannerKind
import com.velmetor.shared.model.BannerState
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.model.PoiGeo

/**
 * The timestamp is stored as a JSON number, which is a double, and is read back with asLong.
 */
fun bannerToJsonValue(b: BannerState): JVal = obj(
    "kind" to str(b.kind.name),
    "text" to str(b.text),
    "sub" to str(b.subText),
    "at" to num(b.atMs.toDouble()),
    "detail" to str(b.detail),
)

fun bannerFromJsonValue(o: JVal.JObj): BannerState {
    // An unrecognised name such as "FOO" makes valueOf throw. runCatching turns that into NONE,
    // which is also used when the key is absent.
    val kind = o["kind"].asStr()?.let { runCatching { BannerKind.valueOf(it) }.getOrDefault(BannerKind.NONE) } ?: BannerKind.NONE
    return BannerState(
        kind = kind,
        text = o["text"].asStr() ?: "",
        subText = o["sub"].asStr() ?: "",
        atMs = o["at"].asLong() ?: 0L,
        detail = o["detail"].asStr() ?: "",
    )
}

/**
 * A null reason is written as an explicit JSON null rather than omitted.
 */
fun poiToJsonValue(p: PoiGeo): JVal = obj(
    "id" to str(p.id),
    "name" to str(p.name),
    "lat" to num(p.lat),
    "lng" to num(p.lng),
    "cat" to str(p.category.name),
    "hl" to bool(p.highlight),
    "reason" to (p.reason?.let { str(it) } ?: JVal.JNull),
)

/**
 * An unknown or missing category becomes GENERIC, and missing coordinates become 0.0.
 */
fun poiFromJsonValue(o: JVal.JObj): PoiGeo = PoiGeo(
    id = o["id"].asStr() ?: "",
    name = o["name"].asStr() ?: "",
    lat = o["lat"].asNum() ?: 0.0,
    lng = o["lng"].asNum() ?: 0.0,
    category = o["cat"].asStr()?.let { runCatching { PoiCategory.valueOf(it) }.getOrDefault(PoiCategory.GENERIC) } ?: PoiCategory.GENERIC,
    highlight = o["hl"].asBool() ?: false,
    reason = o["reason"].asStr(),
)
