package com.obtelin.ticket.ui.network

import com.obtelin.ticket.testing.AppHarness

/**
 * The network tests run on a tablet-sized screen: there a dialog's window is as wide as the
 * platform's preferred dialog width, so Robolectric lays it out once. On a phone-sized screen a
 * focused text field in a dialog makes the window measure, move and measure again without end.
 */
internal const val NETWORK_TEST_SCREEN = "sw600dp-w800dp-h1280dp-xhdpi"

/** From the launcher's router card, through its details screen (which has the app's drawer), to [label]. */
internal fun AppHarness.openFromDrawer(label: String) {
    click("Détails")
    drawer(label)
}
