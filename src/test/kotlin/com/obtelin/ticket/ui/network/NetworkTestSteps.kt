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

/** A router's two Wi-Fi radios (2.4 and 5 GHz, "Boutique") on an open security profile. */
internal val TWO_RADIOS_SEED = mapOf(
    "/interface/wireless" to listOf(
        mapOf("name" to "wlan1", "ssid" to "Boutique", "band" to "2ghz-b/g/n", "running" to "true", "security-profile" to "default"),
        mapOf("name" to "wlan2", "ssid" to "Boutique-5G", "band" to "5ghz-a/n/ac", "running" to "true", "security-profile" to "default"),
    ),
    "/interface/wireless/security-profiles" to listOf(mapOf("name" to "default", "mode" to "none")),
)
