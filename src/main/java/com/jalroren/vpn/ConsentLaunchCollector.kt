/*
 * Adapts an activity result launcher to a flow collector, so each emitted consent intent opens the
 * system dialog at once.
 */
package com.jalroren.vpn

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

import kotlinx.coroutines.flow.FlowCollector

private class ConsentLaunchCollector(
    private val consentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : FlowCollector<Intent> {
    override suspend fun emit(value: Intent) = consentLauncher.launch(value)
}
