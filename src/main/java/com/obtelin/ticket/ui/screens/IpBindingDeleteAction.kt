/*
 * Marks a row for deletion by storing it in toDelete; nothing is removed here.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

private class IpBindingDeleteAction(
    private val row: Map<String, String>,
    private val toDelete: MutableState<Map<String, String>?>,
) : () -> Unit {

    override fun invoke() {
        toDelete.value = row
    }
}

internal fun deleteAction(row: Map<String, String>, toDelete: MutableState<Map<String, String>?>): () -> Unit = IpBindingDeleteAction(row, toDelete)
