/*
 * Full-width outlined button for adding a device by hand instead of picking a discovered one.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.cloud.VpsDiscoveredDevice
import com.obtelin.ticket.ui.i18n.Strings

@Composable
@Suppress("unused")
private fun AddDeviceItem(
    editing: MutableState<VpsDiscoveredDevice?>,
) {
    OutlinedButton(
        onClick = { editing.value = VpsDiscoveredDevice(); },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("+ " + Strings.tr("Ajouter un équipement manuellement", "Add a device manually"))
    }
}
