/*
 * What the app does about its own updates when it starts (App(), from the welcome carousel on): it reports this install to
 * the cloud (version, device, router count, signed in or not), then asks whether a newer version
 * is out and, if so, shows the update gate over the app.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.update.AppUpdateInfo
import com.obtelin.ticket.data.update.AppUpdateService
import com.obtelin.ticket.platform.AppUpdateInstaller
import com.obtelin.ticket.ui.screens.AppUpdateGate
import org.koin.compose.koinInject

@Composable
internal fun AppUpdateStart(repo: RouterRepository, cloudSession: CloudSession) {
    val service = koinInject<AppUpdateService>()
    val installer = koinInject<AppUpdateInstaller>()
    var info by remember { mutableStateOf<AppUpdateInfo?>(null) }
    LaunchedEffect(Unit) {
        runCatching { service.ping(repo.listRouters().size, cloudSession.isLoggedIn) }
        info = runCatching { service.check() }.getOrNull()
    }
    info?.let { update ->
        AppUpdateGate(
            info = update,
            installer = installer,
            autoStart = update.forced,
            onSnooze = { service.snooze(update.remote.versionCode) },
            onDismiss = { info = null },
        )
    }
}
