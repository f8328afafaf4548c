/*
 * A maneuver point on a route, its kind and street name.
 */
package com.velmetor.shared.nav

import com.velmetor.shared.model.GeoPoint
import com.velmetor.shared.model.ManeuverType

data class RouteStep(val location: GeoPoint, val type: ManeuverType, val street: String)
