package com.jalroren.vpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainActivity : ComponentActivity() {

    companion object {
        const val EXTRA_AUTOCONNECT_FROM_TILE = "autoconnect_from_tile"
    }

    /**
     * Stays true until consumeTileAutoConnect resets it, and a StateFlow replays its current
     * value, so a collector must reset it after acting or every new collector sees the request
     * again.
     */
    private val _tileAutoConnect = MutableStateFlow(false)
    val tileAutoConnect: StateFlow<Boolean> = _tileAutoConnect.asStateFlow()

    fun consumeTileAutoConnect() { _tileAutoConnect.value = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Only an explicit true extra sets the flag. A missing extra or a null intent leaves it
        // false.
        if (intent?.getBooleanExtra(EXTRA_AUTOCONNECT_FROM_TILE, false) == true) {
            _tileAutoConnect.value = true
            android.util.Log.i("MainActivity", "onCreate: launched from QSTile auto-connect")
        }

        setContent {
            JalrorenVpnTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val vm: MainViewModel = viewModel()
                    AppNavHost(vm = vm)
                }
            }
        }
    }

    /** Flags a tile-triggered auto-connect when the running activity receives a new intent. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_AUTOCONNECT_FROM_TILE, false)) {
            _tileAutoConnect.value = true
            android.util.Log.i("MainActivity", "onNewIntent: QSTile auto-connect")
        }
    }

    fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val pkg = packageName
        // Returns early when already exempt, so the system settings prompt is shown only when
        // needed.
        if (pm.isIgnoringBatteryOptimizations(pkg)) {
            android.util.Log.i("MainActivity", "Battery optimization already disabled for $pkg")
            return
        }
        // A failing startActivity is logged and swallowed, so the caller continues without the
        // exemption.
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // The request action targets the app named by this package URI.
                data = Uri.parse("package:$pkg")
            }
            startActivity(intent)
            android.util.Log.i("MainActivity", "Launched ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
        } catch (e: Exception) {
            android.util.Log.w("MainActivity", "battery optimization request failed", e)
        }
    }
}
