package com.obtelin.ticket.data.doctor

/** Une étape de réparation. */
data class FixStep(
    val id: String,
    val title: String,
    val state: FixState = FixState.PENDING,
    val detail: String = ""
)
