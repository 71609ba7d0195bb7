/*
 * Turns the spot's settings and plan list into one pretty-printed JSON document, and writes such a
 * document back into preferences and the plan store. Export reads the current values on every
 * call. Import decodes the whole text first, then overwrites the preferences before saving the
 * plans.
 */
package com.obtelin.ticket.data.backup

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.AppBackup
import kotlinx.serialization.json.Json

/**
 * Sauvegarde et restauration du réglage du spot : tarifs, devise, nom du
 * service, opérateur, gabarit du portail captif, langue, thème, nom du
 * routeur actif, DNS du hotspot et design des tickets.
 *
 * Les comptes MikroTik ne sont pas inclus.
 */
class BackupService(
    private val planRepo: PlanRepository,
    private val prefs: AppPreferences,
    private val routerRepo: RouterRepository,
) {
    /** forme "aérée", tolérante aux clés inconnues */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; isLenient = true }

    /**
     * Without an active router, the name is exported as an empty string.
     */
    fun exportJson(): String = json.encodeToString(
        AppBackup.serializer(),
        AppBackup(
            plans = planRepo.listPlans(),
            currency = prefs.currency,
            businessName = prefs.businessName,
            operatorName = prefs.operatorName,
            portalTemplate = prefs.portalTemplate,
            language = prefs.language,
            darkTheme = prefs.darkThemeOverride,
            routerName = routerRepo.activeRouter?.name ?: "",
            hotspotDns = prefs.hotspotDns,
            voucherDesign = prefs.voucherDesign,
        ),
    )

    /** @return le nombre de tarifs importés, ou l'erreur de lecture. */
    suspend fun importJson(text: String): Result<Int> = runCatching {
        // Surrounding whitespace is trimmed and unknown keys are ignored. Any decode error becomes
        // a failed Result before anything is written.
        val b = json.decodeFromString(AppBackup.serializer(), text.trim())
        // Each preference is replaced by the backup's value, not merged with it.
        prefs.currency = b.currency
        prefs.businessName = b.businessName
        prefs.operatorName = b.operatorName
        prefs.portalTemplate = b.portalTemplate
        prefs.language = b.language
        prefs.darkThemeOverride = b.darkTheme
        prefs.hotspotDns = b.hotspotDns
        prefs.voucherDesign = b.voucherDesign

        // No plan is removed beforehand, so n equals the number of plans in the backup. An empty
        // list yields 0.
        var n = 0
        for (p in b.plans) {
            // markDirty is false, so restored plans are saved without being flagged as changed.
            planRepo.savePlan(p, syncToRouter = false)
            n++
        }
        // Le routeur actif n'est pas restauré.
        n
    }
}
