/*
 * Stores a pending update as its JSON text, or deletes the key entirely when given null.
 */
package com.jalroren.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

/** @see [PreferencesRepository.setPendingUpdate] */
internal fun MutablePreferences.setPendingUpdate(update: PendingUpdate?) {
    if (update == null) remove(PreferencesRepository.KEY_PENDING_UPDATE)
    else this[PreferencesRepository.KEY_PENDING_UPDATE] = update.toJson()
}
