package com.obtelin.ticket.data.doctor

import com.obtelin.ticket.data.routeros.MikrotikScripts
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * RouterDoctor runs diagnostic commands through the supplied RouterOps and turns the returned rows
 * into summary values such as Ping.
 *
 * Médic du routeur : lit la configuration (/interface, /ip/…, /system/…), juge chaque point
 * et propose, quand il le peut, une réparation à lancer.
 */
class RouterDoctor(
    val ops: RouterOps,
    // Optional clock-fix hook; null when not supplied.
    private val fixClock: (suspend (tz: String) -> String)? = null,
) {

    /**
     * A row counts as disabled only when its "disabled" entry is exactly "true" or "yes"; a
     * missing entry means the row is enabled.
     */
    private fun off(r: Map<String, String>) = r["disabled"] == "true" || r["disabled"] == "yes"
    private fun on(r: Map<String, String>) = !off(r)
    /** Accepts both boolean spellings, `true` and `yes`. */
    private fun yes(v: String?) = v == "true" || v == "yes"

    suspend fun ping(address: String, count: Int = 3): Ping {
        val rows = ops.call("/ping",
            mapOf("address" to address, "count" to "$count", "interval" to "300ms"))
            .onFailure {
                // Cancellation is rethrown so the coroutine stops instead of being reported as a
                // failed ping.
                if (it is CancellationException) throw it
                // A failed call reports nothing received, with the error message.
                return Ping(sent = count, received = 0, avgMs = null, error = it.message ?: "")
            }
            .getOrDefault(emptyList())
        // Rows whose time is missing or that ms() cannot parse are skipped.
        val rtts = rows.mapNotNull { it["time"]?.ms() }
        // Received is the larger of the rows carrying a `time` and the highest
        // `received` value reported by any row.
        val received = max(rtts.size, rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0)
        // Prefer the `avg-rtt` of the last row that has one; otherwise average
        // the per-row times.
        val avg = rows.lastOrNull { !it["avg-rtt"].isNullOrBlank() }?.get("avg-rtt")?.ms()
            ?: rtts.takeIf { it.isNotEmpty() }?.average()?.toInt()
        // Received is capped at count; for example, count 3 with a row reporting received 5 gives
        // 3.
        return Ping(sent = count, received = received.coerceAtMost(count), avgMs = avg, error = null)
    }

    /*
     * Runs a health check on a router through RouterOps and returns a Checkup, which is a list of
     * Finding values, each with an area, a health level and an optional Fix action. The examine method
     * reads the configuration tables once. It then appends findings in a fixed order: Internet ports,
     * DHCP and PPPoE clients, the default route, reachability and DNS, then NAT, the DNS relay, DHCP
     * servers, hotspots, clock, resources, tagged rules and the wg-obtelin tunnel. Later Internet
     * checks look back at earlier findings to fill causedBy, so that order matters. Fix lambdas are
     * not run here: they capture row ids from this read and write through ops only when invoked, and
     * getOrThrow turns a failed write into an exception.
     */

  /**
   * Every Fix built below uses the rows read at this moment, so a fix run much later still targets
   * the ids seen here.
   */
  suspend fun examine(): Checkup {
    // Findings are appended in section order; the cause lookups further down use firstOrNull, so
    // the earliest BAD Internet finding becomes the cause.
    val f = mutableListOf<Finding>()
    val sides = ops.sides()
    val iface = ops.rows("/interface")
    val dhcpCli = ops.rows("/ip/dhcp-client")
    val pppoeCli = ops.rows("/interface/pppoe-client")
    val routes = ops.rows("/ip/route")
    val hotspots = ops.rows("/ip/hotspot")
    val dhcpSrv = ops.rows("/ip/dhcp-server")
    val dnsCfg = ops.rows("/ip/dns").firstOrNull() ?: emptyMap()

    // Arrivées Internet : côtés WAN détectés, interfaces des clients DHCP et noms des clients PPPoE.
    val wanNames = (sides.wan + dhcpCli.mapNotNull { it["interface"] } + pppoeCli.mapNotNull { it["name"] })
      .distinct().filter { it.isNotBlank() }
    // WAN names that are not also on the LAN side; only these get masquerade rules and port-53
    // drop rules, so an uplink bridged into the LAN is never targeted.
    val wanNonLan = wanNames.filter { nom -> nom !in sides.overlap }
    // Port Internet physique (hors PPPoE) : activé ? branché ?
    if (wanNames.isEmpty()) {
      // With no WAN name at all, the route check below is also skipped, since it only runs when
      // WAN names exist.
      f += Finding(
        "wan", Area.INTERNET, "Connexion Internet", Health.BAD,
        "Aucune arrivée Internet configurée (ni client DHCP, ni PPPoE, ni route par défaut) : " +
          "lancez la mise en service."
      )
    } else wanNames.filter { it !in wanNames.filter { w -> pppoeCli.any { p -> p["name"] == w } } }.forEach { portWan ->
      val port = iface.find { it["name"] == portWan } ?: return@forEach
      // The cases are tried in order: disabled first, then not running, so a disabled port never
      // reports "no signal".
      f += when {
        off(port) -> Finding(
          "wan-$portWan", Area.INTERNET, "Port Internet $portWan", Health.BAD,
          "Port désactivé",
          Fix("Réactiver $portWan", false, "") {
            // The id is taken from the row matched above; if the write fails, getOrThrow aborts
            // the fix with an exception.
            ops.set("/interface", port[".id"]!!, mapOf("disabled" to "no")).getOrThrow(); "$portWan réactivé"
          }
        )
        !yes(port["running"]) -> Finding(
          "wan-$portWan", Area.INTERNET, "Port Internet $portWan", Health.BAD,
          "Aucun signal : câble débranché, modem/antenne éteint ou port défectueux. " +
            "Vérifiez le câble entre le modem et $portWan."
        )
        else -> {
          // More than 20 link-downs adds a note but keeps the port OK; for example, "35" gives
          // "Branché · 35 coupures…", while 20 or a non-numeric value adds nothing.
          val panhard = port["link-downs"]?.toIntOrNull()?.takeIf { it > 20 }
            ?.let { " · $it coupures de lien depuis le démarrage" }.orEmpty()
          Finding("wan-$portWan", Area.INTERNET, "Port Internet $portWan", Health.OK, "Branché$panhard")
        }
      }
    }

    // Client DHCP : activé ? lié ? route par défaut demandée ?
    dhcpCli.forEach { cli ->
      val id = cli[".id"] ?: return@forEach
      // An interface that is missing becomes an empty string, so the id is "dhcpc-" and the title
      // shows empty parentheses.
      val nom = cli["interface"].orEmpty()
      f += when {
        off(cli) -> Finding(
          "dhcpc-$nom", Area.INTERNET, "Adresse Internet ($nom)", Health.BAD,
          "Client DHCP désactivé : le routeur ne demande pas d'adresse au modem",
          Fix("Réactiver le client DHCP", false, "") {
            ops.set("/ip/dhcp-client", id, mapOf("disabled" to "no")).getOrThrow(); "client DHCP réactivé sur $nom"
          }
        )
        // Any status other than "bound" counts as failing, including a missing one, which the
        // message shows as "inconnu".
        cli["status"] != "bound" -> Finding(
          "dhcpc-$nom", Area.INTERNET, "Adresse Internet ($nom)", Health.BAD,
          "Le modem ne donne pas d'adresse (état « ${cli["status"].orEmpty().ifBlank { "inconnu" }} »)",
          Fix("Redemander une adresse au modem", assisted = false) {
            // The release result is not unwrapped, so only a failed renew stops the action; the
            // pauses give the modem time to answer before the status is read again.
            ops.run("/ip/dhcp-client/release", mapOf("numbers" to id)); delay(1500)
            ops.run("/ip/dhcp-client/renew", mapOf("numbers" to id)).getOrThrow(); delay(4000)
            // The status is read again by id so the message shows the state after the renew, and
            // is empty if the client row is gone.
            val apres = ops.rows("/ip/dhcp-client").firstOrNull { it[".id"] == id }
            "nouvelle demande envoyée · état ${apres?.get("status").orEmpty()}"
          }
        )
        // Flagged only when the client is told not to add the route and no enabled default route
        // exists from another source.
        cli["add-default-route"] == "no" && routes.none { it["dst-address"] == "0.0.0.0/0" && on(it) } ->
          Finding("dhcpc-$nom", Area.INTERNET, "Adresse Internet ($nom)", Health.BAD,
            "Adresse ${cli["address"]} reçue mais la route Internet n'est pas créée",
            Fix("Créer la route Internet", false, "") {
              ops.set("/ip/dhcp-client", id, mapOf("add-default-route" to "yes")).getOrThrow()
              "route par défaut activée"
            })
        else -> Finding(
          "dhcpc-$nom", Area.INTERNET, "Adresse Internet ($nom)", Health.OK,
          "${cli["address"]} via ${cli["gateway"].orEmpty().ifBlank { "le modem" }}"
        )
      }
    }

    // PPPoE (ONU fibre, DSL) : activé ? connecté ?
    pppoeCli.forEach { cli ->
      val id = cli[".id"] ?: return@forEach
      // PPPoE findings are keyed by the client's own name, the same name that was excluded from
      // the port check above.
      val nom = cli["name"].orEmpty()
      // A disabled client gets a plain re-enable; an enabled client that is not running gets a
      // disruptive off/on cycle.
      f += when {
        // Disabled is tested first, so a disabled client never gets the reconnect fix, which would
        // disable it again.
        off(cli) -> Finding("pppoe-$nom", Area.INTERNET, "Abonnement PPPoE ($nom)", Health.BAD,
          "Connexion PPPoE désactivée",
          Fix("Réactiver le PPPoE", false, "") {
            // Re-enabling is treated as non-disruptive because the link is already down while the
            // client is disabled.
            ops.set("/interface/pppoe-client", id, mapOf("disabled" to "no")).getOrThrow(); "$nom réactivé"
          })
        // Being enabled but not running means the session is down, so a reconnect fix is offered.
        !yes(cli["running"]) -> Finding(
          "pppoe-$nom", Area.INTERNET, "Abonnement PPPoE ($nom)", Health.BAD,
          "Non connecté : identifiants refusés, abonnement expiré ou fournisseur injoignable",
          Fix("Reconnecter le PPPoE", assisted = true,
            explain = "Internet est coupé quelques secondes pendant la reconnexion.") {
            // Disabling then enabling forces a new session; the 2 s and 6 s pauses give the link
            // time to drop and come back before it is checked.
            ops.set("/interface/pppoe-client", id, mapOf("disabled" to "yes")).getOrThrow(); delay(2000)
            ops.set("/interface/pppoe-client", id, mapOf("disabled" to "no")).getOrThrow(); delay(6000)
            // The row is re-read by id to find out whether the new session is really up.
            val apres = ops.rows("/interface/pppoe-client").firstOrNull { it[".id"] == id }
            // If the client is still not running, error() throws, so the fix is reported as failed
            // with the hint about credentials.
            if (!yes(apres?.get("running")))
              error("$nom ne se connecte toujours pas : vérifiez l'identifiant et le mot de passe auprès du fournisseur")
            "$nom reconnecté"
          })
        else -> Finding("pppoe-$nom", Area.INTERNET, "Abonnement PPPoE ($nom)", Health.OK,
          "Connecté${cli["uptime"]?.let { " depuis $it" } ?: ""}")
      }
    }

    // Route Internet : existe ? active ?
    val defaultRoutes = routes.filter { it["dst-address"] == "0.0.0.0/0" }
    // An active default route wins. Otherwise, a disabled static one is offered for re-enabling.
    // Dynamic routes are never re-enabled, because their client creates them.
    if (wanNames.isNotEmpty()) when {
      defaultRoutes.any { yes(it["active"]) } ->
        f += Finding("route", Area.INTERNET, "Route Internet", Health.OK, "Active")
      // This matches when no disabled static default route exists; the finding points to the first
      // BAD Internet finding as its likely cause.
      defaultRoutes.none { off(it) && it["dynamic"] != "true" } -> {
        // dynamic = ajoutée toute seule par le client DHCP / PPPoE
        val cause = f.firstOrNull { it.area == Area.INTERNET && it.health == Health.BAD }
        f += Finding("route", Area.INTERNET, "Route Internet", Health.BAD,
          "Aucune route Internet active", causedBy = cause?.id)
      }
      else -> {
        // first is safe here because the branch above already ruled out the case where no such
        // route exists.
        val r = defaultRoutes.first { off(it) && it["dynamic"] != "true" }
        f += Finding(
          "route", Area.INTERNET, "Route Internet", Health.BAD,
          "Route vers ${r["gateway"]} désactivée",
          Fix("Réactiver la route", false, "") {
            // Only the first disabled static default route is re-enabled, even if several exist.
            ops.set("/ip/route", r[".id"]!!, mapOf("disabled" to "no")).getOrThrow(); "route réactivée"
          }
        )
      }
    }

    // Une panne est-elle déjà nommée côté Internet ?
    val wanHS = f.any { it.area == Area.INTERNET && it.health == Health.BAD }

    // Connectivité réelle : deux cibles pour savoir si le routeur lui-même joint Internet.
    // Si AUCUNE ne répond alors que tout est en ordre de son côté, le problème est ailleurs
    // (modem, crédit, fournisseur).
    var internet = ping("1.1.1.1")
    // The second target is pinged only when the first answered nothing, so loss and latency come
    // from whichever ping was used last.
    if (internet.received == 0) internet = ping("8.8.8.8")
    val alive = internet.received > 0
    // As with wanHS, this is read before the "internet" finding exists, so it can only name a
    // configuration fault.
    val cause = f.firstOrNull { it.area == Area.INTERNET && it.health == Health.BAD }?.id
    // Order of checks: unreachable, then loss of 34 % or more, then average latency over 400 ms; a
    // missing latency counts as 0 and never triggers "Très lent".
    f += when {
      !alive -> Finding("internet", Area.INTERNET, "Accès à Internet", Health.BAD,
        "Le routeur ne joint pas Internet (1.1.1.1 et 8.8.8.8 muets)" +
          if (cause == null) " alors que tout est en ordre de ce côté : modem, crédit ou " +
            "fournisseur en panne." else "",
        causedBy = cause)
      // This and the latency case below are WARN rather than BAD because the router does reach
      // Internet.
      internet.loss >= 34 -> Finding("internet", Area.INTERNET, "Accès à Internet", Health.WARN,
        "Connexion instable : ${internet.loss} % de pertes${internet.avgMs?.let { " · $it ms" } ?: ""}")
      (internet.avgMs ?: 0) > 400 -> Finding("internet", Area.INTERNET, "Accès à Internet", Health.WARN,
        "Très lent : ${internet.avgMs} ms de latence (fournisseur saturé ?)")
      else -> Finding("internet", Area.INTERNET, "Accès à Internet", Health.OK,
        "En ligne${internet.avgMs?.let { " · $it ms" } ?: ""}")
    }

    // Les NOMS, pas les chiffres : les clients tapent google.com, pas 142.250…
    if (!alive) {
      // DNS non sondé tant qu'Internet est coupé.
      if (!wanHS) f += Finding(
        "dns", Area.INTERNET, "Résolution des noms (DNS)", Health.INFO,
        "Non testé tant qu'Internet est coupé", causedBy = "internet")
    } else {
      // Pinging a host name tests resolution; the second argument is 1, compared with the defaults
      // used above.
      val resolv = ping("cloudflare.com", 1)
      // BAD only when nothing was received and the error text mentions resolving, dns, "could not"
      // or host; a ping lost for another reason still reports DNS as OK.
      f += if (resolv.received == 0 && resolv.error?.lowercase()
          ?.let { it.contains("resolv") || it.contains("dns") || it.contains("could not") || it.contains("host") } == true)
        Finding("dns", Area.INTERNET, "Résolution des noms (DNS)", Health.BAD,
          "Internet marche mais les noms (google.com…) ne se résolvent pas : " +
            "les clients voient « pas d'Internet »",
          Fix("Réparer le DNS", false, "") { repairDns(dnsCfg) })
      else Finding("dns", Area.INTERNET, "Résolution des noms (DNS)", Health.OK,
        dnsCfg["servers"].orEmpty().ifBlank { dnsCfg["dynamic-servers"].orEmpty() }
          .ifBlank { "serveurs du fournisseur" })
    }
    // NAT : le pont partage-t-il la connexion vers l'extérieur ?
    if (sides.lan.isNotEmpty() && wanNames.isNotEmpty()) {
      // Both masquerade and src-nat in chain srcnat count as connection sharing.
      val reglesNat = ops.rows("/ip/firewall/nat").filter {
        it["chain"] == "srcnat" && (it["action"] == "masquerade" || it["action"] == "src-nat")
      }
      // The cases are: any enabled rule is OK; rules that exist but are all disabled get
      // re-enabled; no rules with no LAN-free WAN gives no fix; otherwise one masquerade rule is
      // created per LAN-free WAN.
      f += when {
        reglesNat.any { on(it) } ->
          Finding("nat", Area.LAN, "Partage de la connexion (NAT)", Health.OK, "Actif")
        reglesNat.isNotEmpty() -> Finding(
          "nat", Area.LAN, "Partage de la connexion (NAT)", Health.BAD,
          "Règle de partage désactivée : les clients n'ont pas Internet",
          Fix("Réactiver le partage", false, "") {
            // Only the disabled matching rules are written; getOrThrow turns a failed write into an
            // exception.
            reglesNat.filter { off(it) }.forEach { ops.set("/ip/firewall/nat", it[".id"]!!, mapOf("disabled" to "no")).getOrThrow() }
            "partage réactivé"
          }
        )
        // No fix here because there is no out-interface outside the LAN to masquerade on.
        wanNonLan.isEmpty() -> Finding("nat", Area.LAN, "Partage de la connexion (NAT)", Health.BAD,
          "Aucun partage de connexion et Internet arrive sur le pont local : configuration à revoir")
        else -> Finding(
          "nat", Area.LAN, "Partage de la connexion (NAT)", Health.BAD,
          "Aucune règle de partage : les clients n'ont pas Internet",
          Fix("Créer le partage de connexion", false, "") {
            wanNonLan.forEach { w ->
              ops.add("/ip/firewall/nat", mapOf("chain" to "srcnat", "action" to "masquerade", "out-interface" to w))
                .getOrThrow()
            }
            "partage de connexion créé"
          }
        )
      }
    }

    // Network rows are read only when a DHCP server exists.
    val dhcpReseaux = if (dhcpSrv.isEmpty()) emptyList() else ops.rows("/ip/dhcp-server/network")

    // RELAIS DNS : ne compte que si un hotspot est servi, ou si le DHCP donne le routeur
    // comme DNS aux clients (champ vide ou passerelle dans la liste).
    run d@{
      // A network hands the router to clients as DNS when dns-server is blank, or when one of its
      // comma-separated, trimmed entries equals that network's gateway.
      val dhcpIpLigne = dhcpReseaux.any { n -> n["dns-server"].isNullOrBlank() || n["dns-server"]!!.split(',').any { it.trim() == n["gateway"] } }
      val excuse = hotspots.isEmpty() && !dhcpIpLigne
      // The relay check is skipped when there is no hotspot and no DHCP network points clients to
      // the router.
      if (excuse) return@d
      // Only a value that yes() rejects is flagged; the fix closes port 53 on the Internet side
      // before opening the relay, so the resolver is never reachable from outside.
      if (!yes(dnsCfg["allow-remote-requests"])) f += Finding("dns-relay", Area.LAN, "DNS pour les clients", Health.BAD,
        "Le routeur refuse les requêtes DNS des clients : portail et sites ne s'ouvrent pas",
        Fix("Ouvrir le DNS aux clients", false, "") {
          // Fermer d'abord le port 53 côté Internet, puis ouvrir le relais :
          val regles = ops.rows("/ip/firewall/filter")
          // The marker comment holds the interface name, so a second run skips interfaces that are
          // already closed instead of adding duplicate rules.
          wanNonLan.forEach { w ->
            val marque = "jpc-fix: DNS ferme cote Internet ($w)"
            if (regles.any { it["comment"] == marque }) return@forEach
            // One drop rule is added for UDP and one for TCP, since DNS uses both on port 53.
            listOf("udp", "tcp").forEach { proto ->
              val r = mutableMapOf("chain" to "input", "action" to "drop", "protocol" to proto,
                "dst-port" to "53", "in-interface" to w, "comment" to marque)
              // avant la première règle statique du pare-feu
              regles.firstOrNull { it["dynamic"] != "true" }?.get(".id")?.let { r["place-before"] = it }
              // A failure here throws before the relay is enabled, which keeps the resolver
              // closed.
              ops.add("/ip/firewall/filter", r).getOrThrow()
            }
          }
          // The relay is opened only after all the drop rules exist.
          ops.run("/ip/dns/set", mapOf("allow-remote-requests" to "yes")).getOrThrow()
          "relais DNS activé" + (if (wanNonLan.isNotEmpty()) " · port 53 fermé côté Internet (${wanNonLan.joinToString()})" else "")
        }
      )
    }
    // Serveurs DHCP : activés ? valides ? plage saturée ?
    val baux = if (dhcpSrv.isEmpty()) emptyList() else ops.rows("/ip/dhcp-server/lease")
    // Leases and pools are read only when a DHCP server exists.
    val plages = if (dhcpSrv.isEmpty()) emptyList() else ops.rows("/ip/pool")
    dhcpSrv.forEach { srv ->
      val id = srv[".id"] ?: return@forEach
      // The name is used in the finding id and also matches leases through their server field.
      val nom = srv["name"].orEmpty()
      // The cases are checked in order: disabled, then invalid, then the pool-usage check.
      f += when {
        // A disabled server is re-enabled with a plain set; failure throws.
        off(srv) -> Finding(
          "dhcp-$nom", Area.LAN, "Serveur DHCP $nom", Health.BAD,
          "Désactivé : les appareils n'obtiennent pas d'adresse",
          Fix("Réactiver le serveur DHCP", false, "") {
            ops.set("/ip/dhcp-server", id, mapOf("disabled" to "no")).getOrThrow(); "$nom réactivé"
          }
        )
        // An invalid server gets no fix because the missing interface or pool cannot be guessed.
        srv["invalid"] == "true" -> Finding(
          "dhcp-$nom", Area.LAN, "Serveur DHCP $nom", Health.BAD,
          "Configuration invalide (interface ou plage d'adresses absente)"
        )
        else -> {
          // The pool is matched by the server's address-pool name; no match gives a total of 0,
          // and the finding is a plain "Actif".
          val plage = plages.find { it["name"] == srv["address-pool"] }?.get("ranges")
          val total = plage?.let { poolSize(it) } ?: 0
          // Every lease of this server counts as taken unless its status is "waiting".
          val pris = baux.count { it["server"] == nom && it["status"] != "waiting" }
          // Integer percentage, rounded down: for example, 230 taken of 253 gives 23000 / 253 =
          // 90, which reaches the 90 % warning.
          val saturation = if (total > 0) pris * 100 / total else 0
          // Plage saturée : les nouveaux clients risquent de ne plus obtenir d'adresse.
          if (total > 0 && saturation >= 90) Finding(
            "dhcp-$nom", Area.LAN, "Serveur DHCP $nom", Health.WARN,
            "Plage presque pleine : $pris/$total adresses ($saturation %) — les nouveaux clients " +
              "risquent de ne plus se connecter",
            Fix("Libérer plus vite les adresses (bail de 30 min)", true,
              "Les appareils partis libèrent leur adresse au bout de 30 min au lieu de " +
                "${srv["lease-time"].orEmpty().ifBlank { "plusieurs heures" }}."
            ) {
              // A shorter lease frees the addresses of devices that have left sooner; it is marked
              // disruptive and shows the current lease time in its warning.
              ops.set("/ip/dhcp-server", id, mapOf("lease-time" to "30m")).getOrThrow(); "bail ramené à 30 min sur $nom"
            }
          ) else Finding(
            "dhcp-$nom", Area.LAN, "Serveur DHCP $nom", Health.OK,
            if (total > 0) "$pris/$total adresses utilisées" else "Actif"
          )
        }
      }
    }

    // Hotspot : tourne ? interface encore présente ?
    hotspots.forEach { hs ->
      val id = hs[".id"] ?: return@forEach
      // As with the other sections, rows without an .id are skipped, and a missing name leaves the
      // id as "hs-".
      val nom = hs["name"].orEmpty()
      // Disabled is checked before invalid, so a disabled hotspot always gets the re-enable fix.
      f += when {
        // Re-enabling the hotspot goes through its own row id; failure throws.
        off(hs) -> Finding("hs-$nom", Area.HOTSPOT, "Hotspot $nom", Health.BAD,
          "Désactivé : le portail ne s'affiche plus, les tickets ne servent à rien",
          Fix("Réactiver le hotspot", false, "") {
            ops.set("/ip/hotspot", id, mapOf("disabled" to "no")).getOrThrow(); "$nom réactivé"
          })
        // An invalid hotspot gets no fix; the message shows the interface the row refers to.
        hs["invalid"] == "true" -> Finding("hs-$nom", Area.HOTSPOT, "Hotspot $nom", Health.BAD,
          "Configuration invalide (interface « ${hs["interface"]} » absente ?)")
        else -> Finding("hs-$nom", Area.HOTSPOT, "Hotspot $nom", Health.OK,
          "Actif sur ${hs["interface"]}")
      }
    }

    // Horloge : un routeur resté dans le passé n'expire pas les tickets.
    val rHorloge = ops.rows("/system/clock").firstOrNull() ?: emptyMap()
    // The first four-digit year starting with 20 in the date string is used; no match leaves annee
    // null, and the year check is skipped.
    val annee = Regex("(20\\d\\d)").find(rHorloge["date"].orEmpty())?.value?.toIntOrNull()
    // Only the first NTP client row is checked; with no row, the NTP case is skipped.
    val ntp = ops.rows("/system/ntp/client").firstOrNull()
    // A blank time-zone name falls back to the zone written here, which is passed to setTime.
    val fuseau = rHorloge["time-zone-name"].orEmpty().ifBlank { "Africa/Lubumbashi" }
    // A clock stuck in the past is BAD and outranks a disabled NTP client, which is only a WARN.
    f += when {
      // Any year below this bound marks the clock as BAD and offers setTime.
      annee != null && annee < MikrotikScripts.MIN_VALID_YEAR -> Finding(
        "clock", Area.SYSTEM, "Horloge", Health.BAD,
        "Le routeur est en $annee : l'expiration des tickets est suspendue",
        Fix("Mettre le routeur à l'heure", false, "") { setTime(fuseau) }
      )
      // The NTP client counts as off whenever yes() rejects its enabled field.
      ntp != null && !yes(ntp["enabled"]) -> Finding(
        "clock", Area.SYSTEM, "Horloge", Health.WARN,
        "À l'heure mais sans synchronisation (NTP coupé) : elle dérivera après un redémarrage",
        Fix("Activer la synchronisation de l'heure", false, "") { enableNtp() }
      )
      else -> Finding("clock", Area.SYSTEM, "Horloge", Health.OK,
        "${rHorloge["date"]} ${rHorloge["time"].orEmpty()} ($fuseau)")
    }

    // Ressources du routeur : processeur, mémoire, stockage.
    val res = ops.rows("/system/resource").firstOrNull() ?: emptyMap()
    // Each value that is missing or not numeric becomes null, and its test below is skipped.
    val cpu = res["cpu-load"]?.toIntOrNull()
    val memLibre = res["free-memory"]?.toLongOrNull()
    val memTotal = res["total-memory"]?.toLongOrNull()
    val disque = res["free-hdd-space"]?.toLongOrNull()
    val trouble = buildList {
      if (cpu != null && cpu >= 90) add("processeur à $cpu %")
      // Flagged when free memory is under a tenth of the total: for example, 20 MB free of 256 MB
      // gives 200 < 256.
      if (memLibre != null && memTotal != null && memTotal > 0 && memLibre * 10 < memTotal) add("mémoire presque pleine")
      // moins de 1,5 Mo libres
      if (disque != null && disque < 1_500_000) add("stockage presque plein (${disque / 1024} Ko libres : portail et sauvegardes à l'étroit)")
    }
    // Every problem is listed in one WARN message, joined by " · " and starting with a capital
    // letter.
    f += if (trouble.isEmpty()) Finding(
      "res", Area.SYSTEM, "Charge du routeur", Health.OK,
      (cpu?.let { "processeur $it %" } ?: "normale") +
        (res["uptime"]?.let { " · allumé depuis $it" }.orEmpty())
    ) else Finding(
      "res", Area.SYSTEM, "Charge du routeur", Health.WARN,
      trouble.joinToString(" · ").replaceFirstChar { it.uppercase() }
    )

    // Règles ObteLin (obtelin-*, jpc-guard, jpc-fix) désactivées.
    val incriminees = buildList<Pair<String, Map<String, String>>> {
      // Four tables are scanned for disabled rows whose comment starts with obtelin-, jpc-guard or
      // jpc-fix; the marker rules added by the DNS fix start with jpc-fix.
      listOf("/ip/firewall/filter", "/ip/firewall/nat", "/ip/route", "/system/scheduler").forEach { path ->
        ops.rows(path).forEach { r ->
          if (off(r) && (r["comment"]?.startsWith("obtelin-") == true || r["comment"]?.startsWith("jpc-guard") == true || r["comment"]?.startsWith("jpc-fix") == true))
            // The path is kept with each row so the fix writes back to the right table.
            add(path to r)
        }
      }
    }
    if (incriminees.isNotEmpty()) f += Finding(
      "jpc-rules", Area.SYSTEM, "Règles ObteLin", Health.BAD,
      "${incriminees.size} règle(s) ObteLin désactivée(s) (expiration, accès distant…)",
      Fix("Réactiver les règles ObteLin", false, "") {
        // Each row is re-enabled by id in its own table; a failed write fails the fix.
        incriminees.forEach { (path, r) -> ops.set(path, r[".id"]!!, mapOf("disabled" to "no")).getOrThrow() }
        "règles réactivées"
      }
    )

    // Pare-feu jpc-sec entièrement désactivé : on alerte sans le réactiver à l'aveugle.
    val regleSec = ops.rows("/ip/firewall/filter").filter { it["comment"].orEmpty().startsWith("jpc-sec:") }
    // Warns only when every jpc-sec: rule is disabled; no fix is attached, and a partly disabled
    // set is not reported.
    if (regleSec.isNotEmpty() && regleSec.all { off(it) }) f += Finding(
      "jpc-sec", Area.SECURITY, "Pare-feu ObteLin", Health.WARN,
      "Désactivé par le filet anti-blocage : relancez la protection depuis « Pare-feu & VPN » " +
        "(jamais réactivé à l'aveugle)."
    )

    // Accès distant : le tunnel vers le serveur ObteLin.
    val wg = ops.rows("/interface/wireguard").find { it["name"] == "wg-obtelin" }
    if (wg != null) {
      // Only peers attached to wg-obtelin are considered.
      val pairs = ops.rows("/interface/wireguard/peers").filter { it["interface"] == "wg-obtelin" }
      // The most recent handshake across those peers, in seconds, or null when none reports one.
      val secouage = pairs.mapNotNull { secs(it["last-handshake"]) }.minOrNull()
      f += when {
        // A disabled interface or any disabled peer counts as a disabled tunnel, before handshake
        // age is considered.
        off(wg) || pairs.any { off(it) } -> Finding(
          "remote", Area.REMOTE, "Tunnel d'accès distant", Health.BAD,
          "Tunnel désactivé : le routeur est injoignable hors du site",
          Fix("Réactiver le tunnel", false, "") {
            // The interface is written only when it is disabled, and each peer only when that peer
            // is disabled.
            if (off(wg)) ops.set("/interface/wireguard", wg[".id"]!!, mapOf("disabled" to "no")).getOrThrow()
            pairs.filter { off(it) }.forEach { ops.set("/interface/wireguard/peers", it[".id"]!!, mapOf("disabled" to "no")).getOrThrow() }
            "tunnel réactivé"
          }
        )
        // A handshake less than 180 s old means the tunnel is linked.
        secouage != null && secouage < 180 -> Finding(
          "remote", Area.REMOTE, "Tunnel d'accès distant", Health.OK,
          "Relié au serveur (il y a $secouage s)"
        )
        else -> Finding(
          "remote", Area.REMOTE, "Tunnel d'accès distant",
          if (alive) Health.WARN else Health.INFO,
          secouage?.let { "Plus de liaison depuis ${it / 60} min" } ?: "Jamais relié au serveur ObteLin",
          causedBy = if (alive) null else "internet"
        )
      }
    }

    // The Checkup receives the findings in the order they were added.
    return Checkup(f)
  }

    /*
     * Repairs router problems found by a checkup. repair keeps the fixable findings, runs each fix in
     * area order, reports every step change through onSteps, and ends with a fresh examine() for a
     * before/after report. repairDns rewrites the DNS servers, flushes the cache and disables output
     * firewall rules that block port 53.
     */

    suspend fun repair(
        before: Checkup,
        ids: Set<String>? = null,
        onSteps: (List<FixStep>) -> Unit = {}): RepairReport {
        // Only problems with a fix and no causedBy are kept; a non-null ids set replaces the
        // autoFixable test, so an empty set fixes nothing.
        val todo = before.findings
            .filter {
                it.problem && it.fix != null && it.causedBy == null &&
                    (if (ids != null) ids.contains(it.id) else it.autoFixable)
            }
            .sortedBy { it.area }
        var steps: List<FixStep> = todo.map { FixStep(it.id, it.fix!!.label) }
        onSteps(steps)
        fun upd(id: String, state: FixState, msg: String) {
            // The list is rebuilt rather than changed in place, so each onSteps call gets a fresh
            // snapshot.
            steps = steps.map { if (it.id == id) it.copy(state = state, detail = msg) else it }
            onSteps(steps)
        }
        for (f in todo) {
            upd(f.id, FixState.RUNNING, "")
            val fixAct = f.fix!!
            // runCatching also catches cancellation, so it is rethrown to stop the loop; other
            // errors mark the step FAILED.
            val res = runCatching { fixAct.run() }
            res.onSuccess { upd(f.id, FixState.DONE, it) }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    upd(f.id, FixState.FAILED, e.message.orEmpty().ifBlank { "refusé par le routeur" })
                }
            // Courte pause après un correctif Internet réussi, avant l'étape suivante.
            if (f.area == Area.INTERNET && steps.first { it.id == f.id }.state == FixState.DONE) {
                delay(1500)
            }
        }
        return RepairReport(before = before, after = examine(), steps = steps)
    }

    private suspend fun repairDns(r: Map<String, String>): String {
        val current = (r["servers"] ?: "").split(',', ' ').map { it.trim() }
        val ips = current.filter { it.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$")) }
        val merged = (listOf("1.1.1.1", "8.8.8.8") + ips).distinct().joinToString(",")
        val paked = mutableMapOf("servers" to merged, "allow-remote-requests" to "yes")
        if (!r["use-doh-server"].isNullOrBlank()) paked["use-doh-server"] = ""
        // Only a failed set aborts the fix; the cache flush result is ignored.
        ops.run("/ip/dns/set", paked).getOrThrow()
        ops.run("/ip/dns/cache/flush")
        // Règles output bloquant le port 53 : désactivées, jamais supprimées
        var out = "serveurs DNS $merged"
        val offenders = rows(ops, "/ip/firewall/filter")
            .filter { it["chain"] == "output" && on(it) && it["action"] in setOf("drop", "reject") &&
                (it["dst-port"] ?: "").split(',').contains("53") }
        for (o in offenders) ops.set("/ip/firewall/filter", o[".id"]!!, mapOf("disabled" to "yes"))
        if (offenders.isNotEmpty()) out += " · ${offenders.size} règle bloquant le DNS désactivée"
        return out
    }

    /** Active le client NTP du routeur. */
    private suspend fun enableNtp(): String {
        val first = ops.run("/system/ntp/client/set", mapOf(
            "enabled" to "yes",
            "servers" to "162.159.200.123,216.239.35.0,pool.ntp.org",
        ))
        if (!first.isFailure) return "synchronisation NTP activée"
        // Champ `servers` refusé : on réessaie avec les champs primary-ntp / secondary-ntp vidés.
        ops.run("/system/ntp/client/set", mapOf(
            "enabled" to "yes",
            "primary-ntp" to "",
            "secondary-ntp" to "",
        )).getOrThrow()
        return "synchronisation NTP activée"
    }
    /** Règle l'heure via [fixClock] s'il existe, sinon active le NTP. */
    private suspend fun setTime(tz: String): String {
        fixClock?.let { return it(tz) }
        return enableNtp() + " · l'heure se règle dans la minute"
    }

    companion object {
        /** Public NTP servers, comma-separated. */
        const val NTP = "162.159.200.123,216.239.35.0,pool.ntp.org"

        /** Durée → ms (null si aucune mesure). */
        fun String.ms(): Int? {
            val s = trim()
            if (s.isBlank()) return null
            Regex("").find(s)?.let { return it.groupValues[1].toInt() }
            if (Regex("").containsMatchIn(s)) return 0
            return s.toIntOrNull()
        }

        /** Durée RouterOS → secondes (null si vide ou illisible). */
        fun secs(v: String?): Long? {
            val s = v?.trim().orEmpty()
            if (s.isBlank()) return null
            Regex("").find(s)?.let { m ->
                return m.groupValues[1].toLong() * 3600 + m.groupValues[2].toLong() * 60 + m.groupValues[3].toLong()
            }
            var tot = 0L; var any = false
            for (m in Regex("").findAll(s)) {
                any = true; val n = m.groupValues[1].toLong()
                tot += n * when (m.groupValues[2]) { "d" -> 86400; "h" -> 3600; "m" -> 60; "w" -> 604800; else -> 1 }
            }
            return if (any) tot else null
        }

        /** Taille d'un pool depuis sa plage RouterOS "min-max,min-max" (0 si illisible). */
        fun poolSize(ranges: String): Int {
            var total = 0
            for (range in ranges.split(',').map { it.trim() }.filter { it.isNotBlank() }) {
                val (a, b) = range.split('-').let { it[0].trim() to (it.getOrNull(1)?.trim() ?: it[0].trim()) }
                val lo = ip(a); val hi = ip(b)
                if (lo != null && hi != null && hi >= lo) total += (hi - lo + 1).toInt()
            }
            return total
        }
        /** Adresse IPv4 → entier (null si elle n'a pas quatre octets lisibles). */
        private fun ip(v: String): Long? {
            val p = v.split('.').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 } ?: return null
            return p.fold(0L) { acc, o -> (acc shl 8) or o.toLong() }
        }
    }

    /** Résultat d'un ping. */
    data class Ping(val sent: Int, val received: Int, val avgMs: Int?, val error: String?) {
        val loss: Int get() = if (sent == 0) 100 else ((sent - received) * 100) / sent
    }
}
