/*
 * Shows the brute-force blocking switch with a French or English label and description, and turns
 * each change into a copy of the current options with only bruteForce replaced, which goes to
 * onOpts.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.obtelin.ticket.data.security.NetworkSecurityService
import com.obtelin.ticket.ui.i18n.Strings

/** Toggle "Anti brute-force". */
internal class ShieldBruteForceToggle(
    private val opts: NetworkSecurityService.Options,
    private val onOpts: (NetworkSecurityService.Options) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        ToggleRow(
            label = Strings.tr("Anti force brute", "Brute-force blocking"),
            description = Strings.tr(
                "Plus de 10 essais par minute = bloqué 24 h.",
                "More than 10 attempts per minute = blocked 24 h."
            ),
            checked = opts.bruteForce,
            onToggle = remember(onOpts, opts) { { v: Boolean -> onOpts(opts.copy(bruteForce = v)) } }
        )
    }
}
