/*
 * Draws one PPPoE profile card in a lazy list. The item map at the given index supplies the
 * profile's name, rate limit and address pool, and the shared subscriber state supplies the number
 * of subscribers on that profile. The class itself is the item-content lambda, so the list calls
 * invoke with its item scope and an index that must lie within items.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.ui.i18n.Strings

internal class PppoeSubscriberItemContent(
    private val items: List<Map<String, String?>>,
    private val subs: MutableState<List<PppoeService.Subscriber>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Each item is a map of profile attributes, and a key that is missing gives null.
        val profile = items.get(index)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 gives this text column all the row width that is left.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = (profile.get("name").orEmpty()),
                    fontWeight = FontWeight.SemiBold
                )
                // listOfNotNull drops the parts whose source key is missing before the join, so a
                // profile with no rate-limit and remote-address p1 shows "pool p1 · " followed by
                // the count text. The count matches each subscriber's profile against this item's
                // name. Reading subs.value here makes the card recompose when the subscriber list
                // changes.
                Text(
                    text = listOfNotNull(
                        profile.get("rate-limit")?.let { Strings.tr(("d\u00e9bit ") + it, ("rate ") + it) },
                        profile.get("remote-address")?.let { ("pool ") + it },
                        Strings.tr(subs.value.count { subscriber -> subscriber.profile == profile.get("name") }.toString() + " abonn\u00e9(s)", "")
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
