/*
 * Ordered steps of remote access setup, reported through progress updates with a state.
 */
package com.obtelin.ticket.data.repository

enum class RemoteAccessStage {
    LocalConnection,
    Server,
    Installation,
    Verification,
}
