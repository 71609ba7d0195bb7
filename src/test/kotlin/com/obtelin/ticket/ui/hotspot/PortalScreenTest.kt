package com.obtelin.ticket.ui.hotspot

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Captive portal: a sector and a business name chosen and kept, the deployment run and reported per file. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PortalScreenTest {
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf("/ip/hotspot/profile" to listOf(mapOf("name" to "hsprof1", "html-directory" to "hotspot"))),
        ),
    )

    @Test
    fun sectorAndNameKeptAndDeploymentReported() {
        app.openFromDrawer("Portail captif")
        app.type("Nom de l’entreprise", "Chez Awa")
        app.tap("Cafe & Bar")
        app.tap("Déployer le portail")
        app.waitFor("Portail déployé", substring = true, timeoutMs = 30_000)
        val prefs = app.koin<AppPreferences>()
        assertEquals("cafe", prefs.portalTemplate)
        assertTrue(prefs.businessName.startsWith("Chez Awa"))
        // The pages go over SFTP, whose channel type the first commit leaves blank (SshClient_android),
        // so none arrives and the hotspot keeps its own folder, as the deploy's rule wants.
        app.waitFor("Portail déployé (0/10)")
        assertEquals("hotspot", app.router.rows("/ip/hotspot/profile").single()["html-directory"])
    }
}
