/*
 * Draws one row of a lazy list of seen devices, picking the item by index and treating it as a
 * SeenDevice. The row shows the device name, or its MAC when the name is blank, then a line of its
 * non-blank MAC, IP and source. The row ends with two text buttons whose click handlers are
 * DeviceFirstAction and DeviceSecondAction. Those handlers are given the same scope, repository
 * and shared MutableState objects that this item holds.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.RouterRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the item content lambda type directly, so one instance can serve every index of the
 * list it was built with.
 */
class SeenDeviceItem(
    private val items: List<*>,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val message: MutableState<*>,
    private val editing: MutableState<*>,
    private val loading: MutableState<*>,
    private val rows: MutableState<*>,
    private val seen: MutableState<*>,
    private val servers: MutableState<*>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every element of items must be a SeenDevice and index must be in range, or this line
        // throws.
        val dev = items[index] as SeenDevice
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The weight lets the text column take the remaining width, so both buttons stay at
            // the row's end.
            Column(Modifier.weight(1f)) {
                val name = dev.name
                // Fall back to the MAC address when the device has no name
                Text(
                    text = if (name.isBlank()) dev.mac else name,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // With mac "m", a blank ip and source "s", the filter below keeps two values and
                // the line reads "m · s".
                val meta = listOf(dev.mac, dev.ip, dev.state)
                val filtered = mutableListOf<String>()
                for (v in meta) {
                    // Blank values are dropped, and if all three are blank the joined text is
                    // empty.
                    if (!v.isBlank()) filtered.add(v)
                }
                val joined = filtered.joinToString(" · ")
                Text(text = joined, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(
                onClick = remember(scope, repo, dev) {
                    DeviceFirstAction(dev, scope, message, repo, editing, loading, rows, seen, servers)
                },
                content = ipButtonLabelFirst
            )
            TextButton(
                onClick = remember(scope, repo, dev) {
                    DeviceSecondAction(dev, scope, message, repo, editing, loading, rows, seen, servers)
                },
                content = ipButtonLabelSecond
            )
        }
    }
}
