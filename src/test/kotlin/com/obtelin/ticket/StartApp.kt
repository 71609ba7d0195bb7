package com.obtelin.ticket

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.prefs.AppPreferences
import org.jetbrains.compose.resources.AndroidContextProvider
import org.koin.core.context.GlobalContext
import stubs.CloudStub
import stubs.RouterOsStub
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start under Robolectric, its host here (README: `mvn test -Dtest=StartApp`):
 * the router stand-in listens where the setup form connects (127.0.0.1:8728) and the cloud
 * stand-in beside it; the app's cloudBaseUrl setting points at the cloud before the app's Koin
 * graph creates any of its objects (they are made on first use). Android creates ObteLinApp, then
 * MainActivity, which shows App(). What the screen shows after `-Dseconds` (3) of running is saved
 * to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val router = RouterOsStub().start(8728)
        val cloud = CloudStub().start()
        println("Router stand-in (RouterOS API): host 127.0.0.1, port ${router.port}, user '${router.user}', password '${router.password}', SSH/SFTP port ${router.sshPort}")
        println("Cloud stand-in: ${cloud.baseUrl} (billing unpaid; Google sign-in takes id tokens 'test:<email>')")
        GlobalContext.get().get<AppPreferences>().cloudBaseUrl = cloud.baseUrl
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "com.obtelin.ticket.resources.AndroidContextProvider")
        try {
            run()
        } finally {
            println("Cloud stand-in received ${cloud.requests} requests (${cloud.pings.size} install pings)")
            router.stop()
            cloud.stop()
        }
    }

    private fun run() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val seconds = System.getProperty("seconds", "3").toLong()
            compose.mainClock.advanceTimeBy(seconds * 1000)
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File(System.getProperty("screen", "target/screen.png"))
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen saved to ${out.absolutePath}")
            }
        }
    }
}
