/*
 * Shows a loading card while loading is true, labelled as reading ports, neighbours, IP bindings
 * and the hotspot profile.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun LazyItemScope.BypassLoadingItem(
    loading: androidx.compose.runtime.MutableState<Boolean>,
) {
  JpLoadingCard(loading.value, Strings.tr("Lecture du réseau…", "Reading network…"), Strings.tr("Ports, voisins, liaisons IP, profil hotspot", ""))
}
