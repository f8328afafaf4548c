/*
 * Converts Transit models to and from the shared JVal tree. toJson writes every field, using JNull
 * when line or confidence is absent. fromJson reads the fields back through per-field defaults and
 * lineFrom. It returns null only when the root value is not an object. Line and stop entries that
 * lack a name are dropped from their lists.
 */
package com.velmetor.shared.proto

import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.arr
import com.velmetor.shared.json.asArr
import com.velmetor.shared.json.asNum
import com.velmetor.shared.json.asObj
import com.velmetor.shared.json.asStr
import com.velmetor.shared.json.num
import com.velmetor.shared.json.obj
import com.velmetor.shared.json.str
import com.velmetor.shared.model.Transit
import com.velmetor.shared.model.TransitLine
import com.velmetor.shared.model.TransitStop
import kotlin.math.floor

/**
 * Round-trip between [Transit] and JVal.
 * Missing fields fall back to safe defaults rather than throwing.
 */
object TransitJson {

    fun toJson(t: Transit): JVal = obj(
        "stage" to str(t.stage),
        "title" to str(t.title),
        "detail" to str(t.detail),
        "tip" to str(t.tip),
        "line" to (t.line?.let { line(it) } ?: JVal.JNull),
        "alt" to arr(t.alt.map(::line)),
        "big" to str(t.big),
        "bigUnit" to str(t.bigUnit),
        "icon" to str(t.icon),
        "stops" to arr(t.stops.map { obj("name" to str(it.name), "state" to str(it.state)) }),
        "confidence" to (t.confidence?.let { num(it) } ?: JVal.JNull),
    )

    private fun line(l: TransitLine): JVal.JObj = obj(
        "name" to str(l.name), "color" to str(l.color), "text" to str(l.text),
    )

    /**
     * Returns null when the value is not an object or has no string name, so a nameless top-level
     * line becomes null. Missing colors fall back to fixed hex strings.
     */
    private fun lineFrom(v: JVal?): TransitLine? {
        val o = v.asObj() ?: return null
        // The return inside the name argument exits lineFrom itself, abandoning construction
        // rather than building a partial line.
        return TransitLine(
            name = o["name"].asStr() ?: return null,
            color = o["color"].asStr() ?: "#888888",
            text = o["text"].asStr() ?: "#FFFFFF",
        )
    }

    fun fromJson(v: JVal?): Transit? {
        val o = v.asObj() ?: return null
        return Transit(
            stage = o["stage"].asStr() ?: "indoor",
            title = o["title"].asStr() ?: "",
            detail = o["detail"].asStr() ?: "",
            tip = o["tip"].asStr() ?: "",
            line = lineFrom(o["line"]),
            alt = o["alt"].asArr()?.items?.mapNotNull(::lineFrom) ?: emptyList(),
            // "big" may arrive as a string or a number.
            big = o["big"].asStr() ?: o["big"].asNum()?.let {
                // Whole-number doubles are printed without a fractional part: 5.0 becomes "5",
                // while 5.5 stays "5.5".
                if (it == floor(it)) it.toLong().toString() else it.toString()
            } ?: "",
            bigUnit = o["bigUnit"].asStr() ?: "",
            icon = o["icon"].asStr() ?: "",
            stops = o["stops"].asArr()?.items?.mapNotNull { el ->
                val so = el.asObj() ?: return@mapNotNull null
                // A stop without a string name is skipped entirely. A missing state defaults to
                // "future".
                TransitStop(so["name"].asStr() ?: return@mapNotNull null, so["state"].asStr() ?: "future")
            } ?: emptyList(),
            confidence = o["confidence"].asNum(),
        )
    }
}
