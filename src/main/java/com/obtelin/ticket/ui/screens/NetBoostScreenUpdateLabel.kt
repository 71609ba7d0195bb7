/*
 * Always returns the same fixed label and makes no NetBoost call.
 */
package com.obtelin.ticket.ui.screens

/** Renvoie le libellé « à jour ». */
class NetBoostScreenUpdateLabel() {
    suspend operator fun invoke(): String = "à jour"
}
