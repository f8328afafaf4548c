package com.velmetor.shared.proto

/** Protocol constants: WebSocket port, NSD service type and version. */
object GlanceProto {
    /**
     * Every side that advertises or connects must use the same port and service type.
     */
    const val WS_PORT = 8765
    const val NSD_SERVICE_TYPE = "_glance._tcp."
    const val VERSION = 1
}
