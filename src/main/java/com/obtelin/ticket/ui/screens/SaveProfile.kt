/*
 * Builds a hotspot user profile from the form's state, saves it through the repository, and then
 * either confirms, clears the form and reloads the lists, or reports the failure message.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

internal fun saveProfileBlock(
    repo: RouterRepository,
    editId: androidx.compose.runtime.MutableState<String>,
    name: androidx.compose.runtime.MutableState<String>,
    rate: androidx.compose.runtime.MutableState<String>,
    shared: androidx.compose.runtime.MutableState<String>,
    session: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String?>,
    scope: CoroutineScope,
    profiles: androidx.compose.runtime.MutableState<List<HotspotUserProfile>>,
    error: androidx.compose.runtime.MutableState<String?>,
    counts: androidx.compose.runtime.MutableState<Map<String, Int>>,
): suspend () -> Unit = {
    // Name, rate limit and session hint are trimmed, but shared users is only defaulted: "  "
    // becomes "1", while " 2" is kept as " 2".
    val p =
        HotspotUserProfile(
            id = editId.value,
            name = name.value.trim(),
            rateLimit = rate.value.trim(),
            sharedUsers = shared.value.ifBlank { "1" },
            sessionTimeout = session.value.trim(),
        )
    repo.saveUserProfile(p)
        .onSuccess {
            // The message uses p.name, which was captured before the form is cleared on the next
            // line.
            message.value = "${Strings.save}: ${p.name}"
            clearForm(editId, name, rate, shared, session)
            // Reloading runs only after a successful save, so a failure leaves the form and lists
            // as they were.
            reload(scope, repo, profiles, error, counts)
        }
        .onFailure { error.value = it.message }
}
