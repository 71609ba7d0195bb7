package com.obtelin.ticket.ui.screens

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.testing.AppHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import stubs.RouterOsStub

/**
 * The expiry assistant (drawer → Expiration) installs the router-side guard: the jpc-guard
 * scheduler row and the plan profile's expiry engine; a new retention makes the guard outdated,
 * and the same button repairs it. The expired-voucher log (Notifications → its journal) shows what
 * the guard expired on the router and the vouchers that end within 24 hours.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ExpiryTest {
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf("/ip/hotspot/user/profile" to listOf(mapOf("name" to "1heure", "shared-users" to "1"))),
        ),
    )

    private fun guard() = app.router.rows("/system/scheduler").singleOrNull { it["name"] == "jpc-guard" }

    @Test
    fun theAssistantInstallsAndRepairsTheGuard() {
        app.signIn()
        app.addRouter()
        // A plan whose profile is on the router without an expiry engine yet.
        runBlocking {
            app.koin<PlanRepository>().savePlan(
                InternetPlan(id = "a1b2c3d4e5", name = "1 heure", durationMinutes = 60, price = 500.0, routerProfileName = "1heure"),
                syncToRouter = false,
            ).getOrThrow()
        }
        app.launch()
        app.click("Détails")
        app.drawer("Expiration")
        app.waitFor("Absent")
        app.click("7 j")
        app.click("Installer / réparer le gardien")
        app.waitFor("Installation réussie", timeoutMs = 30_000)
        app.waitFor("À jour")
        app.waitFor("Forfaits protégés : 1/1", substring = true)
        val installed = guard()!!
        assertEquals("false", installed["disabled"])
        assertTrue(app.router.rows("/ip/hotspot/user/profile").single { it["name"] == "1heure" }["on-login"].orEmpty().contains("jpc"))

        app.click("30 j")
        app.waitFor("À mettre à jour")
        app.click("Installer / réparer le gardien")
        app.waitFor("À jour", timeoutMs = 30_000)
        assertTrue(guard()!!["comment"] != installed["comment"])
    }

    @Test
    fun theLogShowsAnExpiredVoucherAndOneEndingWithin24Hours() {
        app.signIn()
        app.addRouter()
        // The router's clock in the phone's zone; K1 was expired by the guard, which logged it; K2 ends in 3 hours.
        app.router.call("/system/clock/set", mapOf("time-zone-name" to ZoneId.systemDefault().id))
        val at = { hours: Long -> LocalDateTime.now().plusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }
        app.router.call("/ip/hotspot/user/add", mapOf("name" to "K1", "profile" to "1heure", "disabled" to "yes", "comment" to "jpx " + at(-2)))
        app.router.call("/ip/hotspot/user/add", mapOf("name" to "K2", "profile" to "1heure", "limit-uptime" to "1h", "comment" to at(3)))
        app.router.call("/log/add", mapOf("topics" to "script,info", "message" to "jpc-guard: expire K1"))
        app.launch()
        app.click("Détails")
        app.drawer("Notifications")
        app.click("Journal des jetons expirés", substring = true)
        app.waitFor("Expiré · connexion coupée · 1heure")
        app.waitFor("K1")
        app.waitFor("Expire dans 2 h", substring = true)
        app.waitFor("K2")
    }
}
