/*
 * Wraps a Material 3 Card as a full-width, flat, rounded container that holds a padded Column;
 * JpElevatedCard reuses it and changes only the background color.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * The caller's modifier is kept and fillMaxWidth is appended after it, so the card fills the
 * available width.
 */
@Composable
fun JpCard(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.surface,
    contentPadding: Dp = ObteLinSpacing.md,
    border: BorderStroke? = null,
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(ObteLinSpacing.sm),
    // Other names callers use for the container colour and the padding.
    containerColor: Color? = null,
    tint: Color? = null,
    tone: Color? = null,
    container: Color? = null,
    padding: Dp? = null,
    cornerRadius: Dp? = null,
    elevation: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With a default elevation of zero, the card stands out only by its color and the optional
    // border.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = cornerRadius?.let { RoundedCornerShape(it) } ?: MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = containerColor ?: tint ?: tone ?: container ?: color),
        elevation = CardDefaults.cardElevation(
            defaultElevation = elevation,
        ),
        border = border,
    ) {
        // With the default spacedBy arrangement, gaps appear only between children, inside the
        // padding.
        Column(
            modifier = Modifier.padding(padding ?: contentPadding),
            verticalArrangement = verticalArrangement,
        ) {
            content()
        }
    }
}

/**
 * Elevation stays zero through JpCard, and border and arrangement keep its defaults.
 */
@Composable
fun JpElevatedCard(
    modifier: Modifier = Modifier,
    contentPadding: Dp = ObteLinSpacing.md,
    content: @Composable ColumnScope.() -> Unit,
) {
    JpCard(
        modifier = modifier,
        color = ObteLinColors.surfaceElevated,
        contentPadding = contentPadding,
        content = content,
    )
}
