/*
 * Saves one site-speed rule through the router operations obtained from the repository.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.accounts.AccountService
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps

/** Applies a block or slow-down of category [c] to target [t] ("*" = all, "p:" = a plan,
 *  "a:" = one account). [b] selects block over slow-down; [r] is the slow-down value.
 *  Returns the result of the save. */
suspend fun siteSpeedRuleAction(
    repo: RouterRepository, t: String, b: Boolean, c: String, r: String,
): String {
    val ops = repo.routerOps()
    val filter = SiteFilter(ops)
    // Blocking for a single account is stored on the account itself.
    if (t.startsWith("a:") && b) {
        val acctSvc = AccountService(ops)
        // first throws NoSuchElementException when no account has that name, so the save is never
        // reached.
        val acct = acctSvc.list().first { it.name == t.removePrefix("a:") }
        return acctSvc.save(acct.spec.copy(blocked = acct.spec.blocked + c), acct)
    }
    // Every other target replaces the filter rule for this category and scope.
    val scope = when {
        t == "*" -> "*"
        t.startsWith("p:") -> filter.scopeForPlan(t.removePrefix("p:"))
        else -> AccountService.addressListOf(t.removePrefix("a:"))
    }
    // Dropping any rule with the same category and scope keeps one rule per pair. For example,
    // saving video BLOCK for "*" over [video SLOW "*", games BLOCK "*"] leaves [games BLOCK, video
    // BLOCK], with the new rule last.
    val others = filter.rules().filter { !(it.category == c && it.scope == scope) }
    val mine = SiteFilter.Rule(
        c,
        if (b) SiteFilter.Action.BLOCK else SiteFilter.Action.SLOW,
        if (b) "" else r,
        scope,
    )
    // The whole rule list is written in one save, and that save's result string is returned as is.
    return filter.save(others + mine)
}
