/*
 * Wraps one plan as a no-argument callback that passes only its id to onEdit.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.InternetPlan

private class EditPlanAction(
    val onEdit: (String) -> Unit,
    val plan: InternetPlan,
) : () -> Unit {
    override fun invoke() = onEdit(plan.id)
}
