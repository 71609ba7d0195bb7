/*
 * Walks the PPPoE subscriber screen through a subscriber's life against a stub with two ethernet
 * interfaces. Enabling the server on ether2 must set jpc-pppoe as its default profile. The
 * subscriber form is refused for the identifier "awa diop" and accepted once the identifier is
 * replaced with "awa". The subscriber is stored as a secret whose comment ends in exp: and the due
 * date. Renewal, suspension, reactivation and disconnection each wait for their message at the top
 * of the list before reading the single secret or the active sessions.
 */
package com.obtelin.ticket.ui.hotspot

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** PPPoE subscribers: server enabled on a port, a subscriber added with plan and due date, renewed, suspended and back, its session ended. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PppoeSubscribersTest {
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf("/interface" to listOf("ether1", "ether2").map { mapOf("name" to it, "type" to "ether") }),
        ),
    )

    /**
     * single() fails if saving created two secrets or none.
     */
    private fun secret() = app.router.rows("/ppp/secret").single()

    @Test
    fun subscriberAddedRenewedSuspendedAndDisconnected() {
        app.openFromDrawer("Abonnés PPPoE")
        app.tap("ether2")
        app.waitTop("Serveur PPPoE activé sur ether2.")
        assertEquals("jpc-pppoe", app.router.rows("/interface/pppoe-server/server").single { it["interface"] == "ether2" }["default-profile"])

        // Today plus ten days in the system time zone; the date's toString gives the
        // year-month-day form the field's label asks for.
        val due = Clock.System.todayIn(TimeZone.currentSystemDefault()).plus(DatePeriod(days = 10))
        app.tap("+ Abonné")
        app.type("Identifiant", "awa diop")
        app.type("Mot de passe", "s3cret")
        app.tap("jpc-pppoe")
        app.type("Nom du client", "Boutique Awa")
        app.type("Échéance (AAAA-MM-JJ)", due.toString())
        app.tap("Enregistrer")
        // The refused save must write nothing, which the empty secret list checks next.
        app.waitTop("Identifiant invalide", substring = true)
        assertEquals(emptyList<Any>(), app.router.rows("/ppp/secret"))

        // Only the identifier is changed; the other fields keep what was typed before the refusal.
        app.type("Identifiant", "awa", replace = true)
        app.tap("Enregistrer")
        app.waitTop("Abonné « awa » enregistré.")
        assertEquals("Boutique Awa exp:$due", secret()["comment"])
        assertEquals("jpc-pppoe", secret()["profile"])
        // A count of exactly one shows that the save added the expiry scheduler entry once, not
        // twice.
        assertEquals(1, app.router.rows("/system/scheduler").count { it["name"] == "jpc-pppoe-exp" })

        app.tap("Modifier")
        app.tap("Prolonger d'un mois")
        // DatePeriod(months = 1) adds a calendar month, so the expected date moves by month rather
        // than by a fixed number of days.
        val next = due.plus(DatePeriod(months = 1))
        app.waitTop("awa prolongé jusqu'au $next.")
        assertEquals("Boutique Awa exp:$next", secret()["comment"])

        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.waitTop("awa suspendu.")
        assertEquals("true", secret()["disabled"])
        // A session is added straight on the stub while the subscriber is suspended, so the later
        // Débrancher has a session to end.
        app.router.call("/ppp/active/add", mapOf("name" to "awa", "address" to "10.10.0.20", "caller-id" to "AA:BB:CC:00:00:01"))
        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.waitTop("awa réactivé.")
        assertEquals("false", secret()["disabled"])

        app.tap("Débrancher")
        app.waitTop("awa débranché.")
        // Débrancher must leave no active session.
        assertEquals(emptyList<Any>(), app.router.rows("/ppp/active"))
    }
}
