/*
 * Renders one tappable row for an Entry in a lazy list of router files and folders. Tapping records
 * the choice in caller-owned MutableState holders: a folder's path goes to folderDelegate and a
 * file's entry to selectedDelegate. Reading or writing those holders ties this row to the caller's recomposition.
 * Each row shows a tinted badge, the entry name and a subtitle. For a folder the subtitle comes
 * from scanning filesDelegate; for a file it comes from that file's size and creation text.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

@Composable
internal fun LazyItemScope.FileRow(entry: Entry, folderDelegate: MutableState<String>,
    selectedDelegate: MutableState<Entry?>, filesDelegate: MutableState<List<RouterFile>>) {
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface).clickable(onClick = {
        if (entry.dir) {
          // Opening a folder makes it the current folder.
          folderDelegate.value = entry.path
        } else {
          // A file opens its details.
          selectedDelegate.value = entry
        }
      }).padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
      // The badge tint follows the same dir test as the badge text colour, at 16% alpha.
      Box(modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background((if (entry.dir) {
        ObteLinColors.amber
      } else {
        ObteLinColors.cyan
      }).copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
        // A file shows at most three uppercase extension letters, so an extension of json gives
        // JSO. A missing or blank extension shows a dash.
        Text(text =
            if (entry.dir) "▤" else entry.file?.extension?.take(3)?.uppercase().orEmpty().ifBlank { "—" },
            color = if (entry.dir) ObteLinColors.amber else ObteLinColors.cyan, fontWeight =
            FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
      }
      // Weight 1f gives this column the leftover width, which keeps the chevron at the row's end.
      Column(modifier = Modifier.weight(weight = 1f).padding(start = 12.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start) {
        Text(text = entry.name, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis,
            maxLines = 1)
        // The trailing slash in the prefix test keeps a path like a/bc out of folder a/b's count.
        Text(text = if (entry.dir) {
          // Files lying anywhere below this folder, folders themselves excluded
          val count = filesDelegate.value.count { rf ->
            rf.name.startsWith("${entry.path}/") && !rf.isDir()
          }
          Strings.tr("$count fichier(s)", "folder")
        } else {
          // A missing file counts as size 0. Blank parts are dropped, so a file with no creation
          // text shows its size alone.
          listOf(RouterFile.human(entry.file?.size ?: 0L),
              entry.file?.created.orEmpty()).filter { str: String ->
            str.isNotBlank()
          }.joinToString(separator = " · ")
        }, color = MaterialTheme.colorScheme.onSurfaceVariant, style =
            MaterialTheme.typography.bodySmall)
      }
      // Only folders get the chevron.
      if (entry.dir) {
        Text(text = "›", color = ObteLinColors.textMuted, style =
            MaterialTheme.typography.titleLarge)
      }
    }
  }
