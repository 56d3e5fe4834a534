/*
 * Models the account screen as one of four states: idle, activating, active with a code and
 * optional subscription, or failed.
 */
package com.jalroren.vpn.viewmodel

import com.jalroren.vpn.data.ActivationCode
import com.jalroren.vpn.data.Subscription

sealed interface AccountUiState {
    data object Idle : AccountUiState
    data object Activating : AccountUiState
    data class Active(val code: ActivationCode, val subscription: Subscription?) : AccountUiState
    data class Error(val message: String) : AccountUiState
}
