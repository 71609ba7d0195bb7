package com.obtelin.ticket.data.repository

/**
 * Écriture RouterOS non confirmée ; réconcilier via la liste du routeur.
 */
class TicketWriteUnconfirmedException(
    username: String,
    cause: Throwable,
) : IllegalStateException(
    "Création non confirmée pour $username. Vérifiez la liste du routeur avant de relancer. ${cause.message.orEmpty()}",
    cause,
)
