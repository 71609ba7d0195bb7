/*
 * Five phases, from the first prompt through the download to ready or error.
 */
package com.obtelin.ticket.ui.screens

/** Phase de la boîte de téléchargement/installation de la mise à jour. */
internal enum class UpdatePhase {
    PROMPT,
    NEED_PERMISSION,
    DOWNLOADING,
    READY,
    ERROR,
}
