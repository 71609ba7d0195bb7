/*
 * Shows the roaming loading card inside a lazy list item.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.i18n.Strings

@Composable
private fun LazyItemScope.LoadingCardItem(loading: MutableState<Boolean>) =
    JpLoadingCard(loading.value, Strings.tr("Lecture du roaming…", "Reading roaming…"))
