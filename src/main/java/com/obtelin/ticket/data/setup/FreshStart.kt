package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

/**
 * Remise à zéro d'un MikroTik, puis reconstruction automatique.
 *
 * Tout passe par un script interne que le routeur exécute d'un bloc, au lieu de
 * commandes envoyées une par une.
 */
object FreshStart {

    /** Nom du pont LAN créé par le script. */
    const val BRIDGE = "bridge-lan"

    const val SCRIPT_FILE = ""

    /** Nom du script témoin écrit en fin de reconstruction (preuve de fin). */
    const val DONE_SCRIPT = "jpc-fresh-done"

    /** Chaîne RouterOS entre guillemets, avec \, " et $ échappés. */
    private fun q(v: String) =
        "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\""

    data class Plan(
        val identity: String,
        val timezone: String,
        /** Interface WAN forcée, ou vide pour la détecter. */
        val wanPort: String = "",
        val wan: Wan = Wan.AUTO_DHCP,
        val wanAddress: String = "", val wanGateway: String = "",
        val pppoeUser: String = "", val pppoePassword: String = "",
        val lanGateway: String,
        val dnsServers: String = "",
        /** Vide = identité du routeur. */
        val ssid: String = "",
        /** Moins de 8 caractères = pas de mot de passe. */
        val wifiPassword: String = "",
        /** Interfaces à laisser hors de la détection WAN et hors du pont. */
        val excluded: Set<String> = emptySet(),
    )

    enum class Wan { AUTO_DHCP, DHCP, STATIC, PPPOE }

    /**
     * Passerelle du réseau local dont le réseau /24 n'est pas déjà occupé.
     *
     * @param wanted la passerelle locale déjà saisie, essayée en premier.
     * @param avoid les adresses déjà utilisées (la box Internet, surtout).
     * @return une adresse exploitable, ou vide si aucune ne convient.
     */
    fun pickLanGateway(wanted: String, avoid: Collection<String>): String {
        fun net(ip: String) = ip.substringBefore('/').substringBeforeLast('.')
        val taken = avoid.filter { RouterAutoSetup.isValidIp(it.substringBefore('/')) }
            .map { net(it) }.toSet()
        // D'abord ce qu'a écrit l'humain, puis les adresses de repli, la première libre.
        return (listOf(wanted) + listOf("", "", "", ""))
            .filter { RouterAutoSetup.isValidIp(it) }
            .firstOrNull { net(it) !in taken } ?: ""
    }

