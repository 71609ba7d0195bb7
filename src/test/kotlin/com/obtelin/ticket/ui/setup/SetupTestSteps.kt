package com.obtelin.ticket.ui.setup

import com.obtelin.ticket.testing.AppHarness
import com.obtelin.ticket.ui.remote.clickButton
import stubs.RouterOsStub

/** A bare router as the setup wizards find it: ether1..ether[ethers] and an open wlan1 named MikroTik. */
internal fun bareRouter(ethers: Int) = RouterOsStub(
    user = "admin", password = "secret", identity = "Boutique",
    seed = mapOf(
        "/interface" to (1..ethers).map { mapOf("name" to "ether$it", "type" to "ether", "running" to "true") } +
            mapOf("name" to "wlan1", "type" to "wlan", "running" to "true"),
        "/interface/wireless" to listOf(mapOf("name" to "wlan1", "ssid" to "MikroTik", "band" to "2ghz-b/g/n")),
        "/interface/wireless/security-profiles" to listOf(mapOf("name" to "default", "mode" to "none", "default" to "true")),
    ),
)

/**
 * The wizard's pages from its diagnosis to the run: the WAN by DHCP, the LAN, the Wi-Fi [ssid]
 * protected by [wifiPassword], the system page; [wan], [lan], [system] and [review] act on their
 * page before it is left.
 */
internal fun AppHarness.runWizard(
    ssid: String,
    wifiPassword: String,
    wan: () -> Unit = {},
    lan: () -> Unit = {},
    system: () -> Unit = {},
    review: () -> Unit = {},
) {
    waitFor("✕  Internet via ether1", timeoutMs = 30_000)
    clickButton("Suivant")
    clickButton("Automatique (DHCP)")
    wan()
    clickButton("Suivant")
    lan()
    clickButton("Suivant")
    type("Nom du réseau (SSID)", ssid, replace = true)
    clickButton("Protégé par mot de passe (WPA2/WPA3)")
    type("Mot de passe Wi-Fi (8 caractères min.)", wifiPassword, replace = true)
    clickButton("Suivant")
    system()
    clickButton("Suivant")
    review()
    clickButton("Configurer le routeur")
    clickButton("Lancer la configuration")
}
