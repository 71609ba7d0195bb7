package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository

/** Activa los servicios remotos y deja el resumen en el mensaje. */
internal class EnableRemoteServices(private val repo: RouterRepository, private val message: MutableState<String?>) {
    suspend operator fun invoke() {
        // getOrThrow rethrows a failed result, so the message is set only on success.
        val r = repo.enableRemoteServices().getOrThrow()
        // Una línea por cada entrada del resumen.
        message.value = r.joinToString("\n")
    }
}
