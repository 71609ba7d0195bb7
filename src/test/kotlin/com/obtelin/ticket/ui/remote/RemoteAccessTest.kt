package com.obtelin.ticket.ui.remote

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.cloud.JpVpsApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.testing.AppHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Remote access, opened from the drawer: the activation enrolls the router with the account's VPS,
 * installs the tunnel on it and reaches it through the gateway; then health, credentials, removal.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RemoteAccessTest {

    @get:Rule
    val app = AppHarness()

    private fun open() {
        app.signIn()
        app.addRouter()
        app.launch().openDrawerFromLauncher()
        app.drawer("Accès distant")
        app.clickButton("Activer")
    }

    private fun names(menu: String) = app.router.rows(menu).map { it["name"] ?: it["comment"] }

    @Test
    fun activationHealthCredentialsAndRemoval() {
        // Router setup's offer opens remote access, which activates on arrival.
        app.signIn()
        app.launch().waitFor("Connecter un routeur")
        app.compose.onNode(hasSetTextAction() and hasText("Adresse")).performTextReplacement(app.router.host)
        app.compose.onNode(hasSetTextAction() and hasText("Mot de passe")).performTextReplacement(app.router.password)
        app.click("Enregistrer le routeur")
        app.clickButton("Activer")
        app.waitFor("Connexion distante authentifiée. Vous pouvez utiliser les outils ci-dessous.", timeoutMs = 60_000)
        assertTrue("wg-obtelin" in names("/interface/wireguard"))
        assertEquals("obtelin-vps", app.router.rows("/interface/wireguard/peers").single()["comment"])
        assertTrue("obtelin-gestion" in names("/user"))
        assertTrue("obtelin-bascule" in names("/system/scheduler"))
        val router = app.koin<RouterRepository>().activeRouter!!
        // With the VPS server unreachable, an enrollment script comes through the relay (the relay
        // path is blank, so the relay is pointed at the VPS's own address).
        val prefs = app.koin<AppPreferences>(); val vpsApi = app.koin<JpVpsApiClient>()
        val command = runBlocking { vpsApi.renewEnrollment(prefs.vpsRouterId(router.id)!!, "v7") }.getOrThrow().enrollCommand
        val (api, cloudBase) = prefs.vpsApiBaseUrl!! to prefs.cloudBaseUrl
        prefs.vpsApiBaseUrl = "http://127.0.0.1:1"; prefs.cloudBaseUrl = api; JpVpsApiClient.relayUntil = 0L
        val script = runBlocking { vpsApi.downloadEnrollment(command, true) }
        prefs.vpsApiBaseUrl = api; prefs.cloudBaseUrl = cloudBase; JpVpsApiClient.relayUntil = 0L
        assertTrue(script.getOrThrow().startsWith("# obtelin"))
        assertEquals("127.0.0.1", router.remoteHost)
        assertTrue(router.remoteApiPort > 0)
        // From here the app reaches the router through the gateway alone: its LAN address becomes the
        // gateway's, as for a router at 127.0.0.1 (the start command's).
        app.koin<RouterRepository>().saveRouter(router.copy(host = router.remoteHost))

        // A wrong password is refused by the router and not saved; the right one is.
        app.compose.onAllNodesWithText("Mot de passe").onFirst().performTextReplacement("faux")
        app.clickButton("Mettre à jour les identifiants")
        app.waitFor("La connexion au routeur est refusée. Vérifiez l’utilisateur et le mot de passe enregistrés.")
        app.compose.onAllNodesWithText("Mot de passe").onFirst().performTextReplacement("secret")
        app.clickButton("Mettre à jour les identifiants")
        app.waitFor("Identifiants mis à jour")
        assertEquals("secret", app.koin<RouterRepository>().activeRouter!!.password)

        app.clickButton("Paramètres avancés")
        app.clickButton("Supprimer l’accès distant")
        app.clickButton("Eliminar")
        app.waitFor("Connexion distante supprimée")
        assertEquals(emptyList<Any>(), app.router.rows("/interface/wireguard"))
        assertEquals(emptyList<Any>(), app.router.rows("/interface/sstp-client"))
        assertEquals("", app.koin<RouterRepository>().activeRouter!!.remoteHost)
    }

    @Test
    fun withoutSchedulerAndWireGuardBlockedTheAppSwitchesToSstp() {
        // The router's device mode forbids the scheduler, and its network blocks WireGuard.
        app.router.call("/system/device-mode/set", mapOf("scheduler" to "no"))
        app.cloud.vpsRouters.wireGuardBlocked = true
        open()
        app.waitFor("hAP ac^2 • RouterOS 7.14.3 (stable)")
        app.clickButton("Activer l’accès distant")
        app.waitFor("Mode compatible", substring = true)
        app.waitFor("Connexion distante authentifiée. Vous pouvez utiliser les outils ci-dessous.", timeoutMs = 60_000)
        assertEquals(emptyList<Any>(), app.router.rows("/system/scheduler"))
        assertEquals("false", app.router.rows("/interface/sstp-client").single { it["name"] == "jpc-sstp" }["disabled"])
        val routes = app.router.rows("/ip/route").filter { it["comment"].orEmpty().startsWith("jpc-route") }.associate { it["comment"] to it["disabled"] }
        assertEquals(mapOf("jpc-route-wg" to "true", "jpc-route-sstp" to "false"), routes)
        app.clickButton("Rapport technique")
        app.waitFor("Serveur : online (sstp)", substring = true)
    }

    @Test
    fun routerConsoleRunsWritesOverSshAndShowsTheAnswer() {
        app.signIn()
        app.addRouter()
        app.launch().openDrawerFromLauncher()
        app.drawer("Console du routeur")
        app.waitFor("Commande RouterOS")
        // A write goes through SSH; a whole menu's read through the API.
        app.compose.onAllNodesWithText("Commande RouterOS").onFirst().performTextReplacement("/ip address add address=10.9.9.1/24 interface=ether3")
        app.clickButton("Exécuter")
        app.waitUntil { app.router.rows("/ip/address").any { it["address"] == "10.9.9.1/24" && it["interface"] == "ether3" } }
        app.clickButton("/ip/address/print")
        // The output card shows the router's answer (the history button shows only the command).
        app.waitUntil {
            app.compose.onAllNodes(SemanticsMatcher("answer") { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("address=10.9.9.1/24") }
            }).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
