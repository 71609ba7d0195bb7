/*
 * Writes done into completed on the main dispatcher so that generation code on another thread can
 * report progress; other is not used.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Publie la progression de la génération vers l'UI (thread principal). */

suspend fun publishCompleted(done: Int, other: Int, completed: MutableState<Int>, ) {
    withContext(Dispatchers.Main) { completed.value = done }
}
