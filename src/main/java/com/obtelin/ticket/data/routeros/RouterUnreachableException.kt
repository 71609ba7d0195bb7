package com.obtelin.ticket.data.routeros

/** Aucun moyen d'atteindre le routeur. */
class RouterUnreachableException(message: String, cause: Throwable? = null) : Exception(message, cause)
