/*
 * Renders a card that summarises a bulk account-creation result, held in a shared state as
 * login/password pairs. It lets the user copy that list to the clipboard and reports the copy
 * through a shared message state.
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

/**
 * LazyColumn item of [UserManagerScreen] listing the accounts created in
 * bulk (at most 12 shown), with a button copying the whole list as
 * `login;password` lines.
 */
internal class UserManagerStatsItem(
  private val clipboard: ClipboardManager,
  private val generated: MutableState<List<Pair<String, String>>>,
  private val message: MutableState<Pair<Boolean, String>?>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    JpCard {
      // Reading the state here makes the card recompose whenever the generated list is replaced.
      val g = generated.value
      Text(Strings.tr("${g.size} compte(s) créé(s)", "${g.size} account(s) created"),
        fontWeight = FontWeight.Bold)
      // With 15 pairs this shows 12 lines of login  /  password, then a line with an ellipsis;
      // with exactly 12 pairs no ellipsis is added.
      Text(
        g.take(12).joinToString("\n") { "${it.first}  /  ${it.second}" }
          + if (g.size > 12) "\n…" else "",
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodySmall,
      )
      // Copies every pair, not just the 12 shown, one per line, and flags the message as a
      // success.
      TextButton(onClick = {
        clipboard.setText(AnnotatedString(generated.value.joinToString("\n") { "${it.first};${it.second}" }))
        message.value = true to Strings.tr("Liste copiée.", "Copied.")
      }) { Text(Strings.tr("Copier la liste (login;mot de passe)",
        "Copy list (login;password)")) }
    }
  }
}
