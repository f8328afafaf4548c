/*
 * Defines the protocol's messages and converts each to and from one JSON object tagged by a "type"
 * string. Encoding builds a JVal tree in toJson and serializes it in encode. Decoding parses text,
 * dispatches on "type" and rebuilds the matching message, handing banner, frame and POI bodies to
 * their own converters. Text that fails to parse, or has a missing or unknown type, decodes to
 * null.
 */
package com.velmetor.shared.proto

import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.Json
import com.velmetor.shared.json.arr
import com.velmetor.shared.json.asArr
import com.velmetor.shared.json.asNum
import com.velmetor.shared.json.asObj
import com.velmetor.shared.json.asStr
import com.velmetor.shared.json.num
import com.velmetor.shared.json.obj
import com.velmetor.shared.json.str
import com.velmetor.shared.model.BannerState
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.model.PoiGeo

/**
 * Messages of the JSON protocol, each encoded as one JSON object with a "type" field.
 */
sealed class GlanceMessage {

    /**
     * On encode the proto field is not written; GlanceProto.VERSION goes out instead, so proto
     * only holds the peer's value after decode.
     */
    data class Hello(val app: String, val proto: Int, val device: String) : GlanceMessage()

    data class BannerMsg(val banner: BannerState) : GlanceMessage()
    data class Frame(val frame: HudFrame) : GlanceMessage()
    data class Route(
        val destName: String,
        val dest: GeoPoint?,
        val points: List<GeoPoint>,
        val pois: List<PoiGeo>,
    ) : GlanceMessage()
    /** List of POIs with their geo data. */
    data class PoiUpdate(val pois: List<PoiGeo>) : GlanceMessage()
    data object Bye : GlanceMessage()

    /**
     * Decode also falls back to an empty arg when "arg" is absent, matching this default.
     */
    data class Command(val cmd: String, val arg: String = "") : GlanceMessage()
    data object Ping : GlanceMessage()

    /**
     * Type tags do not all follow class names: PoiUpdate is "pois" and Command is "cmd". A null
     * route dest is written as JSON null.
     */
    fun toJson(): JVal = when (this) {
        is Hello -> obj("type" to str("hello"), "app" to str(app), "proto" to num(GlanceProto.VERSION), "device" to str(device))
        is BannerMsg -> obj("type" to str("banner"), "banner" to bannerToJsonValue(banner))
        is Frame -> obj("type" to str("frame"), "frame" to HudFrameJson.toJsonValue(frame))
        is Route -> obj(
            "type" to str("route"),
            "destName" to str(destName),
            "dest" to (dest?.let { obj("lat" to num(it.lat), "lng" to num(it.lng)) } ?: JVal.JNull),
            "points" to arr(points.map { obj("lat" to num(it.lat), "lng" to num(it.lng)) }),
            "pois" to arr(pois.map { poiToJsonValue(it) }),
        )
        is PoiUpdate -> obj("type" to str("pois"), "pois" to arr(pois.map { poiToJsonValue(it) }))
        is Bye -> obj("type" to str("bye"))
        is Command -> obj("type" to str("cmd"), "cmd" to str(cmd), "arg" to str(arg))
        is Ping -> obj("type" to str("ping"))
    }

    companion object {
        fun encode(msg: GlanceMessage): String = Json.write(msg.toJson())

        /** Decode one JSON object line; null if not valid JSON or unknown/invalid. */
        fun decode(text: String): GlanceMessage? {
            // Only Json.JsonException is caught here; any other exception thrown while parsing
            // still propagates.
            val root = try { Json.parse(text) } catch (_: Json.JsonException) { return null }
            // A top-level array or primitive is rejected, because every message is an object.
            val o = root.asObj() ?: return null
            // The elvis return exits decode itself, so an object with no string "type" yields
            // null.
            return when (o["type"].asStr() ?: return null) {
                "hello" -> Hello(
                    app = o["app"].asStr() ?: "?",
                    proto = o["proto"].asNum()?.toInt() ?: 0,
                    device = o["device"].asStr() ?: "?",
                )
                "banner" -> o["banner"].asObj()?.let { BannerMsg(bannerFromJsonValue(it)) }
                "frame" -> o["frame"].asObj()?.let { Frame(HudFrameJson.fromJsonValue(it)) }
                "route" -> decodeRoute(o)
                "pois" -> o["pois"].asArr()?.let {
                    // Non-object entries are skipped, so [{poi}, 5] gives a one-item list.
                    PoiUpdate(it.items.mapNotNull { e -> e.asObj()?.let { p -> poiFromJsonValue(p) } })
                }
                "bye" -> Bye
                "cmd" -> o["cmd"].asStr()?.let { Command(it, o["arg"].asStr() ?: "") }
                "ping" -> Ping
                else -> null
            }
        }

        /**
         * Returns null when "destName" is missing. The lists fall back to empty, and a missing
         * dest becomes null.
         */
        private fun decodeRoute(o: JVal.JObj): Route? {
            val destName = o["destName"].asStr() ?: return null
            // The returns inside this lambda leave decodeRoute, so a dest object lacking lat or
            // lng drops the whole route.
            val dest = o["dest"].asObj()?.let { d ->
                GeoPoint(d["lat"].asNum() ?: return null, d["lng"].asNum() ?: return null)
            }
            // Unlike dest, a bad point is only skipped: [{lat:1,lng:2},{lat:3}] keeps one point.
            val points = o["points"].asArr()?.items?.mapNotNull { e ->
                val p = e.asObj() ?: return@mapNotNull null
                val lat = p["lat"].asNum() ?: return@mapNotNull null
                val lng = p["lng"].asNum() ?: return@mapNotNull null
                GeoPoint(lat, lng)
            } ?: emptyList()
            val pois = o["pois"].asArr()?.items?.mapNotNull { e -> e.asObj()?.let { p -> poiFromJsonValue(p) } } ?: emptyList()
            return Route(destName, dest, points, pois)
        }
    }
}
