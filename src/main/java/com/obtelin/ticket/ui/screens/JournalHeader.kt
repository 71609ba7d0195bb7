/*
 * Puts the log section's title, as a French/English pair through Strings.tr, into a lazy list item
 * using JpSectionHeader.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun LazyItemScope.JournalHeader() =
    JpSectionHeader(Strings.tr("Journal", "Log"))
