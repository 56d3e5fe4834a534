/*
 * Holds a mark time in epoch milliseconds and an attempt count, both required at construction.
 */
package com.jalroren.vpn.data

data class BadNetworkRecord(val markEpochMs: Long, val attempts: Int)
