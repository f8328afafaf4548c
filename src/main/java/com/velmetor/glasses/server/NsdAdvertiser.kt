/*
 * Registers the glasses server as a DNS-SD service through Android's NsdManager and keeps at most
 * one registration listener. advertise drops any earlier registration, builds the service info and
 * reports success or failure through onResult, either at once or from the listener's callbacks.
 * unregister releases the held listener.
 */
package com.velmetor.glasses.server

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.velmetor.shared.proto.GlanceProto

/**
 *  Advertises the glasses server over NSD so a phone can find it without an IP.
 */
class NsdAdvertiser(context: Context) {

    private val tag = "NsdAdvertiser"
    /**
     * Null when the system service is missing, so advertise reports false at once.
     */
    private val nsd: NsdManager? = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
    private var listener: NsdManager.RegistrationListener? = null

    fun advertise(port: Int, onResult: (Boolean) -> Unit) {
        val mgr = nsd ?: run {
            Log.w(tag, "NsdManager unavailable")
            onResult(false)
            return
        }
        // Drops any earlier registration first, so that a repeated advertise leaves one
        // registration behind.
        unregister()

        val info = NsdServiceInfo().apply {
            serviceName = "Glance-Glasses"
            serviceType = GlanceProto.NSD_SERVICE_TYPE
            this.port = port
            setAttribute("app", "glance")
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(si: NsdServiceInfo) {
                Log.i(tag, "registered ${si.serviceName} :$port")
                onResult(true)
            }
            override fun onRegistrationFailed(si: NsdServiceInfo, errorCode: Int) {
                Log.w(tag, "registration failed: $errorCode")
                onResult(false)
            }
            override fun onServiceUnregistered(si: NsdServiceInfo) {}
            override fun onUnregistrationFailed(si: NsdServiceInfo, errorCode: Int) {}
        }
        // Stored before registering so unregister can release it; cleared again if registerService
        // throws.
        listener = l
        try {
            mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (e: Exception) {
            Log.w(tag, "registerService: ${e.message}")
            listener = null
            onResult(false)
        }
    }

    fun unregister() {
        // Clearing the field before the call makes a second unregister a no-op.
        val l = listener ?: return
        listener = null
        try {
            nsd?.unregisterService(l)
        } catch (e: Exception) {
            Log.w(tag, "unregister: ${e.message}")
        }
    }
}
