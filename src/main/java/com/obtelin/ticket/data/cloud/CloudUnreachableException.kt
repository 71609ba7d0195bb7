package com.obtelin.ticket.data.cloud

/**
 * Segnala che il backend cloud non è raggiungibile.
 */
class CloudUnreachableException(message: String, cause: Throwable? = null) : Exception(message, cause)
