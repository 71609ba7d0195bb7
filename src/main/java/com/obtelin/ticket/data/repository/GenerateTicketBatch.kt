/*
 * Generates a batch of hotspot tickets for one router, charged against the subscription's monthly
 * ticket quota. invoke validates the inputs, takes the repository's generation mutex without
 * waiting, checks the subscription, reserves quota, connects to the router, and checks the plan,
 * server and profile against the router's hotspot catalog. It then builds tickets with unique
 * usernames in chunks of 20 and reports progress after each chunk. Whatever happens, the finally
 * block disconnects, unlocks, announces changes and gives back any reserved quota that was not
 * used.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanTimeType
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCharMode
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.domain.model.TicketStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.datetime.Clock
import kotlin.random.Random

internal class GenerateTicketBatch(
    private val count: Int,
    private val pinLength: Int,
    private val prefix: String,
    private val timeLimit: String,
    private val dataLimitBytesOverride: Long?,
    private val repository: TicketRepository,
    private val planId: String,
    private val routerId: String,
    private val hotspotServer: String,
    private val credentialType: TicketCredentialType,
    private val comment: String,
    private val onProgress: suspend (Int, Int) -> Unit,
    private val charMode: TicketCharMode,
    private val operatorId: String?,
    private val hotspotDns: String,
) {
    /**
     * Returns success with every ticket, or a TicketBatchException holding the tickets built
     * before the error; cancellation is rethrown rather than wrapped.
     */
    suspend operator fun invoke(scope: CoroutineScope): Result<List<Ticket>> {
        // Count and pin length are checked in string form; a non-null message rejects the batch
        // before any lock or quota is taken.
        val inputError = ticketGenerationInputError(
            count.toString(),
            pinLength.toString(),
            prefix,
            timeLimit,
            "",
            false,
        )
        if (inputError != null) {
            return Result.failure(IllegalArgumentException(inputError))
        }
        if (dataLimitBytesOverride != null && dataLimitBytesOverride < 0L) {
            return Result.failure(IllegalArgumentException("Limite de données invalide."))
        }
        // tryLock makes a second concurrent batch fail at once instead of waiting; from here on,
        // every exit passes through finally, which unlocks.
        if (!repository.generationMutex.tryLock()) {
            return Result.failure(IllegalStateException("Un lot est déjà en cours de création."))
        }

        val generated = mutableListOf<Ticket>()
        var mikrotikClient: MikrotikClient? = null
        var activeRouterForResult: RouterConfig? = null
        // These stay null and zero until the full reservation succeeds, so finally gives back
        // nothing when reservation fails.
        var reservedTotal = 0
        try {
            if (!repository.cloudSession.isPremium) {
                return Result.failure(IllegalStateException("Abonnement requis pour generer des tickets."))
            }
            // The batch only runs when the router that is active now is the one it was requested
            // for.
            val router = repository.routerRepository.getActiveRouter()
                ?.takeIf { it.id == routerId }
                ?: throw IllegalStateException("Le site actif a changé. Revenez à la génération pour ce routeur.")
            val reservedCount = repository.routerRepository.reserveTickets(router, count)
                .getOrElse { return Result.failure(it) }
            // A partial reservation is released here, because reservedTotal is still 0 and finally
            // would not release it. Example: count 50, reserved 30 releases 30 and reports 30
            // tickets left.
            if (reservedCount < count) {
                repository.routerRepository.releaseTickets(router, reservedCount)
                val reservationError = if (reservedCount > 0) {
                    "Il vous reste $reservedCount ticket(s) ce mois-ci avec votre abonnement. Réduisez le nombre ou passez à une formule supérieure."
                } else {
                    "Vous avez utilisé tous les tickets inclus dans votre abonnement ce mois-ci. Passez à une formule supérieure pour continuer."
                }
                return Result.failure(IllegalStateException(reservationError))
            }
            activeRouterForResult = router
            reservedTotal = reservedCount
            val generationClient = SmartMikrotikClient(
                RouterOsApiClient(),
                RouterOsClient(),
            )
            mikrotikClient = generationClient
            mikrotikClient.connect(router.copy())
            val plan = repository.planRepository.resolvePlan(planId)
                ?: return Result.failure(IllegalArgumentException("Forfait introuvable. Actualisez la liste des forfaits."))
            val profileName = plan.routerProfileName ?: return Result.failure(
                IllegalStateException("Plan has no router profile"),
            )
            // A blank router id on the plan lets the plan be used with any router.
            if (plan.routerId.isNotBlank() && plan.routerId != routerId) {
                throw IllegalArgumentException("Ce forfait appartient à un autre routeur.")
            }
            val catalog = readTicketHotspotCatalog(mikrotikClient)
            catalog.requireSelection(hotspotServer, profileName)
            // For a named server, first throws if no server has that name, and this becomes a
            // batch failure. With "all", a DNS name is kept only when every enabled, valid server
            // shares the same one; otherwise it is empty and buildTicket falls back to hotspotDns.
            val selectedServerDns = if (hotspotServer != "all") {
                catalog.servers.first { it.name == hotspotServer }.dnsName
            } else {
                catalog.servers
                    .filterNot { it.disabled || it.invalid }
                    .map { it.dnsName }
                    .distinct()
                    .singleOrNull()
                    .orEmpty()
            }
            val now = Clock.System.now().toEpochMilliseconds()
            val mikhmonComment = buildString {
                append(credentialType.commentPrefix)
                append("-")
                append(Random.nextInt(100, 1000))
                append("-")
                append(repository.mikhmonDate(now))
                append("-")
                append(comment.trim())
            }
            val effectiveTimeLimit = timeLimit.trim().ifBlank {
                if (plan.timeType == PlanTimeType.PAUSED) RouterOsClient.formatDuration(plan.durationMinutes) else ""
            }
            val effectiveDataLimit = dataLimitBytesOverride ?: plan.dataLimitBytes
            // Collects both local ticket usernames and hotspot user names on the router, so new
            // codes collide with neither; buildTicket adds each new name, which keeps codes unique
            // within the batch too.
            val existingUsernames = repository.listTickets().map { it.username }.toMutableSet()
            existingUsernames += mikrotikClient.listTableFields(
                path = "/ip/hotspot/user",
                fields = listOf("name"),
            ).getOrThrow().mapNotNull { it["name"] }
            onProgress(0, count)

            // Works in chunks of at most 20: a count of 45 runs as 20, 20 and 5.
            var remaining = count
            while (remaining > 0) {
                // Checked before every chunk, so switching the active site stops the batch while
                // the tickets already built are kept.
                val activeRouter = repository.routerRepository.getActiveRouter()
                if (activeRouter?.id != routerId) {
                    throw IllegalStateException("Le site actif a changé. Le lot a été arrêté.")
                }
                val chunk = MutableList(minOf(GENERATION_WINDOW, remaining)) {
                    buildTicket(
                        plan = plan,
                        createdAt = now,
                        existingUsernames = existingUsernames,
                        selectedServerDns = selectedServerDns,
                    )
                }
                // A cancelled batch stops before adding the chunk; the add itself runs as
                // NonCancellable so it is not cut off halfway.
                currentCoroutineContext().ensureActive()
                val failure: Throwable? = withContext(NonCancellable) {
                    GenerateTicketsFailureBlock(
                        chunk, profileName, mikhmonComment, effectiveTimeLimit, effectiveDataLimit,
                        hotspotServer, generationClient, repository, generated,
                    )()
                }
                // For a count of 45, progress goes (20,45), (40,45), (45,45), after the initial
                // (0,45).
                onProgress(generated.size, count)
                if (failure != null) throw failure
                remaining -= chunk.size
                // Suspends between chunks so other coroutines can run and cancellation can be
                // seen.
                yield()
            }
            return Result.success(generated)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // toList hands over a snapshot of the partial batch rather than the list that is still
            // being changed.
            return Result.failure(TicketBatchException(generated.toList(), count, e))
        } finally {
            mikrotikClient?.disconnect()
            repository.generationMutex.unlock()
            if (generated.isNotEmpty()) repository.syncBus.notifyChanged()
            // Give back the reserved tickets that were not generated.
            val reservedRouter = activeRouterForResult
            val reservedUnused = reservedTotal - generated.size
            if (reservedRouter != null && reservedUnused > 0) {
                // runCatching keeps a failed release from replacing the batch result, and
                // NonCancellable lets the release finish even during cancellation.
                runCatching {
                    withContext(NonCancellable) {
                        repository.routerRepository.releaseTickets(reservedRouter, reservedUnused)
                    }
                }
            }
        }
    }

    /**
     * Builds one ticket in memory and claims its username in existingUsernames.
     */
    private fun buildTicket(
        plan: InternetPlan,
        createdAt: Long,
        existingUsernames: MutableSet<String>,
        selectedServerDns: String,
    ): Ticket {
        var username = prefix + repository.randomCode(pinLength, charMode)
        var attempts = 0
        // add returns false for a name already taken, so a new code is drawn; after 1000
        // collisions the batch fails and asks for a longer code.
        while (!existingUsernames.add(username)) {
            attempts += 1
            if (attempts >= 1000) throw IllegalStateException("Codes disponibles insuffisants. Augmentez la longueur du code.")
            username = prefix + repository.randomCode(pinLength, charMode)
        }
        // Voucher and same-password types reuse the username; the different-password type gets a
        // separate 6-digit numeric code.
        val password = when (credentialType) {
            TicketCredentialType.VOUCHER_CODE,
            TicketCredentialType.USER_PASS_SAME,
            -> username
            TicketCredentialType.USER_PASS_DIFF -> repository.randomCode(6, TicketCharMode.NUMBERS)
        }
        // All tickets in a batch share createdAt and the trimmed comment; the server DNS is
        // preferred, falling back to the trimmed hotspotDns when it is blank.
        return Ticket(
            repository.newId(),
            plan.id,
            plan.name,
            username,
            password,
            credentialType,
            TicketStatus.ACTIVE,
            createdAt,
            null,
            plan.price,
            routerId,
            operatorId,
            comment.trim(),
            plan.sellingPrice,
            selectedServerDns.ifBlank { hotspotDns.trim() },
        )
    }
}
