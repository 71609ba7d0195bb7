/*
 * Renders the ObteLin finishing section of the auto-setup screen: a header followed by five on/off
 * rows, one per flag passed in. Each row reads its flag's current value and assigns the toggled
 * value straight back, so the flags stay the only record of the choices.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

/**
 * All five flags belong to whoever builds this class, so reading them after the screen closes
 * gives the user's final choices.
 */
class AutoSetupFinishContent(
    private val finExpiry: MutableState<Boolean>,
    private val finPortal: MutableState<Boolean>,
    private val finRoaming: MutableState<Boolean>,
    private val finBand: MutableState<Boolean>,
    private val finSpeed: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Rows appear top to bottom in the order they are called below.
        JpSectionHeader(Strings.tr("Finitions ObteLin", "ObteLin finishing"))
        // Each row gets a title, a subtitle, the current value and a lambda that stores the new
        // value. Because the value is a MutableState, that write causes recomposition, which
        // redraws the row in its new position.
        ToggleRow(Strings.tr("Expiration automatique des jetons", "Voucher expiry"), Strings.tr("Indispensable à la vente de jetons", "Required to sell vouchers"), finExpiry.value) { v -> finExpiry.value = v }
        ToggleRow(Strings.tr("Portail ObteLin à jour", "Up-to-date portal"), Strings.tr("Connexion par code PIN", "PIN login"), finPortal.value) { v -> finPortal.value = v }
        ToggleRow(Strings.tr("Roaming sans ressaisie", "Roaming"), Strings.tr("Le client ne retape pas son code 24 h", "No re-login for 24h"), finRoaming.value) { v -> finRoaming.value = v }
        ToggleRow(Strings.tr("Ouvrir toute la bande", "Open full bandwidth"), Strings.tr("Retire les plafonds globaux oubliés", "Removes forgotten global caps"), finBand.value) { v -> finBand.value = v }
        ToggleRow(Strings.tr("Test de vitesse final", "Final speed test"), Strings.tr("Télécharge 10 Mo depuis le routeur", "Downloads 10 MB"), finSpeed.value) { v -> finSpeed.value = v }
    }
}
