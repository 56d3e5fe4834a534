// Host stand-in: under Robolectric no system quick-settings service is bound to a tile, and its
// TileService shadow lacks the PendingIntent form of startActivityAndCollapse (Android 14+), whose
// real code calls that missing service. This shadow does what the system does with the request:
// it sends the PendingIntent, which starts the activity (there is no panel to collapse).
package com.jalroren.stubs

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(TileService::class)
class ShadowQsTileService {

    @Implementation(minSdk = 34)
    fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
