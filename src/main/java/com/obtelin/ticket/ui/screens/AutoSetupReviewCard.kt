/*
 * Builds the auto-setup review section: a header, then one ReviewLine per area, with labels
 * localized by Strings.tr and values read from the current MutableState fields, the router audit
 * and the chosen options. Some lines prefer typed fields and others prefer audit values. Reading
 * .value makes the card recompose whenever a field changes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

/**
 * Card de récapitulatif des options choisies par le tech, colonnes label/valeur.
 * Affiche : Routeur · Internet · Pont · Ports · LAN · DHCP · Wi-Fi · Hotspot.
 */
@Composable
internal fun ColumnScope.AutoSetupReviewCard(
    options: RouterAutoSetup.Options,
    audit: RouterAutoSetup.Audit,
    identityState: MutableState<String>,
    tzState: MutableState<String>,
    wanModeState: MutableState<RouterAutoSetup.WanMode>,
    wanAddressState: MutableState<String>,
    wanGatewayState: MutableState<String>,
    pppoeUserState: MutableState<String>,
    bridgeNameState: MutableState<String>,
    gatewayState: MutableState<String>,
    poolStartState: MutableState<String>,
    poolEndState: MutableState<String>,
    ssidState: MutableState<String>,
    wifiSecState: MutableState<RouterAutoSetup.WifiSecurity>,
    hotspotOnState: MutableState<Boolean>,
    dnsNameState: MutableState<String>,
    loginByState: MutableState<String>,
) {
    JpSectionHeader(Strings.tr("Ce qui va être appliqué", "What will be applied"))
    // A blank or whitespace-only identity falls back to the audited identity, then the time zone
    // follows a middle dot.
    ReviewLine(
        Strings.tr("Routeur", "Router"),
        "${identityState.value.ifBlank { audit.identity }} · ${tzState.value}",
    )
    val wanIfaceLabel = options.wan ?: "?"
    val wanDesc = when (wanModeState.value) {
        RouterAutoSetup.WanMode.KEEP -> Strings.tr("conservé", "kept")
        RouterAutoSetup.WanMode.DHCP -> "DHCP"
        RouterAutoSetup.WanMode.STATIC -> "IP ${wanAddressState.value} → ${wanGatewayState.value}"
        RouterAutoSetup.WanMode.PPPOE -> "PPPoE ${pppoeUserState.value}"
    }
    ReviewLine("Internet", "$wanIfaceLabel · $wanDesc")
    // A bridge found by the audit wins over the typed name; a null port set counts as 0 port(s).
    ReviewLine(
        Strings.tr("Pont", "Bridge"),
        "${audit.lanBridge ?: bridgeNameState.value} · ${options.bridgePorts?.size ?: 0} port(s)",
    )
    // Ports sort as plain strings, so ether10 lists before ether2; a null or empty set shows a
    // dash.
    ReviewLine(
        Strings.tr("Ports", "Ports"),
        options.bridgePorts.orEmpty().sorted().joinToString(", ").ifBlank { "—" },
    )
    ReviewLine(
        Strings.tr("Réseau local", "LAN"),
        audit.lanAddress ?: "${gatewayState.value}/24",
    )
    // Plage DHCP par défaut calculée depuis la passerelle seulement si le champ est vide
    ReviewLine(
        "DHCP",
        "${poolStartState.value.ifBlank { RouterAutoSetup.defaultPool(gatewayState.value).first }} → ${
            poolEndState.value.ifBlank { RouterAutoSetup.defaultPool(gatewayState.value).second }
        }",
    )
    // The Wi-Fi line appears only when the audit found a wireless or wifi7 interface.
    if (audit.wireless.isNotEmpty() || audit.wifi7.isNotEmpty()) {
        val ssidLabel = ssidState.value.ifBlank { "—" }
        val secLabel = when (wifiSecState.value) {
            RouterAutoSetup.WifiSecurity.OPEN -> Strings.tr("ouvert", "open")
            RouterAutoSetup.WifiSecurity.KEEP -> Strings.tr("sécurité inchangée", "unchanged")
            RouterAutoSetup.WifiSecurity.WPA -> "WPA2/WPA3"
        }
        ReviewLine("Wi-Fi", "$ssidLabel · $secLabel")
    }
    ReviewLine(
        "Hotspot",
        when {
            // Order matters: a disabled hotspot reads "no" even when servers exist, and an
            // installed server hides the DNS name and login method.
            !hotspotOnState.value -> Strings.tr("non", "no")
            audit.hotspotServers.isNotEmpty() -> Strings.tr("déjà installé", "installed")
            else -> {
                // The stored login value maps to its localized label from LOGIN_CHOICES; an
                // unknown value is shown raw.
                val loginLabel = LOGIN_CHOICES
                    .firstOrNull { it.value == loginByState.value }
                    ?.let { Strings.tr(it.fr, it.en) } ?: loginByState.value
                "${dnsNameState.value} · $loginLabel"
            }
        },
    )
}
