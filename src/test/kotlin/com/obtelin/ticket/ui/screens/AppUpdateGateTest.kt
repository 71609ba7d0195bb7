package com.obtelin.ticket.ui.screens

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.testing.AppHarness
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.CloudStub

/**
 * The app's own update: at the start the app reports itself to the cloud and is offered version
 * 2; the gate asks for the install permission, then downloads the package from the cloud and
 * checks it (size and SHA-256 pass); the stand-in's package carries no signature of this app, so
 * the install is refused with the gate's message.
 */
@RunWith(AndroidJUnit4::class)
class AppUpdateGateTest {
    @get:Rule
    val harness = AppHarness(cloud = CloudStub(latestVersionCode = 2, latestVersionName = "1.1.0", apk = ByteArray(200_000) { (it % 251).toByte() }))

    @Test
    fun newerVersionOfferedDownloadedAndAnUnsignedPackageRefused() = with(harness) {
        addRouter()
        launch()
        waitFor("Nouvelle version disponible")
        val ping = cloud.pings.values.single()
        assertEquals(JsonPrimitive(1), ping["routers"])
        assertEquals(JsonPrimitive(false), ping["signed_in"])
        waitFor("1.1.0 · 195 Ko")

        click("Mettre à jour maintenant")
        waitFor("J'ai autorisé, continuer")
        shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager).setCanRequestPackageInstalls(true)
        click("J'ai autorisé, continuer")
        waitFor("Signature de l'APK non reconnue. Installation bloquée.")
        click("Plus tard")
        waitUntil { !has("Nouvelle version disponible") }
        assertEquals(2L, koin<AppPreferences>().dismissedUpdateCode)
    }
}
