/*
 * The site test of NetBoost's diagnosis tab: the run that has the router open each probe site, a
 * chip per result, and the label of the DNS-over-HTTPS button offered when sites are blocked.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.boost.Probe
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs the probes from the router once at a time; a failed run keeps the previous results. */
internal fun NetBoostScreenRunProbes(
    scope: CoroutineScope,
    probing: MutableState<Boolean>,
    repo: RouterRepository,
    probes: MutableState<List<Probe>>,
) {
    if (probing.value) return
    probing.value = true
    scope.launch {
        runCatching { netBoost(repo).probe() }.onSuccess { setProbes(probes, it) }
        probing.value = false
    }
}

/** One probe: the site, ✓ with its time or ✕, green or red. */
@Composable
internal fun ProbeChip(p: Probe) {
    val color = if (p.ok) ObteLinColors.success else ObteLinColors.error
    AssistChip(
        onClick = {},
        label = { Text(if (p.ok) "✓ ${p.name}" + (p.ms?.let { " · $it ms" } ?: "") else "✕ ${p.name}") },
        colors = AssistChipDefaults.assistChipColors(labelColor = color),
    )
}

@Composable
internal fun RowScope.DohButtonLabel() {
    Text(Strings.tr("Activer le DNS chiffré (DoH)", "Turn on encrypted DNS (DoH)"))
}
