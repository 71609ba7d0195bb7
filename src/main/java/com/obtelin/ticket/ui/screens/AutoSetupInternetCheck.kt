/*
 * Polls the router's Internet test up to four times and returns a localized success text, or
 * throws IllegalStateException through error() when every try fails.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.delay

/** Teste la connectivité Internet depuis le routeur : jusqu'à 4 essais espacés de 4 s. */
private suspend fun autoSetupInternetCheck(repo: RouterRepository): String {
    var ok = false
    repeat(4) { attempt ->
        if (!ok) {
            // An exception from the test counts as a failed try.
            ok = runCatching { repo.testInternet() }.getOrDefault(false)
            // There is no pause after the fourth try, so a full failure waits three times 4 s.
            if (!ok && attempt < 3) delay(4000)
        }
    }
    if (!ok) error(Strings.tr(
        "pas de réponse de 8.8.8.8 (câble, modem ou identifiants FAI ?)",
        "no reply from 8.8.8.8"))
    return Strings.tr("Internet joignable depuis le routeur", "Internet reachable")
}
