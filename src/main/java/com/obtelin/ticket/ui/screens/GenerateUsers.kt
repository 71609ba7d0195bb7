/*
 * Runs bulk account creation through the service while publishing a progress fraction from 0 to 1.
 * It then stores the created pairs and a success or failure message, and finally refreshes every
 * list state through reload. Progress is non-null only while generation runs.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.usermanager.UserManagerService
import com.obtelin.ticket.ui.i18n.Strings
import kotlin.Pair

/** Génère [n] comptes en suivant la progression, puis recharge les données. */
internal suspend fun generateUsers(
    progress: MutableState<Float?>,
    svc: UserManagerService,
    flavor: UserManagerService.Flavor,
    n: Int,
    prefixS: MutableState<String>,
    lengthS: MutableState<String>,
    sameS: MutableState<Boolean>,
    profS: MutableState<String>,
    generated: MutableState<List<Pair<String, String>>>,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    status: MutableState<UserManagerService.Status?>,
    users: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    sessions: MutableState<List<Map<String, String>>>,
    limits: MutableState<List<Map<String, String>>>,
    prof_limits: MutableState<List<Map<String, String>>>,
    user_profiles: MutableState<List<Map<String, String>>>,
) {
    progress.value = 0f
    // Any exception from generate is caught here, so the progress reset and reload below still
    // run.
    val res = runCatching {
        // Unparseable length text falls back to 6, so "" or "x" gives 6, and a blank profile
        // becomes null. The callback turns the done count into a fraction, so 4 done of 10 gives
        // 0.4.
        svc.generate(
            flavor, n,
            prefixS.value,
            lengthS.value.toIntOrNull() ?: 6,
            sameS.value,
            profS.value.ifBlank { null },
            1,
        ) { done -> progress.value = done.toFloat() / n }
    }
    if (res.isSuccess) {
        val list = res.getOrThrow()
        generated.value = list
        message.value = true to Strings.tr("${list.size} compte(s) générés.", "Generated.")
    }
    res.onFailure { message.value = false to (it.message ?: "Échec") }
    progress.value = null
    reload(svc, loading, status, users, profiles, sessions,
                    limits, prof_limits, user_profiles)
}
