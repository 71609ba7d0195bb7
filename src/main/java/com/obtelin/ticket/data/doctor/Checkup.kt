/*
 * Summarises a list of findings into counts, a score and a verdict, all recomputed from the
 * findings on every access.
 */
package com.obtelin.ticket.data.doctor

/** Bilan complet d'un diagnostic : tous les constats + un score lisible. */
data class Checkup(val findings: List<Finding>) {
    val problems: List<Finding> get() = findings.filter { it.problem }
    val bad: Int get() = findings.count { it.health == Health.BAD }
    val warn: Int get() = findings.count { it.health == Health.WARN }
    val fixable: Int get() = findings.count { it.autoFixable || it.assistedFixable }

    /** Score sur 100 : un KO pèse bien plus qu'un avertissement. */
    val score: Int
        get() {
            // Each BAD costs 18 points and each WARN 6, so 2 BAD and 1 WARN give 42 and a score of
            // 58; six BADs clamp to 0.
            val penalite = bad * 18 + warn * 6
            return (100 - penalite).coerceIn(0, 100)
        }

    /** Verdict humain. */
    val headline: String
        get() = when {
            bad == 0 && warn == 0 -> "Tout fonctionne"
            bad == 0 -> "$warn point(s) à surveiller"
            else -> "$bad panne(s)" + if (warn > 0) " · $warn point(s) douteux" else ""
        }
}
