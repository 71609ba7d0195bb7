/*
 * Defines one interface for driving a RouterOS router: `connect` takes a `RouterConfig`, and every
 * other call except `disconnect` is a suspend function that returns its outcome in a `Result`
 * instead of throwing. The generic table calls `listTable`, `addRow`, `setRow` and `removeRow`
 * work on a menu path and on rows held as string maps. Default methods build on these:
 * `addRowsBatch`, `setRows` and `removeRows` loop over the single-row calls, `listTableFields`
 * falls back to `listTable`, and `call` falls back to `runCommand`. The other calls cover system,
 * hotspot, network and user tasks through domain models.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.NetInterface
import com.obtelin.ticket.domain.model.PingStats
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.RouterService
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.domain.model.Ticket
import java.util.concurrent.CancellationException

/**
 * API neutra del motor RouterOS.
 */
interface MikrotikClient {
    /** Prepara el cliente para hablar con [router]. */
    fun connect(router: RouterConfig)

    /**
     * A successful result carries the router's identity as a `RouterIdentity`, and a failed one
     * carries the error.
     */
    suspend fun testConnection(): Result<RouterIdentity>

    /**
     * The router's system resource figures come back wrapped in a `Result`.
     */
    suspend fun systemResource(): Result<SystemResource>

    /** Lee una tabla del router (p. ej. /ip/hotspot/user). */
    suspend fun listTable(path: String, filters: Map<String, String> = emptyMap()): Result<List<Map<String, String>>>

    /**
     * Lee una tabla pidiendo sólo los [fields] dados. Por defecto delega en [listTable] con los mismos
     * [filters], sin recortar campos.
     */
    suspend fun listTableFields(
        path: String,
        filters: Map<String, String> = emptyMap(),
        fields: List<String> = emptyList(),
    ): Result<List<Map<String, String>>> = listTable(path, filters)

    /** Añade una fila a la tabla [path]. */
    suspend fun addRow(path: String, params: Map<String, String>): Result<Unit>

    /**
     * Añade cada fila de [rows] con [addRow] y devuelve un resultado por fila, en el mismo orden. Un trap de
     * RouterOS da `Failed` con su mensaje; cualquier otro error da `Unknown`.
     */
    suspend fun addRowsBatch(path: String, rows: List<Map<String, String>>): Result<List<BatchWriteResult>> =
        runCatching {
            // Rows are written one after another, and a failed row does not stop the rest. For
            // example, with three rows where the second traps, the result is [Ok, Failed(message),
            // Ok]. A rethrown cancellation skips the remaining rows, and the enclosing
            // `runCatching` turns it into a failure of the whole batch.
            rows.map { row ->
                addRow(path, row).fold(
                    onSuccess = { BatchWriteResult.Ok },
                    onFailure = { e ->
                        when (e) {
                            is CancellationException -> throw e  // la cancelación no se convierte en resultado de fila
                            is RouterOsTrapException -> BatchWriteResult.Failed(e.message.orEmpty())
                            else -> BatchWriteResult.Unknown
                        }
                    },
                )
            }
        }

    /** Actualiza un registro existente por `.id`. */
    suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit>

    /** Elimina un registro por `.id`. */
    suspend fun removeRow(path: String, id: String): Result<Unit>

    /** Ejecuta un comando y devuelve sus filas. Por defecto delega en [runCommand] y devuelve una lista vacía. */
    suspend fun call(path: String, params: Map<String, String> = emptyMap()): Result<List<Map<String, String>>> =
        runCommand(path, params).map { emptyList() }

    /** Ejecuta un comando sin leer las filas de respuesta. */
    suspend fun runCommand(path: String, params: Map<String, String>): Result<Unit>

    /** Ejecuta un comando desacoplado. */
    suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit>

    /**
     * Returns `Result<Unit>`, so a caller learns only whether the call failed.
     */
    suspend fun reboot(): Result<Unit>

    /**
     * The backup is identified by `name`, and a caller learns only success or failure.
     */
    suspend fun backupConfig(name: String): Result<Unit>

    /** Configura la zona horaria y los servidores NTP del router. */
    suspend fun setClock(timezone: String, ntpServers: String): Result<Unit>

    /** Renombra el identity del router. */
    suspend fun setIdentity(name: String): Result<Unit>

    /** Aplica NAT sobre [wanInterface] y los servidores DNS dados. */
    suspend fun applyNatDns(wanInterface: String, dnsServers: String): Result<Unit>

    /** Hotspot servers del router. */
    suspend fun listHotspotServers(): Result<List<HotspotServer>>

