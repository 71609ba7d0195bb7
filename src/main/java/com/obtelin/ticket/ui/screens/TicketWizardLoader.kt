/*
 * Fills the ticket wizard's shared states and then loads the bundled QR script used by the voucher
 * preview and printing. reloadWizard fills the catalog, plans, selection, format hint and
 * protected profiles from the two repositories. The script is read only after that call returns.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketFormatHint
import com.obtelin.ticket.data.repository.TicketHotspotCatalog
import com.obtelin.ticket.domain.model.InternetPlan
import zenrolia.composeapp.generated.resources.Res

internal suspend fun loadWizardData(
    routerId: String,
    routerRepo: RouterRepository,
    plansRepo: PlanRepository,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    catalog: MutableState<TicketHotspotCatalog?>,
    loadError: MutableState<String?>,
    plans: MutableState<List<InternetPlan>>,
    selectedPlanId: MutableState<String?>,
    formatHint: MutableState<TicketFormatHint?>,
    protectedProfiles: MutableState<Set<String>>,
    qrJs: MutableState<String>,
) {
    reloadWizard(routerId, routerRepo, plansRepo, loading, busy, catalog, loadError, plans, selectedPlanId, formatHint, protectedProfiles)
    // If the resource is missing or cannot be read, the script stays empty. WizardContent treats a
    // blank script as the signal to hide the preview and disable printing.
    qrJs.value = runCatching { Res.readBytes("files/qrious.min.js").decodeToString() }.getOrNull().orEmpty()
}
