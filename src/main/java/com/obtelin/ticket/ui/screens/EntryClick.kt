/*
 * Handles a tap on a listing entry: a directory replaces the current folder with its path, and any
 * other entry becomes the selected one.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

private class EntryClick(private val entry: Entry, private val folderState: MutableState<String>, private val selectedState: MutableState<Entry?>) : () -> Unit {
    override fun invoke() {
        if (entry.dir) {
            folderState.value = entry.path
        } else {
            selectedState.value = entry
        }
    }
}
