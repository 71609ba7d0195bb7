/*
 * Renders a short message as a full-width, rounded banner with a light success tint, used as a
 * lazy-list item.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.ui.theme.ObteLinColors

internal class NetworkMapScreenChip(private val text: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
                            // Modifier order matters here. clip comes before background, so the
                            // 13% success tint is cut to the 12 dp rounded corners. padding comes
                            // last, so the 12 dp inset sits inside the tinted area rather than
                            // around it.
                            Text(
                                text, fontSize = 13.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(
                                        ObteLinColors.success.copy(alpha = 0.13f)
                                    )
                                    .padding(12.dp)
                            )
                        
    }
}