    /**
     * Script de reconstruction, variables pré-remplies pour ce routeur.
     */
    fun script(p: Plan): String {
        require(RouterAutoSetup.isValidIp(p.lanGateway)) { "adresse du réseau local invalide : ${p.lanGateway}" }
        val range = RouterAutoSetup.defaultPool(p.lanGateway)
        val rStart = range.first; val rEnd = range.second
        val network = p.lanGateway.substringBeforeLast('.') + ".0/24"
        val dns = p.dnsServers.split(',', ' ').map { it.trim() }.filter { RouterAutoSetup.isValidIp(it) }
            .joinToString(",").ifBlank { "" }
        // Interfaces à exclure, au format ,ether1,wlan1,
        val excl = "," + p.excluded.joinToString(",") + ","

        val identity = p.identity.ifBlank { "Routeur" }
        val ssidShort = p.ssid.ifBlank { p.identity.ifBlank { "" } }.take(32)

        val wanBlock = when (p.wan) {
            Wan.AUTO_DHCP, Wan.DHCP -> """
:if (${'$'}wan = "") do={
  :foreach i in=[/interface find where type="ether" && running] do={
    :local n [/interface get ${'$'}i name]
    :if ([:len [:find ${'$'}excluded ("," . ${'$'}n . ",")]] = 0) do={ :do { /ip dhcp-client add interface=${'$'}n disabled=no add-default-route=yes use-peer-dns=yes comment="jpc-probe" } on-error={} }
  }
  :set t 0
  :while ((${'$'}wan = "") && (${'$'}t < 40)) do={
    :delay 1s; :set t (${'$'}t + 1)
    :foreach c in=[/ip dhcp-client find where comment="jpc-probe" && status="bound"] do={ :if (${'$'}wan = "") do={ :set wan [/ip dhcp-client get ${'$'}c interface] } }
  }
  :foreach c in=[/ip dhcp-client find where comment="jpc-probe"] do={ :if ([/ip dhcp-client get ${'$'}c interface] != ${'$'}wan) do={ /ip dhcp-client remove ${'$'}c } else={ /ip dhcp-client set ${'$'}c comment="jpc WAN" } }
} else={
  /ip dhcp-client add interface=${'$'}wan disabled=no add-default-route=yes use-peer-dns=yes comment="jpc WAN"
}
"""
            Wan.STATIC -> """
/ip address add address=${q(if (p.wanAddress.contains('/')) p.wanAddress.trim() else p.wanAddress.trim() + "/24")} interface=${'$'}wan comment="jpc WAN"
/ip route add dst-address=0.0.0.0/0 gateway=${q(p.wanGateway.trim())}${""}
"""
            Wan.PPPOE -> """
/interface pppoe-client add name=pppoe-out interface=${'$'}wan user=${q(p.pppoeUser.trim())} password=${q(p.pppoePassword)} add-default-route=yes use-peer-dns=yes disabled=no comment="jpc WAN"
"""
        }

        return buildString {
            appendLine("# ObteLin Setup — reconstruction après remise à zéro (repartir de zéro)")
            appendLine("# Généré automatiquement. Journal : /log print where message~\"jpc-fresh\"")
            appendLine(":delay 12s")
            appendLine(":log info \"jpc-fresh: debut\"")
            appendLine(":local wan ${q(p.wanPort)}")
            appendLine(":local excluded ${q(excl)}")
            appendLine("" + q(p.lanGateway))
            appendLine(":do { /system identity set name=${q(identity)} } on-error={}")
            if (p.timezone.isNotBlank()) appendLine(":do { /system clock set time-zone-name=${q(p.timezone)} } on-error={}")
            // API et WinBox ouverts à toutes les adresses.
            appendLine(":do { /ip service set [find name=\"api\"] disabled=no address=\"\" } on-error={}")
            appendLine(":do { /ip service set [find name=\"winbox\"] disabled=no address=\"\" } on-error={}")
            // On attend jusqu'à 20 s qu'une interface ethernet soit active.
            appendLine(":local t 0")
            appendLine(":while (([:len [/interface find where type=\"ether\" && running]] = 0) && (${'$'}t < 20)) do={ :delay 1s; :set t (${'$'}t + 1) }")
            // WAN
            appendLine(wanBlock.trim())
            // Interface de sortie du NAT.
            appendLine(":local out ${'$'}wan")
            if (p.wan == Wan.PPPOE) appendLine(":set out \"pppoe-out\"")
            // Pont LAN : tout l'ethernet, sauf le WAN et les interfaces exclues
            appendLine("/interface bridge add name=bridge-lan comment=\"jpc LAN\"")
            appendLine(":local first \"\"")
            appendLine(":foreach i in=[/interface find where type=\"ether\"] do={")
            appendLine("  :local n [/interface get ${'$'}i name]")
            appendLine("  :if ((${'$'}n != ${'$'}wan) && ([:len [:find ${'$'}excluded (\",\" . ${'$'}n . \",\")]] = 0)) do={")
            appendLine("    /interface bridge port add bridge=bridge-lan interface=${'$'}n comment=\"jpc\"")
            appendLine("    :if (${'$'}first = \"\") do={ :set first ${'$'}n }")
            appendLine("  }")
            appendLine("}")
            // Le pont prend l'adresse MAC du premier port du LAN.
            appendLine(":if (${'$'}first != \"\") do={ /interface bridge set [find name=\"bridge-lan\"] auto-mac=no admin-mac=[/interface get [find name=${'$'}first] mac-address] }")
            // Wi-Fi : v7 (wifi) et classique (wireless). Chaîne parsée à l'exécution,
            // donc la présence du module n'est pas requise.
            val wifiV7 = buildString {
                append("/interface wifi set [find] disabled=no configuration.mode=ap configuration.ssid=${q(ssidShort)}")
                if (p.wifiPassword.length >= 8) {
                    // WPA2 et WPA3 en même temps.
                    append(" security.authentication-types=wpa2-psk,wpa3-psk security.passphrase=${q(p.wifiPassword)}")
                }
                append("; :foreach w in=[/interface wifi find] do={ /interface bridge port add bridge=bridge-lan interface=[/interface wifi get ${'$'}w name] comment=\"jpc\" }")
            }
            // Firmware classique : on règle d'abord le profil de sécurité par défaut.
            val wifiV6 = buildString {
                if (p.wifiPassword.length >= 8) {
                    append("/interface wireless security-profiles set [find default=yes] mode=dynamic-keys authentication-types=wpa2-psk wpa2-pre-shared-key=${q(p.wifiPassword)}; ")
                }
                append("/interface wireless set [find] disabled=no mode=ap-bridge ssid=${q(ssidShort)}")
                append("; :foreach w in=[/interface wireless find] do={ /interface bridge port add bridge=bridge-lan interface=[/interface wireless get ${'$'}w name] comment=\"jpc\" }")
            }
            // Chaque variante échoue dans son propre bloc sans arrêter le reste du script.
            appendLine(":do { :local f [:parse ${q(wifiV7)}]; \$f } on-error={ :log warning \"jpc-fresh: wifi (v7) non configure\" }")
            appendLine(":do { :local f [:parse ${q(wifiV6)}]; \$f } on-error={}")
            // Réseau local
            appendLine("/ip address add address=\"${p.lanGateway}/24\" interface=bridge-lan comment=\"jpc LAN\"")
            appendLine("/ip pool add name=pool-lan ranges=\"$rStart-$rEnd\"")
            appendLine("/ip dhcp-server add name=dhcp-lan interface=bridge-lan address-pool=pool-lan lease-time=1h disabled=no")
            appendLine("/ip dhcp-server network add address=\"$network\" gateway=\"${p.lanGateway}\" dns-server=\"${p.lanGateway}\"")
            appendLine("/ip dns set servers=\"$dns\" allow-remote-requests=yes")
            // NAT vers l'interface de sortie.
            appendLine(":if (${'$'}out != \"\") do={ /ip firewall nat add chain=srcnat out-interface=${'$'}out action=masquerade comment=\"jpc NAT\" }")
            // Listes d'interfaces jpc-wan et jpc-lan.
            appendLine(":do { /interface list add name=jpc-wan; /interface list add name=jpc-lan } on-error={}")
            appendLine(":do { /interface list member add list=jpc-lan interface=bridge-lan } on-error={}")
            appendLine(":if (${'$'}wan != \"\") do={ :do { /interface list member add list=jpc-wan interface=${'$'}out } on-error={} }")
            // Preuve de fin : WAN, sortie et IP LAN, relue par [parseDone].
            appendLine(":local res (\"wan=\" . ${'$'}wan . \";out=\" . ${'$'}out . \";lan=\" . ${'$'}lanIp)")
            appendLine("/system script add name=\"$DONE_SCRIPT\" source=(\"# \" . \$res) comment=\"jpc-fresh\"")
            appendLine(":log info (\"jpc-fresh: termine \" . \$res)")
        }
    }

