/*
 * Builds a Compose screen that reads the router's wireless interface table and security-profile
 * table through RouterRepository and writes changes back to them. A local reload function fetches
 * both tables in one coroutine and keeps the rows as lists of string maps in remembered state.
 * Every successful write calls reload again, so the lists show what the router holds after the
 * change. Rows are keyed by their ".id" value, which also decides which profile has its password
 * form open. Failures and success notices go into two nullable strings that are shown at the top
 * of the column.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope

/**
 * Lists the router's wireless interfaces and security profiles and lets the
 * user set a password on a security profile or open it.
 */
@Composable
fun WifiConfigScreen() {
    // The repository comes from the current Koin scope and is remembered per scope, so it is
    // looked up once per scope instance and not on every recomposition.
    val scope = currentKoinScope()
    val repo = remember(scope) { scope.get<RouterRepository>() }
    // Jobs launched in this scope are cancelled when the screen leaves composition, which also
    // stops any reload or write still in flight.
    val coroutineScope = rememberCoroutineScope()

    // Each map is one table row as returned by listTable, read below through keys such as ".id",
    // "name", "ssid" and "band".
    val wlansState = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    var wlans by wlansState
    val secProfilesState = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    var secProfiles by secProfilesState
    // Holds the interface path that last answered in reload, and the add button posts to it; it
    // starts on the classic path.
    val wifiPathState = remember { mutableStateOf("/interface/wireless") }
    var wifiPath by wifiPathState
    var selectedWlan by remember { mutableStateOf<String?>(null) }
    var pendingName by remember { mutableStateOf("") }
    // Holds the ".id" of the one profile whose password form is open, or null when none is; a
    // single value means opening one form closes any other.
    val editingSecState = remember { mutableStateOf<String?>(null) }
    var editingSec by editingSecState
    val pwdInputState = remember { mutableStateOf("") }
    var pwdInput by pwdInputState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // The ".id" of the interface whose SSID editor is open, and the SSID typed there.
    val editingWlan = remember { mutableStateOf<String?>(null) }
    val ssidInput = remember { mutableStateOf("") }

    fun reload() = reload(coroutineScope, repo, wlansState, wifiPathState, errorState, secProfilesState)

    // A Unit key runs the first load once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Scrolling together with imePadding keeps the password field reachable above the soft
    // keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(title = Strings.wifiConfig)

        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        message?.let { Text(it, color = ObteLinColors.success) }

        OutlinedButton(
            onClick = { reload() },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) { Text(Strings.reload) }

        // The interfaces, each with its enable switch and its SSID editor.
        JpCard {
            WifiConfigCardContent(wlansState, coroutineScope, repo, wifiPathState, errorState, secProfilesState, editingWlan, ssidInput, messageState)
        }

        JpCard {
            JpSectionHeader("${Strings.wifiList} (${wlans.size})")
            if (wlans.isEmpty()) {
                Text(Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Rows without an ".id" cannot be targeted by later writes, so return@forEach skips
            // them the way continue would.
            wlans.forEach { iface ->
                val id = iface[".id"] ?: return@forEach
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedWlan = id }
                        .padding(vertical = ObteLinSpacing.xxs),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The title falls back from ssid to name to "?"; a row holding only name
                        // "wlan1" shows "wlan1" both here and in the smaller line beneath.
                        Text(
                            iface["ssid"] ?: iface["name"] ?: "?",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
                            Text(iface["name"] ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            Text(iface["band"] ?: "", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Shows the interface's security-profile value, or the open label when the row
                    // has no such key.
                    JpStatusChip(iface["security-profile"] ?: Strings.open_, status = JpStatusKind.Idle)
                }
            }
            JpPrimaryButton(
                title = Strings.wifiList,
                onClick = { coroutineScope.launch {
                    // A trimmed pendingName is used as the ssid; "  home " becomes "home", while a
                    // blank value becomes "jp-sec-" followed by the current time in milliseconds.
                    val newProfileName = pendingName.trim().ifBlank { "jp-sec-${System.currentTimeMillis()}" }
                    // On success it shows the ok message, clears pendingName and reloads; on
                    // failure only error is set.
                    repo.addTableEntry(
                        "$wifiPath",
                        mapOf("name" to "", "ssid" to newProfileName, "security-profile" to "default"),
                    ).onSuccess {
                        message = Strings.ok
                        pendingName = ""
                        reload()
                    }.onFailure { error = it.message }
                } },
            )
        }

        JpCard {
            JpSectionHeader("${Strings.securityProfiles} (${secProfiles.size})")
            Text(Strings.securityHint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (secProfiles.isEmpty()) Text(Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant)
            secProfiles.forEach { prof ->
                val id = prof[".id"] ?: return@forEach
                val mode = prof["mode"] ?: ""
                // A profile counts as open when mode is missing, blank or "none"; mode
                // "dynamic-keys" gives the secured chip with Active status, while a missing mode
                // gives the open chip with Error status.
                val open = mode.isBlank() || mode == "none"
                Column(modifier = Modifier.padding(vertical = ObteLinSpacing.xxs)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                prof["name"] ?: "?",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The subtitle prefers authentication-types and falls back to mode;
                            // when both are blank, no subtitle is drawn.
                            val auth = prof["authentication-types"].takeIf { !it.isNullOrBlank() } ?: mode.takeIf { it.isNotBlank() }
                            if (auth != null) Text(auth, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        JpStatusChip(
                            label = if (open) Strings.openNetwork else Strings.secured,
                            status = if (open) JpStatusKind.Error else JpStatusKind.Active,
                        )
                    }
                    // Only the profile whose id equals editingSec shows the password field and its
                    // action buttons.
                    if (editingSec == id) {
                        OutlinedTextField(
                            value = pwdInput,
                            onValueChange = { pwdInput = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(Strings.setWifiPassword) },
                            singleLine = true,
                            shape = MaterialTheme.shapes.medium,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
                            JpPrimaryButton(
                                title = Strings.setWifiPassword,
                                modifier = Modifier.weight(1f),
                                enabled = pwdInput.trim().length >= 8,
                                onClick = { coroutineScope.launch {
                                    // Switches the profile to dynamic keys with WPA2-PSK and sends
                                    // the trimmed text to both pre-shared-key properties. On
                                    // success the form closes, the input is cleared and the lists
                                    // reload; on failure the form stays open with the typed text
                                    // and error is set.
                                    applySecurityProfile(repo, id, pwdInputState, editingSecState, messageState, coroutineScope, wlansState, wifiPathState, errorState, secProfilesState)
                                } },
                            )
                            // Cancel only clears local state and sends nothing to the router.
                            OutlinedButton(
                                onClick = { editingSec = null; pwdInput = "" },
                                modifier = Modifier.weight(1f),
                                shape = MaterialTheme.shapes.medium,
                            ) { Text(Strings.cancel) }
                        }
                        // Writes mode "none" to the profile. On success it closes the form and
                        // reloads, after which the profile is shown with the open chip.
                        OutlinedButton(
                            onClick = { coroutineScope.launch {
                                removeSecurityProfile(repo, id, editingSecState, pwdInputState, messageState, coroutineScope, wlansState, wifiPathState, errorState, secProfilesState)
                            } },
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.medium,
                        ) { Text(Strings.open_) }
                    } else {
                        // Opening the form also empties pwdInput, so text typed for another
                        // profile is not carried over into this one.
                        OutlinedButton(
                            onClick = { editingSec = id; pwdInput = "" },
                            shape = MaterialTheme.shapes.medium,
                        ) { Text(Strings.setWifiPassword) }
                    }
                }
            }
        }
    }
}

/**
 * The steps run one after another in a single coroutine. The wifi path is tried only when the
 * wireless path fails, and error is set only when both fail. A failed security-profile fetch is
 * ignored, and the previous list stays on screen.
 */
internal fun reload(
    scope: CoroutineScope,
    repo: RouterRepository,
    wlans: MutableState<List<Map<String, String>>>,
    wifiPath: MutableState<String>,
    error: MutableState<String?>,
    secProfiles: MutableState<List<Map<String, String>>>,
) = scope.launch {
    // Try classic wireless first; fall back to interface/wifi.
    repo.listTable("/interface/wireless").onSuccess {
        wlans.value = it
        wifiPath.value = "/interface/wireless"
        error.value = null
    }.onFailure {
        repo.listTable("/interface/wifi").onSuccess {
            wlans.value = it
            wifiPath.value = "/interface/wifi"
            error.value = null
        }.onFailure { ex -> error.value = ex.message }
    }
    repo.listTable("/interface/wireless/security-profiles").onSuccess {
        secProfiles.value = it
    }
}
