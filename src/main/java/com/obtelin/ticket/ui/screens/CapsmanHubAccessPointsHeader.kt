/*
 * Draws the section header for the access-point list. The French label includes the current number
 * of access points, read from the shared list state. The English label passed to Strings.tr does
 * not include it.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.wifi.CapsmanService.Ap
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

internal fun CapsmanHubAccessPointsHeader(aps: MutableState<List<Ap>>): @Composable LazyItemScope.() -> Unit = {
    JpSectionHeader(Strings.tr("Points d'accès (" + (aps.value.size) + ")", "Access points"))
}
