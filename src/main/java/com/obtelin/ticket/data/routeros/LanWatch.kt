/*
 * Narrows the routers found by a local network scan down to those worth announcing. It does this
 * with a per-device key, a test for unrenamed identities and the list of routers already added.
 * Nothing here keeps state, so the caller holds the ignored keys and passes them in on every scan.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig

/**
 * Détecte quand un nouveau MikroTik apparaît sur le réseau local. Logique pure : on ne fait
 * que comparer « vu maintenant » au connu/ignoré.
 *
 * La clé d’un appareil = son MAC, retombant sur l’hôte s’il n’y a pas de MAC. C’est ce qui
 * évite d’alerter en boucle pour un routeur déjà refusé.
 */
object LanWatch {

    /** Clé stable d’un appareil découvert (MAC normalisé, sinon hôte). */
    fun key(d: DiscoveredRouter): String {
        // For example, "aa-bb-cc-dd-ee-01" becomes "AABBCCDDEE01", the same key as its colon form.
        // A MAC with no letters or digits falls back to the host, which is used as it is, without
        // normalising.
        val mac = d.mac.uppercase().filter { it.isLetterOrDigit() }
        return if (mac.isNotBlank()) mac else d.host
    }

    /** Identité « d’usine » non personnalisée (vide ou « MikroTik »). */
    fun isFactoryName(name: String): Boolean =
        name.isBlank() || name.equals("MikroTik", ignoreCase = true)

    /**
     * Appareils réellement « nouveaux » = vus maintenant, non déjà ajoutés, non ignorés.
     * Un routeur déjà ajouté est reconnu par son hôte OU par son identité personnalisée.
     *
     * @param found       appareils trouvés lors du dernier balayage
     * @param routers     routeurs déjà ajoutés (host / identity connus)
     * @param ignored     clés (MAC ou hôte) déjà refusées
     */
    fun newcomers(
        found: List<DiscoveredRouter>,
        routers: List<RouterConfig>,
        ignored: Set<String>,
    ): List<DiscoveredRouter> = found.filter { d ->
        key(d) !in ignored &&
            routers.none { it.host.equals(d.host, ignoreCase = true) } &&
            // L’identité ne sert que si elle a été personnalisée.
            (isFactoryName(d.identity) || routers.none {
                // An added router matches through either its identityName or its name. The host
                // check above ignores case, and a device with a blank host is always dropped.
                it.identityName.equals(d.identity, ignoreCase = true) ||
                    it.name.equals(d.identity, ignoreCase = true)
            }) &&
            d.host.isNotBlank()
    }
}
