/*
 * Acts as a no-argument click callback that only records the plan in confirmDelete. No deletion
 * happens here.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.domain.model.InternetPlan

private class ConfirmDeleteAction(
    val plan: InternetPlan,
    val confirmDelete: MutableState<InternetPlan?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = plan
    }
}
