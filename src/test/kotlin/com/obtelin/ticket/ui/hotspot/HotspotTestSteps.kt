package com.obtelin.ticket.ui.hotspot

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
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
    val node = compose.onAllNodesWithText(text, substring).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
}

/**
 * Types [text] into the field labelled [label]. A focused field's cursor keeps the test clock
 * busy, so the input is given with the clock held and the steps then wait for what they expect.
 */
internal fun AppHarness.type(label: String, text: String) {
    waitFor(label)
    val field = compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()
    runCatching { field.performScrollTo() }
    field.performTextInput(text)
}

/** Replaces what the field labelled [label] holds by [text]. */
internal fun AppHarness.retype(label: String, text: String) {
    waitFor(label)
    val field = compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()
    field.performTextClearance()
    field.performTextInput(text)
}
