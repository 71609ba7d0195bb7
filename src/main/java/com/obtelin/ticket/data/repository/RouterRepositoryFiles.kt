/*
 * The router's files for the files screen, read through the RouterOS API: the /file listing, the
 * hotspot's portal folder (the html-directory of its server's profile) and deleting one file.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.files.RouterFile

/** Every entry of /file, folders included, by full path. */
suspend fun RouterRepository.routerFiles(): Result<List<RouterFile>> =
    listTable("/file").map { rows ->
        rows.map { RouterFile(it[".id"].orEmpty(), it["name"].orEmpty(), it["type"].orEmpty(), RouterFile.parseSize(it["size"]), it["creation-time"].orEmpty()) }
    }

/** The html-directory of the hotspot's profile (a profile that a server uses first); null when none is set or unread. */
suspend fun RouterRepository.hotspotHtmlDirectory(): String? {
    val profiles = listTable("/ip/hotspot/profile").getOrNull() ?: return null
    val used = listTable("/ip/hotspot").getOrNull().orEmpty().mapNotNull { it["profile"] }
    return profiles.sortedByDescending { it["name"] in used }
        .firstNotNullOfOrNull { it["html-directory"]?.takeIf(String::isNotBlank) }
}

suspend fun RouterRepository.deleteRouterFile(id: String): Result<Unit> = removeRow("/file", id)
