/*
 * Renames the router to the trimmed option value when it differs from the audited name, and
 * returns the new name, or null when unchanged.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

// Nom du routeur.
internal class RouterSetupIdentityStep(
    private val options: RouterAutoSetup.Options,
    private val audit: RouterAutoSetup.Audit,
    private val client: MikrotikClient,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        // A blank option means the current name is kept.
        if (options.identity.isBlank() || options.identity.trim() == audit.identity) return null
        client.setIdentity(options.identity.trim()).getOrThrow()
        return options.identity.trim()
    }
}
