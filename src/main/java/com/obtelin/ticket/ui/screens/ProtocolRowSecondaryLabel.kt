/*
 * Shows a row's secondary label as plain Text within the enclosing RowScope, unstyled.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ProtocolRowSecondaryLabel(secondaryLabel: String) { Text(secondaryLabel) }
