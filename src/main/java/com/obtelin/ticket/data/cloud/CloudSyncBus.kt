/*
 * Fans out a bare change signal to current collectors of changes; senders never suspend.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Bus degli eventi di modifica dei dati cloud, da osservare per risincronizzare.
 */
class CloudSyncBus {

    /**
     * With no replay, only collectors already subscribed see an event; sixteen can queue for a
     * slow collector before tryEmit drops more.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val changes: SharedFlow<Unit> = _changes

    /** Segnala che i dati cloud sono cambiati, senza sospendere (l'evento va perso se il buffer è pieno). */
    fun notifyChanged() {
        _changes.tryEmit(Unit)
    }
}
