/*
 * Banner types, with NONE as the no-banner value that BannerState defaults to.
 */
package com.velmetor.shared.model

enum class BannerKind { NONE, ROUTE_STARTED, DESTINATION_REACHED, OFF_ROUTE, REROUTING, SIGNAL_LOST, POI_NEARBY }
