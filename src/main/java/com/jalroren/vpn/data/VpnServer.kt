/*
 * Models one VPN server as an immutable value, with a companion holding two fixed values: a single
 * unavailable placeholder entry, and a sample list of six country servers.
 */
package com.jalroren.vpn.data

data class VpnServer(
    val id: String,
    val name: String,
    val country: String,
    val emoji: String = "",
    val host: String = "",
    val port: Int = 443,
    val isAvailable: Boolean = true,
    val label: String? = null,
) {
    companion object {
        /**
         * The placeholder is the only entry with port 0, isAvailable false and id "none"; its name
         * asks the user to activate a subscription.
         */
        val Placeholder = VpnServer(
            id = "none",
            name = "Активируйте подписку",
            country = "",
            emoji = "",
            host = "",
            port = 0,
            isAvailable = false
        )

        /**
         * Each sample entry keeps the default port 443 and isAvailable true, and only the "hu"
         * entry sets a label.
         */
        val DefaultMock = listOf(
            VpnServer("fl", "Финляндия", "FI", "🇫🇮", "203.0.113.1"),
            VpnServer("us", "США", "US", "🇺🇸", "203.0.113.2"),
            VpnServer("ch", "Швейцария", "CH", "🇨🇭", "203.0.113.3"),
            VpnServer("kz", "Казахстан", "KZ", "🇰🇿", "203.0.113.4"),
            VpnServer("hu", "Венгрия", "HU", "🇭🇺", "203.0.113.5", label = "Быстрый"),
            VpnServer("sr", "Сербия", "RS", "🇷🇸", "203.0.113.6"),
        )
    }
}
