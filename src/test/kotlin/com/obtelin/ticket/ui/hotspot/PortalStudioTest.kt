/*
 * Tests the portal studio in two cases. The first case types a slogan and reads the HTML the
 * preview WebView was last given, through Robolectric's shadow. It checks the priced plans against
 * the unpriced one and switches prices off. It then tries an install that fails and leaves the
 * profile folder, the stored record and the restore button unchanged. The second case writes an
 * installed record into AppPreferences and points the profile at the studio folder before launch,
 * then restores the original folder from the record and checks that the record is cleared.
 */
package com.obtelin.ticket.ui.hotspot

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.obtelin.ticket.data.portal.PortalStudio
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.testing.AppHarness
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Portal studio: the preview shows the router's priced plans until prices are switched off; the install's failure is told. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PortalStudioTest {
    /**
     * Two user profiles carry a price in their on-login script and staff has none; the wireless
     * SSID supplies the name the preview shows.
     */
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/hotspot/profile" to listOf(mapOf("name" to "hsprof1", "html-directory" to "hotspot")),
                "/ip/hotspot/user/profile" to listOf(
                    mapOf("name" to "1 heure", "on-login" to ":put (\",rem,500,1h,0,,\")"),
                    mapOf("name" to "1 jour", "on-login" to ":put (\",rem,2000,1d,0,,\")"),
                    mapOf("name" to "staff"),
                ),
                "/interface/wireless" to listOf(mapOf("name" to "wlan1", "ssid" to "Chez Awa WiFi")),
            ),
        ),
    )

    /** What the preview's WebView was last given to show. */
    private fun previewHtml(): String {
        // Exactly one activity must be resumed; single() throws if there is none or more than one.
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // Depth-first search from a view: a WebView returns itself, a group returns the first
        // result found among its children, and any other view returns null.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // When no WebView exists or nothing has been loaded yet, the result is an empty string, so
        // the waitUntil checks keep polling instead of throwing.
        return find(activity.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }.orEmpty()
    }

    @Test
    fun previewWithPricesThenInstallFailureShown() {
        app.openFromDrawer("Studio du portail")
        // Two rather than three plans, because staff has no price in its on-login script.
        app.waitFor("2 forfait(s) issus de vos profils.")
        app.type("Slogan", "Le meilleur café")
        // Both the slogan and a price must be present, so the wait ends only on a preview built
        // after the typing.
        app.waitUntil { "Le meilleur café" in previewHtml() && "500 CDF" in previewHtml() }
        val html = previewHtml()
        // The name comes from the Wi-Fi's SSID; the priced plans are listed, the unpriced one not.
        listOf("Chez Awa WiFi", "1 heure", "1 jour", "2000 CDF").forEach { assertTrue("$it missing from the preview", it in html) }
        assertFalse("staff" in html)

        app.tap("Afficher les tarifs")
        // With prices switched off, the slogan stays but no CDF appears anywhere in the page.
        app.waitUntil { "Le meilleur café" in previewHtml() && "CDF" !in previewHtml() }

        // The pages go over SFTP, whose channel type the first commit leaves blank: the first page
        // fails, the studio says so, and the hotspot keeps its own folder.
        app.tap("Installer sur le routeur")
        app.waitFor("Envoi de login.html impossible", substring = true)
        assertEquals("hotspot", app.router.rows("/ip/hotspot/profile").single()["html-directory"])
        // activeRouterId is set by the addRouter inside openFromDrawer; after the failed install
        // no studio record is stored for it.
        assertNull(app.koin<AppPreferences>().studioPortal(app.koin<RouterRepository>().activeRouterId.value!!))
        assertFalse(app.has("Restaurer le portail d'origine"))
    }

    @Test
    fun installedPortalEditedFromItsRecordThenOriginalRestored() {
        // A studio portal recorded as installed, the hotspot serving its folder.
        val profile = app.router.rows("/ip/hotspot/profile").single()
        // The profile is pointed at the studio's folder before sign-in, so the router already
        // looks installed when the app first reads it.
        app.router.call("/ip/hotspot/profile/set", mapOf(".id" to profile[".id"]!!, "html-directory" to "obtelin-portal"))
        app.signIn()
        val routerId = app.addRouter().id
        // The record maps hsprof1 to flash/hotspot, the folder that the restore must write back;
        // the brand name is what the screen shows.
        val record = PortalStudio.Installed("savane", PortalStudio.Brand(name = "Salon Bintou"), mapOf("hsprof1" to "flash/hotspot"))
        // The record is stored under the id returned by addRouter and before launch, so the studio
        // finds it when it first opens.
        app.koin<AppPreferences>().setStudioPortal(routerId, Json.encodeToString(record))
        app.launch()
        app.click("Détails")
        app.drawer("Studio du portail")

        app.waitFor("Salon Bintou")
        app.tap("Restaurer le portail d'origine")
        app.tap("Restaurer")
        app.waitFor("Portail d'origine rétabli.")
        // The restored folder comes from the record rather than the seed, which said hotspot.
        assertEquals("flash/hotspot", app.router.rows("/ip/hotspot/profile").single()["html-directory"])
        assertNull(app.koin<AppPreferences>().studioPortal(routerId))
        // With the record cleared, the restore button disappears too.
        assertFalse(app.has("Restaurer le portail d'origine"))
    }
}
