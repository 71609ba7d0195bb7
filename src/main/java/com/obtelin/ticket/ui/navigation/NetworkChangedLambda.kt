/*
 * Adapts repo.networkChanged() into a suspend () -> Unit value for callers expecting one.
 */
package com.obtelin.ticket.ui.navigation

import com.obtelin.ticket.data.repository.RouterRepository

internal class NetworkChangedLambda(
    private val repo: RouterRepository,
) : suspend () -> Unit {

    override suspend fun invoke() {
        repo.networkChanged()
    }
}
