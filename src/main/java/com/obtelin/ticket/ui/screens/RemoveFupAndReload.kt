/*
 * Removes the FUP through FupService and stores the outcome as a message the screen can show. It
 * then calls reload with the same state holders, whether or not the removal worked.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.fup.SiteFilterService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

/**
 * The message pairs a success flag with its text, for example true with the removal notice, or
 * false with the error text.
 */
internal suspend fun removeFupAndReload(
    fupService: FupService,
    message: MutableState<Pair<Boolean, String>?>,
    repository: RouterRepository,
    siteFilterService: SiteFilterService,
    loading: MutableState<Boolean>,
    profiles: MutableState<List<String>>,
    status: MutableState<FupService.Status>,
    thresholds: SnapshotStateMap<String, String>,
    down: MutableState<String>,
    up: MutableState<String>,
    filters: MutableState<Map<String, SiteFilterService.ProfileFilter>>,
    selected: MutableState<String>,
    cats: MutableState<Set<String>>,
    custom: MutableState<String>
) {
    // remove returns a Result, so exactly one of the two branches runs; a failure without a
    // message gives false and an empty string.
    fupService.remove()
        .onSuccess { message.value = true to Strings.tr("FUP retiré : tous les clients retrouvent leur débit.", "FUP removed.") }
        .onFailure { message.value = false to (it.message ?: "") }
    // This runs after both outcomes, so a failed removal still refreshes the state, and it only
    // starts once remove has returned.
    reload(repository, fupService, siteFilterService, loading, profiles, status, thresholds, down, up, filters, selected, cats, custom)
}
