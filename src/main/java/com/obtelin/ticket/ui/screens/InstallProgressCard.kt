/*
 * Wraps the install progress content in a JpCard and passes the same stage and progress states
 * through unchanged, for use inside animated-visibility content.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpCard

@Composable
internal fun AnimatedVisibilityScope.InstallProgressCard(
    stage: MutableState<String>,
    progress: MutableState<Float>
) {
    JpCard { InstallProgressContent(stage, progress) }
}
