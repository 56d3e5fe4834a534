/*
 * Suspending helper that stores a skipped update version code in the preferences.
 */
package com.jalroren.vpn

import com.jalroren.vpn.data.PreferencesRepository

private suspend fun saveSkippedVersion(prefs: PreferencesRepository, skipped: Int) {
    prefs.setSkippedVersionCode(skipped)
}
