package com.obtelin.ticket.data.repository

/** Avancement d'une étape de la mise en accès à distance. */
data class RemoteAccessProgress(
    val stage: RemoteAccessStage,
    val state: RemoteAccessStepState,
    val detail: String,
)
