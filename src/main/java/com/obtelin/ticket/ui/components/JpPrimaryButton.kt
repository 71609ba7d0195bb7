/*
 * The app's buttons: JpPrimaryButton, a filled full-width button that can show a small spinner
 * while its action runs, and JpButton, which picks its colours from a ButtonVariant.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * Filled button. While loading it shows a spinner instead of the text and ignores clicks. Some
 * callers name the text label or title, the loading flag saving or isLoading, and pass online,
 * which disables the button while the router is offline.
 */
@Composable
fun JpPrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    label: String? = null,
    title: String? = null,
    saving: Boolean = false,
    isLoading: Boolean = false,
    online: Boolean = true,
    fullWidth: Boolean = true,
) {
    val busy = loading || saving || isLoading
    Button(
        onClick = onClick,
        modifier = if (fullWidth) modifier.fillMaxWidth() else modifier,
        enabled = enabled && online && !busy,
        shape = MaterialTheme.shapes.medium,
    ) {
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(label ?: title ?: text, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Colour families of [JpButton]. */
enum class ButtonVariant { Primary, Danger }

/** Full-width filled button; the Danger variant uses the error colour. */
@Composable
fun JpButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        colors = if (variant == ButtonVariant.Danger) {
            ButtonDefaults.buttonColors(containerColor = ObteLinColors.error, contentColor = ObteLinColors.textPrimary)
        } else {
            ButtonDefaults.buttonColors()
        },
    ) { Text(label, fontWeight = FontWeight.SemiBold) }
}
