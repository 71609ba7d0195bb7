/*
 * The network map's header, notices, search field and labels, under the names NetworkMapScreen
 * calls them by. The error, info and search items draw through the screen's own parts
 * (NetworkMapScreenErrorCard, NetworkMapScreenChip, NetworkMapScreenSearchField); labels are read by
 * key in the current language.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

/** A screen header with a small line above the title. */
@Composable
internal fun AppHeader(eyebrow: String, title: String, subtitle: String) =
    JpScreenHeader(title = title, subtitle = subtitle, kicker = eyebrow)

@Composable
internal fun LazyItemScope.ErrorNotice(text: String) = with(NetworkMapScreenErrorCard(text)) { invoke() }

@Composable
internal fun LazyItemScope.InfoNotice(text: String) = with(NetworkMapScreenChip(text)) { invoke() }

/** Shown until the first map is read. */
@Composable
internal fun WelcomeNotice() =
    Text(Strings.tr("Lecture du réseau du routeur…", "Reading the router's network…"), color = ObteLinColors.textSecondary, fontSize = 13.sp)

@Composable
internal fun NoResultsNotice() =
    Text(Strings.tr("Aucun appareil ne correspond.", "No matching device."), color = ObteLinColors.textSecondary, fontSize = 13.sp)

/** The search field, bound to [query]; each edit goes to [onQuery]. */
@Composable
internal fun LazyItemScope.SearchField(query: String, onQuery: (String) -> Unit) {
    val state = object : MutableState<String> {
        override var value: String
            get() = query
            set(v) = onQuery(v)
        override fun component1(): String = query
        override fun component2(): (String) -> Unit = onQuery
    }
    with(NetworkMapScreenSearchField(state)) { invoke() }
}

private fun label(key: String): String = when (key) {
    "common.save" -> Strings.save
    "common.rename" -> Strings.rename
    "common.cancel" -> Strings.cancel
    "common.copy" -> Strings.tr("Copier l'adresse", "Copy address")
    "devices.open" -> Strings.tr("Ouvrir l'interface", "Open its interface")
    "devices.rename_hint" -> Strings.tr("Nom de l'appareil", "Device name")
    else -> key
}

@Composable
internal fun AppLabel(key: String) = Text(label(key))

@Composable
internal fun AppText(key: String) = Text(label(key))
