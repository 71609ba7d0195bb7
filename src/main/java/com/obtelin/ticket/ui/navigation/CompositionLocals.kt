/*
 * Values the app shell provides to every route: whether the active router answers, which router
 * is active and how it is reached.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.compositionLocalOf
import com.obtelin.ticket.domain.model.ConnectionKind

/** Id of the active router, null when none is chosen. */
val LocalActiveRouterId = compositionLocalOf<String?> { null }

/** True while the active router answers. */
val LocalRouterOnline = compositionLocalOf { true }

/** How the active router is reached. */
val LocalConnectionKind = compositionLocalOf { ConnectionKind.CHECKING }
