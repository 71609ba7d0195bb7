/*
 * The parts of BypassScreen that it calls by name: header, loading note, message, status card,
 * section headers, the neighbor, rule and port rows, the port confirmation and the dialog labels.
 * The screen hands setters to its parts; the first-commit rows (BypassHeaderItem, bypassNeighborItem,
 * BypassItemContent, bypassPortItem, BypassPortActions) take state holders, so each row gets a holder
 * that writes through the screen's setter.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

/** A state holder that reads [current] and writes through [set]. */
private class SetterState<T>(private val current: T, private val set: (T) -> Unit) : MutableState<T> {
    /**
     * Reads always give back the value passed in at construction, even after a write, so a write
     * only shows once the screen recomposes and builds a new holder from its own state.
     */
    override var value: T
        get() = current
        set(v) = set(v)
    /**
     * Destructuring gives the same fixed value and the setter, so `val (v, setV) = holder` behaves
     * like the value property.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = set
}

/** act for the rows that hold the screen's state in holders. */
internal fun act(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    message: MutableState<Pair<Boolean, String>?>,
    service: BypassService,
    loading: MutableState<Boolean>,
    status: MutableState<BypassService.Status?>,
    label: String,
    okMessage: String,
    block: suspend () -> Result<*>,
) = act(scope, { busy.value = it }, { message.value = it }, service, { loading.value = it }, { status.value = it }, label, okMessage, block)

/**
 * The loading and status holders always read false and null, and the message holder always reads
 * null; only their writes reach the screen, through the setters.
 */
@Composable
internal fun LazyItemScope.HeaderItem(
    scope: CoroutineScope,
    service: BypassService,
    setLoading: (Boolean) -> Unit,
    setStatus: (BypassService.Status?) -> Unit,
    setMessage: (Pair<Boolean, String>?) -> Unit,
) = BypassHeaderItem(scope, service, SetterState(false, setLoading), SetterState(null, setStatus), SetterState(null, setMessage))

/**
 * Writes to this holder are dropped, so BypassLoadingItem can only show the screen's loading flag
 * and never change it.
 */
@Composable
internal fun LazyItemScope.LoadingNote(loading: Boolean) = BypassLoadingItem(SetterState(loading) {})

/** The screen's message: success through MessageItem's own text, a refusal in the error colour. */
@Composable
internal fun LazyItemScope.MessageItem(text: String, ok: Boolean) {
    // A success goes through the other MessageItem overload with a holder that ignores writes, and
    // its Content is drawn in that result's scope; a refusal is drawn here directly.
    if (ok) with(MessageItem(SetterState<String?>(text) {})) { Content() }
    else Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
}

/** Hotspot bridge and cookie auto-login, with the button that turns auto-login on. */
@Composable
internal fun StatusItem(
    s: BypassService.Status,
    scope: CoroutineScope,
    service: BypassService,
    setBusy: (String?) -> Unit,
    setMessage: (Pair<Boolean, String>?) -> Unit,
    setLoading: (Boolean) -> Unit,
    setStatus: (BypassService.Status?) -> Unit,
) {
    // Both texts are chosen by language through Strings.tr, and the cookie lifetime is shown as
    // the status gives it.
    JpCard {
        // A null hotspot bridge is shown as none (aucun in French) instead of an empty name.
        Text(Strings.tr("Hotspot : ${s.hotspotBridge ?: "aucun"}", "Hotspot: ${s.hotspotBridge ?: "none"}"), fontWeight = FontWeight.SemiBold)
        Text(
            if (s.autoLogin) Strings.tr("Reconnexion automatique (cookie ${s.cookieLifetime}) active", "Auto-login (cookie ${s.cookieLifetime}) on")
            else Strings.tr("Reconnexion automatique désactivée", "Auto-login off"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The button appears only while auto-login is off; after act refreshes the status through
        // setStatus, a status with auto-login on hides it.
        if (!s.autoLogin) {
            // The busy key autologin is what act gets for this action; the other actions use keys
            // made of n, r or p plus the device key.
            OutlinedButton(onClick = {
                act(scope, setBusy, setMessage, service, setLoading, setStatus, "autologin",
                    Strings.tr("Reconnexion automatique activée.", "Auto-login on.")) { service.enableAutoLogin() }
            }) { Text(Strings.tr("Activer la reconnexion automatique", "Turn auto-login on")) }
        }
    }
}

/**
 * Section titles are localized through Strings.tr like the rest of the screen.
 */
@Composable
internal fun NeighborsHeader() = JpSectionHeader(Strings.tr("Appareils vus par le routeur", "Devices seen by the router"))

/**
 * Shown in place of the neighbor rows when the router reports none.
 */
@Composable
internal fun NoNeighborsNote() = Text(
    Strings.tr("Aucun routeur ni point d'accès vu sur le réseau.", "No router or access point seen."),
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

@Composable
internal fun RulesHeader() = JpSectionHeader(Strings.tr("Ports du routeur", "Router ports"))

/**
 * Wraps the single neighbor in a one-item list and calls the built item lambda at index 0 on this
 * LazyItemScope. Only the busy holder reads the screen's real value, so the buttons can be
 * disabled; the message, loading and status holders read null or false.
 */
@Composable
internal fun LazyItemScope.NeighborRow(
    n: BypassService.Neighbor,
    scope: CoroutineScope,
    service: BypassService,
    setBusy: (String?) -> Unit,
    setMessage: (Pair<Boolean, String>?) -> Unit,
    setLoading: (Boolean) -> Unit,
    setStatus: (BypassService.Status?) -> Unit,
    busy: String?,
) = bypassNeighborItem(listOf(n), scope, service, SetterState(busy, setBusy), SetterState(null, setMessage),
    SetterState(false, setLoading), SetterState(null, setStatus))(this, 0)

/** A neighbor not yet bypassed gets the button that bypasses its MAC; a bypassed one is removed from its rule row. */
@Composable
internal fun NeighborActions(
    n: BypassService.Neighbor,
    scope: CoroutineScope,
    svc: BypassService,
    busy: MutableState<String?>,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    status: MutableState<BypassService.Status?>,
) {
    // The button is enabled only while busy holds null. Its busy key is n plus the MAC, and the
    // identity, or else the MAC, is used in the French success text.
    if (n.bypassed) Text(Strings.tr("Sans portail", "Portal-free"), style = MaterialTheme.typography.bodySmall)
    else TextButton(onClick = {
        act(scope, busy, message, svc, loading, status, "n" + n.mac,
            Strings.tr("« ${n.identity.ifBlank { n.mac }} » ne demandera plus le portail.", "Bypassed.")) { svc.bypassMac(n.mac, n.identity) }
    }, enabled = busy.value == null) { Text(Strings.tr("Libérer", "Bypass")) }
}

/**
 * The click handler is the screen's own, typically opening the add-by-MAC dialog.
 */
@Composable
internal fun ManualAddItem(onClick: () -> Unit) =
    OutlinedButton(onClick = onClick) { Text(Strings.tr("Ajouter un appareil par MAC", "Add a device by MAC")) }

/**
 * Same one-item wrapping as NeighborRow, here for a single bypass rule map handed to
 * BypassItemContent.
 */
@Composable
internal fun LazyItemScope.RuleRow(
    rule: Map<String, String>,
    scope: CoroutineScope,
    service: BypassService,
    setBusy: (String?) -> Unit,
    setMessage: (Pair<Boolean, String>?) -> Unit,
    setLoading: (Boolean) -> Unit,
    setStatus: (BypassService.Status?) -> Unit,
    busy: String?,
) = BypassItemContent(listOf(rule), scope, service, SetterState(busy, setBusy), SetterState(null, setMessage),
    SetterState(false, setLoading), SetterState(null, setStatus))(this, 0)

/** Removes a bypass rule: the device sees the portal again. */
@Composable
internal fun BypassItemAction(
    scope: CoroutineScope,
    svc: BypassService,
    h: Map<String, String?>,
    busy: MutableState<String?>,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    status: MutableState<BypassService.Status?>,
) {
    // A rule map with no .id entry draws no button at all, since removeBypass needs that id.
    val id = h[".id"] ?: return
    // The busy key r plus the rule id keeps this removal apart from the neighbor and port actions.
    TextButton(onClick = {
        act(scope, busy, message, svc, loading, status, "r$id", Strings.tr("L'appareil repasse par le portail.", "Removed.")) { svc.removeBypass(id) }
    }, enabled = busy.value == null) { Text(Strings.tr("Retirer", "Remove")) }
}

/**
 * The request setter becomes the confirmPort holder, so a port button asks the screen for
 * confirmation instead of freeing the port directly.
 */
@Composable
internal fun LazyItemScope.PortRow(
    p: BypassService.Port,
    s: BypassService.Status,
    scope: CoroutineScope,
    service: BypassService,
    setBusy: (String?) -> Unit,
    setMessage: (Pair<Boolean, String>?) -> Unit,
    setLoading: (Boolean) -> Unit,
    setStatus: (BypassService.Status?) -> Unit,
    request: (BypassService.Port?) -> Unit,
    busy: String?,
) = bypassPortItem(listOf(p), s, scope, service, SetterState(busy, setBusy), SetterState(null, setMessage),
    SetterState(false, setLoading), SetterState(null, setStatus), SetterState(null, request))(this, 0)

/**
 * close runs before act, so the confirmation dialog is dismissed before the freeing job is
 * launched. The busy key is p plus the port name.
 */
@Composable
internal fun PortConfirmButton(
    scope: CoroutineScope,
    service: BypassService,
    port: BypassService.Port,
    close: () -> Unit,
    setBusy: (String?) -> Unit,
    setMessage: (Pair<Boolean, String>?) -> Unit,
    setLoading: (Boolean) -> Unit,
    setStatus: (BypassService.Status?) -> Unit,
) = TextButton(onClick = {
    close()
    act(scope, setBusy, setMessage, service, setLoading, setStatus, "p" + port.name,
        Strings.tr("${port.name} passe sans portail.", "${port.name} is portal-free.")) { service.freePort(port.name) }
}) { Text(Strings.tr("Libérer", "Free")) }

/**
 * The dismiss and cancel labels both show the shared Strings.cancel text.
 */
@Composable internal fun DismissLabel() = Text(Strings.cancel)
@Composable internal fun CancelLabel() = Text(Strings.cancel)
@Composable internal fun AddLabel() = Text(Strings.tr("Ajouter", "Add"))
@Composable internal fun AddDeviceTitle() = Text(Strings.tr("Ajouter un appareil", "Add a device"))
@Composable internal fun MacFieldLabel() = Text(Strings.tr("Adresse MAC", "MAC address"))
@Composable internal fun LabelFieldLabel() = Text(Strings.tr("Nom (facultatif)", "Name (optional)"))
