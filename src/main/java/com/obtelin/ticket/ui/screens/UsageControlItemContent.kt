/*
 * Renders one row of a lazy list for a given index: a rounded surface card with an amber dot, a
 * title and subtitle column, and a text button. The class is built once with a coroutine scope,
 * three services and a set of shared Compose state holders. Each composition reads the string pair
 * at the index. The button's click handler is a UsageControlScreenClick that receives all of those
 * holders plus the row's subtitle.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.fup.SiteFilterService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

/**
 * Fields are held by reference, so every row drawn by one instance shares the same state holders
 * and services.
 */
internal class UsageControlItemContent(
    private val items: List<Pair<String, String>>,
    private val scope: CoroutineScope,
    private val fup: FupService,
    private val repo: RouterRepository,
    private val sites: SiteFilterService,
    private val loading: MutableState<Boolean>,
    private val profiles: MutableState<List<HotspotProfile>>,
    private val status: MutableState<String?>,
    private val thresholds: SnapshotStateMap<String, String>,
    private val down: MutableState<String>,
    private val up: MutableState<String>,
    private val filters: MutableState<List<UrlFilter>>,
    private val selected: MutableState<Map<String, Set<String>>>,
    private val cats: MutableState<List<UrlCategory>>,
    private val custom: MutableState<List<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The lazy list calls this once per composed index; an index outside items throws before
     * anything is drawn.
     */
    @Composable override fun invoke(itemScope: LazyItemScope, index: Int) {
        // first is the title and second the subtitle; for ("", "hotspot-1"), "hotspot-1" shows in
        // both lines.
        val (title, subtitle) = items[index]
        androidx.compose.foundation.layout.Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(12.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // Fixed 10dp dot in one colour for every row, so it does not reflect per-row state.
            Box(
                Modifier.size(10.dp).clip(CircleShape).background(ObteLinColors.amber)
            )
            // weight(1f) lets the text column take the space left in the Row, which pushes the
            // button to the end.
            androidx.compose.foundation.layout.Column(
                Modifier.weight(1f).padding(start = 12.dp)
            ) {
                // A blank or whitespace-only title falls back to the subtitle, so the heading line
                // is never empty when a subtitle exists.
                Text(
                    title.ifBlank { subtitle },
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            TextButton(
                onClick = remember(scope, fup, subtitle, repo, sites) {
                    UsageControlScreenClick(
                        scope,
                        fup,
                        subtitle,
                        repo,
                        sites,
                        loading,
                        profiles,
                        status,
                        thresholds,
                        down,
                        up,
                        filters,
                        selected,
                        cats,
                        custom
                    )
                },
                content = usageControlButtonContent
            )
        }
    }
}
