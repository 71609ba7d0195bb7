/*
 * Router quota notice shown on the router screens and the dashboard: when the saved routers reach
 * the number the cloud session allows, a banner states the count and the limit, with a link to the
 * subscription.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpBanner
import com.obtelin.ticket.ui.i18n.Strings
import org.koin.compose.koinInject

/** Nothing is shown while another router may still be added (or the allowance is unlimited). */
@Composable
fun RouterQuotaBanner(onOpenSubscription: () -> Unit) {
    val repo: RouterRepository = koinInject()
    val session: CloudSession = koinInject()
    val count = repo.listRouters().size
    if (session.canAddRouter(count)) return
    JpBanner(Strings.routerLimitModal(count, session.allowedRouters()), danger = true)
    TextButton(onClick = onOpenSubscription) { Text(Strings.subscription) }
}
