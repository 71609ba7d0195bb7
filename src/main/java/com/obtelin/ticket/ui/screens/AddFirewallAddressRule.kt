/*
 * Adds an address to a firewall address list from two text inputs. On success it clears the
 * address, shows a success message and reloads; on failure the error text is shown.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

internal suspend fun addFirewallAddressRule(
    repository: RouterRepository,
    newList: MutableState<String>,
    newAddr: MutableState<String>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    rules: MutableState<List<Map<String, String>>>,
    error: MutableState<String?>,
    addrList: MutableState<List<Map<String, String>>>,
) {
    repository.addRow("/ip/firewall/address-list", mapOf("list" to newList.value.trim(), "address" to newAddr.value.trim()))
        .onSuccess {
            // Only the address field is cleared, so the list name stays filled in for the next
            // entry.
            newAddr.value = ""
            message.value = Strings.applied
            reload(scope, repository, rules, error, addrList)
        }.onFailure { error.value = it.message }
}
