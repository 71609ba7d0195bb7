/*
 * The app as a user starts it, against the stand-ins: a JUnit rule that starts the router
 * stand-in (on a free 127.x loopback address at the API's default port, where the setup form
 * connects) and the cloud stand-in, points the app's cloudBaseUrl setting at the cloud, and then
 * lets a test sign in, save the router, launch MainActivity past the welcome carousel and use the
 * app's own navigation (the drawer, the screens' buttons).
 */
package com.obtelin.ticket.testing

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.obtelin.ticket.MainActivity
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import stubs.CloudStub
import stubs.RouterOsStub
import java.net.BindException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class AppHarness(
    val router: RouterOsStub = RouterOsStub(user = "admin", password = "secret", identity = "Boutique"),
    val cloud: CloudStub = CloudStub(),
    /** The compositions' effect context (createEmptyComposeRule's); by default an unconfined test dispatcher. */
    effectContext: CoroutineContext = EmptyCoroutineContext,
) : TestRule {
    @OptIn(ExperimentalTestApi::class)
    val compose: ComposeTestRule = createEmptyComposeRule(effectContext)
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            Robolectric.setupContentProvider(AndroidContextProvider::class.java, "com.obtelin.ticket.resources.AndroidContextProvider")
            // FileProvider keeps the folders it serves from its first use in this JVM; each test has its own.
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
            cloud.start()
            startOnFreeLoopback(router)
            koin<AppPreferences>().cloudBaseUrl = cloud.baseUrl
            try {
                base.evaluate()
            } finally {
                scenario?.close()
                router.stop()
                cloud.stop()
            }
        }
    }, description)

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /** Signs [email] in through the cloud's Google sign-in stand-in; [paid] gives it a plan (test code only). */
    fun signIn(email: String = EMAIL, paid: Boolean = true) = runBlocking {
        val api = koin<ObteLinApiClient>()
        api.loginGoogle("test:$email", "robolectric").getOrThrow()
        if (paid) cloud.setPaid(email, "pro")
        val me = api.me().getOrThrow()
        koin<CloudSession>().setSession(me.user, me.subscription)
        koin<AppPreferences>().activationDecided = true
    }

    /** Saves the router stand-in in the app, as the setup form does, and makes it active; its SSH port is the stand-in's. */
    fun addRouter(name: String = "Boutique"): RouterConfig = koin<RouterRepository>().let { repo ->
        repo.saveRouter(repo.save(name, router.host, router.user, router.password, port = API_PORT).copy(sshPort = router.sshPort))
    }

    /** Starts MainActivity as Android does and, unless [skipWelcome] is false, skips the welcome carousel. */
    fun launch(skipWelcome: Boolean = true): AppHarness {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        if (skipWelcome && has("Passer")) click("Passer")
        return this
    }

    /** Opens the drawer and taps the entry [label]. */
    fun drawer(label: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        // The drawer is drawn over the screen, so its entry is the last node with that text.
        waitFor(label)
        val entry = compose.onAllNodesWithText(label).onLast()
        runCatching { entry.performScrollTo() }
        entry.performClick()
        compose.waitForIdle()
    }

    fun has(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Every text shown (unmerged tree), e.g. to match one by a pattern. */
    fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    /** Waits (real time: the app talks to the stand-ins over sockets) until [text] is shown. */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) {
        compose.waitUntil(timeoutMs) { has(text, substring) }
    }

    /** Waits until [condition] holds, e.g. a row in one of the stand-ins' tables. */
    fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs, condition)

    /** Taps the first node showing [text], once it is shown. */
    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        val node = compose.onAllNodesWithText(text, substring).onFirst()
        runCatching { node.performScrollTo() } // only where it lies in a scrolling list
        node.performClick()
        compose.waitForIdle()
    }

    /**
     * Types [text] into the first field labelled [label], once it is shown; [replace] replaces what it
     * holds. It does not wait for the UI to settle after: a focused field's cursor keeps it busy.
     */
    fun type(label: String, text: String, replace: Boolean = false) {
        waitFor(label)
        val field = compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()
        runCatching { field.performScrollTo() }
        if (replace) field.performTextReplacement(text) else field.performTextInput(text)
    }

    companion object {
        const val EMAIL = "gerant@example.com"
        /** The RouterOS API's default port, which the setup form uses. */
        const val API_PORT = 8728

        /** Starts [router] at the API's default port on the first free 127.0.0.x (x ≥ 2), so runs side by side do not clash. */
        fun startOnFreeLoopback(router: RouterOsStub) {
            val first = 2 + (ProcessHandle.current().pid() % 200).toInt()
            for (i in 0 until 250) {
                try {
                    router.start(API_PORT, "127.0.0.${2 + (first - 2 + i) % 250}")
                    return
                } catch (_: BindException) {
                }
            }
            error("no free 127.0.0.x:$API_PORT")
        }
    }
}
