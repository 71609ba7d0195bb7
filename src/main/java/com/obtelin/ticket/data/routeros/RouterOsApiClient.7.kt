/*
 * Turns backup, hotspot profile and generic table requests into RouterOS API word lists: each
 * method puts the command path first, then "=key=value" attributes or "?key=value" queries, and
 * passes the list to talk inside a session block. runCatching returns anything thrown as a failed
 * Result. Only the two list methods keep the rows that talk returns.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserProfile

// Backup, hotspot user profile and table row operations, each run as RouterOS commands
// through a session.
class RouterOsApiClient : MikrotikClient {

    override suspend fun backupConfig(name: String): Result<Unit> = runCatching {
        session { it.talk(listOf("/system/backup/save", "=name=$name")) }
    }

    override suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> = runCatching {
        // An absent key becomes an empty string. The exceptions are shared-users, which defaults
        // to "1", and limit-bytes-total, which becomes null when it is missing or not numeric.
        session { it.talk(listOf("/ip/hotspot/user/profile/print")).map { row ->
            HotspotUserProfile(
                id = row[".id"].orEmpty(),
                name = row["name"].orEmpty(),
                rateLimit = row["rate-limit"].orEmpty(),
                sharedUsers = row["shared-users"] ?: "1",
                sessionTimeout = row["session-timeout"].orEmpty(),
                dataLimitBytes = row["limit-bytes-total"]?.toLongOrNull(),
                onLogin = row["on-login"].orEmpty()
            )
        } }
    }

    override suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = runCatching {
        session {
            val fields = hotspotUserProfileFields(profile).map { (k, v) -> "=$k=$v" }
            // A blank id means the profile is new, so it is added; otherwise "=.id=" selects the
            // existing entry to overwrite.
            if (profile.id.isBlank()) it.talk(listOf("/ip/hotspot/user/profile/add") + fields)
            else it.talk(listOf("/ip/hotspot/user/profile/set", "=.id=${profile.id}") + fields)
        }
    }

    override suspend fun deleteUserProfile(id: String): Result<Unit> = runCatching {
        session { it.talk(listOf("/ip/hotspot/user/profile/remove", "=.id=$id")) }
    }

    // Prints any menu path, each filter becoming a "?key=value" query word.
    override suspend fun listTable(path: String, filters: Map<String, String>): Result<List<Map<String, String>>> = runCatching {
        session {
            // For example, path "/ip/hotspot/user" with filter profile=day sends
            // ["/ip/hotspot/user/print", "?profile=day"].
            val words = mutableListOf("$path/print")
            filters.forEach { (k, v) -> words.add("?$k=$v") }
            it.talk(words)
        }
    }

    override suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        session { it.talk(listOf("$path/add") + params.map { (k, v) -> "=$k=$v" }) }
    }

    override suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit> = runCatching {
        // The "=.id=" word must follow the command path, before the attribute words.
        session { it.talk(listOf("$path/set", "=.id=$id") + params.map { (k, v) -> "=$k=$v" }) }
    }

    private companion object

}
