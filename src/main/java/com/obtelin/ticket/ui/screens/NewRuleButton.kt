/*
 * Offers a localized button that starts editing a brand-new rule.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.hotspot.IpBindingRules
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings

@Composable
fun NewRuleButton(editing: MutableState<Pair<String?, IpBindingRules.Draft>?>) {
    JpPrimaryButton(Strings.tr("Nouvelle règle", "New rule"), {
        // The null first element, as in the device actions' saveRule calls, means no existing rule
        // is being edited.
        editing.value = null to IpBindingRules.Draft()
    })
}
