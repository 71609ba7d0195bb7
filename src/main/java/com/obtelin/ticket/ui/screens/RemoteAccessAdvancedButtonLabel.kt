/*
 * Supplies the manual-settings toggle text as a RowScope extension and switches between the hide
 * and show-and-disable labels from showAdvanced. Reading that value in composition keeps the text
 * in step with each toggle.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Libellé du bouton de bascule « Réglages manuels ».
 *
 * Contenu du `TextButton` ; le libellé dépend de l'état d'affichage
 * des réglages avancés.
 */
internal class RemoteAccessAdvancedButtonLabel(
    private val showAdvanced: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (showAdvanced.value) "Masquer les réglages manuels"
            else "Réglages manuels et désactivation",
        )
    }
}
