/*
 * Renders three option rows that tie portal settings to MutableState flags owned by the caller:
 * showing prices, a free-trial button, and password equal to code. Each row's callback writes the
 * toggled value straight back into its state, so the caller keeps the only copy of these choices.
 * Labels come from French and English pairs passed to Strings.tr.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.portal.PortalStudio
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun ColumnScope.PortalStudioOptions(
    prices: List<PortalStudio.Price>,
    showPrices: MutableState<Boolean>,
    showTrial: MutableState<Boolean>,
    samePassword: MutableState<Boolean>
) {
    // The price row shows as on only when showPrices is set and prices is non-empty, and it is
    // disabled when prices is empty, so a stored true is hidden but kept; with 3 prices the
    // subtitle reads "3 plan(s) from your profiles."
    OptionRow(
        Strings.tr("Afficher les tarifs", "Show prices"),
        if (prices.isEmpty()) Strings.tr("Aucun forfait avec prix sur ce routeur.", "No priced plan on this router.")
        else Strings.tr("${prices.size} forfait(s) issus de vos profils.", "${prices.size} plan(s) from your profiles."),
        showPrices.value && prices.isNotEmpty(), enabled = prices.isNotEmpty()) { showPrices.value = it }
    OptionRow(Strings.tr("Bouton « Essai gratuit »", "“Free trial” button"),
        Strings.tr("Visible seulement si l'essai est activé sur le hotspot.",
            "Shown only when trial is enabled on the hotspot."),
        showTrial.value) { showTrial.value = it }
    OptionRow(Strings.tr("Mot de passe = code", "Password = code"),
        Strings.tr("À activer si vos codes ont un mot de passe identique au code.",
            "Enable if your codes use the code as password."),
        samePassword.value) { samePassword.value = it }
}
