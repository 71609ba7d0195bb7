package com.obtelin.ticket.platform

/** Niveau de priorisation d'une notification. */
enum class NotifyPriority {
    /** Alerte urgente (panne) : son + vibration, canal haute priorité. */
    ALERT,
    /** Mise à jour de statut (chemin, reconnexion). */
    STATUS,
}
