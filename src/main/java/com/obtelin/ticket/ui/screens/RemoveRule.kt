/*
 * Deletes a rule by saving the current list without every rule equal to it.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.repository.RouterRepository

internal suspend fun removeRule(repo: RouterRepository, rule: SiteFilter.Rule) = siteFilter(repo).let { f ->
    f.save(f.rules().filter { r -> r != rule })
}
