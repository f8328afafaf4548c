/*
 * Parses a full OSRM route service response into a NavRoute, reading only the first route and
 * concatenating the steps of all its legs in leg order.
 */
package com.velmetor.shared.nav

import com.velmetor.shared.json.JVal
import com.velmetor.shared.json.asArr
import com.velmetor.shared.json.asNum
import com.velmetor.shared.json.asObj
import com.velmetor.shared.json.asStr
import com.velmetor.shared.model.GeoPoint

object OsrmJson {
    /** OSRM route response JSON → NavRoute, using the first route. */
    fun parseResponse(root: JVal, destName: String, dest: GeoPoint): NavRoute? {
        val o = asObj(root) ?: return null
        // Any code other than exactly Ok, including a missing one, yields null.
        if (asStr(o["code"]) != "Ok") return null
        val route = asArr(o["routes"])?.items?.firstOrNull()?.let { asObj(it) } ?: return null
        // The geometry must be an object holding a coordinates array; any other geometry form
        // makes the whole parse return null.
        val coords = asArr(asObj(route["geometry"])?.get("coordinates"))?.items ?: return null
        val pts = coords.mapNotNull { NavRoute.lngLat(it) }
        if (pts.size < 2) return null
        val steps = buildList {
            asArr(route["legs"])?.items?.forEach { lv ->
                asArr(asObj(lv)?.get("steps"))?.items?.forEach { sv ->
                    val so = asObj(sv) ?: return@forEach
                    // Location and type come from the nested maneuver object while the street name
                    // comes from the step itself; steps lacking either are skipped.
                    val m = asObj(so["maneuver"]) ?: return@forEach
                    val loc = NavRoute.lngLat(m["location"]) ?: return@forEach
                    add(RouteStep(
                        location = loc,
                        type = NavRoute.osrmManeuver(asStr(m["type"]) ?: "", asStr(m["modifier"])),
                        street = asStr(so["name"]) ?: "",
                    ))
                }
            }
        }
        // The caller's dest is used as given, not the last polyline point.
        return NavRoute(pts, steps, destName, dest, asNum(route["duration"]))
    }
}
