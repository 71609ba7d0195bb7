/*
 * The single activity registers itself in AndroidRuntime as the current activity, asks for missing
 * runtime permissions and renders the Compose App. Registration happens first in onCreate and is
 * refreshed in onResume. It is cleared in onDestroy only while it still points at this instance,
 * so tearing down an older activity never drops a newer one. Each setup step is wrapped in its own
 * try, so a failure there does not stop the UI from being shown.
 */
package com.obtelin.ticket

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.obtelin.ticket.platform.AndroidRuntime

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Register BEFORE super/render so the first screens can attach to it.
        AndroidRuntime.currentActivity = this

        // Each step is guarded: a single defect here must NOT crash the whole app.
        try { enableEdgeToEdge() } catch (t: Throwable) { Log.w("ObteLin", "enableEdgeToEdge skipped", t) }
        try {
            // Runtime permissions — on Android 13+/12+ they must be GRANTED at
            // runtime to show notifications / connect over Bluetooth.
            val needed = buildList {
                // POST_NOTIFICATIONS is only requested from API 33 and BLUETOOTH_CONNECT from API
                // 31, so older devices end up with an empty list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) add(Manifest.permission.POST_NOTIFICATIONS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                ) add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            // The system dialog is only requested when at least one permission is still missing;
            // the request code is 1001.
            if (needed.isNotEmpty()) requestPermissions(needed.toTypedArray(), 1001)
        } catch (t: Throwable) { /* permission prompt is non-critical */ }

        super.onCreate(savedInstanceState)
        setContent { App() }
    }

    override fun onResume() {
        super.onResume()
        // Keep the latest resumed activity.
        AndroidRuntime.currentActivity = this
    }

    override fun onDestroy() {
        if (AndroidRuntime.currentActivity === this) AndroidRuntime.currentActivity = null
        super.onDestroy()
    }
}
