/*
 * Adds, toggles and removes WireGuard client peers on the router's "jpc-vpn" interface through
 * RouterOps. Adding a peer generates a key pair, picks a free host address in the server's subnet,
 * registers the peer and returns the client config text. Router failures surface through
 * getOrThrow, caught by runCatching in addWgPeer but thrown directly by the other two methods.
 */
package com.obtelin.ticket.data.security

class VpnService(private val ops: RouterOps) {

    /**
     * @param name nom saisi par l'utilisateur ; c'est lui qui identifie le client (le commentaire
     * "jpc-vpn:<nom>" rend chaque peer distinct).
     * @param endpointOverride vide = adresse publique deduite du routeur.
     * @return la config .conf du client.
     */
    suspend fun addWgPeer(
        name: String, fullTunnel: Boolean, endpointOverride: String = "",
    ): Result<String> = runCatching {
        // Keeps only letters, digits, space, underscore, dot, @ and hyphen, then cuts to 40
        // characters; for example "  Marie#1! " becomes "Marie1".
        val clientName = name.trim().replace(Regex("[^A-Za-z0-9 _.@-]"), "").take(40)
        require(clientName.isNotBlank()) { "nom du client requis (ex. Portable Marie)" }
        val srv = wgServer(endpoint(true)) ?: error("installez d'abord le serveur WireGuard")

        val peers = ops.rows("/interface/wireguard/peers").filter { it["interface"] == "jpc-vpn" }
        // Peers are told apart only by their comment, so a second client with the same cleaned
        // name is refused.
        require(peers.none { it["comment"] == "jpc-vpn:$clientName" }) { "« $clientName » existe déjà" }
        val prefix = srv.address.substringBefore('/').substringBeforeLast('.')
        val used = peers.mapNotNull {
            it["allowed-address"]?.substringBefore('/')?.substringAfterLast('.')?.toIntOrNull()
        }.toMutableSet().also { it += 1 }             // .1 toujours reservee
        // Takes the lowest free octet; if .2 and .3 are taken, the client gets .4.
        val octet = (2..254).firstOrNull { it !in used } ?: error("plus d'adresse libre dans ${srv.address}")

        val (clientPriv, clientPub) = X25519.keyPair()
        ops.add(
            "/interface/wireguard/peers",
            mapOf(
                "interface" to "jpc-vpn",
                "public-key" to clientPub,
                "allowed-address" to "$prefix.$octet/32",
                "comment" to "jpc-vpn:$clientName",
            ),
        ).getOrThrow()

        // A blank override falls back to the endpoint reported by the router.
        val host = endpointOverride.ifBlank { srv.endpoint }
        require(host.isNotBlank()) { "adresse publique du routeur inconnue : saisissez-la (IP publique ou nom DDNS)" }
        // DNS : on interroge le routeur si son DNS accepte les requetes distantes, sinon un DNS public.
        val remoteDns = ops.rows("/ip/dns").firstOrNull()?.get("allow-remote-requests") == "true"
        val dns = if (remoteDns) "${srv.address.substringBefore('/')}" else "1.1.1.1"
        // Full tunnel = tout le trafic (0.0.0.0/0). Split = rien que les LAN et le reseau du tunnel.
        val allowed = if (fullTunnel) "0.0.0.0/0"
            else (lanNets() + toNet(srv.address)).distinct().joinToString(", ")
        // The client's own address is a single /32 host, and the server is reached at host and
        // WireGuard port.
        Companion.wgConfig(
            clientPriv, "$prefix.$octet/32",
            dns, srv.publicKey,
            "$host:${srv.port}", allowed,
        )
    }

    /** Active / desactive un tunnel (desactiver ne le supprime pas). */
    suspend fun setPeerDisabled(id: String, disabled: Boolean) {
        // The router expects "yes" or "no" rather than a boolean.
        ops.set("/interface/wireguard/peers", id, mapOf("disabled" to if (disabled) "yes" else "no")).getOrThrow()
    }

    suspend fun removePeer(id: String) {
        ops.remove("/interface/wireguard/peers", id).getOrThrow()
    }
}
