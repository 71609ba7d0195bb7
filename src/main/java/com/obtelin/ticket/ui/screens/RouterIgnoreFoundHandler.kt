package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.routeros.DiscoveredRouter

/** Lambda « Ignorer » pour un appareil trouvé. */
internal fun ignoreFoundHandler(
    prefs: AppPreferences,
    ignoredLan: MutableState<Set<String>>
): (DiscoveredRouter) -> Unit = { router -> ignoreFound(prefs, ignoredLan, router) }
