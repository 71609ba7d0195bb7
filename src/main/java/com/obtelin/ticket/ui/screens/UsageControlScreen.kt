/*
 * Builds a Compose screen for managing data caps and site access for each hotspot profile, with
 * two tabs sharing one LazyColumn. reload() pulls the profile names from the router table, the cap
 * status from FupService and the saved filters from SiteFilterService into remembered state. The
 * text fields and switches edit only that local state until an Apply or Save button sends it to
 * the matching service. Every action, whether it succeeds or fails, ends by calling reload(), so
 * what is shown always reflects the services again rather than the edits. The busy flag and the
 * message banner are shared by both tabs.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.data.fup.SiteFilterService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Usage control screen: FUP data limits per hotspot profile and per-profile site access rules.
 */
@Composable
fun UsageControlScreen() {
    val repo = koinInject<RouterRepository>()
    val fup = koinInject<FupService>()
    val filterSvc = koinInject<SiteFilterService>()
    val scope = rememberCoroutineScope()
    // rememberSaveable lets the tab index survive configuration changes, while the plain remember
    // state below is lost and refilled by reload().
    var tab by rememberSaveable { mutableStateOf(0) } // 0 = FUP, 1 = Site Control

    val profiles = remember { mutableStateOf<List<String>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    // The first value is the success flag that picks the notice title and tone, and the second is
    // the text shown; null hides the notice.
    val message = remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    val status = remember { mutableStateOf<FupService.Status?>(null) }
    // Holds the GB text exactly as typed, keyed by profile name; reload() overwrites only the
    // profiles that have a rule.
    val thresholds = remember { mutableStateMapOf<String, String>() } // profile -> GB
    // These defaults stay in place until the status reports a non-blank rate.
    val downRate = remember { mutableStateOf("512k") }
    val upRate = remember { mutableStateOf("256k") }

    val filters = remember { mutableStateOf<Map<String, SiteFilterService.ProfileFilter>>(emptyMap()) }
    // Only one profile's category and custom-site selection is edited at a time; selectedCats and
    // customInput always belong to this profile.
    val selectedProfile = remember { mutableStateOf<String?>(null) }
    val selectedCats = remember { mutableStateOf<Set<String>>(emptySet()) }
    val customInput = remember { mutableStateOf("") }

    // The steps run in order, so filters and profiles are filled before the selection is resolved
    // against them; loading hides both tabs while this runs.
    suspend fun reload() {
        loading.value = true
        // If the table read fails, the result becomes an empty list, and rows without a "name" are
        // dropped, so a failure shows no profiles rather than an error.
        val names = repo.listTable("/ip/hotspot/user/profile").getOrNull().orEmpty()
            .mapNotNull { it["name"] }
        profiles.value = names
        val st = fup.status()
        status.value = st
        // Bytes to GB with one decimal, dropping a trailing ".0"
        st.rules.forEach { r -> thresholds[r.profile] = (r.thresholdBytes * 10 / 1073741824 / 10.0).toString().removeSuffix(".0") }
        if (st.downRate.isNotBlank()) downRate.value = st.downRate
        if (st.upRate.isNotBlank()) upRate.value = st.upRate
        filters.value = filterSvc.current()
        // The first profile is selected only when none is chosen yet, so a selection survives
        // later reloads.
        if (selectedProfile.value == null) selectedProfile.value = profiles.value.firstOrNull()
        // This re-reads the saved categories and custom sites, discarding any unsaved edits after
        // every action.
        selectedProfile.value?.let { p ->
            val f = filters.value[p]
            selectedCats.value = f?.categories ?: emptySet()
            customInput.value = (f?.custom ?: emptyList()).joinToString(", ")
        }
        loading.value = false
    }

    // The Unit key makes the initial load run once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item {
            ScreenHeader(
                title = "Usage Control",
                subtitle = "FUP data/speed control · domain/category access",
                trailing = {
                    IconButton(onClick = { scope.launch { reload() } }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = ObteLinColors.Primary400)
                    }
                },
            )
        }

        item {
            // The item is always emitted but stays empty once loading is false.
            if (loading.value) LoadingIndicator(modifier = Modifier.padding(top = ObteLinSpacing.xxl))
        }

        // The notice item exists only while a message is set; Apply and Save clear it before they
        // start.
        message.value?.let { (ok, text) ->
            item { NoticeCard(title = if (ok) "Done" else "Error", message = text, tone = if (ok) NoticeTone.Success else NoticeTone.Error) }
        }

        item {
            PrimaryTabRow(
                selectedTabIndex = tab,
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = ObteLinColors.Primary400,
            ) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Data limits (FUP)") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Site access control") })
            }
        }

        // ============ FUP tab ============
        if (!loading.value && tab == 0) {
            // The status is read once per composition, so all FUP items below show the same
            // snapshot.
            val st = status.value
            item {
                JPCDataCard(title = "Status", subtitle = "Auto-fixed by the watchdog") {
                    if (st?.installed == true) {
                        StatusPill(label = "FUP active · backstop ${st.backstopGb}GB", tone = StatusTone.Success)
                    } else {
                        StatusPill(label = "FUP not installed", tone = StatusTone.Warning)
                    }
                }
            }

            item {
                JPCDataCard(
                    title = "Per-tier data cap (GB)",
                    subtitle = "Hard-throttles a customer when they reach the cap. Blank/0 = no cap.",
                ) {}
            }

            // The "f" prefix keeps these keys apart from the "t" and "s" keys used for other rows
            // in the same LazyColumn.
            items(profiles.value, key = { "f$it" }) { p ->
                JPCTextField(
                    label = p,
                    value = thresholds[p] ?: "",
                    onValueChange = { thresholds[p] = it },
                    supportDigits = true,
                    placeholder = "GB",
                )
            }

            item {
                JPCDataCard(title = "Throttled speed (when capped)", subtitle = "e.g. 512k, 2M, 1M") {
                    JPCTextField("Download speed", downRate.value, { downRate.value = it }, placeholder = "512k")
                    JPCTextField("Upload speed", upRate.value, { upRate.value = it }, placeholder = "256k")
                }
            }

            item {
                PrimaryButton(
                    label = "Apply / Update FUP Watchdog",
                    enabled = !busy.value,
                    onClick = {
                        scope.launch {
                            // busy disables the Apply button until the call finishes and the
                            // reload is started.
                            busy.value = true; message.value = null
                            // Every profile in thresholds is sent; blank or non-numeric text
                            // becomes 0, which the card describes as no cap, and "2.5" becomes 2.5
                            // × 1073741824 = 2684354560 bytes.
                            val caps = thresholds.mapNotNull { (p, gb) -> p to ((gb.toDoubleOrNull() ?: 0.0) * 1073741824.0).toLong() }.toMap()
                            val r = fup.apply(caps, downRate.value, upRate.value)
                            // A success shows the fixed confirmation, and a failure shows the
                            // exception's message, or empty text when it has none.
                            message.value = r.fold(
                                { true to "FUP watchdog applied — runs every minute." },
                                { false to (it.message ?: "") },
                            )
                            busy.value = false; reload()
                        }
                    },
                )
            }
            // The remove button is offered only when the status reports FUP as installed.
            if (st?.installed == true) {
                item {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                fup.remove()
                                message.value = true to "FUP watchdog removed"
                                reload()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Remove FUP System") }
                }
            }

            // The check passes only when the status is non-null and has throttled entries, so st
            // is non-null inside this block.
            if (!st?.throttled.isNullOrEmpty()) {
                item {
                    Text('❄'.toString() + " Currently fully throttled (${st!!.throttled.size})", color = ObteLinColors.Danger400, fontWeight = FontWeight.SemiBold)
                }
                // Each entry's second value is both the list key and the argument to unthrottle,
                // so the values must be unique for the LazyColumn; the first value is shown as the
                // subtitle.
                items(st!!.throttled, key = { "t${it.second}" }) { (first, second) ->
                    JPCDataCard(title = "$second", subtitle = "$first") {
                        TextButton(
                            onClick = {
                                scope.launch { fup.unthrottle(second); reload() }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Release", color = ObteLinColors.Primary400) }
                    }
                }
            }
        }

        // ============ Site Access tab ============
        if (!loading.value && tab == 1) {
            item {
                JPCDataCard(
                    title = "Walled-garden domain lists",
                    subtitle = "Add sites to a hotspot profile's allowed-addresses. Multiple profiles can be given different lists; one profile with no rules keeps unrestricted access.",
                ) {}
            }

            item {
                JPCDataCard(title = "Customer service (hotspot profile)") {
                    // Picking a chip loads that profile's saved filter into the editors, replacing
                    // any unsaved edits for the previous profile.
                    profiles.value.forEach { p ->
                        FilterChip(
                            selected = selectedProfile.value == p,
                            onClick = {
                                selectedProfile.value = p
                                val f = filters.value[p]
                                selectedCats.value = f?.categories ?: emptySet()
                                customInput.value = (f?.custom ?: emptyList()).joinToString(", ")
                            },
                            label = { Text(p) },
                        )
                    }
                }
            }

            selectedProfile.value?.let { prof ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                        JPCDataCard(title = "Categories — profile '$prof'") {
                            // Every category in CAT_META gets a switch, and its checked state
                            // comes from whether its key is in selectedCats.
                            CAT_META.entries.forEach { (cat, m) ->
                                SwitchRow(
                                    label = "${m.label}  —  ${m.sample}",
                                    checked = cat in selectedCats.value,
                                    onCheckedChange = {
                                        selectedCats.value = if (cat in selectedCats.value) selectedCats.value - cat
                                        else selectedCats.value + cat
                                    },
                                )
                            }
                        }

                        JPCDataCard(title = "Custom websites (optional)") {
                            JPCTextField(
                                label = "Sites",
                                value = customInput.value,
                                onValueChange = { customInput.value = it },
                                minLines = 2,
                                placeholder = "example.com, *.example.com, streamco.example",
                            )
                        }
                    }
                }

                item {
                    PrimaryButton(
                        label = "Save Site Access for '$prof'",
                        enabled = !busy.value,
                        onClick = {
                            scope.launch {
                                busy.value = true; message.value = null
                                // The input is split on commas or newlines, trimmed, and empties
                                // are dropped, so "a.com,\n b.com, ," gives ["a.com", "b.com"].
                                val custom = customInput.value.split(Regex("[,\\n]"))
                                    .map { it.trim() }.filter { it.isNotEmpty() }
                                // prof is the profile captured when this item was built, so the
                                // save goes to the profile whose name is on the button.
                                val r = filterSvc.save(prof, selectedCats.value, custom)
                                message.value = r.fold(
                                    { true to "Site access saved for '$prof'. Clear active sessions to apply instantly." },
                                    { false to (it.message ?: "") },
                                )
                                busy.value = false; reload()
                            }
                        },
                    )
                }
            }

            // Profiles whose saved filter has neither categories nor custom sites are left out, so
            // only real restrictions are listed.
            val active = filters.value.values.filter { it.categories.isNotEmpty() || it.custom.isNotEmpty() }
            if (active.isNotEmpty()) {
                item { Text("Active site restrictions", color = ObteLinColors.Neutral300, fontWeight = FontWeight.SemiBold) }
                items(active, key = { "s${it.profile}" }) { f ->
                    val cats = f.categories.map { CAT_META[it]?.label ?: it }
                    val all = cats + f.custom
                    JPCDataCard(title = "Profile '${f.profile}'", subtitle = all.joinToString(" · ")) {
                        TextButton(
                            onClick = {
                                scope.launch { filterSvc.remove(f.profile); reload() }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Remove", color = ObteLinColors.Danger400) }
                    }
                }
            }
        }
    }
}
