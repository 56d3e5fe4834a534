package com.jalroren.vpn.data

import com.jalroren.vpn.BuildConfig

/**
 * Built from BuildConfig, so it does not follow the installed package version.
 */
object BuildVersion { val header: String = "${BuildConfig.VERSION_CODE}/${BuildConfig.VERSION_NAME}" }
