/*
 * Provisions a hotspot zone from the dashboard's zone card and checks every router table the
 * provisioning writes. The harness here takes no seed, so the rows read at the end come from this
 * one run. The form is filled with a new bridge name, the bridge-creation switch, DNS servers and
 * a router name. A typed confirmation phrase then gates the deploy button. The end check also
 * reads the app's preferences through Koin, to see what the app kept for itself.
 */
package com.obtelin.ticket.ui.network

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Wi-Fi zone, from the dashboard's zone card: a new bridge provisioned as a hotspot once the phrase is typed right. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class WifiZoneScreenTest {
    @get:Rule
    val harness = AppHarness()

    /**
     * The dialog's deploy button shares its label with the screen button that opens the dialog, so
     * the last match is taken.
     */
    private fun confirm() = harness.compose.onAllNodes(hasText("Configurer le hotspot") and hasClickAction()).onLast()

    @Test
    fun zoneProvisioned() = with(harness) {
        signIn()
        addRouter("Magasin")
        launch()
        click("Magasin")
        click("Aucun serveur hotspot")
        waitFor("Zone WiFi")

        type("Hotspot interface", "bridge-zone", replace = true)
        compose.onAllNodes(isToggleable())[1].apply { performScrollTo() }.performClick() // create the bridge
        type("Serveurs DNS", "9.9.9.9, 1.1.1.1", replace = true)
        type("Nom du routeur", "Zone Boutique", replace = true)

        click("Configurer le hotspot")
        // The lowercase phrase leaves the button disabled, so the match is case-sensitive.
        type("Tapez « DEPLOY HOTSPOT »", "deploy hotspot")
        confirm().assertIsNotEnabled()
        type("Tapez « DEPLOY HOTSPOT »", "DEPLOY HOTSPOT", replace = true)
        confirm().performClick()

        waitFor("• Zone Boutique  →  bridge-zone")
        check(router.rows("/interface/bridge").any { it["name"] == "bridge-zone" })
        check(router.rows("/ip/address").any { it["address"] == "10.5.50.1/24" && it["interface"] == "bridge-zone" })
        check(router.rows("/ip/pool").single()["ranges"] == "10.5.50.10-10.5.50.254")
        check(router.rows("/ip/dhcp-server").single()["interface"] == "bridge-zone")
        check(router.rows("/ip/hotspot/profile").any { it["name"] == "hs-obtelin" && it["login-by"] == "http-chap,http-pap" })
        check(router.rows("/ip/dns").single()["servers"] == "9.9.9.9,1.1.1.1")
        // Masquerade goes out through ether1, which is not created by this run.
        check(router.rows("/ip/firewall/nat").single().let { it["action"] == "masquerade" && it["out-interface"] == "ether1" })
        check(router.rows("/system/identity").single()["name"] == "Zone Boutique")
        check(koin<AppPreferences>().hotspotDns == "9.9.9.9, 1.1.1.1")
    }
}
