/*
 * Renders one full-width, rounded, navy, monospaced text block for the access dialog.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.ui.theme.ObteLinColors

/** A monospaced text block in the access dialog; shows nothing when the text is null. */
@Composable internal fun Line(l2Text: String?) {
  // A null l2Text becomes an empty string, so the padded box still takes space. Clip comes before
  // background so the fill is rounded, and padding comes after it so the padding is inside the
  // fill.
  Text(
    l2Text ?: "",
    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
      .background(ObteLinColors.navyDeep).padding(10.dp),
    fontSize = 13.sp,
    fontFamily = FontFamily.Monospace,
  )
}
