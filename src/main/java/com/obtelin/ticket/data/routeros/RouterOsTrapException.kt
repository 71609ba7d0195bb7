package com.obtelin.ticket.data.routeros

/** Erreur renvoyée par RouterOS (!trap). */
class RouterOsTrapException(message: String) : Exception(message)
