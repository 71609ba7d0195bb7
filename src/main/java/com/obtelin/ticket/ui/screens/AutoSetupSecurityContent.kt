/*
 * Renders the security section of the auto-setup screen as a header and three on/off rows, one per
 * flag passed in. Each row shows its flag's current value and writes the new value back when
 * toggled. Labels are French and English pairs passed to Strings.tr.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

/**
 * The three states belong to whoever builds this class; it only reads and assigns them, so changes
 * reach every other holder of the same state objects.
 */
class AutoSetupSecurityContent(
    private val harden: MutableState<Boolean>,
    private val protectDns: MutableState<Boolean>,
    private val backup: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        JpSectionHeader(Strings.tr("Sécurité", "Security"))
        ToggleRow(Strings.tr("Fermer Telnet et FTP", "Close Telnet & FTP"), Strings.tr("Services en clair, souvent attaqués", "Clear-text services"), harden.value) { v -> harden.value = v }
        ToggleRow(Strings.tr("Protéger le DNS côté Internet", "Protect DNS from WAN"), Strings.tr("Empêche le routeur de servir aux attaques", "Prevents DNS amplification"), protectDns.value) { v -> protectDns.value = v }
        // The subtitle is a literal file name not passed through Strings.tr, so it reads the same
        // in both languages.
        ToggleRow(Strings.tr("Sauvegarde finale", "Final backup"), "obtelin-setup.backup", backup.value) { v -> backup.value = v }
    }
}
