/*
 * Refreshes the site-speed rule, hit, plan-name and account-name lists from the repository, and
 * wraps that refresh as a suspend lambda returning "ok".
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.allAccountNames
import com.obtelin.ticket.data.repository.allPlanNames
import com.obtelin.ticket.data.repository.allSiteHits
import com.obtelin.ticket.data.repository.allSiteRules

/**
 * The fetches run in order, and each state is set as soon as its fetch returns. If a later call
 * throws, the earlier lists stay updated and the later ones keep their old values.
 */
private suspend fun reload(
    repo: RouterRepository,
    rules: MutableState<List<SiteFilter.Rule>>,
    hits: MutableState<List<SiteFilter.Hits>>,
    plans: MutableState<List<String>>,
    accounts: MutableState<List<String>>,
) {
    rules.value = repo.allSiteRules()
    hits.value = repo.allSiteHits()
    plans.value = repo.allPlanNames()
    accounts.value = repo.allAccountNames()
}

// Reloads all site-speed lists and reports "ok".
internal fun siteSpeedReload(
    repo: RouterRepository,
    rules: MutableState<List<SiteFilter.Rule>>,
    hits: MutableState<List<SiteFilter.Hits>>,
    plans: MutableState<List<String>>,
    accounts: MutableState<List<String>>,
): suspend () -> String = {
    reload(repo, rules, hits, plans, accounts)
    "ok"
}
