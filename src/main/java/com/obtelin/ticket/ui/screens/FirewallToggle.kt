/*
 * Writes one firewall filter row's disabled field through the repository, then hands the shared
 * list and error states to reload on success or puts the failure message into the error state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.CoroutineScope

// Enables or disables a firewall filter rule; reloads the lists on success, shows the error otherwise.
internal suspend fun setRuleEnabled(repository: RouterRepository, id: String, enable: Boolean, scope: CoroutineScope, rules: MutableState<List<Map<String, String>>>, error: MutableState<String?>, addrList: MutableState<List<Map<String, String>>>) {
    // The field holds the opposite of enable, so enable=true writes "no" and enable=false writes
    // "yes".
    repository.setRow("/ip/firewall/filter", id, mapOf("disabled" to if (enable) "no" else "yes"))
        .onSuccess { reload(scope, repository, rules, error, addrList) }
        .onFailure { error.value = it.message }
}
