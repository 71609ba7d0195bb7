/*
 * Deletes one profile through the repository, then reloads the shared list and counts on success
 * or records the failure message in the error state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotUserProfile

import kotlinx.coroutines.CoroutineScope

/** Supprime le profil puis recharge la liste ; en cas d'échec, le message d'erreur est affiché. */
internal suspend fun handleProfileAction(
    repo: RouterRepository,
    profile: HotspotUserProfile,
    scope: CoroutineScope,
    profiles: MutableState<List<HotspotUserProfile>>,
    error: MutableState<String?>,
    counts: MutableState<Map<String, Int>>,
) {
    // Reloading happens only on success, and the failure message may be null.
    repo.deleteUserProfile(profile.id)
        .onSuccess { reload(scope, repo, profiles, error, counts) }
        .onFailure { error.writeError(it.message) }
}
