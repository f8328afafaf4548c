package com.velmetor.shared.model

/** Category of a landmark blip. */
enum class PoiCategory { DESTINATION, SAVED, EVENT, FOOD, STORE, GENERIC }
