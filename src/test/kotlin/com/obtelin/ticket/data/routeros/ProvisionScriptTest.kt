/*
 * Checks how the app handles what the VPS sends. parseWireGuardProvision reads the endpoint and
 * tunnel address from space-separated RouterOS commands, sanitizeProvisionScript strips schemes
 * from addresses, and normalizeVpsEnrollmentCommand moves a fetch URL onto another base.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.data.cloud.normalizeVpsEnrollmentCommand
import org.junit.Assert.assertEquals
import org.junit.Test

/** Enrollment commands and tunnel scripts from the VPS, in either RouterOS command form. */
class ProvisionScriptTest {
    @Test
    fun spaceSeparatedCommandsAreRead() {
        val script = """
            /interface wireguard add name=wg-obtelin private-key="cHJpdmF0ZQ=="
            /ip address add address=10.99.0.7/24 interface=wg-obtelin
            /interface wireguard peers add interface=wg-obtelin public-key="cHVibGlj" endpoint-address=vps.example endpoint-port=51820 allowed-address=10.99.0.1/32
        """.trimIndent()
        val wg = parseWireGuardProvision(script)!!
        // The port is compared as text. tunnelCidr comes from the /ip address line, not from
        // allowed-address.
        assertEquals(listOf("vps.example", "51820", "10.99.0.7/24"), listOf(wg.endpointHost, "${wg.endpointPort}", wg.tunnelCidr))
    }

    @Test
    fun addressesLoseTheirSchemeAndTrailingSlash() {
        // The scheme and the quotes are dropped. endpoint-address also loses its port, while
        // connect-to keeps its port.
        assertEquals("endpoint-address=vps.example connect-to=vps.example:443",
            sanitizeProvisionScript("endpoint-address=\"https://vps.example:51820\" connect-to=\"https://vps.example:443\""))
        val command = "/tool fetch url=\"https://old.example/enroll/0123456789abcdef01234567/v7\""
        // Only the host changes; the path, the enrollment id and the quotes stay, and the slash at
        // the end of the base is not doubled.
        assertEquals("/tool fetch url=\"https://api.example/enroll/0123456789abcdef01234567/v7\"",
            normalizeVpsEnrollmentCommand(command, "https://api.example/"))
    }
}
