/*
 * Draws one list entry by index: the entry is read from items, cast to a map and shown inside a
 * JpCard through VouchersCardContent, along with the shared scope, repository and both mutable
 * states.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard

import kotlinx.coroutines.CoroutineScope

internal class VouchersScreenItemContent(
    private val items: List<@JvmSuppressWildcards Any?>,
    private val scope: CoroutineScope,
    private val repository: RouterRepository,
    private val selected: MutableState<String>,
    private val users: MutableState<List<Map<String, String>>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every entry must be a Map, or this cast throws ClassCastException.
        val item = items.get(index) as Map<*, *>
        JpCard {
            VouchersCardContent(scope,repository,item,selected,users)
        }
    }
}
