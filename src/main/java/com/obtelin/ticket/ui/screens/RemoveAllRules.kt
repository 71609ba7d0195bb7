/*
 * Deletes every site filter rule on the router through siteFilter.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

internal suspend fun removeAllRules(repo: RouterRepository) = siteFilter(repo).removeAll()
