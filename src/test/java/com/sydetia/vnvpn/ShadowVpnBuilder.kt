package com.sydetia.vnvpn

import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * The host's part of VpnService.Builder, which Robolectric lacks: its String overloads need
 * libcore, and establish() gives no tun. Records what the app asks for and hands back one end of a
 * pipe as the tun.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var real: VpnService.Builder

    companion object {
        /** Every request made of any builder, e.g. "route 0.0.0.0/0" or "disallow com.example". */
        val calls = java.util.Collections.synchronizedList(mutableListOf<String>())
    }

    private fun record(call: String): VpnService.Builder {
        calls += call
        return real
    }

    @Implementation fun addAddress(address: String, prefixLength: Int) = record("address $address/$prefixLength")
    @Implementation fun addRoute(address: String, prefixLength: Int) = record("route $address/$prefixLength")
    @Implementation fun excludeRoute(prefix: IpPrefix) = record("exclude $prefix")
    @Implementation fun addDnsServer(address: String) = record("dns $address")
    @Implementation fun addAllowedApplication(packageName: String) = record("allow $packageName")
    @Implementation fun addDisallowedApplication(packageName: String) = record("disallow $packageName")

    @Implementation
    fun establish(): ParcelFileDescriptor {
        calls += "establish"
        return ParcelFileDescriptor.createPipe()[0]
    }
}

/** The tun's descriptor: detachFd() needs libcore under Robolectric, so it hands over the fd here. */
@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = getFd()
}
