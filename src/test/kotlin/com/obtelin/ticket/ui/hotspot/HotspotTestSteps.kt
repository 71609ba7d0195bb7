package com.obtelin.ticket.ui.hotspot

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import com.obtelin.ticket.testing.AppHarness

/** Paid account, the router stand-in saved, the app started; then through the router's details screen (which has the drawer) to [label]. */
internal fun AppHarness.openFromDrawer(label: String) {
    signIn()
    addRouter()
    launch()
    click("Détails")
    drawer(label)
}

/**
 * Taps the first node showing [text] once it is shown, without waiting for the UI to settle: after
 * a router call the screens stay busy for a while, so the steps wait for what they expect instead.
 */
internal fun AppHarness.tap(text: String, substring: Boolean = false) {
    waitFor(text, substring)
    // A button below the list's visible part may sit under the bottom bar: its own click action is
    // run rather than a touch at its place.
    val clickable = compose.onAllNodes(hasText(text, substring) and hasClickAction())
    if (clickable.fetchSemanticsNodes().isNotEmpty()) {
        val node = clickable.onFirst()
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
        return
    }
    val node = compose.onAllNodesWithText(text, substring).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Waits until [text] is shown at the top of the screen's list (messages are posted there). */
internal fun AppHarness.waitTop(text: String, substring: Boolean = false) = waitUntil {
    runCatching { compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0) }
    has(text, substring)
}
