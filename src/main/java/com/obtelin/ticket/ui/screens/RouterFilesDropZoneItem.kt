/*
 * Draws a bordered upload drop zone whose look follows the hovering flag: the border thickens, a
 * light cyan tint appears and the arrow glyph and prompt switch to a drop message naming the
 * target folder. The caller supplies the hover state, border colour, target folder and upload
 * progress, so the composable keeps no state of its own. Optional callbacks each add a picker
 * button, and a non-null upload progress disables those buttons so that no new pick starts while
 * an upload is running.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

@Composable
internal fun DropZone(
    hovering: Boolean,
    dropColor: Color,
    folder: String,
    uploadProgress: Float?,
    onPickFolder: (() -> Unit)? = null,
    onPickFiles: (() -> Unit)? = null,
) {
    // The same 18 dp rounded shape is used for both the clip and the border so the tinted
    // background and the outline line up. While hovering, the border goes from 1.5 dp to 2.5 dp
    // and the background gets a 10 % cyan tint; otherwise it stays transparent.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .border(BorderStroke(if (hovering) 2.5.dp else 1.5.dp, dropColor), RoundedCornerShape(18.dp))
            .background(if (hovering) ObteLinColors.cyan.copy(alpha = 0.10f) else Color.Transparent)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            if (hovering) "⇩" else "⇪",
            color = dropColor,
            style = MaterialTheme.typography.headlineMedium,
        )
        // A blank folder is shown as "/", so an empty or whitespace-only folder reads as the root
        // in the hover prompt.
        Text(
            if (hovering) Strings.tr("Lâchez pour envoyer dans « ${folder.ifBlank { "/" }} »",
                "Drop to upload")
            else Strings.tr("Glissez ici un dossier, des fichiers ou un .zip",
                "Drag a folder, files or a .zip here"),
            fontWeight = FontWeight.SemiBold,
        )
        // Buttons line up along their top edge with 8 dp gaps. If both callbacks are null the row
        // is empty and only the texts remain.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button exists only when its callback is supplied. It is enabled only while
            // uploadProgress is null, so any value, even 0f, disables it.
            if (onPickFolder != null) {
                OutlinedButton(
                    onClick = onPickFolder,
                    enabled = uploadProgress == null,
                ) { Icon(Icons.Default.FolderOpen, null); Spacer(Modifier.width(8.dp)); Text(Strings.tr("Dossier", "Folder")) }
            }
            if (onPickFiles != null) {
                OutlinedButton(
                    onClick = onPickFiles,
                    enabled = uploadProgress == null,
                ) { Icon(Icons.Default.Upload, null); Spacer(Modifier.width(8.dp)); Text(Strings.tr("Fichiers", "Files")) }
            }
        }
        // The destination footer applies the same blank-to-"/" rule as the hover prompt. It is
        // shown in every state, hovering or not.
        Text(
            Strings.tr("Destination : ${folder.ifBlank { "/" }} · un .zip est décompressé automatiquement",
                "Destination: ${folder.ifBlank { "/" }}"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
