/*
 * The kit that UsageControlScreen calls by name: header, data card, field, button, status pill,
 * notice and loader, each drawn by the app's own Jp components, and CAT_META, the site filter's
 * categories (SiteFilter.CATEGORIES) with a sample domain each.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.ui.components.JpBanner
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpLoader
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.components.jpTextFieldColors

/**
 * Each tone carries the chip kind it draws as; Success is drawn as the Active kind.
 */
internal enum class StatusTone(val kind: JpStatusKind) { Success(JpStatusKind.Active), Warning(JpStatusKind.Warning) }

/**
 * Only Error turns the banner into its danger style.
 */
internal enum class NoticeTone { Success, Error }

/**
 * Holds a category's display label and one sample domain, which is empty when the category has no
 * non-blank host.
 */
internal class CatMeta(val label: String, val sample: String)

/** Category id to its label and first domain, in SiteFilter.CATEGORIES order. */
internal val CAT_META: Map<String, CatMeta> = SiteFilter.CATEGORIES.associate { c ->
    c.id to CatMeta(c.label, c.hosts.firstOrNull { it.isNotBlank() }.orEmpty())
}

/**
 * The caller's trailing slot becomes the header's actions.
 */
@Composable
internal fun ScreenHeader(title: String, subtitle: String? = null, trailing: @Composable RowScope.() -> Unit) =
    JpScreenHeader(title = title, subtitle = subtitle, actions = trailing)

@Composable
internal fun LoadingIndicator(modifier: Modifier = Modifier) = JpLoader(modifier)

/**
 * Title and message are joined into a single banner line, for example "Saved : done".
 */
@Composable
internal fun NoticeCard(title: String, message: String, tone: NoticeTone) =
    JpBanner("$title : $message", danger = tone == NoticeTone.Error)

@Composable
internal fun StatusPill(label: String, tone: StatusTone) = JpStatusChip(label = label, kind = tone.kind)

/**
 * Takes enabled before onClick so that callers can use a trailing lambda, and maps the arguments
 * onto JpPrimaryButton's own order.
 */
@Composable
internal fun PrimaryButton(label: String, enabled: Boolean = true, onClick: () -> Unit) =
    JpPrimaryButton(label, onClick, enabled = enabled)

/**
 * A full-width card whose section header always sits above the caller's content.
 */
@Composable
internal fun JPCDataCard(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    JpCard(modifier = Modifier.fillMaxWidth()) {
        JpSectionHeader(title = title, subtitle = subtitle)
        content()
    }
}

/** An outlined field; [supportDigits] opens the decimal keypad, [minLines] above 1 lets it wrap. */
@Composable
internal fun JPCTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    supportDigits: Boolean = false,
    placeholder: String? = null,
    minLines: Int = 1,
) {
    // When placeholder is null, no placeholder slot is passed. Without supportDigits the default
    // keyboard is used.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = minLines == 1,
        minLines = minLines,
        keyboardOptions = if (supportDigits) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        colors = jpTextFieldColors(),
        modifier = Modifier.fillMaxWidth(),
    )
}
