/*
 * Holds an immutable snapshot of the connection: status, server, duration, speeds, traffic and an
 * optional error. The convenience flags derive from status on every read, so they always match it.
 */
package com.jalroren.vpn.data

import kotlin.time.Duration

data class VpnState(
    val status: VpnStatus = VpnStatus.Disconnected,
    val serverName: String? = null,
    val serverCountry: String? = null,
    val connectedDuration: Duration = Duration.ZERO,
    val uploadSpeed: Long = 0,
    val downloadSpeed: Long = 0,
    val totalTraffic: Long = 0,
    val errorMessage: String? = null,
) {
    val isConnected: Boolean get() = status == VpnStatus.Connected
    /**
     * Only these three statuses count as transitioning; Disconnected, Connected and Error do not.
     */
    val isTransitioning: Boolean get() = status in listOf(
        VpnStatus.Connecting,
        VpnStatus.Disconnecting,
        VpnStatus.Reconnecting,
    )
    val isReconnecting: Boolean get() = status == VpnStatus.Reconnecting
}
