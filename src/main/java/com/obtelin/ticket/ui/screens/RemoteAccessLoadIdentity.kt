/*
 * Fetches system resources and writes "identity — version" into message; getOrThrow rethrows any
 * failure and leaves message unchanged.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository

internal suspend fun loadIdentity(repository: RouterRepository, message: MutableState<String?>) {
    val res = repository.systemResource().getOrThrow()
    message.value = "${res.identity} — ${res.version}"
}
