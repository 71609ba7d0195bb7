package com.obtelin.ticket.ui.screens

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.testing.AppHarness
import com.obtelin.ticket.ui.i18n.Strings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Settings from the launcher: the business card saved, a PIN set then changed, the paired
 * Bluetooth printer chosen, the language switched to English: the app starts again in English
 * behind its PIN lock, which refuses a wrong PIN and opens with the right one. The fleet refresh
 * interval chosen there paces the fleet screen's checks.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp") // the PIN pad fits on the screen
class SettingsScreenTest {
    @get:Rule
    val harness = AppHarness()

    @After
    fun french() = Strings.setLanguage("")

    private fun scrollTo(text: String) =
        harness.compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))

    @Test
    fun businessPinPrinterAndLanguage() = with(harness) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val printer = ShadowBluetoothDevice.newInstance("66:22:33:44:55:01").also { shadowOf(it).setName("TP-58") }
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val prefs = koin<AppPreferences>()
        addRouter()
        launch()
        click("Paramètres")

        type("Nom de l’entreprise", "Cyber Kin", replace = true)
        type("Opérateur", "Amina")
        click("Enregistrer")
        waitFor("✓ Enregistrer")
        assertEquals("Cyber Kin", prefs.businessName)
        assertEquals("Amina", prefs.operatorName)

        scrollTo("Définir le PIN")
        type("PIN", "1234")
        click("Définir le PIN")
        assertEquals("1234", prefs.appPin)
        type("PIN", "5678")
        click("Définir le PIN")
        assertEquals("5678", prefs.appPin)

        scrollTo("TP-58")
        click("TP-58")
        compose.onAllNodesWithText("TP-58").onLast().performClick()
        waitUntil { prefs.printerAddress == "66:22:33:44:55:01" }

        // The app starts again in English, behind its PIN lock.
        scrollTo("English")
        click("English")
        waitFor("Enter your PIN")
        assertEquals("en", prefs.language)
        "1111✓".forEach { click(it.toString()) }
        waitFor("Wrong PIN")
        "5678".forEach { click(it.toString()) }
        waitFor("Settings")
    }

    /** The fleet refresh interval set to 15 s: the fleet screen checks the router again that soon. */
    @Test
    fun fleetRefreshInterval() = with(harness) {
        signIn()
        addRouter()
        launch()
        click("Paramètres")
        scrollTo("15 s")
        click("15 s")
        assertEquals(15, koin<AppPreferences>().fleetRefreshSec)

        drawer("Parc de routeurs")
        val opened = System.currentTimeMillis()
        waitFor("EN LIGNE")
        // The router goes off the network; the fleet's next check, 15 s after it opened (30 s by
        // default), finds it offline.
        router.stop()
        waitFor("HORS LIGNE")
        assertTrue(System.currentTimeMillis() - opened < 25_000)
    }
}
