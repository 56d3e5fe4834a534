// Stand-in for the AmneziaWG tunnel library, which is native and served by no registry here.
// It keeps only what JalrorenVpnService calls: it holds a tunnel up or down for an interface's
// descriptor and settings, and counts the bytes it reads from that descriptor (packets leaving
// the device). It has no peer, so nothing is sent anywhere and nothing is received.
package org.amnezia.awg

import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object AwgTunnel {

    private class Tunnel(val fd: Int) {
        val txBytes = AtomicLong()
        val rxBytes = AtomicLong()
        @Volatile var up = true
    }

    private val nextHandle = AtomicInteger(0)
    private val tunnels = ConcurrentHashMap<Int, Tunnel>()

    /**
     * Brings a tunnel up on [tunFd] with UAPI-style [settings] (`key=value` lines). Returns its
     * handle, or -1 when the settings lack a private key, a peer key, an endpoint or an allowed IP.
     */
    fun turnOn(ifName: String, tunFd: Int, settings: String): Int {
        val keys = settings.lines().mapNotNull { line -> line.substringBefore('=', "").takeIf { it.isNotEmpty() } }.toSet()
        if (!keys.containsAll(listOf("private_key", "public_key", "endpoint", "allowed_ip"))) return -1
        val tunnel = Tunnel(tunFd)
        val handle = nextHandle.getAndIncrement()
        tunnels[handle] = tunnel
        Thread({ pump(tunnel) }, "awg-$ifName").apply { isDaemon = true }.start()
        return handle
    }

    fun turnOff(handle: Int) {
        tunnels.remove(handle)?.up = false
    }

    /** UAPI-style counters of a running tunnel, or null for an unknown handle. */
    fun getConfig(handle: Int): String? {
        val t = tunnels[handle] ?: return null
        return "rx_bytes=${t.rxBytes.get()}\ntx_bytes=${t.txBytes.get()}\n"
    }

    // Reads whatever the interface hands over until the tunnel goes down.
    private fun pump(t: Tunnel) {
        runCatching {
            FileInputStream("/proc/self/fd/${t.fd}").use { input ->
                val buf = ByteArray(32 * 1024)
                while (t.up) {
                    val n = input.read(buf)
                    if (n > 0) t.txBytes.addAndGet(n.toLong()) else Thread.sleep(100)
                }
            }
        }
    }
}
