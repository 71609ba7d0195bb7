/*
 * Header row for the portal-free screen, with a bilingual title, a subtitle and a refresh button
 * that launches reload in the caller's coroutine scope. The screen's loading, status and message
 * states go straight to reload, so the header keeps no state of its own.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.BypassHeaderItem(
    scope: kotlinx.coroutines.CoroutineScope,
    svc: BypassService,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    status: androidx.compose.runtime.MutableState<BypassService.Status?>,
    message: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
) {
    // The button reads loading.value, so it recomposes and becomes clickable again once reload
    // sets loading back to false.
    JpScreenHeader(Strings.tr("Sans portail", "Portal-free"),
        subtitle = Strings.tr(
            "Routeurs, antennes et ports qui ne demandent jamais le portail, dans le même hotspot.",
            "Routers and ports that never see the portal."),
        trailing = {
            // Refresh button, disabled while a reload is running
            TextButton(onClick = { scope.launch { reload(svc, loading, status, message) } }, enabled = !loading.value) { Text(Strings.tr("Rafraîchir","Refresh")) }
        })
}
