/*
 * Removes site filtering from one profile when invoked as a plain no-argument callback. It
 * launches a coroutine on the caller's scope, asks the site filter service to clear the profile,
 * then calls reload with the screen's shared state holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.fup.SiteFilterService
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Action qui retire le filtrage de sites d'un profil (extrait de l'écran principal),
// puis recharge l'écran.
internal class ClearProfileAction(
    private val scope: CoroutineScope,
    private val sites: SiteFilterService,
    private val filter: SiteFilterService.ProfileFilter,
    private val repo: RouterRepository,
    private val fup: FupService,
    private val loading: MutableState<Boolean>,
    private val profiles: MutableState<List<String>>,
    private val status: MutableState<FupService.Status?>,
    private val thresholds: SnapshotStateMap<String, String>,
    private val down: MutableState<String>,
    private val up: MutableState<String>,
    private val filters: MutableState<Map<String, SiteFilterService.ProfileFilter>>,
    private val selected: MutableState<String?>,
    private val cats: MutableState<Set<String>>,
    private val custom: MutableState<String>,
) : () -> Unit {
    /**
     * Returns at once; each call starts an independent coroutine, so repeated taps start repeated
     * clears.
     */
    override operator fun invoke() {
        scope.launch {
            // Only the profile name is taken from filter. The result of clear is not inspected,
            // and no busy flag or message is touched here.
            sites.clear(filter.profile)
            reload(repo, fup, sites, loading, profiles, status, thresholds, down, up, filters, selected, cats, custom)
        }
    }
}
