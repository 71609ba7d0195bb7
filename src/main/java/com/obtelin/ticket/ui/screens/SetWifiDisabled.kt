/*
 * Updates one row under the path in wifiPath with a new disabled value; success triggers reload
 * with the shared state, and failure writes the exception message into error.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository

import kotlinx.coroutines.CoroutineScope

/** Enable/disable a WiFi network by flipping its `disabled` flag ("no"/"yes"). */
internal suspend fun toggleWlan(
    repository: RouterRepository,
    id: String,
    on: Boolean,
    wifiPath: MutableState<String>,
    scope: CoroutineScope,
    wlans: MutableState<List<Map<String, String>>>,
    error: MutableState<String?>,
    secProfiles: MutableState<List<Map<String, String>>>,
) {
    // Passing on = true writes "no" and false writes "yes"; wifiPath is read once, when the call
    // starts.
    repository.setRow(wifiPath.value, id, mapOf("disabled" to if (on) "no" else "yes"))
        .onSuccess { reload(scope, repository, wlans, wifiPath, error, secProfiles) }
        .onFailure { error.value = it.message }
}
