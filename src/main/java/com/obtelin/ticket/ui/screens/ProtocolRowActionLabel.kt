/*
 * Renders a row's action label as plain Text inside a RowScope.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ProtocolRowActionLabel(actionLabel: String) { Text(actionLabel) }
