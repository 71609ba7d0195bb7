/*
 * Shows a small spinner in a row while a scan is flagged as running, and otherwise a button that
 * starts another scan.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.doctor.Checkup
import com.obtelin.ticket.data.repository.RouterRepository

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.routerDoctorScreenRow(
    scope: CoroutineScope,
    repo: RouterRepository,
    scanning: MutableState<Boolean>,
    repairing: MutableState<Boolean>,
    error: MutableState<String?>,
    check: MutableState<Checkup?>,
) {
    // Reading scanning.value here makes the row recompose when it changes. The button exists only
    // while that value is false, and it hands scan the same shared states as the load path.
    if (scanning.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    else TextButton(onClick = { scan(scope, scanning, repairing, error, repo, check) }) { Text("Re-analizar") }
}
