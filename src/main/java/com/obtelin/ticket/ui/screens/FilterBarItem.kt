/*
 * Connects a lazy-list item to FilterBar. It reads each piece of hoisted MutableState to pass as
 * the current value, and writes back whatever FilterBar reports through the matching callback, so
 * the state stays with whoever created these holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.expiry.VoucherHealthReport

internal class FilterBarItem(
    private val report: VoucherHealthReport,
    private val filter: VoucherFilter,
    private val filterName: MutableState<String>,
    private val profileFilter: MutableState<String>,
    private val batchFilter: MutableState<String>,
    private val dateFilter: MutableState<String>,
    private val query: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The filter choice is stored only by its name, while the current filter is passed in
        // already resolved. The state values are read during composition, so any write recomposes
        // this item.
        FilterBar(
            report = report,
            filter = filter,
            onFilter = { filterName.value = it.name },
            profileFilter = profileFilter.value,
            onProfileFilter = { profileFilter.value = it },
            batchFilter = batchFilter.value,
            onBatchFilter = { batchFilter.value = it },
            dateFilter = dateFilter.value,
            onDateFilter = { dateFilter.value = it },
            query = query.value,
            onQuery = { query.value = it },
        )
    }
}
