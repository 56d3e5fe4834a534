/*
 * One parsed manifest entry; code is compared with the installed version.
 */
package com.jalroren.vpn.data

data class UpdateInfo(
    val code: Int,
    val name: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val changelog: String,
)
