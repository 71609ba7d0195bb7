/*
 * Shows a loading card bound to the shared loading flag, with a French/English title and subtitle
 * from Strings.tr. It recomposes whenever that flag changes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.i18n.Strings
import androidx.compose.foundation.lazy.LazyItemScope

@Composable
@Suppress("unused")
private fun LoadingCardItem(loading: MutableState<Boolean>,) {
    JpLoadingCard(
        loading.value,
        title = Strings.tr("Lecture du réseau…", "Reading network…"),
        subtitle = Strings.tr("Équipements publiés et appareils détectés", ""),
    )
}

/*
 * Shows the roaming loading card inside a lazy list item.
 */
@Composable
private fun LazyItemScope.LoadingCardItem(loading: MutableState<Boolean>) =
    JpLoadingCard(loading.value, Strings.tr("Lecture du roaming…", "Reading roaming…"))
