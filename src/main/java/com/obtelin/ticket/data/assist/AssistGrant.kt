package com.obtelin.ticket.data.assist

/** Un accès accordé, tel qu'il se liste : son échéance et ses connexions en cours. */
data class AssistGrant(val user: String, val role: AssistRole?, val closesAt: String, val note: String, val online: Int)
