/*
 * Names which of three update actions awaits the user's confirmation.
 */
package com.obtelin.ticket.ui.screens

/** Confirmation requise avant une action de mise à jour. */
internal enum class UpdateConfirm {
    INSTALL,
    FIRMWARE,
    CHANNEL,
}
