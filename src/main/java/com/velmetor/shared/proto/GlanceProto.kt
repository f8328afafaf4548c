package com.velmetor.shared.proto

/** Константы протокола: порт WebSocket, тип NSD-сервиса и версия. */
object GlanceProto {
    /**
     * Every side that advertises or connects must use the same port and service type.
     */
    const val WS_PORT = 8765
    const val NSD_SERVICE_TYPE = "_glance._tcp."
    const val VERSION = 1
}
