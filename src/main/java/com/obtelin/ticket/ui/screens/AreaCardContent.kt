/*
 * Renders one area's block of diagnostic findings inside a column: a bold heading, then one row
 * per finding with a health badge, its title and detail, and a note when it stems from another
 * finding. A row may end in an action button. Problems with a fix either set the confirm state or
 * start a repair. The remote and jpc-sec findings open other screens through the callbacks. All
 * mutable state arrives as MutableState holders owned by the caller, so writes made here recompose
 * whatever observes them.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.doctor.Area
import com.obtelin.ticket.data.doctor.Checkup
import com.obtelin.ticket.data.doctor.Finding
import com.obtelin.ticket.data.doctor.FixStep
import com.obtelin.ticket.data.doctor.RepairReport
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope

/**
 * The class keeps no state of its own. It only reads and writes the holders it is given, along
 * with the checkup c used to resolve parent findings.
 */
internal class AreaCardContent(private val area: Area, private val fs: List<Finding>, private val scope: CoroutineScope, private val repo: RouterRepository, private val onOpenRemote: () -> Unit, private val onOpenSecurity: () -> Unit, private val c: Checkup, private val confirm: MutableState<Finding?>, private val check: MutableState<Checkup?>, private val repairing: MutableState<Boolean>, private val report: MutableState<RepairReport?>, private val steps: MutableState<List<FixStep>>, private val picked: MutableState<Set<String>>, private val error: MutableState<String?>) {

@Composable
operator fun ColumnScope.invoke() {
    Text("${area.icon}  ${area.label}", fontWeight = FontWeight.Bold)
    // Rows follow the order of fs. An empty list leaves only the heading.
    fs.forEach { f ->
                Row(Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (f.problem) hColor(f.health).copy(alpha = 0.08f) else Color.Transparent)
                        .padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(22.dp).clip(CircleShape)
                            .background(hColor(f.health).copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                        Text(hIcon(f.health), color = hColor(f.health),
                            fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) gives the text all remaining width, which keeps any button at the
                    // row's end.
                    Column(Modifier.weight(1f)) {
                        Text(f.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(f.detail, fontSize = 12.sp)
                        f.causedBy?.let { pid ->
                            val parent = c.findings.find { it.id == pid }?.title ?: pid
                            Text("↳ " + Strings.tr("conséquence de « $parent »", "caused by « $parent »"),
                                color = Color.Gray, fontSize = 11.sp)
                        }
                    }
                    // Findings caused by another get no repair button, so only the root cause is
                    // offered for repair. Disabling the button while repairing.value is true stops
                    // a second repair from starting mid-run.
                    if (f.problem && f.fix != null && f.causedBy == null) {
                        // Assisted fixes ask for confirmation first; the others are repaired directly.
                        TextButton(
                            onClick = { if (f.fix!!.assisted) confirm.value = f else repair(scope, check, repairing, report, repo, steps, picked, error, setOf(f.id)) },
                            enabled = !repairing.value) { }
                    } else if (f.id == "remote" && f.problem) {
                        // The branches are exclusive, so a remote problem that has a fix takes the
                        // repair branch instead. Unlike remote, jpc-sec shows its button whether
                        // or not it is a problem.
                        TextButton(onClick = onOpenRemote) { }
                    } else if (f.id == "jpc-sec") {
                        TextButton(onClick = onOpenSecurity) { }
                    }
                }
            }
}


}
