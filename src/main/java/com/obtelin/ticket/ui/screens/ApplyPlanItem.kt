/*
 * Renders a primary button as a lazy-list item that applies site filtering to one profile.
 * Clicking it sets the shared busy flag and launches a coroutine on the caller's scope. That
 * coroutine builds a ProfileFilter from the chosen categories and the typed domains, sends it to
 * the site filter service, and writes a success or failure pair into the shared message state. It
 * then clears busy and calls reload. Every MutableState here is owned by the caller and shared
 * with the rest of the screen, so this item keeps no state of its own.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.fup.SiteFilterService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bouton « Appliquer au forfait » (extrait de l'écran principal).
// Applique le filtrage de sites au profil, affiche le résultat puis recharge l'écran.
internal class ApplyPlanItem(
    private val scope: CoroutineScope,
    private val sites: SiteFilterService,
    private val profile: String,
    private val repo: RouterRepository,
    private val fup: FupService,
    private val busy: MutableState<Boolean>,
    private val cats: MutableState<Set<String>>,
    private val custom: MutableState<String>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val profiles: MutableState<List<String>>,
    private val status: MutableState<FupService.Status?>,
    private val thresholds: SnapshotStateMap<String, String>,
    private val down: MutableState<String>,
    private val up: MutableState<String>,
    private val filters: MutableState<Map<String, SiteFilterService.ProfileFilter>>,
    private val selected: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope) {
        // Reading busy once during composition subscribes the item to it, so the label and enabled
        // flag switch together; a disabled button blocks a second launch while one is pending.
        val busyState = busy.value
        JpPrimaryButton(
            label = Strings.tr(
                if (busyState) "Application…" else "Appliquer au forfait",
                if (busyState) "Applying…" else "Apply to plan",
            ),
            onClick = {
                busy.value = true
                scope.launch {
                    // Domaines saisis à la main : séparés par virgule, espace ou retour à la ligne.
                    val domains = custom.value.split(',', ' ', '\n').filter { it.isNotBlank() }
                    // For example, "a.com, b.com" splits into "a.com", "", "b.com", and the blank
                    // filter drops the empty piece; the success value n is the rule count, and
                    // zero selects the "nothing blocked" text.
                    sites.apply(SiteFilterService.ProfileFilter(profile, cats.value, domains))
                        .onSuccess { n ->
                            message.value = true to if (n == 0) Strings.tr(
                                "Aucun site bloqué pour « ${profile} ».", "No block.") else Strings.tr(
                                "Filtrage actif pour « ${profile} » ($n règle(s)).", "Filtering active.")
                        }.onFailure { e -> message.value = false to (e.message ?: "Échec") }
                    // Cleared after the message is set and before reload, so the button is enabled
                    // again while reload is still running.
                    busy.value = false
                    // Runs in the same coroutine only after apply has completed, and receives
                    // every shared holder, including the form's cats and custom.
                    reload(repo, fup, sites, loading, profiles, status, thresholds, down, up, filters, selected, cats, custom)
                }
            },
            enabled = !busyState,
        )
    }
}
