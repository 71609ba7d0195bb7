/*
 * Renders a checklist of findings that carry a proposed fix and lets the user approve a subset
 * before running a repair. Each checkbox reads and writes the shared picked set of finding ids.
 * The shared repairing flag disables every control while it is true. Once at least one id is
 * picked, a button hands the picked ids and all the shared state holders to repair.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.doctor.Checkup
import com.obtelin.ticket.data.doctor.Finding
import com.obtelin.ticket.data.doctor.FixStep
import com.obtelin.ticket.data.doctor.RepairReport
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope

/* -------- Corrections assistées (validées cochées) -------- */

internal class AssistedFixesContent(
    private val assisted: List<Finding>,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val picked: MutableState<Set<String>>,
    private val repairing: MutableState<Boolean>,
    private val check: MutableState<Checkup?>,
    private val report: MutableState<RepairReport?>,
    private val steps: MutableState<List<FixStep>>,
    private val error: MutableState<String?>,
) {
    /**
     * As a ColumnScope extension, it emits its title, rows and button straight into the caller's
     * Column.
     */
    @Composable
    fun ColumnScope.AssistedFixes() {
        Text(Strings.tr("Corrections assistées — à valider", "Assisted fixes — to approve"),
            fontWeight = FontWeight.Bold)
        assisted.forEach { f ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Toggling returns a new set rather than changing the old one, so assigning it to
                // picked triggers recomposition. Findings that share an id are checked and
                // unchecked together.
                Checkbox(
                    checked = f.id in picked.value,
                    onCheckedChange = { picked.value = if (it) picked.value + f.id else picked.value - f.id },
                    enabled = !repairing.value
                )
                // weight(1f) gives the text the row's remaining width after the checkbox.
                Column(Modifier.weight(1f)) {
                    // Every finding in assisted must carry a fix; a null fix throws here.
                    val fix = f.fix!!
                    Text("${fix.label} — ${f.title}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    // If the fix explanation is empty or whitespace only, the finding's own detail
                    // is shown instead.
                    Text(fix.explain.ifBlank { f.detail }, color = Color.Gray, fontSize = 12.sp)
                }
            }
        }
        if (picked.value.isNotEmpty()) {
            // The picked ids are read when the button is clicked, not when it is composed.
            Button(onClick = { repair(scope, check, repairing, report, repo, steps, picked, error, picked.value) },
                modifier = Modifier.fillMaxWidth(), enabled = !repairing.value
            ) { ApplyLabel(picked) }
        }
    }
}
