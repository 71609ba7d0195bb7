package com.obtelin.ticket.ui.dashboard

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RouterUpdateTest {
    @get:Rule
    val app = AppHarness(router = RouterOsStub("admin", "secret", "Boutique", version = "6.49.10 (long-term)"))

    @Test
    fun aRouterOs6RouterChecksChangesChannelThenDownloadsAndInstallsTheNewVersion() {
        app.signIn()
        app.router.cpuLoad = 10
        app.addRouter("Centre")
        app.launch()
        app.click("Centre")
        // The dashboard advises the update of a RouterOS 6 router.
        app.click("Mettre à jour")
        app.waitFor("Version installée : 6.49.10")
        app.click("Rechercher les mises à jour")
        app.waitFor("Dernière version : 6.49.18")
        // The channel change, confirmed, is the router's; it then finds that channel's release.
        app.click("stable")
        app.click("Confirmar")
        app.waitFor("Dernière version : 7.16.2")
        assertEquals("stable", app.router.rows("/system/package/update").single()["channel"])
        app.click("Installer RouterOS 7.16.2")
        app.click("Confirmar")
        app.waitFor("RouterOS 7.16.2 installé", substring = true, timeoutMs = 90_000)
        assertEquals("7.16.2 (stable)", app.router.version)
        // After the install, the router must keep a sauvegarde-avant-maj-*.backup file and hold no
        // .npk package. The file list serves as the failure message.
        val files = app.router.rows("/file").map { it["name"].orEmpty() }
        assert(files.any { it.startsWith("sauvegarde-avant-maj-") && it.endsWith(".backup") }) { files.toString() }
        assert(files.none { it.endsWith(".npk") }) { files.toString() }
    }
}
