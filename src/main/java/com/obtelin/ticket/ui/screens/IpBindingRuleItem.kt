/*
 * Draws one IP binding rule from a list of string maps as a card with 12 dp padding. It reads the
 * rule's type and disabled flag. It then hands these, the raw map, the scope, the repository and
 * the shared states to RuleCardContent.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.hotspot.IpBindingRules
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard

import kotlinx.coroutines.CoroutineScope

class IpBindingRuleItem(
    private val items: List<*>,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val message: MutableState<*>,
    private val loading: MutableState<*>,
    private val rows: MutableState<*>,
    private val seen: MutableState<*>,
    private val servers: MutableState<*>,
    private val editing: MutableState<*>,
    private val toDelete: MutableState<*>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Each element must be a Map, or this cast throws.
        val r = items[index] as Map<*, *>
        // A missing "type" entry passes null to Type.of.
        val type = IpBindingRules.Type.of(r["type"] as String?)
        // Only the exact string "true" marks the rule as disabled; an absent entry or any other
        // value counts as enabled.
        val disabled = r["disabled"] == "true"
        JpCard(
            padding = 12.dp,
            content = RuleCardContent(disabled, type, r, scope, repo, message, loading, rows, seen, servers, editing, toDelete)
        )
    }
}
