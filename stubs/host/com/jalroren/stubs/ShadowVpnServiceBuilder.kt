// Host stand-in: Robolectric has no working VpnService.Builder (its String overloads need
// Android-only InetAddress methods, addDisallowedApplication needs system services and
// establish() returns null). This shadow lets the service's real Builder chain run: it parses the
// literals, checks packages against the package manager, records the interface and hands out a
// descriptor of a plain file standing for the tun device.
package com.jalroren.stubs

import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    /** What one establish() call built; [tunFile] is the file behind its [descriptor]. */
    data class Interface(
        val addresses: List<String>,
        val routes: List<String>,
        val excludedRoutes: List<String>,
        val dnsServers: List<String>,
        val mtu: Int,
        val disallowedApps: List<String>,
        val tunFile: File,
        val descriptor: ParcelFileDescriptor,
    )

    @field:RealObject
    private lateinit var real: VpnService.Builder

    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val excludedRoutes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()
    private var mtu = 0

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        require(mtu > 0) { "Bad mtu" }
        this.mtu = mtu
        return real
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "${literal(address, prefixLength).hostAddress}/$prefixLength"
        return real
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "${literal(address, prefixLength).hostAddress}/$prefixLength"
        return real
    }

    @Implementation(minSdk = 33)
    fun excludeRoute(prefix: IpPrefix): VpnService.Builder {
        excludedRoutes += prefix.toString()
        return real
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += literal(address, 0).hostAddress!!
        return real
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        // Throws NameNotFoundException for a package that is not installed, as on a device.
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
        return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        last = Interface(
            addresses.toList(), routes.toList(), excludedRoutes.toList(), dnsServers.toList(), mtu, disallowed.toList(), file, descriptor,
        )
        return descriptor
    }

    // Only numeric addresses, as VpnService.Builder accepts; no name is ever looked up.
    private fun literal(address: String, prefixLength: Int): InetAddress {
        require(Regex("^[0-9.]+$").matches(address) || Regex("^[0-9a-fA-F:.]*:[0-9a-fA-F:.]*$").matches(address)) {
            "Bad address: $address"
        }
        val ip = InetAddress.getByName(address)
        require(prefixLength in 0..ip.address.size * 8) { "Bad prefix length $prefixLength" }
        return ip
    }

    companion object {
        /** The interface the last establish() built, or null. */
        @JvmStatic
        var last: Interface? = null
    }
}
