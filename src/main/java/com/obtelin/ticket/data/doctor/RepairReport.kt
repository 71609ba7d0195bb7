/*
 * Pairs the checkups from before and after with the repair steps; a finding is healed when no
 * later finding with its id is a problem, even if it is gone.
 */
package com.obtelin.ticket.data.doctor

/** Résultat d'une réparation : où on en était, les étapes, où on en est. */
data class RepairReport(
    val before: Checkup,
    val after: Checkup,
    val steps: List<FixStep>
) {
    /** Id des constats qui étaient cassés et ne le sont plus. */
    val healed: List<String>
        get() = before.problems.map { it.id }.filter { id ->
            after.findings.none { it.id == id && it.problem }
        }

    val remaining: List<Finding> get() = after.problems
}
