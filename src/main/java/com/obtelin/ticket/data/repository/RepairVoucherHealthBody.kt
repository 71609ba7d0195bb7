/*
 * Repairs voucher state on the router in four passes, all driven by a single VoucherHealthReport.
 * The passes reinstall the expiry engine, rewrite unreadable date comments, date used vouchers
 * that have no expiry, and restrict expired vouchers that are still active. Each voucher write
 * goes to /ip/hotspot/user through client.setRow and counts as either a success for its pass or a
 * shared failure. onProgress receives fixed fractions from 0.05 to 1.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.expiry.VoucherClassifier
import com.obtelin.ticket.data.expiry.VoucherHealth
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.routeros.MikrotikScripts

/**
 * Corpo da reparação da saúde dos vouchers.
 *
 * Extensão internal do repositório, definida fora da classe.
 *
 * Ordem dos passos:
 *
 *  1. Reinstalação do motor de expiração, só quando não está saudável ou há perfis
 *     que precisam dele.
 *  2. Reescrita dos comentários com data ilegível.
 *  3. Datagem dos vouchers usados sem expiração, segundo [usedPolicy].
 *  4. Censura dos expirados ainda activos: `limit-uptime 1s` (perfil Notice) ou
 *     `disabled=yes` (restantes); as sessões deles são cortadas no fim.
 *
 * Todas as datas saem do relógio do roteador.
 */
internal suspend fun PlanRepository.repairVoucherHealthBody(
    onProgress: (Float) -> Unit,
    report: VoucherHealthReport,
    usedPolicy: UsedWithoutExpiryPolicy,
): PlanRepository.RepairOutcome {
    // Shared across all passes: each failed setRow adds one, and the engine install adds its count
    // of failed profiles.
    var failures = 0

    // ── 1. Motor de expiração ─────────────────────────────────────────────
    // Só é reinstalado quando não está saudável ou há perfis sem motor.
    onProgress(0.05f)
    val perfisReinstalados =
        if (!report.engineHealthy || report.profilesNeedingEngine.isNotEmpty()) {
            // profilesOk becomes the reinstalled-profile count reported in the outcome.
            val prioridade1 = installEngine(true, report.clockOk, deviceTimezone())
            failures += prioridade1.failedProfiles.size
            prioridade1.profilesOk
        } else {
            0
        }

    // Relógio do roteador; um relógio por definir conta como ausente.
    onProgress(0.3f)
    // A failed clock read and an unset clock both give null, and a null clock skips pass 3
    // entirely.
    val relógio = getRouterClock().getOrNull()?.takeIf { !it.looksUnset }
    val agora = relógio?.let { parseRouterLocalDateTime(it) }

    // ── 2. Data ilegível: o comentário é reescrito com a data ISO, preservando
    // o que vem a partir da 3.ª palavra.
    var datadosCorrigidos = 0
    for (c in report.checks.filter { it.health == VoucherHealth.UNREADABLE_DATE && it.expiresAt != null }) {
        // Example: the comment "a b lot 7" yields the suffix "lot 7". Splitting on single spaces
        // means repeated spaces produce empty words, which still count toward the two that are
        // dropped.
        val sufixo = c.comment.trim().split(' ').drop(2).joinToString(" ")
        // The filter on the loop guarantees expiresAt is non-null here.
        val novoComment = VoucherClassifier.formatIso(c.expiresAt!!) +
            (if (sufixo.isBlank()) "" else " $sufixo")
        val r = client.setRow("/ip/hotspot/user", c.id, mapOf("comment" to novoComment))
        if (r.isSuccess) datadosCorrigidos++ else failures++
    }

    // ── 3. Usados sem expiração: só são datados com um relógio válido.
    onProgress(0.5f)
    var usoSilenciosoServido = 0
    if (agora != null) {
        val candidatos = report.checks.filter { it.health == VoucherHealth.USED_WITHOUT_EXPIRY }
        for (c in candidatos) {
            val engine = report.profiles[c.profile]
            // An unknown profile or a missing validity gives 0.
            val dur = engine?.validitySeconds ?: 0L
            // A null result happens only with NOW_PLUS_VALIDITY and zero duration, and it skips
            // the voucher without counting it. Example: validitySeconds 3600 dates the voucher one
            // hour after the router's now.
            val dataEmCausa = when (usedPolicy) {
                UsedWithoutExpiryPolicy.EXPIRE_NOW -> agora
                // Sem duração conhecida o voucher fica por datar.
                UsedWithoutExpiryPolicy.NOW_PLUS_VALIDITY ->
                    if (dur > 0) plusSeconds(agora, dur) else null
            } ?: continue
            // Unlike pass 2, the whole comment is replaced by the ISO date.
            val r = client.setRow("/ip/hotspot/user", c.id,
                mapOf("comment" to VoucherClassifier.formatIso(dataEmCausa)))
            if (r.isSuccess) usoSilenciosoServido++ else failures++
        }
    }

    // ── 4. Censura: voucher expirado, mas ainda activo ────────────────────
    // Perfil Notice recebe `limit-uptime 1s`; os outros são desactivados. No fim
    // as sessões dos censurados são cortadas.
    onProgress(0.7f)
    var utilizadoresCensurados = 0
    val expiradosActivos = report.checks.filter { it.health == VoucherHealth.EXPIRED_STILL_ACTIVE }
    for (c in expiradosActivos) {
        // A profile missing from report.profiles gives null and falls to the disable branch.
        val censurar = when (report.profiles[c.profile]?.notice) {
            true -> mapOf("limit-uptime" to "1s", "comment" to "${MikrotikScripts.EXPIRED_PREFIX}${c.comment}")
            else -> mapOf("disabled" to "yes", "comment" to "${MikrotikScripts.EXPIRED_PREFIX}${c.comment}")
        }
        val r = client.setRow("/ip/hotspot/user", c.id, censurar)
        if (r.isSuccess) utilizadoresCensurados++ else failures++
    }
    // Sessions are cut for every expired-active name, including vouchers whose setRow failed.
    disconnectUsers(expiradosActivos.map { it.name }.toSet())

    onProgress(1f)
    return PlanRepository.RepairOutcome(
        utilizadoresCensurados,
        usoSilenciosoServido,
        datadosCorrigidos,
        perfisReinstalados,
        failures,
    )
}
