/*
 * Tests the text and binary wire formats the devices exchange. These are the minimal JSON parser
 * and writer, and the GlanceMessage and SensorMessage codecs. Also covered are HudFrameJson and
 * TransitJson, and the adapter that maps the web demo's short-key frame into a HudFrame. Decoders
 * are expected to return null, not throw, on unknown or incomplete input; only Json.parse throws.
 */
package com.velmetor.shared

import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.Json
import com.velmetor.shared.model.BannerKind
import com.velmetor.shared.model.BannerState
import com.velmetor.shared.model.Blip
import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.HudFrame
import com.velmetor.shared.model.LocalXY
import com.velmetor.shared.model.Maneuver
import com.velmetor.shared.model.ManeuverType
import com.velmetor.shared.model.NavStatus
import com.velmetor.shared.model.PoiCategory
import com.velmetor.shared.model.PoiGeo
import com.velmetor.shared.model.SignalState
import com.velmetor.shared.model.Transit
import com.velmetor.shared.model.TransitLine
import com.velmetor.shared.model.TransitStop
import com.velmetor.shared.proto.GlanceMessage
import com.velmetor.shared.proto.HudFrameJson
import com.velmetor.shared.proto.SensorMessage
import com.velmetor.shared.proto.TransitJson
import com.velmetor.shared.proto.WebFrameAdapter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {

    @Test
    fun jsonParsesAndWritesCompactly() {
        val v = Json.parse(""" { "b" : [1, 2.5, -3e2, true, null, {}], "a": "q\"\u00e9\n\\" } """)
        // Object keys keep their source order, "b" before "a", not sorted order.
        assertEquals(listOf("b", "a"), (v as JVal.JObj).fields.keys.toList())
        // -3e2 is written as -300 with no fraction, the é is written as a raw character, and only
        // the quote, newline and backslash are escaped again.
        assertEquals("""{"b":[1,2.5,-300,true,null,{}],"a":"q\"é\n\\"}""", Json.write(v))
    }

    @Test
    fun jsonRejectsMalformedText() {
        // Each bad text is also the assertion message, so a failure names the input. The list
        // covers empty input, unclosed or trailing structure, a missing colon, a leading zero, a
        // bad escape, an incomplete literal and a lone minus.
        for (t in listOf("", "{", "[1,]", "{\"a\" 1}", "01", "\"abc", "1 2", "tru", "{\"a\":1}x", "\"\\x\"", "-"))
            assertThrows(t, Json.JsonException::class.java) { Json.parse(t) }
    }

    @Test
    fun glanceMessagesRoundTrip() {
        val poi = PoiGeo("p1", "Joe", 40.7, -73.9, PoiCategory.SAVED, true, "SAVED")
        // The seven messages cover each variant with its optional fields, including a POI with a
        // null reason.
        listOf(
            GlanceMessage.Hello("phone", 1, "Pixel"),
            GlanceMessage.BannerMsg(BannerState(BannerKind.OFF_ROUTE, "OFF ROUTE", "TURN BACK", 5L, "d")),
            GlanceMessage.Route("Home", GeoPoint(40.7, -73.9), listOf(GeoPoint(40.7, -73.9), GeoPoint(40.8, -73.8)), listOf(poi)),
            GlanceMessage.PoiUpdate(listOf(poi, poi.copy(id = "p2", reason = null, category = PoiCategory.GENERIC))),
            GlanceMessage.Bye, GlanceMessage.Command("go", "p1"), GlanceMessage.Ping,
        ).forEach { assertEquals(it, GlanceMessage.decode(GlanceMessage.encode(it))) }
        // Unknown types, a destination missing its lng, a non-object and non-JSON all give null
        // instead of an exception.
        assertNull(GlanceMessage.decode("""{"type":"nope"}"""))
        assertNull(GlanceMessage.decode("""{"type":"route","dest":{"lat":1}}"""))
        assertNull(GlanceMessage.decode("[1]"))
        assertNull(GlanceMessage.decode("not json"))
    }

    @Test
    fun hudFrameJsonRoundTripsEveryField() {
        // Every constructor argument is set, including the trailing status, maneuver, transit and
        // hint fields, so any field the codec drops fails the equality check.
        val f = HudFrame(7, 123456789, Maneuver(ManeuverType.SHARP_RIGHT, "SHARP RIGHT"), 42.5, "Jay St", 300, 271.5, 1.4,
            GeoPoint(40.7, -73.99), listOf(LocalXY(0.0, 0.0), LocalXY(3.5, 40.25)), LocalXY(3.5, 40.25),
            listOf(Blip("b", "Cafe", PoiCategory.FOOD, 1.0, 2.0, 2.5, 30.0, true, "FOOD")), 800.0, 600, "Home",
            BannerState(BannerKind.REROUTING, "NEW ROUTE", "RECALCULATED", 99L), SignalState(false, 12.0, true),
            NavStatus.SIGNAL_LOST, -10.0, 0.25, ManeuverType.LEFT, listOf(LocalXY(-1.0, -2.0)), false, "hint",
            Transit("ride", "A TRAIN", line = TransitLine("A", "#0039A6"), stops = listOf(TransitStop("Jay St", "current")), confidence = 0.5))
        assertEquals(f, HudFrameJson.decode(HudFrameJson.encode(f)))
        // Non-finite numbers are written as null and come back as the field's fallback.
        val g = HudFrameJson.decode(HudFrameJson.encode(HudFrame(distanceToTurnM = Double.POSITIVE_INFINITY, headingDeg = Double.NaN)))!!
        assertEquals(Double.MAX_VALUE, g.distanceToTurnM, 0.0)
        assertEquals(0.0, g.headingDeg, 0.0)
    }

    @Test
    fun transitJsonFallsBackToDefaults() {
        // Here 12.0 becomes "12", and the line without a name is discarded. The alt entry without
        // a colour gets "#888888", the stop without a name is dropped, and the named stop with no
        // state defaults to "future".
        val t = TransitJson.fromJson(Json.parse("""{"big":12.0,"line":{"color":"#fff"},"alt":[{"name":"F"}],"stops":[{"name":"A"},{"state":"x"}]}"""))!!
        assertEquals(Transit("indoor", "", big = "12", alt = listOf(TransitLine("F", "#888888")), stops = listOf(TransitStop("A", "future"))), t)
        // A non-object gives null.
        assertNull(TransitJson.fromJson(Json.parse("[]")))
    }

    @Test
    fun sensorMessagesRoundTripAsJsonAndBinary() {
        val ctl = SensorMessage.Control(camera = true, fps = 2.0)
        // The encoded text is compact, and fps 2.0 is written as 2.
        assertEquals("""{"type":"sensor_ctl","camera":true,"fps":2}""", SensorMessage.encode(ctl))
        listOf(ctl, SensorMessage.Imu(5, 90.5, -3.0, 1.0, 12, 2, 1013.2, 0.1, 9.8, 0.0),
            SensorMessage.Status(true, false, 5.0, 320, 240, true, true, listOf("pressure"), "err"),
            SensorMessage.CameraFrame(3, 4, 320, 240, byteArrayOf(-1, -40, 1), 90),
        ).forEach { assertEquals(it, SensorMessage.decode(SensorMessage.encode(it))) }
        // A camera_frame whose jpeg field cannot be read, and a type that is not a sensor message,
        // both give null.
        assertNull(SensorMessage.decode("""{"type":"camera_frame","jpeg":"%%%"}"""))
        assertNull(SensorMessage.decode("""{"type":"frame"}"""))
        assertTrue(SensorMessage.looksLikeSensorMessage(SensorMessage.encode(SensorMessage.Imu(1))))

        // A value of 40000 is well beyond the other sizes used here, and the binary round trip
        // must still carry it unchanged.
        val f = SensorMessage.CameraFrame(9, 10, 40000, 480, ByteArray(100) { it.toByte() }, 270)
        val bin = SensorMessage.encodeCameraBinary(f)
        // The binary form starts with the four ASCII bytes "GCAM", which is what isCameraBinary
        // and decodeCameraBinary check first.
        assertArrayEquals("GCAM".toByteArray(), bin.copyOf(4))
        assertEquals(f, SensorMessage.decodeCameraBinary(bin))
        // Losing one byte, or changing byte 4, makes decoding return null.
        assertNull(SensorMessage.decodeCameraBinary(bin.copyOf(bin.size - 1)))
        assertNull(SensorMessage.decodeCameraBinary(bin.copyOf().also { it[4] = 2 }))
        // A 30-byte prefix is not recognised as a camera frame.
        assertFalse(SensorMessage.isCameraBinary(bin.copyOf(30)))
    }

    @Test
    fun webFrameAdapterMapsTheWebFrame() {
        // This is the web demo's compact frame: short keys, [lat, lng] pairs, and nested objects
        // for the manoeuvre, the remaining distance and time, the destination, the highlight, the
        // banner and the transit countdown.
        val text = """{"p":[40.7,-73.99],"ph":"offroute","t":5,"h":1.5,"s":"lost","u":1,"pr":0.4,"pi":-12,
            "mn":{"type":"turn","modifier":"left","distance":40,"street":"Front St"},"rm":{"meters":900,"seconds":600},
            "d":{"name":"Home","lat":40.701,"lng":-73.99},"hl":{"poi":{"id":"c"},"reason":"SAVED"},
            "po":[{"id":"c","name":"Cafe","lat":40.7005,"lng":-73.99,"category":"food"},{"id":"far","name":"Far","lat":40.8,"lng":-73.99}],
            "b":{"kind":"reroute","title":"NEW ROUTE","subtitle":"GO","age":100},"r":[[40.7,-73.99],[40.701,-73.99]],
            "sub":{"line":"A","countdown":3.0}}"""
        val f = WebFrameAdapter.tryDecode(text)!!
        // "offroute" becomes OFF_ROUTE, and the "turn" and "left" pair becomes LEFT with the text
        // "TURN LEFT".
        assertEquals(NavStatus.OFF_ROUTE, f.status)
        assertEquals(Maneuver(ManeuverType.LEFT, "TURN LEFT"), f.maneuver)
        assertEquals(40.0 to "Front St", f.distanceToTurnM to f.street)
        // The destination blip comes first, then the café about 55 m away; the POI about 11 km
        // north is left out.
        assertEquals(listOf("dest", "c"), f.blips.map { it.id })
        // The highlight is matched to a blip by POI id and takes its reason; the category text
        // "food" maps to FOOD.
        assertTrue(f.blips[1].highlight && f.blips[1].reason == "SAVED" && f.blips[1].category == PoiCategory.FOOD)
        assertEquals(BannerKind.REROUTING to "NEW ROUTE", f.banner.kind to f.banner.text)
        assertEquals(listOf(false, false), listOf(f.signal.hasFix, f.imperial))
        // The second route point is 0.001° north of the first, about 111.2 m ahead in local
        // coordinates.
        assertEquals(111.2, f.routeLocalM[1].y, 0.1)
        // The transit line and countdown are joined by " · ", with 3.0 written as 3.
        assertEquals("A · 3", f.hint)
        assertEquals(600L to 900.0, f.destEtaSec to f.destDistM)
        // Without a position the text is not a web frame, so the result is null. A position array
        // with only one number still decodes.
        assertNull(WebFrameAdapter.tryDecode("""{"type":"frame"}"""))
        assertEquals(NavStatus.NAVIGATING, WebFrameAdapter.tryDecode("""{"p":[40.7],"ph":"navigating"}""")?.status)
    }
}
