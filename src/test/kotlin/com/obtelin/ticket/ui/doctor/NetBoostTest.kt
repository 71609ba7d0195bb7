/*
 * Drives the NetBoost screen end to end against a seeded router. The harness signs in, saves the
 * router and opens the drawer. The test then reads the link diagnosis, applies all of its fixes
 * and checks the mangle table, and finally turns the CAKE booster on with typed speeds and off
 * again. The seed puts a DHCP client on ether1 and the LAN address and DHCP server on ether2, so
 * the shaped queues can be told apart by their parent interface. Each router assertion follows a
 * waitFor on the matching message, so the rows are read only after the app has reported the
 * change.
 */
package com.obtelin.ticket.ui.doctor

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import com.obtelin.ticket.ui.remote.clickButton
import com.obtelin.ticket.ui.remote.openDrawerFromLauncher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** NetBoost, from the drawer: the link diagnosis and its fixes, then the booster's shaping on and off. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NetBoostTest {
    /**
     * A JUnit rule field is built again for every test instance, so the seeded rows and anything
     * the app writes last only for this test.
     */
    @get:Rule
    val app = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1")),
                "/ip/address" to listOf(mapOf("address" to "192.168.88.1/24", "network" to "192.168.88.0", "interface" to "ether2")),
                "/ip/dhcp-server" to listOf(mapOf("name" to "dhcp1", "interface" to "ether2")),
            ),
        ),
    )

    @Test
    fun diagnosisFixesThenBoosterOnAndOff() {
        app.signIn()
        app.addRouter()
        app.launch().openDrawerFromLauncher()
        app.drawer("Internet, Starlink & VPN")

        // Behind the modem's DHCP: packets not clamped, the DNS cache unset and not encrypted.
        app.waitFor("Derrière un modem / box · 192.168.100.2", substring = true)
        app.waitFor("Taille des paquets (MSS) non ajustée")
        app.waitFor("Cache DNS petit (0 Ko)")
        // The count in the button matches the three fixes the summary message lists next: MSS
        // clamping, DNS cache and encrypted DNS.
        app.clickButton("✨ Tout corriger (3)")
        app.waitFor("taille des paquets (MSS) ajustée automatiquement · DNS optimisé (cache 8 Mo) · DNS chiffré (Cloudflare DoH) activé")
        app.waitFor("Taille des paquets (MSS) ajustée")
        // The list equality needs exactly one mangle rule whose new-mss is clamp-to-pmtu; a second
        // rule or a fixed size fails it.
        assertEquals(listOf("clamp-to-pmtu"), app.router.rows("/ip/firewall/mangle").map { it["new-mss"] })

        app.clickButton("② Booster")
        // A field is matched by its label text together with a set-text action, so a plain label
        // node is not picked; the replacement overwrites any prefilled value.
        app.compose.onNode(hasSetTextAction() and hasText("⬇ Down Mbps")).performTextReplacement("50")
        app.compose.onNode(hasSetTextAction() and hasText("⬆ Up Mbps")).performTextReplacement("10")
        app.clickButton("🚀 Activer le booster")
        // The typed 50 and 10 come back as 45M and 9M: 50 × 0.9 = 45 and 10 × 0.9 = 9.
        app.waitFor("booster CAKE actif : 45M en réception, 9M en envoi", substring = true)
        app.waitFor("🚀 Booster actif — CAKE")
        // Shaped at 90 %: upload on the WAN, download on the LAN.
        assertEquals(mapOf("ether1" to "9M", "ether2" to "45M"),
            app.router.rows("/queue/tree").associate { it["parent"] to it["max-limit"] })
        app.clickButton("Désactiver")
        app.waitFor("booster retiré")
        // Both lists are joined into one so a single assertion shows that no queue tree rows and
        // no queue type rows are left.
        assertEquals(emptyList<Any>(), app.router.rows("/queue/tree") + app.router.rows("/queue/type"))
    }
}
