package com.jalroren.vpn.data

/**
 * Literal value, so it does not follow the installed package version.
 */
object BuildVersion { val header: String = "160/0.2.4" }
