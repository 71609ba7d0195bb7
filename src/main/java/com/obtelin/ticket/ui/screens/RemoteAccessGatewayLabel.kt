/*
 * Renders a button label that inserts the gateway string unchanged into a fixed prompt asking the
 * user to check the settings, and it is called as a RowScope extension.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Libellé du `TextButton` « Adresse Wi-Fi détectée : (gateway) — vérifier
 * les réglages ».
 */
internal class RemoteAccessGatewayLabel(
    private val gateway: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            "Adresse Wi-Fi détectée : $gateway — vérifier les réglages",
        )
    }
}
