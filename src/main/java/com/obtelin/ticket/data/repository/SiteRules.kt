/*
 * The site-speed screen's reads: the site filter's rules and hit counters (SiteFilter over the
 * router's operations), the plan names (hotspot user profiles) and the named accounts' names.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.accounts.AccountService
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.routerOps

suspend fun RouterRepository.allSiteRules(): List<SiteFilter.Rule> = SiteFilter(routerOps()).rules()

suspend fun RouterRepository.allSiteHits(): List<SiteFilter.Hits> = SiteFilter(routerOps()).hits()

suspend fun RouterRepository.allPlanNames(): List<String> =
    listTable("/ip/hotspot/user/profile").getOrThrow().mapNotNull { it["name"] }

suspend fun RouterRepository.allAccountNames(): List<String> = AccountService(routerOps()).list().map { it.name }
