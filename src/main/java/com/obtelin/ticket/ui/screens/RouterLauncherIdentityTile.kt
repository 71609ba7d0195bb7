/*
 * The square at the left of a launcher router card: the state icon drawn white on the router's
 * colour, clipped to the given shape; RouterTileShape turns a router's stored shape tag into that
 * shape.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
internal fun RouterIdentityTile(icon: ImageVector, color: Color, shape: Shape, contentDescription: String?) {
    Box(Modifier.size(76.dp).clip(shape).background(color), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = contentDescription, tint = Color.White, modifier = Modifier.size(36.dp))
    }
}

/** Shapes a router's launcher tile may take, by the tag stored with the router. */
internal object RouterTileShape {
    /** "circle" and "square" give those shapes; any other tag, or none, the rounded square. */
    fun fromTag(tag: String?): Shape = when (tag) {
        "circle" -> CircleShape
        "square" -> RoundedCornerShape(4.dp)
        else -> RoundedCornerShape(18.dp)
    }
}
