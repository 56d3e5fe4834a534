package com.jalroren.vpn.ui.screens

/**
 * Состояние диалога: скрыт или показан со списком найденных пакетов.
 */
sealed interface DialogState {
    /**
     * Singleton; data object gives it a readable toString.
     */
    data object Hidden : DialogState

    /**
     * Data class, so states with equal lists compare equal.
     */
    data class Found(
        val packages: List<String>,
        val sampleLabels: List<String>,
    ) : DialogState
}
