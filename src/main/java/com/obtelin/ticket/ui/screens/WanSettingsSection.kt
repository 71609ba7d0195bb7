/*
 * Renders the WAN part of a router setup form: four mode rows write the chosen
 * RouterAutoSetup.WanMode into wanMode, and extra input fields appear only for STATIC or PPPOE.
 * All values live in MutableState objects owned by the caller, which reads them back after
 * editing. The audit is used only to pick the subtitle of the KEEP row.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

/** Section "Type de connexion" / adresse IP / identifiants PPPoE. */
@Composable
internal fun ColumnScope.WanSettingsSection(
    audit: RouterAutoSetup.Audit,
    wanMode: MutableState<RouterAutoSetup.WanMode>,
    wanAddress: MutableState<String>,
    wanGateway: MutableState<String>,
    dnsServers: MutableState<String>,
    pppoeUser: MutableState<String>,
    pppoePass: MutableState<String>,
) {
    JpSectionHeader(title = Strings.tr("Type de connexion", "Connection type"))
    // The KEEP subtitle depends on the audit: if audit.wanHasInternet is true, it names the
    // existing link audit.wan, otherwise it says that DHCP is applied when nothing exists.
    WanModeRow(RouterAutoSetup.WanMode.KEEP, wanMode.value,
        Strings.tr("Conserver l'existant", "Keep current"),
        if (audit.wanHasInternet) Strings.tr("Internet fonctionne déjà via ${audit.wan}",
            "Internet already works via ${audit.wan}")
        else Strings.tr("Sans réglage : DHCP automatique si rien n'existe",
            "Auto DHCP if nothing exists")
    ) { wanMode.value = it }
    WanModeRow(RouterAutoSetup.WanMode.DHCP, wanMode.value,
        Strings.tr("Automatique (DHCP)", "Automatic (DHCP)"),
        Strings.tr("Modem, box, Starlink : le cas le plus courant",
            "Modem, box, Starlink: most common")
    ) { wanMode.value = it }
    WanModeRow(RouterAutoSetup.WanMode.STATIC, wanMode.value,
        Strings.tr("IP fixe", "Static IP"),
        Strings.tr("Adresse fournie par votre opérateur", "Address given by your ISP")
    ) { wanMode.value = it }
    WanModeRow(RouterAutoSetup.WanMode.PPPOE, wanMode.value, "PPPoE",
        Strings.tr("Fibre / ADSL avec identifiant et mot de passe",
            "Fibre / DSL with username & password")
    ) { wanMode.value = it }

    // These fields are shown only while STATIC is selected. Switching mode hides them but does not
    // clear their state, so earlier entries come back if the user selects STATIC again.
    if (wanMode.value == RouterAutoSetup.WanMode.STATIC) {
        Field(wanAddress.value,
            Strings.tr("Adresse IP (ex. 203.0.113.5/29)", "IP address (e.g. 203.0.113.5/29)"),
            KeyboardType.Uri
        ) { wanAddress.value = it.trim() }
        Field(wanGateway.value, Strings.tr("Passerelle", "Gateway"), KeyboardType.Uri) {
            wanGateway.value = it.trim()
        }
        Field(dnsServers.value, Strings.tr("Serveurs DNS", "DNS servers"), KeyboardType.Uri) {
            dnsServers.value = it.trim()
        }
    }
    if (wanMode.value == RouterAutoSetup.WanMode.PPPOE) {
        Field(pppoeUser.value, Strings.tr("Identifiant PPPoE", "PPPoE username")) {
            pppoeUser.value = it.trim()
        }
        // Unlike the username, the password is stored untrimmed, so leading and trailing spaces
        // are kept as entered.
        Field(pppoePass.value, Strings.tr("Mot de passe PPPoE", "PPPoE password"),
            isPassword = true) { pppoePass.value = it }
    }
}
