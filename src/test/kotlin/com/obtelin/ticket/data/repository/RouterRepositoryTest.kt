package com.obtelin.ticket.data.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import stubs.RouterOsStub

/**
 * A router saved the way the setup screen saves it is reached through the app's own Koin graph
 * (RouterRepository → SmartMikrotikClient → RouterOS API), here against the router stand-in.
 */
@RunWith(AndroidJUnit4::class)
class RouterRepositoryTest {
    private val router = RouterOsStub(user = "admin", password = "secret", identity = "Boutique").start()
    private val repo: RouterRepository get() = GlobalContext.get().get()

    @After
    fun stop() = router.stop()

    @Test
    fun savedRouterServesItsHotspotTables() = runBlocking {
        repo.save("Boutique", "127.0.0.1", "admin", "secret", port = router.port)
        assertTrue(repo.addRow("/ip/hotspot/user", mapOf("name" to "T-1234", "password" to "9876", "profile" to "default")).isSuccess)
        val users = repo.listTable("/ip/hotspot/user").getOrThrow()
        assertEquals(listOf("T-1234"), users.map { it["name"] }.filter { it == "T-1234" })
        assertEquals("T-1234", repo.hotspotUsers().getOrThrow().single { it.name == "T-1234" }.name)
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        repo.save("Boutique", "127.0.0.1", "admin", "wrong", port = router.port)
        assertTrue(repo.listTable("/ip/hotspot/user").isFailure)
    }
}
