/*
 * Wraps one expiry journal entry as a list item and leaves all the drawing to JournalRow with that
 * entry.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obtelin.ticket.data.expiry.ExpiryJournal

internal class JournalRowItem(private val entry: ExpiryJournal.Entry) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        JournalRow(entry)
    }
}
