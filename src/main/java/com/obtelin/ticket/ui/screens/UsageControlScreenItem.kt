/*
 * Draws the header of the usage-control list as one lazy-list item, with a bilingual title and
 * subtitle and a refresh button. The button launches reload in the caller's coroutine scope and
 * hands it the same repository, services and state holders that the rest of the screen reads. All
 * of that state belongs to the caller and only passes through here.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.fup.SiteFilterService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Uses the caller's scope instead of creating its own, so the launched reload's lifetime follows
 * that scope rather than this item's composition.
 */
@Composable
internal fun UsageControlScreenItem(
    item: LazyItemScope,
    scope: CoroutineScope,
    repository: RouterRepository,
    fupService: FupService,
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
    // Strings.tr takes the French text first and the English text second.
    JpScreenHeader(
        title = Strings.tr("Contrôle d'usage", "Usage control"),
        subtitle = Strings.tr(
            "Débit réduit après quota (FUP) et sites bloqués, forfait par forfait.",
            "FUP and site blocking per plan."
        ),
        action = {
            TextButton(
                onClick = {
                    scope.launch {
                        // This runs inside the launched coroutine because reload suspends. The
                        // button is disabled while loading.value is true, so taps made then start
                        // nothing.
                        reload(
                            repository,
                            fupService,
                            siteFilterService,
                            loading,
                            profiles,
                            status,
                            thresholds,
                            down,
                            up,
                            filters,
                            selected,
                            cats,
                            custom
                        )
                    }
                },
                enabled = !loading.value
            ) { Text(Strings.refresh) }
        }
    )
}
