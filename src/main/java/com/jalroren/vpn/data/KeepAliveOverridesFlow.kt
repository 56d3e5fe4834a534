package com.jalroren.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps raw DataStore preferences into the parsed keep-alive override map. */
internal class KeepAliveOverridesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        // Cold flow: every collect starts a new upstream collection and parses each emitted
        // snapshot.
        upstream.collect(KeepAliveOverridesCollector(collector))
    }
}
