package com.obtelin.ticket.ui.remote

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obtelin.ticket.testing.AppHarness

/** From the launcher (a start-flow screen, without the drawer), opens the router's details, where the drawer is. */
internal fun AppHarness.openDrawerFromLauncher(): AppHarness {
    click("Détails")
    waitUntil { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
    return this
}

/** Taps the first (or, in a dialog over the screen, the [last]) enabled clickable node showing [text]: a button, not a header. */
internal fun AppHarness.clickButton(text: String, substring: Boolean = false, last: Boolean = false) {
    val matcher = hasText(text, substring) and hasClickAction() and isEnabled()
    waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    val node = compose.onAllNodes(matcher).let { if (last) it.onLast() else it.onFirst() }
    runCatching { node.performScrollTo() }
    node.performClick()
    compose.waitForIdle()
}