    /** Perfiles de hotspot existentes. */
    suspend fun listHotspotProfiles(): Result<List<HotspotProfileDto>>

    /** Perfiles de usuario del hotspot. */
    suspend fun listUserProfiles(): Result<List<HotspotUserProfile>>

    /** Servicios del router. */
    suspend fun listServices(): Result<List<RouterService>>

    /** Interfaces de red. */
    suspend fun listInterfaces(): Result<List<NetInterface>>

    /**
     * `enabled` picks the target state of the service with `.id` equal to `id`.
     */
    suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit>

    /** Crea o actualiza el perfil de hotspot del [plan] y devuelve su nombre. */
    suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String>

    /** Guarda un perfil de usuario del hotspot. */
    suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit>

    /** Borra el perfil del router por .id. */
    suspend fun deleteUserProfile(id: String): Result<Unit>

    /** Configura el hotspot del router sobre [iface]. */
    suspend fun provisionHotspot(
        iface: String, gatewayIp: String, poolStart: String, poolEnd: String,
        dnsName: String, hotspotName: String, loginBy: String,
    ): Result<List<String>>

    /** Activa la caducidad en el router para el perfil [profileName]; [retentionDays] vale 7 por defecto. */
    suspend fun enableRouterExpiry(profileName: String, validity: String, price: String,
        sellingPrice: String = "0", lockUser: Boolean = false, notice: Boolean = false, retentionDays: Int = 7): Result<Unit>

    /** Hace ping a [address] [count] veces. */
    suspend fun ping(address: String, count: Int): Result<Int?>

    /** Latencia min/avg/max + % pérdida (ICMP). */
    suspend fun pingStats(address: String, count: Int): Result<PingStats>

    /** Dispositivos descubiertos en la red. */
    suspend fun discoverDevices(): Result<List<NetDevice>>

    /** Usuarios del hotspot. */
    suspend fun hotspotUsers(): Result<List<HotspotUserInfo>>

    /** Crea el usuario hotspot a partir del ticket. */
    suspend fun createHotspotUser(
        ticket: Ticket,
        profileName: String,
        comment: String,
        limitUptime: String?,
        dataLimitBytes: Long?,
        hotspotServer: String = "all",
    ): Result<Unit>

    /** Borra el usuario hotspot por nombre. */
    suspend fun deleteHotspotUser(username: String): Result<Unit>

    /**
     * Works by `.id`, while `deleteHotspotUser` works by user name.
     */
    suspend fun removeUser(id: String): Result<Unit>

    /**
     * `disabled` is the state to set on the user with `.id` equal to `id`.
     */
    suspend fun setUserDisabled(
        id: String,
        disabled: Boolean,
    ): Result<Unit>

    /** Sesiones hotspot activas. */
    suspend fun activeUsers(): Result<List<HotspotActiveUser>>

    /** Conteo de sesiones hotspot activas. */
    suspend fun countActiveUsers(): Result<Int>

    /** Cierra una sesión activa. */
    suspend fun removeActiveUser(id: String): Result<Unit>

    /**
     * Actualiza cada `.id` de [ids] con [setRow]; para en el primer error y, si todo va bien, devuelve
     * cuántas filas se pidieron.
     */
    suspend fun setRows(path: String, ids: List<String>, params: Map<String, String>): Result<Int> =
        runCatching {
            // Updates run in order, and no changes are undone. With ids [a, b, c] where b fails, a
            // stays updated, c is never sent, and the result carries b's error.
            for (id in ids) {
                // `getOrThrow` turns a failed `Result` into an exception, which ends the loop and
                // is caught by the surrounding `runCatching`.
                setRow(path, id, params).getOrThrow()
            }
            // This is the number of ids requested, not a count reported by the router. An empty
            // list gives Success(0) without calling `setRow`, and a repeated id is counted each
            // time.
            ids.size
        }

    /**
     * Elimina cada `.id` de [ids] con [removeRow]; para en el primer error y, si todo va bien, devuelve
     * cuántas filas se pidieron.
     */
    suspend fun removeRows(path: String, ids: List<String>): Result<Int> =
        runCatching {
            // Rows are removed in order, and ones already removed stay removed if a later id
            // fails.
            for (id in ids) {
                // The first failed removal ends the loop through `getOrThrow`.
                removeRow(path, id).getOrThrow()
            }
            // This counts the requested ids, including repeats, so an empty list returns 0 with no
            // calls made.
            ids.size
        }

    /** Sube un archivo del hotspot al router. */
    suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit>

    /**
     * `disconnect` is the non-suspending counterpart to `connect`.
     */
    fun disconnect()
}
