/*
 * Saves the router configuration as a backup named example-setup and returns a label naming the
 * file. Any failure is thrown.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

// Sauvegarde de la configuration.
internal class RouterSetupBackupStep(private val client: MikrotikClient) : suspend () -> String {
    override suspend fun invoke(): String {
        client.backupConfig("example-setup").getOrThrow()
        return "fichier example-setup.backup"
    }
}
