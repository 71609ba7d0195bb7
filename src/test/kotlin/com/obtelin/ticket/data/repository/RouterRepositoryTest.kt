package com.obtelin.ticket.data.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.domain.model.InternetPlan
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import stubs.CloudStub
import stubs.RouterOsStub

/**
 * A router saved the way the setup screen saves it is reached through the app's own Koin graph
 * (RouterRepository → SmartMikrotikClient → RouterOS API), here against the router stand-in.
 */
@RunWith(AndroidJUnit4::class)
class RouterRepositoryTest {
    /**
     * Tests pass router.port to save rather than assuming a fixed port.
     */
    private val router = RouterOsStub(user = "admin", password = "secret", identity = "Boutique").start()
    private val repo: RouterRepository get() = GlobalContext.get().get()

    @After
    fun stop() = router.stop()

    @Test
    fun savedRouterServesItsHotspotTables() = runBlocking {
        repo.save("Boutique", "127.0.0.1", "admin", "secret", port = router.port)
        assertTrue(repo.addRow("/ip/hotspot/user", mapOf("name" to "T-1234", "password" to "9876", "profile" to "default")).isSuccess)
        val users = repo.listTable("/ip/hotspot/user").getOrThrow()
        // Filtered to the added name, so other users already in the table do not affect the check.
        assertEquals(listOf("T-1234"), users.map { it["name"] }.filter { it == "T-1234" })
        // hotspotUsers reads the same table as typed users. single fails if the name appears zero
        // times or more than once.
        assertEquals("T-1234", repo.hotspotUsers().getOrThrow().single { it.name == "T-1234" }.name)
    }

    @Test
    fun aSavedPlanBecomesAHotspotProfileOnTheActiveRouter() = runBlocking {
        repo.save("Boutique", "127.0.0.1", "admin", "secret", port = router.port)
        val plans: PlanRepository = GlobalContext.get().get()
        repo.ensureConnected() // as PlansScreen does before saving
        val unpaid = plans.savePlan(InternetPlan(id = "f0f0f0f0f0", name = "Essai", durationMinutes = 30))
        // Before any paid session, savePlan returns a failure carrying exactly this message.
        assertEquals("Abonnement requis pour creer un forfait.", unpaid.exceptionOrNull()?.message)
        // Creating a plan on the router needs a subscription: paid in the cloud stand-in, then the
        // session is refreshed from the account as the app's navigation does (retrySession).
        val cloud = CloudStub().start()
        try {
            GlobalContext.get().get<AppPreferences>().cloudBaseUrl = cloud.baseUrl
            val api: ObteLinApiClient = GlobalContext.get().get()
            api.loginGoogle("test:gerant@example.com", "robolectric").getOrThrow()
            cloud.setPaid("gerant@example.com", "starter")
            val me = api.me().getOrThrow()
            GlobalContext.get().get<CloudSession>().setSession(me.user, me.subscription)
        } finally {
            cloud.stop()
        }
        val saved = plans.savePlan(InternetPlan(id = "a1b2c3d4e5", name = "1 heure", durationMinutes = 60, price = 500.0)).getOrThrow()
        assertTrue(router.rows("/ip/hotspot/user/profile").any { it["name"] == saved.routerProfileName })
        // Only the paid plan is listed, so the plan refused earlier was not stored.
        assertEquals(listOf(saved.id), plans.listPlans().map { it.id })
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        repo.save("Boutique", "127.0.0.1", "admin", "wrong", port = router.port)
        assertTrue(repo.listTable("/ip/hotspot/user").isFailure)
    }
}
