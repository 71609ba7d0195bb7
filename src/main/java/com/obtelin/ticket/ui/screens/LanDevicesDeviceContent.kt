/*
 * Draws one row for a discovered LAN device. The row is a rounded card showing a title and a
 * detail line, a Rename button when the device has a MAC, an Open button, and a Publish label. The
 * quota read through lanDevicesScreen controls two things: whether the row can be tapped, which
 * hands the device to the editing state, and whether the Publish label is shown. Both buttons are
 * disabled while busyDelegate holds true. The Open click handler also gets the scope, the
 * repository, the gateway and the info, onLan and error states.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.cloud.VpsDiscoveredDevice
import com.obtelin.ticket.data.devices.DeviceNaming
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

class LanDevicesDeviceContent(private val items: List<VpsDiscoveredDevice>, private val quotaDelegate: MutableState<*>, private val editingDelegate: MutableState<*>, private val coroutineScope: CoroutineScope, private val repo: RouterRepository, private val gateway: String, private val onOpenUrl: (String) -> Unit, private val renamingDelegate: MutableState<*>, private val busyDelegate: MutableState<Boolean>, private val infoDelegate: MutableState<*>, private val onLanDelegate: MutableState<*>, private val errorDelegate: MutableState<*>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val it = items[i]
        // z is true only while used is strictly below max. For example, used 3 and max 3 give
        // false, so the row stops responding to taps.
        val z = lanDevicesScreen(quotaDelegate).used < lanDevicesScreen(quotaDelegate).max
        // Modifier order matters here. clip comes before background, so the surface colour and the
        // click ripple keep the rounded corners. padding comes last, so the tappable area includes
        // the 12dp inset.
        val runBlock = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface).clickable(enabled = z, onClick = LanDevicesScreen3_1_10_1_1(it, editingDelegate)).padding(12.dp)
        Row(
            modifier = runBlock,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Without a name, show a name derived from the MAC, else the IP.
                Text(text = it.name.ifBlank {
                    // DeviceNaming.fallback also receives the platform. If the name, MAC and IP
                    // are all blank, the title is empty.
                    if (!it.mac.isBlank()) {
                        DeviceNaming.fallback(it.mac, it.platform)
                    } else {
                        it.ip
                    }
                }, fontWeight = FontWeight.SemiBold)
                Text(text = arrayOf(it.ip, it.platform, it.mac).filter { it.isNotBlank() }.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The Rename button is shown only when the MAC is not blank.
            if (it.mac.isNotBlank()) {
                TextButton(
                    onClick = LanDevicesScreen3_1_10_2_2_1(it, renamingDelegate),
                    enabled = !busyDelegate.value,
                    content = { Text(Strings.tr("Renommer", "Rename")) }
                )
            }
            // Open is shown for every device. Reading busyDelegate here means a change in the busy
            // state recomposes the row and toggles both buttons together.
            TextButton(
                onClick = LanDevicesScreen3_1_10_2_3_1(it, coroutineScope, repo, onOpenUrl, busyDelegate, infoDelegate, onLanDelegate, gateway, errorDelegate),
                enabled = !busyDelegate.value,
                content = { Text(Strings.tr("Ouvrir", "Open")) }
            )
            // This is the same quota test as z, so the Publish label appears exactly when the row
            // is tappable.
            if (lanDevicesScreen(quotaDelegate).used < lanDevicesScreen(quotaDelegate).max) {
                Text(text = Strings.tr("Publier", "Publish"), color = ObteLinColors.Cyan, fontWeight = FontWeight.Bold)
            }
        }
    }
}
