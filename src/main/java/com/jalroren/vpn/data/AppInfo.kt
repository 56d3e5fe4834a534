/*
 * Describes one app by package name and label, with system and excluded flags that default to
 * false.
 */
package com.jalroren.vpn.data

data class AppInfo(val packageName: String, val label: String, val isSystem: Boolean = false, val isExcluded: Boolean = false)
