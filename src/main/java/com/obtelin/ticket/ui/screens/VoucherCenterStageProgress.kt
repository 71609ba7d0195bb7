/*
 * Shows a progress bar whose stage label and fraction come from two caller-owned states, so it
 * redraws whenever either one changes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import com.obtelin.ticket.ui.components.JpStageProgress

@Composable
internal fun LazyItemScope.VoucherCenterStageProgress(stage: MutableState<String?>, progress: MutableState<Float>) {
    val stageValue by stage
    val progressValue by progress
    JpStageProgress(stage = stageValue, fraction = progressValue)
}
