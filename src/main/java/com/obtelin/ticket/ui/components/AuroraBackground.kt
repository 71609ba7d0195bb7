/*
 * A full-screen backdrop: the deep navy background with soft cyan and magenta glows at two
 * corners, behind the given content.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.obtelin.ticket.ui.theme.ObteLinColors

@Composable
fun AuroraBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ObteLinColors.navyDeep)
            .drawBehind {
                val r = size.maxDimension * 0.7f
                drawCircle(
                    Brush.radialGradient(listOf(ObteLinColors.cyan.copy(alpha = 0.18f), Color.Transparent), Offset(0f, 0f), r),
                    radius = r, center = Offset(0f, 0f),
                )
                drawCircle(
                    Brush.radialGradient(listOf(ObteLinColors.magenta.copy(alpha = 0.14f), Color.Transparent), Offset(size.width, size.height), r),
                    radius = r, center = Offset(size.width, size.height),
                )
            },
        content = content,
    )
}
