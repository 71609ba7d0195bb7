/*
 * Puts the expiring-soon section header into a lazy list item; the LazyItemScope receiver allows
 * calls only from inside a lazy list.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun LazyItemScope.ExpiringSoonHeader() =
    JpSectionHeader(Strings.tr("Expirent bientôt", "Expiring soon"))
