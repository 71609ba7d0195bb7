/*
 * Renders the cover, promo and highlighted-services section of the portal studio as children of
 * the caller's column, reading and writing the caller's state holders directly so every edit
 * recomposes here and is visible to whoever owns that state. The cover string, accent and theme id
 * drive a preview swatch and status text. The promo title and text are clipped to 60 and 140
 * characters, and up to four service title/description pairs are clipped to 28 and 48. Choosing a
 * cover is left to the optional callback, while removing it just clears the state here.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.portal.PortalStudio
import com.obtelin.ticket.ui.i18n.Strings.tr

/** Couverture photo + texte promo + services hotspot. */
private class PortalStudioScreenCoverContent(
    private val promoTitle: MutableState<String>,
    private val promoText: MutableState<String>,
    private val cover: MutableState<String?>,
    private val pickCover: (() -> Unit)?,
    private val accent: MutableState<String?>,
    private val themeId: MutableState<String>,
    private val svcTitles: SnapshotStateList<String>,
    private val svcTexts: SnapshotStateList<String>
) {
    /**
     * Content must run inside a Column because it emits several siblings and uses weight, and
     * svcTitles and svcTexts must each hold at least four entries or the indexed reads throw.
     */
    @Composable
    fun ColumnScope.Content() {
            // --- Couverture photo ---
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The swatch uses the explicit accent, or the theme's default accent when none is set,
            // at full opacity once a cover exists and at 0.35 otherwise, fading into translucent
            // black.
            Box(
                Modifier
                    .size(72.dp, 48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(
                                studioColor(accent.value ?: PortalStudio.theme(themeId.value).defaultAccent)
                                    .copy(alpha = if (cover.value != null) 1f else 0.35f),
                                Color.Black.copy(alpha = 0.4f)
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    if (cover.value != null) "✓" else "+",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    tr("Photo de couverture", "Cover photo"),
                    style = MaterialTheme.typography.titleSmall
                )
                // The French size treats the cover string as base64 and uses integer division:
                // 40960 characters give 40960*3/4 = 30720 bytes, shown as 30 Ko, while the English
                // text shows no size.
                Text(
                    if (cover.value != null) tr(
                        "Photo ajoutée (" + cover.value!!.length * 3 / 4 / 1024 + " Ko).",
                        "Photo added."
                    )
                    else tr("Votre salle, terrasse, vitrine… donne l'ambiance.", "Your room, terrace, storefront…"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
                )
            }
            // Remove only clears the state, and it is offered whenever a cover exists, even when
            // no picker callback is supplied.
            if (cover.value != null) {
                TextButton(onClick = { cover.value = null }) { Text(tr("Retirer", "Remove")) }
            }
            // The Choose button appears only when a picker callback is given, and nothing in this
            // class sets a new cover, so only that callback can.
            if (pickCover != null) {
                OutlinedButton(onClick = pickCover) {
                    Text(tr("Choisir", "Choose"))
                }
            }
        }
        // Input longer than 60 characters, including pasted text, is cut to 60 rather than
        // rejected.
        OutlinedTextField(
            promoTitle.value, { promoTitle.value = it.take(60) },
            label = { Text(tr("Accroche (optionnelle)", "Promo headline (optional)")) },
            modifier = Modifier.fillMaxWidth(), singleLine = true
        )
        // The body field is hidden while the headline is blank, but promoText keeps its value and
        // is not cleared here.
        if (promoTitle.value.isNotBlank()) {
            OutlinedTextField(
                promoText.value, { promoText.value = it.take(140) },
                label = { Text(tr("Texte / appel à l'action", "Body / call to action")) },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // --- Services mis en avant : 4 au plus. ---
        Text(
            tr("Services mis en avant (jusqu'à 4)", "Highlighted services (up to 4)"),
            style = MaterialTheme.typography.labelLarge
        )
        (0 until 4).forEach { i ->
            if (i == 0 || svcTitles[i - 1].isNotBlank() || svcTitles[i].isNotBlank()) {
                // A row appears for the first slot, after a slot with a title, or when its own
                // title is filled, so data in a later slot stays visible: titles ["A", "", "", ""]
                // show rows 1 and 2, while ["A", "", "C", ""] show all four because slot 4 follows
                // the filled slot 3.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The placeholder takes the default service list for the current language at
                    // the same index, so that list also needs at least four entries.
                    OutlinedTextField(
                        svcTitles[i], { svcTitles[i] = it.take(28) },
                        modifier = Modifier.weight(1f),
                        label = { Text(if (i == 0) tr("Titre", "Title") else "#${i + 1}") },
                        placeholder = { Text(PortalStudio.defaultHotspotServices(UiLanguage.currentLang)[i].first) },
                        singleLine = true
                    )
                    // Descriptions never affect which rows are shown, and a description whose row
                    // is hidden keeps its value.
                    OutlinedTextField(
                        svcTexts[i], { svcTexts[i] = it.take(48) },
                        modifier = Modifier.weight(1.3f),
                        label = { Text(tr("Description", "Description")) }, singleLine = true
                    )
                }
            }
        }
        Text(
            tr(
                "La page « Publicité » s'affiche aussi périodiquement pendant la navigation si l'option publicité est activée sur le profil utilisateur du hotspot.",
                "The Advert page is shown periodically if advertising is enabled on the hotspot user profile."
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
        )
    }
}
