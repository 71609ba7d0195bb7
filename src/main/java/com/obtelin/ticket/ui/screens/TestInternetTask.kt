/*
 * Runs the repository connectivity test and stores its result, with any exception counted as
 * false, then clears the testing flag.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository

/** Lance le test de connectivité. */
internal suspend fun TestInternetTask(
    repository: RouterRepository,
    internetTest: MutableState<Boolean?>,
    testingInternet: MutableState<Boolean>,
) {
    runCatching { repository.testInternet() }
        .onSuccess { internetTest.value = it }
        .onFailure { internetTest.value = false }
    // This line runs after either outcome, because runCatching absorbs the exception.
    testingInternet.value = false
}
