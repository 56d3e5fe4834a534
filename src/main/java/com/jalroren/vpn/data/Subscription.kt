/*
 * Holds subscription terms and usage, and checks expiry against the current clock.
 */
package com.jalroren.vpn.data

import java.time.Instant

data class Subscription(
    val tariffName: String,
    val expiresAt: Instant?,
    val deviceLimit: Int,
    val trafficLimitGb: Int,
    val trafficUsedGb: Double,
    val isTrial: Boolean,
) {
    /**
     * A null expiry counts as not expired.
     */
    val isExpired: Boolean get() = expiresAt?.isBefore(Instant.now()) ?: false
}
