/*
 * Renders the input step of a ticket-generation wizard as a stateless form inside a column. Each
 * control shows a value passed in and reports edits only through its matching callback, so the
 * caller owns all state and must pass updated values back before anything changes on screen. Input
 * is filtered or capped before it reaches a callback: count, length and data keep digits only, and
 * the text fields have fixed maximum lengths. When a detected router format differs from the
 * current settings, a card offers to copy it in one action. Every control follows editEnabled, and
 * an optional inputError is shown last.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.TicketFormatHint
import com.obtelin.ticket.domain.model.TicketCharMode
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.ui.components.JpActionCard
import com.obtelin.ticket.ui.components.JpTone

/**
 * As an extension on ColumnScope, this must be called inside a Column, and its children are placed
 * directly in that column.
 */
@Composable
internal fun ColumnScope.TicketGenerationWizardContent(
    count: String,
    onCountChange: (String) -> Unit,
    editEnabled: Boolean,
    formatHint: TicketFormatHint?,
    length: String,
    prefix: String,
    charMode: TicketCharMode,
    credentialType: TicketCredentialType,
    time: String,
    data: String,
    gb: Boolean,
    comment: String,
    inputError: String?,
    onLengthChange: (String) -> Unit,
    onPrefixChange: (String) -> Unit,
    onCharModeChange: (TicketCharMode) -> Unit,
    onCredentialTypeChange: (TicketCredentialType) -> Unit,
    onTimeChange: (String) -> Unit,
    onDataChange: (String) -> Unit,
    onGbChange: (Boolean) -> Unit,
    onCommentChange: (String) -> Unit
) {
    // Up to three digits can be typed, so 999 is accepted as text. isError still flags anything
    // outside 1..200, including an empty field, because toIntOrNull gives null and null is not in
    // the range.
    OutlinedTextField(
        value = count,
        onValueChange = { onCountChange(it.filter(Char::isDigit).take(3)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = editEnabled,
        label = { Text("Nombre de jetons") },
        supportingText = { Text("Entre 1 et 200.") },
        isError = count.toIntOrNull() !in 1..200,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A chip is selected only when the count text equals the preset string exactly, so "025"
        // selects no chip even though it is numerically 25.
        listOf(1, 25, 50, 100, 200).forEach { quantity ->
            FilterChip(
                selected = count == quantity.toString(),
                onClick = { onCountChange(quantity.toString()) },
                label = { Text(quantity.toString()) },
                enabled = editEnabled
            )
        }
    }
    // The card appears only when a hint exists and at least one of length, prefix or char mode
    // differs. Length is compared as text, so "08" against a hint of 8 counts as a difference.
    if (formatHint != null &&
        (formatHint.length.toString() != length || formatHint.prefix != prefix || formatHint.charMode != charMode)
    ) {
        // The description reads as length, lowercased char label, an optional quoted prefix when
        // the hint's prefix is not blank, then the number of sampled tickets.
        val usual = buildString {
            append(formatHint.length)
            append(" ")
            append(ticketCharLabel(formatHint.charMode).lowercase())
            if (formatHint.prefix.isNotBlank()) {
                append(", préfixe « ")
                append(formatHint.prefix)
                append(" »")
            }
            append(" (d'après ")
            append(formatHint.sampleSize)
            append(" jetons existants).")
        }
        // The action fires three separate callbacks. Once the caller has applied all three, the
        // condition above becomes false and the card disappears.
        JpActionCard(
            title = "Format détecté sur ce routeur",
            description = usual,
            tone = JpTone.Info,
            actionLabel = "Utiliser",
            onAction = {
                onLengthChange(formatHint.length.toString())
                onPrefixChange(formatHint.prefix)
                onCharModeChange(formatHint.charMode)
            }
        )
    }

    // Options are keyed by the enum name and mapped back with valueOf, so a key must stay an exact
    // enum name. The labels are for display only.
    TicketWizardChoice(
        label = "Mode de connexion",
        selectedLabel = ticketModeLabel(credentialType),
        options = TicketCredentialType.entries.map { type ->
            TicketWizardOption(type.name, ticketModeLabel(type))
        },
        enabled = editEnabled,
        onSelected = { selected ->
            onCredentialTypeChange(TicketCredentialType.valueOf(selected))
        }
    )
    // This when covers every credential type, so adding a new type needs a new branch here.
    val modeHelp = when (credentialType) {
        TicketCredentialType.VOUCHER_CODE -> "Un code seul, sans mot de passe."
        TicketCredentialType.USER_PASS_SAME -> "Le client utilise son code comme identifiant et mot de passe."
        TicketCredentialType.USER_PASS_DIFF -> "Identifiant et mot de passe distincts."
    }
    Text(modeHelp, style = MaterialTheme.typography.bodySmall)

    // At most two digits are kept, so the length ranges 0..99. This field has no error state of
    // its own.
    OutlinedTextField(
        value = length,
        onValueChange = { onLengthChange(it.filter(Char::isDigit).take(2)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = editEnabled,
        label = { Text("Nombre de caractères du code") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )
    // The prefix is capped at 21 characters, and its content is not filtered.
    OutlinedTextField(
        value = prefix,
        onValueChange = { onPrefixChange(it.take(21)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = editEnabled,
        singleLine = true,
        label = { Text("Préfixe (facultatif)") }
    )
    TicketWizardChoice(
        label = "Caractères",
        selectedLabel = ticketCharLabel(charMode),
        options = TicketCharMode.entries.map { mode ->
            TicketWizardOption(mode.name, ticketCharLabel(mode))
        },
        enabled = editEnabled,
        onSelected = { selected ->
            onCharModeChange(TicketCharMode.valueOf(selected))
        }
    )
    // Each sample string is 12 characters long, which the preview cap relies on.
    val exampleChars = when (charMode) {
        TicketCharMode.NUMBERS -> "123456789012"
        TicketCharMode.LOWER -> "abcdefghjkmn"
        TicketCharMode.UPPER -> "ABCDEFGHJKMN"
        TicketCharMode.MIXED -> "5aB2c34D6eF7"
    }
    // The sample strings hold 12 characters, so the preview is capped there.
    val exampleLength = length.toIntOrNull()?.coerceIn(0, 12) ?: 0
    // For example, prefix "wifi" with length "20" shows "wifi" followed by all 12 sample
    // characters. An empty or non-numeric length shows the prefix alone.
    Text(
        text = "Exemple de format : $prefix${exampleChars.take(exampleLength)}",
        style = MaterialTheme.typography.bodySmall
    )

    HorizontalDivider()
    Text("Limites facultatives", fontWeight = FontWeight.SemiBold)
    // The time field is free text capped at 40 characters and is not parsed or validated here.
    OutlinedTextField(
        value = time,
        onValueChange = { onTimeChange(it.take(40)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = editEnabled,
        singleLine = true,
        label = { Text("Temps pour chaque client") },
        placeholder = { Text("1d 2h 30m") },
        supportingText = { Text("Laisser vide pour illimité.") }
    )
    // Only the label follows the gb flag. The digits entered are passed on unchanged, whichever
    // unit is selected.
    OutlinedTextField(
        value = data,
        onValueChange = { onDataChange(it.filter(Char::isDigit).take(19)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = editEnabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        label = { Text(if (gb) "Données pour chaque client (Gb)" else "Données pour chaque client (Mb)") },
        supportingText = { Text("Laisser vide pour illimité.") }
    )
    // Both chips read the same boolean, so exactly one of them is always shown as selected.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        FilterChip(
            selected = !gb,
            onClick = { onGbChange(false) },
            label = { Text("Mb") },
            enabled = editEnabled
        )
        FilterChip(
            selected = gb,
            onClick = { onGbChange(true) },
            label = { Text("Gb") },
            enabled = editEnabled
        )
    }
    // The comment is capped at 120 characters. Since singleLine is not set, the field can take
    // several lines.
    OutlinedTextField(
        value = comment,
        onValueChange = { onCommentChange(it.take(120)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = editEnabled,
        label = { Text("Commentaire") }
    )
    // The error text is rendered only when inputError is not null.
    inputError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
