/*
 * Draws the device-quota banner: a title, a usage line, an upgrade button when no more devices
 * fit, and a progress bar when the plan has a nonzero limit. Every part reads quota.value while
 * composing, so replacing the state's value redraws the whole banner.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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

import com.obtelin.ticket.data.cloud.VpsDeviceQuota
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

internal class LanDevicesCardContent(
  private val onUpgrade: () -> Unit,
  private val quota: MutableState<VpsDeviceQuota>
) {

  @Composable
  fun ColumnScope.Content() {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text(Strings.tr("Votre abonnement", "Your plan"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // A limit of 0 shows a "not included" notice instead of a "0 of 0" usage line.
        Text(
          if (quota.value.max == 0) Strings.tr("L'acc\u00e8s aux \u00e9quipements n'est pas inclus.", "Device access not included.")
          else Strings.tr("${quota.value.used} sur ${quota.value.max} \u00e9quipement(s) utilis\u00e9s", "${quota.value.used} of ${quota.value.max} devices used"),
          color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
        )
      }
      // The button appears when nothing is allowed or the quota is full, so used 3 of max 3 shows
      // it and used 2 of 3 hides it; used above max also counts as full.
      if (quota.value.max == 0 || quota.value.used >= quota.value.max)
        TextButton(onClick = onUpgrade) { Text(Strings.tr("Changer de formule", "Change plan")) }
    }
    // This guard keeps the progress fraction from dividing by zero; used 2 of max 4 gives a bar at
    // 0.5.
    if (quota.value.max > 0) {
      LinearProgressIndicator(
        progress = { quota.value.used.toFloat() / quota.value.max },
        modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(8.dp)),
        color = if (quota.value.used >= quota.value.max) ObteLinColors.amber else ObteLinColors.success,
      )
    }
  }
}
