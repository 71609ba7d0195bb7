/*
 * Drives a RouterOS router through `session`, sending each command to `talk` as a list of words
 * and reading the reply as rows, each a map of attribute names to values. The private Session
 * helpers follow a print-then-add-or-set pattern, so repeated runs converge on one entry per name
 * instead of piling up duplicates. `enableRouterExpiry` reads the user profile, rewrites its
 * on-login script, installs or refreshes the jpc-guard scheduler and removes the exp- schedulers
 * for that profile. Every public operation wraps its work in `runCatching`, so router errors come
 * back as a failed `Result` rather than a thrown exception.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterService

class RouterOsApiClient : MikrotikClient {

    /** Ensure the gateway IP exists on the hotspot interface. */
    private fun Session.ensureInterfaceAddress(interfaceName: String, gatewayIp: String) {
        val rows = talk(listOf<String>("/ip/address/print", "?interface=$interfaceName"))
        val exists = rows.any { (it["address"] ?: "").startsWith("$gatewayIp/") }
        if (!exists) {
            talk(listOf<String>(
                "/ip/address/add",
                "=address=$gatewayIp/24",
                "=interface=$interfaceName",
                "=comment=Passerelle zone WiFi (ExampleNet)",
            ))
        }
    }

    /** Ensure the pool exists and spans [rangeStart]-[rangeEnd]. */
    private fun Session.ensurePool(name: String, rangeStart: String, rangeEnd: String) {
        val rows = talk(listOf<String>("/ip/pool/print", "?name=$name"))
        if (rows.isEmpty()) {
            talk(listOf<String>(
                "/ip/pool/add", "=name=$name", "=ranges=$rangeStart-$rangeEnd",
            ))
        } else {
            talk(listOf<String>(
                "/ip/pool/set", "=.id=${rows.first()[".id"]}",
                "=ranges=$rangeStart-$rangeEnd",
            ))
        }
    }

    /** Ensure a DHCP network entry exists. */
    private fun Session.ensureDhcpNetwork(
        address: String, gateway: String,
    ) {
        val rows = talk(listOf<String>("/ip/dhcp-server/network/print", "?address=$address"))
        // An existing network entry for the address is left untouched, so a different gateway or
        // DNS server is not applied to it.
        if (rows.isEmpty()) {
            talk(listOf<String>(
                "/ip/dhcp-server/network/add",
                "=address=$address", "=gateway=$gateway", "=dns-server=$gateway",
            ))
        }
    }

    private fun Session.ensureHotspotProfile(
        name: String, hotspotAddress: String, dnsName: String, loginBy: String,
    ) {
        val rows = talk(listOf<String>("/ip/hotspot/profile/print", "?name=$name"))
        val params = listOf(
            "=name=$name", "=hotspot-address=$hotspotAddress",
            "=dns-name=$dnsName", "=login-by=$loginBy", "=html-directory=hotspot",
        )
        // The same params list serves both add and set, so an existing profile has every listed
        // field overwritten, including the fixed html-directory.
        if (rows.isEmpty()) {
            talk(listOf<String>("/ip/hotspot/profile/add") + params)
        } else {
            talk(listOf<String>("/ip/hotspot/profile/set", "=.id=${rows.first()[".id"]}") + params)
        }
    }

    private fun Session.ensureHotspot(
        name: String, interfaceName: String, poolName: String, profileName: String,
    ) {
        val rows = talk(listOf<String>("/ip/hotspot/print", "?name=$name"))
        // Only creation is handled; an existing hotspot with this name keeps its interface, pool
        // and profile.
        if (rows.isEmpty()) {
            talk(listOf<String>(
                "/ip/hotspot/add",
                "=name=$name",
                "=interface=$interfaceName",
                "=address-pool=$poolName",
                "=profile=$profileName",
                "=disabled=no",
            ))
        }
    }

    override suspend fun enableRouterExpiry(
        profileName: String,
        validity: String,
        price: String,
        sellingPrice: String,
        lockUser: Boolean,
        notice: Boolean,
        retentionDays: Int,
    ): Result<Unit> = runCatching {
        val guardScript = MikrotikScripts.guard(retentionDays)
        val guardComment = MikrotikScripts.guardComment(retentionDays)
        session { s ->
            // Read the profile's "shared-users" (default 1) for the on-login script.
            val profileRows = s.talk(listOf<String>(
                "/ip/hotspot/user/profile/print", "?name=$profileName",
            ))
            // A missing profile aborts through `error`, which `runCatching` turns into a failed
            // `Result` before any router state is written.
            val profile = profileRows.firstOrNull()
                ?: error("Profil $profileName introuvable sur le routeur")
            // A missing or non-numeric shared-users value falls back to 1, and that count is
            // passed into the generated on-login script.
            val shared = profile["shared-users"]?.toIntOrNull() ?: 1

            val onLogin = MikrotikScripts.onLogin(
                validity, price, sellingPrice, lockUser, notice, shared,
            )
            s.talk(listOf<String>(
                "/ip/hotspot/user/profile/set",
                "=.id=${profile[".id"]}",
                "=on-login=$onLogin",
            ))

            // Install the jpc-guard scheduler (runs the guard script every minute),
            // or update it when its script, comment or enabled state differ.
            val guard = s.talk(listOf<String>(
                "/system/scheduler/print", "?name=jpc-guard",
            )).firstOrNull()
            // Comparing the comment, the disabled flag and the script means `set` is sent only
            // when one of them differs, so repeated calls with the same `retentionDays` write
            // nothing.
            if (guard == null) {
                s.talk(listOf<String>(
                    "/system/scheduler/add",
                    "=name=jpc-guard",
                    "=start-time=startup",
                    "=interval=1m",
                    "=on-event=$guardScript",
                    "=comment=$guardComment",
                    "=disabled=no",
                ))
            } else if (guard["comment"] != guardComment ||
                guard["disabled"] == "true" || guard["on-event"] != guardScript
            ) {
                s.talk(listOf<String>(
                    "/system/scheduler/set", "=.id=${guard[".id"]}",
                    "=interval=1m", "=on-event=$guardScript", "=comment=$guardComment",
                    "=disabled=no",
                ))
            }
            // Remove any per-profile "exp-" scheduler.
            for (row in s.talk(listOf<String>(
                "/system/scheduler/print", "?name=exp-$profileName",
            ))) {
                // Every scheduler named exp-<profile> is removed; rows without an `.id` are
                // skipped.
                row[".id"]?.let { s.talk(listOf<String>("/system/scheduler/remove", "=.id=$it")) }
            }
        }
    }

    override suspend fun setIdentity(name: String): Result<Unit> = runCatching {
        session { s -> s.talk(listOf("/system/identity/set", "=name=$name")) }
    }

    override suspend fun listServices(): Result<List<RouterService>> = runCatching {
        session { s ->
            s.talk(listOf("/ip/service/print")).map { row ->
                RouterService(
                    id = row[".id"].orEmpty(),
                    name = row["name"].orEmpty(),
                    port = row["port"].orEmpty(),
                    disabled = row["disabled"] == "true",
                )
            }
        }
    }

    override suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit> = runCatching {
        session { s ->
            s.talk(
                listOf(
                    "/ip/service/set",
                    "=.id=$id",
                    "=disabled=${if (enabled) "no" else "yes"}",
                )
            )
        }
        // The explicit `Unit` makes the block's value `Unit` whatever `session` returns.
        Unit
    }

    override suspend fun reboot(): Result<Unit> = runCatching {
        // Any error from the reboot command itself is ignored.
        session { s -> runCatching { s.talk(listOf("/system/reboot")) }; Unit }
    }

}
