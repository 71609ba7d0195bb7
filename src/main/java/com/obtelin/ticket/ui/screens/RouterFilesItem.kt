/*
 * Renders a horizontally scrolling row of folder shortcut chips inside a lazy list item. Each chip
 * passes a folder path to onFolder, and the caller decides what to do with it.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.files.RouterFile

// Quick-jump chips: root, the portal directory (if known) and "flash" (if present in the listing).
@Composable
internal fun LazyItemScope.RouterFilesItem(portalDir: String?, files: List<RouterFile>, onFolder: (String) -> Unit) {
    // Horizontal scrolling keeps chips reachable on narrow screens instead of clipping them.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Always shown, so the row is never empty, even with no portal directory and an empty file
        // list.
        AssistChip(onClick = { onFolder("") }, label = { Text("📁 /") })
        // The path goes to onFolder unchanged; the trailing slash is only in the label.
        if (portalDir != null) AssistChip(onClick = { onFolder(portalDir) }, label = { Text("📁 $portalDir/") })
        // Matches only an entry named exactly "flash". Any entry with that name counts, since only
        // the name is checked.
        if (files.any { it.name == "flash" }) AssistChip(onClick = { onFolder("flash") }, label = { Text("📁 flash/") })
    }
}
