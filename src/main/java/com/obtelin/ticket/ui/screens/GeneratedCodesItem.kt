/*
 * Shows a card summing up newly generated codes: a count, a short monospace preview and a copy
 * button. It reads the shared generated list on each recomposition. Copying writes to the
 * clipboard and posts a success pair into the shared message state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings

internal class GeneratedCodesItem(
    private val clipboard: ClipboardManager,
    private val generated: MutableState<List<String>>,
    private val message: MutableState<Pair<Boolean, String>?>
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        JpCard {
            Text(Strings.tr("${generated.value.size} code(s) créés", "${generated.value.size} code(s) created"), fontWeight = FontWeight.Bold)
            // The preview shows at most the first 15 codes, separated by two spaces. With 40
            // codes, 15 appear here while the count above still reads 40.
            Text(generated.value.take(15).joinToString("  "), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            // Copy takes the whole list, one code per line, not just the preview. It then sets
            // message to true paired with the confirmation text.
            TextButton(onClick = { clipboard.setText(AnnotatedString(generated.value.joinToString("\n"))); message.value = true to Strings.tr("Codes copiés.", "Copied.") }) { Text(Strings.tr("Copier", "Copy")) }
        }
    }
}
