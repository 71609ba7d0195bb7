/*
 * Draws one lazy-list row by casting the item at the index to SessionObservation and showing it
 * through SessionCardContent inside a JpCard.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obtelin.ticket.db.SessionObservation
import com.obtelin.ticket.ui.components.JpCard

internal class SessionItemContent(
    private val items: List<Any?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items must hold only SessionObservation values, or this cast throws.
        val session = items[index].let { raw ->
            raw as SessionObservation
        }
        JpCard(
            content = { SessionCardContent(session) }
        )
    }
}
