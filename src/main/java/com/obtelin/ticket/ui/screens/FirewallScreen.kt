/*
 * Shows the router's firewall state and edits its address list. Filter rules and address-list
 * entries come from the router repository as lists of string maps and are held in local Compose
 * state. Every change runs in the composition's coroutine scope and, on success, calls reload,
 * which fetches both tables again, so the list on screen only changes by refetching. Any failed
 * call writes its message into the one shared error field shown at the top.
 */
package com.obtelin.ticket.ui.screens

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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Table paths passed to listTable; each row comes back as a map of field names to string values.
 */
private const val FILTER_PATH = "/ip/firewall/filter"
private const val ADDRLIST_PATH = "/ip/firewall/address-list"

@Composable
fun FirewallScreen() {
    val repo: RouterRepository = koinInject()
    val scope = rememberCoroutineScope()
    // The rules are counted here and listed by FirewallCardContent, while addrList rows are read
    // through the ".id", "address" and "list" keys.
    val rulesState = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    var rules by rulesState
    val addrListState = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    var addrList by addrListState
    val newListState = remember { mutableStateOf("") }
    var newList by newListState
    val newAddrState = remember { mutableStateOf("") }
    var newAddr by newAddrState
    // error and message are set separately; reload clears error and nothing shown here clears
    // message, so both can stay on screen at once.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState

    // Loads filter rules and then the address list in the screen's coroutine scope.
    fun reload() = reload(scope, repo, rulesState, errorState, addrListState)

    // The Unit key runs the first load once, when the screen enters composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)
    ) {
        JpScreenHeader(Strings.firewall)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        message?.let { Text(it, color = ObteLinColors.success) }

        JpCard {
            JpSectionHeader(Strings.rules)
            // Shows the row count of the filter table only; the rules are listed in the card below.
            Text("${rules.size}", style = MaterialTheme.typography.bodyMedium)
        }

        // The rules, each with its switch, and the card's own reload button.
        JpCard { FirewallCardContent(scope, repo, rulesState, errorState, addrListState)(this) }

        JpCard {
            JpSectionHeader(Strings.addressList)
            OutlinedTextField(
                value = newList,
                onValueChange = { newList = it },
                label = { Text(Strings.listName) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium
            )
            OutlinedTextField(
                value = newAddr,
                onValueChange = { newAddr = it },
                label = { Text("192.168.1.10") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium
            )
            // isNotBlank rejects empty or all-space input; the values are trimmed before they are
            // sent.
            JpPrimaryButton(
                label = Strings.addAddress,
                enabled = newList.isNotBlank() && newAddr.isNotBlank(),
                onClick = {
                    scope.launch {
                        addFirewallAddressRule(repo, newListState, newAddrState, messageState, scope, rulesState, errorState, addrListState)
                    }
                }
            )
            addrList.forEach { entry ->
                // Entries without an id cannot be removed and are not shown.
                val id = entry[".id"] ?: return@forEach
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = ObteLinSpacing.xxs),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(entry["address"] ?: "", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                        Text(entry["list"] ?: "", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    TextButton(onClick = {
                        scope.launch {
                            // id is captured per row, so each button removes its own entry; the
                            // row goes away only once reload refetches the table.
                            removeFirewallAddressRow(repo, id, scope, rulesState, errorState, addrListState)
                        }
                    }) { Text("×") }
                }
            }
        }
    }
}

/**
 * Loads filter rules and then the address list. Both fetches run one after another in a single
 * coroutine, so the second runs even if the first failed, and its failure overwrites the first
 * one's error text.
 */
internal fun reload(
    scope: CoroutineScope,
    repository: RouterRepository,
    rules: MutableState<List<Map<String, String>>>,
    error: MutableState<String?>,
    addrList: MutableState<List<Map<String, String>>>,
) {
    scope.launch {
        error.value = null
        repository.listTable(FILTER_PATH).onSuccess { rules.value = it }.onFailure { error.value = it.message }
        repository.listTable(ADDRLIST_PATH).onSuccess { addrList.value = it }.onFailure { error.value = it.message }
    }
}
