package com.obtelin.ticket.data.cloud

/**
 * Le VPS n'a pas pu être joint.
 *
 * L'exception d'origine, s'il y en a une, reste en [cause].
 */
class VpsUnreachableException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
