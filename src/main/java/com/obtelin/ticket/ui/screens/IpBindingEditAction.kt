/*
 * Opens the binding editor by putting the row's id and a draft built from its fields into editing.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.hotspot.IpBindingRules

private class IpBindingEditAction(
    private val row: Map<String, String>,
    private val type: IpBindingRules.Type,
    private val editing: MutableState<Pair<String?, IpBindingRules.Draft>?>,
) : () -> Unit {

    override fun invoke() {
        val id = row[".id"]
        // Missing fields become empty strings and a missing server becomes all; type comes from
        // the caller, and the id is null if the row lacks .id.
        editing.value = id to IpBindingRules.Draft(
            mac = row["mac-address"].orEmpty(),
            address = row["address"].orEmpty(),
            toAddress = row["to-address"].orEmpty(),
            type = type,
            server = row["server"] ?: "all",
            comment = row["comment"].orEmpty(),
        )
    }
}

internal fun editAction(row: Map<String, String>, type: IpBindingRules.Type, editing: MutableState<Pair<String?, IpBindingRules.Draft>?>): () -> Unit =
    IpBindingEditAction(row, type, editing)
