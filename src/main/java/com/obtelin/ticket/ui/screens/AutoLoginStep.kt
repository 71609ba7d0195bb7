/*
 * Turns on auto-login with the "1d" argument and reports how many profiles it affected.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.hotspot.BypassService

/** Active la connexion automatique (auto-login) et renvoie le nombre de profils concernés. */
suspend fun runAutoLoginStep(bypass: BypassService): String {
    // getOrThrow rethrows the Result's failure, so a failed call fails the step.
    val n = bypass.enableAutoLogin("1d").getOrThrow()
    return "$n profil(s)"
}
