/*
 * Renders a single status row for the internet check. The dot colour and the label both come from
 * the three-valued internetTest state. The button sets testingInternet and launches
 * runInternetTest on the screen's scope, passing it the repository and both states. The row reads
 * those states on every recomposition, so any value written to them later shows up here without
 * further wiring.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Carte « Test Internet » de l'écran d'auto-configuration : indicateur ok/erreur/non testé
 * + bouton pour lancer le test. Les états de l'écran (`internetTest`, `testingInternet`)
 * lui sont passés ; la coroutine vit sur `scope`.
 */
internal class InternetTestContent(
    private val scope: CoroutineScope,
    private val repository: RouterRepository,
    private val internetTest: MutableState<Boolean?>,
    private val testingInternet: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null means no result yet, which is distinct from false, a finished check without
            // connectivity. The dot colour and the label below must keep the same three-way
            // mapping, or the row would contradict itself.
            Box(
                Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(
                        when (internetTest.value) {
                            true -> ObteLinColors.success
                            false -> ObteLinColors.error
                            null -> ObteLinColors.textMuted
                        },
                    ),
            )
            Text(
                when (internetTest.value) {
                    true -> Strings.tr("Le routeur a Internet", "Router is online")
                    false -> Strings.tr("Pas d'Internet pour l'instant", "No Internet yet")
                    null -> Strings.tr("Internet non testé", "Internet not tested")
                },
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            // The flag is set synchronously in onClick, before launch, so the button is disabled
            // from the next recomposition without waiting for the coroutine to be dispatched. It
            // stays disabled for as long as testingInternet remains true, so that flag alone
            // decides when another test can start.
            OutlinedButton(
                onClick = {
                    testingInternet.value = true
                    scope.launch { TestInternetTask(repository, internetTest, testingInternet) }
                },
                enabled = !testingInternet.value,
            ) {
                // The same flag drives both this content and enabled, so the spinner and the
                // disabled state cannot disagree.
                if (testingInternet.value) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(Strings.tr("Test en cours...", "Running test..."))
                } else Text(Strings.tr("Tester Internet", "Test Internet"))
            }
        }
    }
}
