/*
 * Renders one row of a lazy list of site-filter profiles: the profile name, a one-line summary of
 * what it blocks, and a text button at the end. The class is passed as item content, so Compose
 * calls invoke with an index into items. The state holders and services are never read here; they
 * are handed to the UsageControlScreenAction that the button runs on click.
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
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.fup.SiteFilterService
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.CoroutineScope

/**
 * items must be the same list the lazy list was sized from, because invoke indexes it directly and
 * an index outside it throws.
 */
internal class UsageControlScreenItemProfile(
	private val items: List<SiteFilterService.ProfileFilter>,
	private val scope: CoroutineScope,
	private val sites: SiteFilterService,
	private val repo: RouterRepository,
	private val fup: FupService,
	private val loading: MutableState<Boolean>,
	private val profiles: MutableState<List<String>>,
	private val status: MutableState<String?>,
	private val thresholds: SnapshotStateMap<String, String>,
	private val down: MutableState<String>,
	private val up: MutableState<String>,
	private val filters: MutableState<Map<String, SiteFilterService.ProfileFilter>>,
	private val selected: MutableState<String?>,
	private val cats: MutableState<Set<String>>,
	private val custom: MutableState<String>
) : Function2<LazyItemScope, Int, Unit> {
	@Composable
	override fun invoke(
		`$this$items`: LazyItemScope,
		idx: Int
	) {
		// The summary joins labels in CATEGORIES order, drops ids with no matching category and
		// then appends custom sites. For example, categories holding the ids of entries labelled A
		// and B with custom [x.org] reads "A · B · x.org". With no categories and no custom sites
		// it is an empty string.
		val f: SiteFilterService.ProfileFilter = this.items[idx]
		// The text column gets weight 1, so the button keeps its natural width at the end. The
		// click handler is remembered with scope, sites, f, repo and fup as keys, so it is rebuilt
		// only when one of those changes, not when the other state holders change.
		Row(modifier = Modifier
			.fillMaxWidth()
			.clip(RoundedCornerShape(14.dp))
			.background(MaterialTheme.colorScheme.surface)
			.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, content = {
			Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = {
				Text(text = f.profile, modifier = Modifier
					, fontWeight = FontWeight.Companion.SemiBold)
				// Labels of the profile's blocked categories followed by its custom sites
				val line: String = (SiteFilterService.CATEGORIES.filter { category: SiteFilterService.Category -> f.categories.contains(element = category.id) }.map { category: SiteFilterService.Category -> category.label } + f.custom).joinToString(separator = " · ")
				Text(text = line, modifier = Modifier
					, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
			})
			TextButton(onClick = remember(scope, sites, f, repo, fup) { UsageControlScreenAction(scope, sites, f, repo, fup, loading, profiles, status, thresholds, down, up, filters, selected, cats, custom) }, content = ProfileFilterActionLabel)
		})
	}
}
