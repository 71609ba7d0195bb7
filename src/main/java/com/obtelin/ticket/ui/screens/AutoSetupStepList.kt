/*
 * Lists the plan steps that RouterAutoSetup.plan derives from the audit and options, numbered one
 * per line under a header.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

/** Liste numérotée des étapes du plan. */
@Composable
internal fun ColumnScope.AutoSetupStepList(
    audit: RouterAutoSetup.Audit,
    options: RouterAutoSetup.Options,
) {
    // The plan is rebuilt from audit and options on every recomposition, so the list always
    // follows the current options.
    val plan = RouterAutoSetup.plan(audit, options)
    JpSectionHeader(Strings.tr("Étapes (${plan.size} + finitions)", "Steps"))
    // Numbering is one-based: index 0 prints as "1.".
    plan.forEachIndexed { i, step ->
        Text("${i + 1}. ${step.title}", style = MaterialTheme.typography.bodyMedium)
    }
}
