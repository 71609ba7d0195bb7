/*
 * Removes one address-list row by id and reloads the shown lists on success; on failure the
 * exception message goes into the error state and nothing reloads.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun removeFirewallAddressRow(
    repository: RouterRepository,
    id: String,
    scope: CoroutineScope,
    rules: MutableState<List<Map<String, String>>>,
    error: MutableState<String?>,
    addrList: MutableState<List<Map<String, String>>>,
) {
    repository.removeRow("/ip/firewall/address-list", id)
        .onSuccess { reload(scope, repository, rules, error, addrList) }
        .onFailure { error.value = it.message }
}
