package com.obtelin.ticket.data.cloud

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.prefs.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import stubs.CloudStub

/** The cloud account: sign-in, the account, and the subscription status, against the cloud stand-in. */
@RunWith(AndroidJUnit4::class)
class CloudAccountTest {
    private val cloud = CloudStub().start()
    /**
     * Fetched from Koin on each access, so the test always uses the graph's current client.
     */
    private val api: ObteLinApiClient get() = GlobalContext.get().get()

    @After
    fun stop() = cloud.stop()

    @Test
    fun signInShowsTheAccountAndAnUnpaidSubscription() = runBlocking {
        GlobalContext.get().get<AppPreferences>().cloudBaseUrl = cloud.baseUrl
        assertTrue(api.loginGoogle("test:gerant@example.com", "robolectric").isSuccess)
        assertTrue(api.isLoggedIn)
        assertEquals("gerant@example.com", api.me().getOrThrow().user.email)
        assertFalse(api.billingStatus().getOrThrow().active)
        api.logout()
        assertFalse(api.isLoggedIn)
        // After logout, me() fails instead of returning the previous account.
        assertTrue(api.me().isFailure)
    }

    @Test
    fun aForeignIdTokenIsRefused() = runBlocking {
        GlobalContext.get().get<AppPreferences>().cloudBaseUrl = cloud.baseUrl
        // A token without the test: form is refused, and no session is left behind.
        assertTrue(api.loginGoogle("forged-token", "robolectric").isFailure)
        assertFalse(api.isLoggedIn)
    }
}
