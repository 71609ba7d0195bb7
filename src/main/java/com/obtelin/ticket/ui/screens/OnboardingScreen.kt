/*
 * Shows a three-step welcome carousel over an aurora background and calls onDone when the user
 * skips or finishes. A single remembered page index drives the whole screen. Crossfade swaps in
 * the illustration and texts for that page, the dot row widens the active dot, and the primary
 * button either advances the index or, on the last page, finishes. An infinite transition makes
 * the illustration bob up and down. The screen keeps no record of completion itself; it only
 * reports it through onDone.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.ui.components.AuroraBackground
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import zenrolia.composeapp.generated.resources.Res
import zenrolia.composeapp.generated.resources.illus_cloud
import zenrolia.composeapp.generated.resources.illus_money
import zenrolia.composeapp.generated.resources.illus_tickets
import org.jetbrains.compose.resources.painterResource

/** Onboarding de bienvenue en 3 etapes (carrousel + points de progression). */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // The list is built once and kept by remember, so its indices stay stable across
    // recompositions. Its size sets both the number of dots and the last index.
    val pages = remember {
        listOf(
            OnbPage(
                Res.drawable.illus_tickets,
                "Vendez vos tickets WiFi",
                "Creez et vendez vos tickets Hotspot en quelques secondes, directement depuis votre telephone.",
            ),
            OnbPage(
                Res.drawable.illus_money,
                "Encaissez en mobile money",
                "Orange, Airtel, M-Pesa, Africell ou carte bancaire — recu PDF automatique apres chaque paiement.",
            ),
            OnbPage(
                Res.drawable.illus_cloud,
                "Pilotez vos routeurs partout",
                "Supervisez, diagnostiquez et reparez vos MikroTik ou que vous soyez, via un tunnel securise.",
            ),
        )
    }
    // The current page index starts at 0 and only the primary button changes it. It stays within
    // 0..last because at last the button calls onDone instead of incrementing.
    var page by remember { mutableStateOf(0) }
    // With three pages this is 2. Comparing page to it picks both the button label and its action.
    val last = pages.lastIndex

    // One infinite transition serves whichever page is shown, so the bobbing keeps its phase
    // across page changes.
    val transition = rememberInfiniteTransition(label = "onbFloat")
    // floatY sweeps from -8 to 8 in 2800 ms and then reverses, so a full up-and-down cycle takes
    // 5600 ms. It is applied as a dp offset on the image.
    val floatY by transition.animateFloat(
        initialValue = -8f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(tween(2800), RepeatMode.Reverse),
        label = "y",
    )

    AuroraBackground {
        Column(
            modifier = Modifier.fillMaxSize().padding(ObteLinSpacing.screen),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Skip calls onDone directly from any page without touching page.
                TextButton(onClick = onDone) { Text("Passer") }
            }
            // weight(1f) gives the carousel all the height left after the skip row, the dots and
            // the button. During a fade, idx is the page being drawn and can differ from page, so
            // the content reads pages[idx].
            Crossfade(
                targetState = page,
                modifier = Modifier.weight(1f),
                label = "onbPage",
            ) { idx ->
                val p = pages[idx]
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 260 dp box holds a cyan radial halo behind a 230 dp image, which leaves
                    // 15 dp of glow on each side.
                    Box(modifier = Modifier.size(260.dp), contentAlignment = Alignment.Center) {
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .background(
                                    brush = Brush.radialGradient(
                                        listOf(ObteLinColors.cyan.copy(alpha = 0.16f), Color.Transparent),
                                    ),
                                    shape = CircleShape,
                                ),
                        )
                        // A null contentDescription marks the illustration as decorative, since
                        // the text carries the meaning. The ±8 dp offset stays within the 15 dp
                        // halo margin.
                        Image(
                            painter = painterResource(p.illus),
                            contentDescription = null,
                            modifier = Modifier
                                .size(230.dp)
                                .offset(y = floatY.dp)
                                .clip(RoundedCornerShape(28.dp)),
                        )
                    }
                    Spacer(Modifier.size(ObteLinSpacing.xl))
                    Text(
                        p.title,
                        color = ObteLinColors.textPrimary,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Spacer(Modifier.size(ObteLinSpacing.sm))
                    Text(
                        p.body,
                        color = ObteLinColors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = ObteLinSpacing.md),
                    )
                }
            }

            // Points de progression anime.
            Row(
                modifier = Modifier.padding(vertical = ObteLinSpacing.lg),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One dot is drawn per page, keyed by its index i.
                pages.indices.forEach { i ->
                    val active = i == page
                    // Each dot animates its own width over 300 ms: the active one grows to 26 dp
                    // and the previous one shrinks back to 8. With an 8 dp height and a
                    // CircleShape clip, idle dots are circles and the active one is a pill.
                    val w by animateFloatAsState(if (active) 26f else 8f, tween(300), label = "dot$i")
                    Box(
                        modifier = Modifier
                            .size(w.dp, 8.dp)
                            .clip(CircleShape)
                            .background(if (active) ObteLinColors.magentaBright else ObteLinColors.outline),
                    )
                }
            }

            // On pages 0 and 1 the button reads "Suivant" and advances; on page 2 it reads
            // "Commencer" and finishes.
            JpPrimaryButton(
                if (page == last) "Commencer" else "Suivant",
                {
                    // Incrementing page recomposes the crossfade, dots and button together. For
                    // example, going from 1 to 2 also flips the label to "Commencer".
                    if (page == last) onDone() else page++
                },
                modifier = Modifier.fillMaxWidth().padding(bottom = ObteLinSpacing.sm),
            )
        }
    }
}