    /**
     * Relit la preuve de fin écrite par le script (« wan=…;out=…;lan=… ») en paires clé/valeur.
     */
    fun parseDone(source: String): Map<String, String> =
        source.removePrefix("#").trim().split(*charArrayOf())
            .mapNotNull { it.split(*charArrayOf(), limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0].trim() to p[1].trim() } }
            .toMap()

    // ---------------------------------------------------------------------
    //  Détection côté routeur (lecture seule, rien n'est modifié)
    // ---------------------------------------------------------------------

    /**
     * Port sur lequel se trouve un appareil, en lecture seule.
     *
     * La MAC donnée, ou retrouvée depuis l'IP, est cherchée dans la table d'hôtes du pont ;
     * à défaut, l'interface vient d'une seconde table.
     *
     * @return le nom de port (« ether3 »), ou null si l'on ne peut pas le savoir.
     */
    suspend fun portOf(client: MikrotikClient, pcMac: String?, pcIp: String?): String? {
        suspend fun tableOrEmpty(path: String) = client.listTable(path).getOrElse { emptyList() }

        val mac = pcMac?.takeIf { it.isNotBlank() } ?: pcIp?.let { ip ->
            tableOrEmpty("").firstOrNull { it["address"] == ip }
                ?.get("mac-address")
        } ?: return null

        tableOrEmpty("/interface/bridge/host").firstOrNull {
            it["mac-address"].equals(mac, true)
        }?.let {
            (it["on-interface"] ?: it["interface"])?.takeIf(String::isNotBlank)?.let { p -> return p }
        }
        return tableOrEmpty("").firstOrNull {
            it["mac-address"].equals(mac, true)
        }?.get("interface")
    }

    /**
     * Interface qui mène à Internet, en lecture seule.
     *
     * L'interface et la passerelle viennent d'une entrée « bound » ou de la route par défaut
     * active. Un port ethernet direct est rendu tel quel ; sinon on suit la MAC de la
     * passerelle jusqu'au port du pont qui la porte.
     *
     * @return nom de l'interface et explication, ou null si rien n'explique.
     */
    suspend fun locateInternetPort(client: MikrotikClient): Pair<String, String>? {
        suspend fun tableOrEmpty(path: String) = client.listTable(path).getOrElse { emptyList() }

        val ifaces = tableOrEmpty("/interface")
        fun typeOf(name: String) = ifaces.firstOrNull { it["name"] == name }?.get("type")

        val dhcp = tableOrEmpty("").firstOrNull { it["status"] == "bound" }
        val route = tableOrEmpty("/ip/route")
            .firstOrNull { it["dst-address"] == "0.0.0.0/0" && (it["active"] == "true" || it["active"] == "yes") }
        val gateway = dhcp?.get("gateway")?.takeIf { RouterAutoSetup.isValidIp(it) }
            ?: route?.get("gateway")?.substringBefore('%')?.takeIf { RouterAutoSetup.isValidIp(it) }
        val hinted = dhcp?.get("interface") ?: route?.get("immediate-gw")?.substringAfter('%', "")?.takeIf(String::isNotBlank)

        // Port ethernet direct.
        if (hinted != null && typeOf(hinted) == "ether") {
            return hinted to "client Internet directement sur $hinted"
        }
        if (gateway == null) return null

        // Sinon, MAC de la passerelle puis port du pont qui la voit.
        val mac = tableOrEmpty("").firstOrNull { it["address"] == gateway }
            ?.get("mac-address")?.takeIf(String::isNotBlank) ?: return null
        val host = tableOrEmpty("/interface/bridge/host").firstOrNull {
            it["mac-address"].equals(mac, true)
        } ?: return null
        val port = (host["on-interface"] ?: host["interface"])
            ?.takeIf { it.isNotBlank() && typeOf(it) != "bridge" } ?: return null
        return port to "passerelle $gateway ($mac" + "" + port +
            (if (hinted != null) " à travers le pont $hinted" else "")
    }
}
