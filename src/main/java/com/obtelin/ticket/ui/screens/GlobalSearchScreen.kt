/*
 * Searches tickets, plans and hotspot users from the router with one query string, and shows each
 * non-empty result set in its own card. Every edit of the text field updates the query and
 * launches a coroutine that either clears all results for a blank query or makes sure the router
 * is connected and then fetches all three kinds. Results live in remembered Compose state, capped
 * at 30 per kind. The searched flag separates "nothing typed yet" from "nothing matched". Only
 * client rows are clickable, and they pass the user name to onOpenClient.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.compose.currentKoinScope

@Composable
fun GlobalSearchScreen(onOpenClient: (String) -> Unit = {}) {
    val koin = currentKoinScope()
    // Each repository is resolved once per Koin scope, because remember is keyed on that scope, so
    // recomposition does not look it up again.
    val ticketRepository = remember(koin) { koin.get<TicketRepository>() }
    val planRepository = remember(koin) { koin.get<PlanRepository>() }
    val routerRepository = remember(koin) { koin.get<RouterRepository>() }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var tickets by remember { mutableStateOf<List<Ticket>>(emptyList()) }
    var clients by remember { mutableStateOf<List<HotspotUserInfo>>(emptyList()) }
    var plans by remember { mutableStateOf<List<InternetPlan>>(emptyList()) }
    // Stays false until a non-blank query has finished, so the empty state is hidden on first open
    // and after the field is cleared.
    var searched by remember { mutableStateOf(false) }
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // Live data is preferred; tickets and plans fall back to the local copy, clients to nothing.
    fun search(q: String) {
        searchJob?.cancel()
        searchJob = scope.launch {
            // A query that is empty or only whitespace clears all three lists and returns before
            // any repository is called.
            if (q.isBlank()) {
                tickets = emptyList()
                clients = emptyList()
                plans = emptyList()
                searched = false
                return@launch
            }
            // Runs before the live ticket and plan calls and the router's hotspot user call below.
            routerRepository.ensureConnected()
            // The repository filters tickets by q itself, whether live or local; for example, if
            // the live call fails, listTickets(q) supplies the list, and only its first 30 entries
            // are kept.
            tickets = ticketRepository.listTicketsLive(q).getOrElse { ticketRepository.listTickets(q) }.take(30)
            // Plans come back unfiltered and are matched here, ignoring case, on the name or the
            // router profile name; a null profile name is treated as empty, so the query "day"
            // matches a plan named "1 Day".
            plans = planRepository.listPlansLive().getOrElse { planRepository.listPlans() }
                .filter { it.name.contains(q, ignoreCase = true) || (it.routerProfileName ?: "").contains(q, ignoreCase = true) }
                .take(30)
            // Clients match on name, profile or comment; a failed router call gives an empty list,
            // so the clients card disappears.
            clients = routerRepository.hotspotUsers().getOrElse { emptyList() }
                .filter { it.name.contains(q, ignoreCase = true) || it.profile.contains(q, ignoreCase = true) || it.comment.contains(q, ignoreCase = true) }
                .take(30)
            // Set only after all three lists have been assigned.
            searched = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)
    ) {
        JpScreenHeader(Strings.globalSearch)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; search(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(Strings.globalSearch) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium
        )
        if (tickets.isNotEmpty()) {
            JpCard {
                JpSectionHeader("${Strings.tickets} (${tickets.size})")
                tickets.forEach { ticket ->
                    ResultRow(
                        title = if (ticket.password == ticket.username) ticket.username else "${ticket.username} / ${ticket.password}",
                        subtitle = listOfNotNull(ticket.planName.takeIf { it.isNotBlank() }, ticket.status.name).joinToString("  •  ")
                    )
                }
            }
        }
        if (clients.isNotEmpty()) {
            JpCard {
                JpSectionHeader("${Strings.clients} (${clients.size})")
                clients.forEach { client ->
                    ResultRow(
                        title = client.name,
                        subtitle = listOfNotNull(client.profile.takeIf { it.isNotBlank() }, client.comment.takeIf { it.isNotBlank() }).joinToString("  •  "),
                        onClick = { onOpenClient(client.name) }
                    )
                }
            }
        }
        if (plans.isNotEmpty()) {
            JpCard {
                JpSectionHeader("${Strings.plans} (${plans.size})")
                plans.forEach { plan ->
                    ResultRow(
                        title = plan.name,
                        subtitle = listOfNotNull(plan.routerProfileName, "${plan.price} ${plan.currency}").joinToString("  •  ")
                    )
                }
            }
        }
        // Shown only after a completed non-blank search in which all three lists came back empty.
        if (searched && tickets.isEmpty() && clients.isEmpty() && plans.isEmpty()) {
            JpEmptyState(title = Strings.globalSearch, message = Strings.noData)
        }
    }
}

@Composable
private fun ResultRow(title: String, subtitle: String, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = ObteLinSpacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
            // The second line is left out when the subtitle is blank, for example for a client
            // with an empty profile and comment.
            if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
