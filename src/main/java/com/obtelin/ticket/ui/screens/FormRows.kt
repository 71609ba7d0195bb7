/*
 * Small form rows the setup pages share: a text field, a switch row, a label/value line, radio
 * rows, a chip row, the router's front panel and a horizontal group for button contents.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.ui.theme.ObteLinColors

/** A one-line text field; [isPassword] and [masked] both hide the text. */
@Composable
internal fun Field(
    value: String,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isError: Boolean = false,
    isPassword: Boolean = false,
    masked: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, label = { Text(label) }, isError = isError, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword || masked) KeyboardType.Password else keyboardType),
        visualTransformation = if (isPassword || masked) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A title and description with a switch. */
@Composable
internal fun ToggleRow(label: String, description: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onToggle(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, fontWeight = FontWeight.SemiBold)
            Text(description, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textMuted)
        }
        Switch(checked = checked, onCheckedChange = onToggle)
    }
}

/** A label and its value on one line. */
@Composable
internal fun ReviewLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(0.35f), color = ObteLinColors.textMuted)
        Text(value, Modifier.weight(0.65f), fontWeight = FontWeight.SemiBold)
    }
}

/** A radio row with a title and a subtitle. */
@Composable
internal fun WanLikeRow(selected: Boolean, title: String, subtitle: String, onSelect: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onSelect)
        Column {
            Text(title, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textMuted)
        }
    }
}

/** A radio row for one WAN mode. */
@Composable
internal fun WanModeRow(
    mode: RouterAutoSetup.WanMode,
    current: RouterAutoSetup.WanMode,
    title: String,
    subtitle: String,
    onPick: (RouterAutoSetup.WanMode) -> Unit,
) = WanLikeRow(mode == current, title, subtitle) { onPick(mode) }

/** Chips for a single choice among [options]. */
@Composable
internal fun ChipRow(options: List<String>, selected: String, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { o -> FilterChip(selected = o == selected, onClick = { onPick(o) }, label = { Text(o) }) }
    }
}

/** The router's ports as a front panel: the Internet port amber, bridge ports cyan, the others grey. */
@Composable
internal fun PortPanel(ports: List<RouterAutoSetup.Port>, selected: Set<String>, wan: String) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ports.forEach { p ->
            val color = when (p.name) {
                wan -> ObteLinColors.amber
                in selected -> ObteLinColors.cyan
                else -> ObteLinColors.textMuted
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier.size(34.dp, 26.dp).border(2.dp, color, RoundedCornerShape(4.dp))
                        .background(if (p.running) color.copy(alpha = 0.35f) else color.copy(alpha = 0.08f), RoundedCornerShape(4.dp)),
                )
                Text(p.name, fontSize = 10.sp)
            }
        }
    }
}

/** Icon and text side by side, centred. */
@Composable
internal fun AdaptiveHoriz(content: @Composable RowScope.() -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(0.dp), content = content)
}
