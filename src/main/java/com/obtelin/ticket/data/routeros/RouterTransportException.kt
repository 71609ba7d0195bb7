package com.obtelin.ticket.data.routeros

/** Défaillance de transport bas niveau vers le routeur. */
internal class RouterTransportException(message: String, cause: Throwable? = null) : Exception(message, cause)
