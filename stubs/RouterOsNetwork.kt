/*
 * Network side of the router stand-in (RouterOsStub): what a router computes from its own tables
 * rather than stores. Not part of the app. It keeps /interface in step with the menus that make
 * interfaces (a bridge added, renamed, disabled or removed under /interface/bridge shows there as
 * type bridge; every ether interface has its /interface/ethernet row), makes an interface's running
 * flag follow its cable and its disabled flag, and serves the actions the network screens send:
 * /ip/dns/cache/flush empties the DNS cache.
 */
package stubs

internal class RouterOsNetwork(
    private val tables: MutableMap<String, MutableList<MutableMap<String, String>>>,
    private val settings: MutableMap<String, MutableMap<String, String>>,
    private val newRow: (Map<String, String>) -> MutableMap<String, String>,
) {
    /** Interfaces with a cable (or a radio link) plugged in: those seeded as running. */
    private val linked = HashSet<String>()

    private fun table(menu: String) = tables.getOrPut(menu) { ArrayList() }

    /** Called once the seed is in: notes which interfaces have a link, then derives the rest. */
    fun start() {
        table("/interface").filter { it["running"] == "true" }.mapNotNullTo(linked) { it["name"] }
        afterWrite("/interface")
    }

    /**
     * Serves [cmd] when it is one of the computed commands: the rows to send back (empty for an
     * action), or null when the command is a plain table or settings verb. Throws
     * IllegalStateException with the router's message to trap.
     */
    fun run(cmd: String, attrs: Map<String, String>): List<Map<String, String>>? = when (cmd) {
        "/ip/dns/cache/flush" -> emptyList<Map<String, String>>().also { table("/ip/dns/cache").clear() }
        else -> null
    }

    /** Derives what the router derives after a write under [menu]. */
    fun afterWrite(menu: String) {
        if (!menu.startsWith("/interface")) return
        val interfaces = table("/interface")
        val bridges = table("/interface/bridge")
        interfaces.removeAll { it["type"] == "bridge" && bridges.none { b -> b["name"] == it["name"] } }
        bridges.forEach { b ->
            val row = interfaces.firstOrNull { it["type"] == "bridge" && it["name"] == b["name"] }
                ?: newRow(mapOf("name" to b["name"].orEmpty(), "type" to "bridge")).also { interfaces += it }
            row["disabled"] = b["disabled"] ?: "false"
        }
        interfaces.forEach { i ->
            val up = i["disabled"] != "true" && (i["type"] == "bridge" || i["name"] in linked)
            i["running"] = up.toString()
        }
        val ethernet = table("/interface/ethernet")
        interfaces.filter { it["type"] == "ether" }.forEach { i ->
            val row = ethernet.firstOrNull { it["name"] == i["name"] }
                ?: newRow(mapOf("name" to i["name"].orEmpty(), "auto-negotiation" to "true")).also { ethernet += it }
            row.putIfAbsent("speed", "1Gbps")
        }
    }
}
