/*
 * Navigation states a HudFrame reports in its status field, which defaults to IDLE.
 */
package com.velmetor.shared.model

enum class NavStatus { IDLE, NAVIGATING, OFF_ROUTE, REROUTING, SIGNAL_LOST, ARRIVED }
