/*
 * Models a grouped router write as success, failure carrying a message, or indeterminate router
 * state.
 */
package com.obtelin.ticket.data.routeros

/** Résultat d’une écriture groupée sur le routeur. */
sealed class BatchWriteResult {
    data object Ok : BatchWriteResult()
    data class Failed(val message: String) : BatchWriteResult()

    /** État du routeur indéterminé. */
    data object Unknown : BatchWriteResult()
}
