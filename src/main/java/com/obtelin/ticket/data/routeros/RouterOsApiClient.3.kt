/*
 * Talks to a MikroTik router over its API to push hotspot portal files, read system resources and
 * identity, list and remove active hotspot sessions, and list hotspot users. Every method wraps
 * its work in runCatching around a session block, so any thrown error, including a missing file or
 * a failed batch reply, comes back as a Result failure instead of escaping. Replies are lists of
 * string maps keyed by property name. Absent or unparsable properties become empty strings, zero
 * or false rather than errors. The class holds no fields, so calls need no particular order.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.SystemResource
import javax.inject.Inject

/**
 * Implémentation basée sur le protocole natif API Mikrotik.
 *
 * Chaque opération s'exécute dans une session ouverte sur le routeur.
 */
class RouterOsApiClient @Inject constructor() : MikrotikClient {

    private companion object

    /**
     * Only updates an existing file: it looks the file up by name under hotspot/, then sets its
     * contents by the .id from that listing.
     */
    override suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit> = runCatching {
        session { router ->
            val listing = router.talk(listOf("/file/print", "?name=hotspot/$relativePath"))
            // With several matches only the first is written. With none, the exception below
            // becomes the Result failure, with its message intact.
            val file = listing.firstOrNull()
                ?: throw UnsupportedOperationException(
                    "Le fichier hotspot/$relativePath n'existe pas encore sur le routeur. " +
                        "La creation de fichier via l'API n'est pas supportee : televersez d'abord le portail.",
                )
            router.talk(listOf("/file/set", "=.id=${file[".id"]}", "=contents=$content"))
            // Makes the lambda yield Unit so the result fits Result<Unit>.
            Unit
        }
    }

    override suspend fun systemResource(): Result<SystemResource> = runCatching {
        session { router ->
            // /system/resource decrit le hardware mais ne contient pas le nom
            // du routeur, qui vit dans /system/identity. On envoie les deux
            // commandes en lot et on lit les reponses dans l'ordre.
            val responses = router.readBatch(
                listOf(
                    listOf(
                        "/system/resource/print",
                        "=.proplist=version,board-name,uptime,cpu-load,free-memory,total-memory,free-hdd-space,total-hdd-space",
                    ),
                    listOf("/system/identity/print", "=.proplist=name"),
                ),
            )
            // The indexes follow the request order: 0 is resource and 1 is identity. getOrThrow
            // turns a failed reply to either command into a failure of the whole call.
            val resource = responses[0].getOrThrow().firstOrNull() ?: emptyMap()
            val identity = responses[1].getOrThrow().firstOrNull() ?: emptyMap()
            // Numbers are parsed as returned, with no conversion. For example, cpu-load "12" gives
            // 12, while a missing or non-numeric value gives 0.
            SystemResource(
                identityName = identity["name"] ?: "MikroTik",
                routerOsVersion = resource["version"] ?: "",
                boardName = resource["board-name"] ?: "",
                uptime = resource["uptime"] ?: "",
                cpuLoadPercent = resource["cpu-load"]?.toIntOrNull() ?: 0,
                freeMemoryMiB = resource["free-memory"]?.toLongOrNull() ?: 0L,
                totalMemoryMiB = resource["total-memory"]?.toLongOrNull() ?: 0L,
                hddFreeMiB = resource["free-hdd-space"]?.toLongOrNull() ?: 0L,
                hddTotalMiB = resource["total-hdd-space"]?.toLongOrNull() ?: 0L,
            )
        }
    }

    /**
     * A router with no active sessions yields an empty list, not a failure.
     */
    override suspend fun activeUsers(): Result<List<HotspotActiveUser>> = runCatching {
        session { router ->
            router.talk(
                listOf(
                    "/ip/hotspot/active/print",
                    "=.proplist=.id,user,address,mac-address,uptime,bytes-in,bytes-out",
                ),
            ).map {
                HotspotActiveUser(
                    id = it[".id"] ?: "",
                    user = it["user"] ?: "",
                    address = it["address"] ?: "",
                    mac = it["mac-address"] ?: "",
                    uptime = it["uptime"] ?: "",
                    bytesIn = it["bytes-in"]?.toLongOrNull() ?: 0L,
                    bytesOut = it["bytes-out"]?.toLongOrNull() ?: 0L,
                )
            }
        }
    }

    override suspend fun removeActiveUser(id: String): Result<Unit> = runCatching {
        session { router ->
            router.talk(listOf("/ip/hotspot/active/remove", "=.id=$id"))
            // Makes the lambda yield Unit so the result fits Result<Unit>.
            Unit
        }
    }

    override suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> = runCatching {
        session { router ->
            router.talk(
                listOf(
                    "/ip/hotspot/user/print",
                    "=.proplist=.id,name,profile,disabled,comment,uptime,bytes-in,bytes-out",
                ),
            ).map {
                // disabled is true only for the exact string "true". A missing value or any other
                // text counts as enabled.
                HotspotUserInfo(
                    id = it[".id"] ?: "",
                    name = it["name"] ?: "",
                    profile = it["profile"] ?: "",
                    disabled = it["disabled"] == "true",
                    comment = it["comment"] ?: "",
                    uptime = it["uptime"] ?: "",
                    bytesIn = it["bytes-in"]?.toLongOrNull() ?: 0L,
                    bytesOut = it["bytes-out"]?.toLongOrNull() ?: 0L,
                )
            }
        }
    }

}
