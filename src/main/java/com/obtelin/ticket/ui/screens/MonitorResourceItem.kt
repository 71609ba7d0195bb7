/*
 * Emits the resource card and an error line for one lazy-list item, reading both from caller-owned
 * MutableState so the item recomposes whenever either value changes. The states are passed on
 * untouched to MonitorResourceCardContent, which uses them for reloading and reboot confirmation.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope

/**
 * List item showing the router resource card when a resource is loaded, followed by the
 * current error message, if any.
 */
@Composable
internal fun LazyItemScope.MonitorResourceItem(
    resourceState: MutableState<SystemResource?>,
    scope: CoroutineScope,
    repository: RouterRepository,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    devicesState: MutableState<List<NetDevice>>,
    confirmRebootState: MutableState<Boolean>
) {
    // A null resource emits no card at all, so until one is loaded only the error text can appear.
    resourceState.value?.let { res ->
        JpCard(
            containerColor = ObteLinColors.surfaceElevated
        ) {
            MonitorResourceCardContent(
                resource = res,
                scope = scope,
                repository = repository,
                loading = loadingState,
                error = errorState,
                devices = devicesState,
                confirmReboot = confirmRebootState
            )
        }
    }
    // Shown independently of the resource, so an error still appears with no resource loaded, and
    // it sits below the card when both exist.
    errorState.value?.let { msg ->
        Text(text = msg, color = MaterialTheme.colorScheme.error)
    }
}
