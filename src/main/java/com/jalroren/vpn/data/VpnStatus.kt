/*
 * Each connection status carries the Russian text that its label property returns.
 */
package com.jalroren.vpn.data

enum class VpnStatus(val label: String) {
    Disconnected("Отключён"),
    Connecting("Подключение…"),
    Connected("Подключён"),
    Disconnecting("Отключение…"),
    Reconnecting("Восстановление…"),
    Error("Ошибка")
}
