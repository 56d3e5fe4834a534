package com.jalroren.vpn.diagnostics

/**
 * Throttles automatic log uploads: one normal claim per [THROTTLE_MS], and a crash claim of its
 * own so a crash is still reported right after a normal upload.
 *
 * Callers take their timestamp before claiming and pass it to [releaseIfMatches] when they give
 * up before sending, so only the claim made by that same call is handed back.
 */
object AutoUploadGate {

    private const val THROTTLE_MS = 10 * 60_000L

    /** Time of the normal claim in force, 0 when none. */
    private var claimedAtMs = 0L
    /** The claim in force before it, restored when it is released. */
    private var previousClaimMs = 0L
    private var crashClaimedAtMs = 0L

    @Synchronized
    fun tryClaim(): Boolean {
        val now = System.currentTimeMillis()
        if (claimedAtMs != 0L && now - claimedAtMs < THROTTLE_MS) return false
        previousClaimMs = claimedAtMs
        claimedAtMs = now
        return true
    }

    @Synchronized
    fun tryClaimCrash(): Boolean {
        val now = System.currentTimeMillis()
        if (crashClaimedAtMs != 0L && now - crashClaimedAtMs < THROTTLE_MS) return false
        crashClaimedAtMs = now
        return true
    }

    /**
     * The claim in force was made by the call that started at [claimMs] when it lies between the
     * previous claim and itself; an older call's timestamp matches nothing.
     */
    @Synchronized
    fun releaseIfMatches(claimMs: Long) {
        if (claimMs > previousClaimMs && claimMs <= claimedAtMs) {
            claimedAtMs = previousClaimMs
        }
    }
}
