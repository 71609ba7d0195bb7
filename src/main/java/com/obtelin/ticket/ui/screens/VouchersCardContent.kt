/*
 * One hotspot user of the vouchers list, drawn inside its card by VouchersScreenItemContent: its
 * name, uptime and comment, and a delete button that removes it from the router and then reads
 * the users of the selected profile again.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * user is one row of the hotspot user table, read by its RouterOS field names; selected holds the
 * profile whose users are listed, and users is the list that the delete button replaces.
 */
@Composable
internal fun ColumnScope.VouchersCardContent(
    scope: CoroutineScope,
    repository: RouterRepository,
    user: Map<*, *>,
    selected: MutableState<String>,
    users: MutableState<List<Map<String, String>>>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A missing name shows as an empty string rather than the text null.
            Text(user["name"]?.toString().orEmpty(), fontWeight = FontWeight.Bold)
            // A missing uptime or comment each prints as empty, so a row with neither shows only
            // the bullet between its spaces.
            Text(
                "${user["uptime"] ?: ""}  •  ${user["comment"] ?: ""}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Both router calls run one after the other in the one coroutine, so the list is read only
        // after removeRow has returned.
        TextButton(onClick = {
            scope.launch {
                // The table is read again whatever removeRow returned, so a row whose removal
                // failed stays in the list. A row without .id is sent with an empty id.
                repository.removeRow("/ip/hotspot/user", user[".id"]?.toString().orEmpty())
                // Filters by selected.value as it is when the removal ends. On failure users keeps
                // its old list.
                repository.listTable("/ip/hotspot/user", mapOf("profile" to selected.value)).onSuccess { users.value = it }
            }
        }) { Text(Strings.delete, color = MaterialTheme.colorScheme.error) }
    }
}
