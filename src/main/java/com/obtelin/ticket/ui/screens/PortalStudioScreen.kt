/*
 * The portal studio: a theme, a name and the options chosen, the plans' prices read from the
 * router's profiles, a live preview of each page (refreshPreviewHtml), then the install on the
 * router with its progress (installResult, InstallProgressCard) and, once a studio portal is
 * installed, the restore of the original portal (RestorePortalButtonContent). Also the helpers
 * that the studio's parts call: brand, studioColor, OptionRow, UiLanguage and restorePortal.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.portal.PortalStudio
import com.obtelin.ticket.data.repository.PORTAL_DIR
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.installedStudioPortal
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import com.obtelin.ticket.ui.web.HtmlView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.koin.compose.koinInject
import zenrolia.composeapp.generated.resources.Res

/** The current interface language as a tag: "fr", "en" or "sw". */
internal object UiLanguage {
    /**
     * The value is the lowercased name of the Strings.language enum constant, so a constant named
     * EN gives "en". It is a getter with no cache, so each read follows the language selected at
     * that moment.
     */
    val currentLang: String get() = Strings.language.name.lowercase()
}

/** "#RRGGBB" as an opaque colour; gray when it does not parse. */
internal fun studioColor(hex: String): Color = hexColor(hex)

/** A title and its explanation with a switch; a disabled row cannot be switched. */
@Composable
internal fun OptionRow(title: String, subtitle: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // The whole row toggles by passing the opposite of checked, and the switch passes its own new
    // value, which is the same Boolean. With enabled false, neither the row click nor the switch
    // reacts.
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled) { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the two texts all the width that the switch leaves, so a long subtitle
        // wraps instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/** The editor's fields folded into one brand, read once at call time. */
fun brand(
    prices: List<PortalStudio.Price>, slides: SnapshotStateList<String>, name: MutableState<String>,
    tagline: MutableState<String>, welcome: MutableState<String>, accent: MutableState<String>,
    whatsapp: MutableState<String>, phone: MutableState<String>, address: MutableState<String>,
    samePassword: MutableState<Boolean>, showPrices: MutableState<Boolean>, hiddenPlans: SnapshotStateList<String>,
    badges: SnapshotStateMap<String, String>, logoSvg: MutableState<String>, showTrial: MutableState<Boolean>,
    cover: MutableState<String>, promoTitle: MutableState<String>, promoText: MutableState<String>,
    svcTitles: SnapshotStateList<String>, svcTexts: SnapshotStateList<String>, loginMode: MutableState<String>,
    appearance: MutableState<String>, accent2: MutableState<String>, ssidLabel: MutableState<String>,
    plansTitle: MutableState<String>, lang: MutableState<String>,
): PortalStudio.Brand = PortalStudio.Brand(
    prices, slides.toList(), name.value, tagline.value, welcome.value, accent.value, whatsapp.value, phone.value,
    address.value, samePassword.value, showPrices.value, hiddenPlans.toList(), badges.toMap(), logoSvg.value,
    showTrial.value, cover.value, promoTitle.value, promoText.value, svcTitles.toList(), svcTexts.toList(),
    loginMode.value, appearance.value, accent2.value, ssidLabel.value, plansTitle.value, lang.value,
)

/**
 * Points every hotspot profile that serves the studio's folder back at the folder it had before
 * the install (RouterOS' "hotspot" when none was recorded), and forgets the installed portal.
 */
internal suspend fun restorePortal(repository: RouterRepository): Result<Unit> = runCatching {
    // Without an active router, the runCatching block fails with this translated message before
    // anything is read or written.
    val routerId = repository.activeRouterId.value ?: error(Strings.tr("Aucun routeur actif", "No active router"))
    // The map goes from a profile name to the folder that profile used before the install. With no
    // recorded studio portal it is empty, so every matching profile falls back to "hotspot".
    val before = repository.installedStudioPortal()?.previousDirectories.orEmpty()
    // Only profiles whose html-directory is still PORTAL_DIR are rewritten, so a profile already
    // pointed elsewhere keeps its folder. A failed table read throws and ends the restore with
    // nothing changed.
    repository.listTable("/ip/hotspot/profile").getOrThrow()
        .filter { it["html-directory"] == PORTAL_DIR }
        .forEach { row ->
            val dir = before[row["name"]]?.takeIf { it.isNotBlank() } ?: "hotspot"
            // Each write throws on failure and stops the loop. Profiles handled earlier stay
            // restored, later ones keep PORTAL_DIR, and the record below is not cleared.
            repository.setRow("/ip/hotspot/profile", row[".id"].orEmpty(), mapOf("html-directory" to dir)).getOrThrow()
        }
    // The installed-portal record is forgotten only after every profile write succeeded, because
    // any earlier throw skips this line.
    repository.prefs.setStudioPortal(routerId, null)
}

/**
 * The opt-in covers Res.readBytes, used by the install button. Each editor field is its own
 * remembered state, seeded once from the installed brand or a default one. One effect loads router
 * data, another keeps the preview in step, and the install rebuilds the brand from these same
 * states.
 */
@OptIn(ExperimentalResourceApi::class)
@Composable
fun PortalStudioScreen() {
    val repo = koinInject<RouterRepository>()
    val planRepo = koinInject<PlanRepository>()
    // This scope lives as long as the screen stays composed. The install coroutine is launched in
    // it, so leaving the screen cancels an install that is still running.
    val scope = rememberCoroutineScope()
    // The editor starts from the portal installed on this router, if any.
    val start = remember { repo.installedStudioPortal() }
    // With nothing installed, the editor starts from a default Brand in the current interface
    // language. Every state below copies its value from b only on first composition, because each
    // one is wrapped in remember.
    val b = start?.brand ?: PortalStudio.Brand(lang = UiLanguage.currentLang)
    // A non-null value shows the restore button. It holds the portal found at first composition
    // and is read again after a successful install.
    val installed = remember { mutableStateOf(start) }
    val themeId = remember { mutableStateOf(start?.themeId ?: PortalStudio.themes.first().id) }
    // Starts with the prices saved in the brand and is replaced by the router's priced plans once
    // the live read succeeds.
    val prices = remember { mutableStateOf(b.prices) }
    val slides = remember { b.slides.toMutableStateList() }
    val name = remember { mutableStateOf(b.name) }
    val tagline = remember { mutableStateOf(b.tagline) }
    val welcome = remember { mutableStateOf(b.welcome) }
    val accent = remember { mutableStateOf(b.accent) }
    val whatsapp = remember { mutableStateOf(b.whatsapp) }
    val phone = remember { mutableStateOf(b.phone) }
    val address = remember { mutableStateOf(b.address) }
    val samePassword = remember { mutableStateOf(b.samePassword) }
    val showPrices = remember { mutableStateOf(b.showPrices) }
    val hiddenPlans = remember { b.hiddenPlans.toMutableStateList() }
    val badges = remember { mutableStateMapOf<String, String>().apply { putAll(b.badges) } }
    val logoSvg = remember { mutableStateOf(b.logoSvg) }
    val showTrial = remember { mutableStateOf(b.showTrial) }
    val cover = remember { mutableStateOf(b.cover) }
    val promoTitle = remember { mutableStateOf(b.promoTitle) }
    val promoText = remember { mutableStateOf(b.promoText) }
    // There are always exactly four service slots: the saved titles are padded with blanks, then
    // cut to four. Two saved titles give two filled and two empty slots, and six keep only the
    // first four.
    val svcTitles = remember { (b.svcTitles + List(4) { "" }).take(4).toMutableStateList() }
    // The same padding to four slots applies to the texts, so a title and its text share the same
    // index.
    val svcTexts = remember { (b.svcTexts + List(4) { "" }).take(4).toMutableStateList() }
    val loginMode = remember { mutableStateOf(b.loginMode) }
    val appearance = remember { mutableStateOf(b.appearance) }
    val accent2 = remember { mutableStateOf(b.accent2) }
    val ssidLabel = remember { mutableStateOf(b.ssidLabel) }
    val plansTitle = remember { mutableStateOf(b.plansTitle) }
    val lang = remember { mutableStateOf(b.lang) }
    val page = remember { mutableStateOf(PortalStudio.pages.first()) }
    // The preview stays empty until the first build from the collector below finishes.
    val html = remember { mutableStateOf("") }
    val installing = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf(0f) }
    val restoreProgress = remember { mutableStateOf<Float?>(null) }
    // installResult writes the label of the current step here, and InstallProgressCard shows it.
    // The restore button gets the same state.
    val stage = remember { mutableStateOf("") }
    // The Boolean picks the success or error colour of the line under the buttons, and null hides
    // that line.
    val message = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // While true, the restore confirmation dialog is shown.
    val confirmRestore = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. The portal name, the SSID label and the plan
    // read happen one after another; if the plan read fails, prices keep their saved values.
    LaunchedEffect(Unit) {
        loadDefaultPortalName(repo, name)
        loadSsidLabel(start, ssidLabel, repo)
        // The prices are the router's plans that have one, shown under the plan's name.
        planRepo.listPlansLive().onSuccess { plans ->
            prices.value = plans.filter { it.price > 0 }
                .map { PortalStudio.Price(it.name, it.price, it.currency, it.effectiveValidity()) }
        }
    }
    // Every edit rebuilds the preview once the edits pause; a newer edit cancels the running build.
    LaunchedEffect(Unit) {
        // snapshotFlow runs this block again whenever a state it read changes. brand() reads every
        // editor field, so any edit, a theme change or a page change yields a new Triple, and it
        // is emitted only if it differs from the previous one.
        snapshotFlow {
            Triple(themeId.value, page.value, brand(prices.value, slides, name, tagline, welcome, accent, whatsapp, phone,
                address, samePassword, showPrices, hiddenPlans, badges, logoSvg, showTrial, cover, promoTitle, promoText,
                svcTitles, svcTexts, loginMode, appearance, accent2, ssidLabel, plansTitle, lang))
        }.collectLatest {
            // The emitted Triple itself is not used: refreshPreviewHtml reads the states again and
            // writes its result into html.
            refreshPreviewHtml(themeId, prices.value, slides, name, tagline, welcome, accent, whatsapp, phone, address,
                samePassword, showPrices, hiddenPlans, badges, logoSvg, showTrial, cover, promoTitle, promoText,
                svcTitles, svcTexts, loginMode, appearance, accent2, ssidLabel, plansTitle, lang, page, html)
        }
    }

    // The column scrolls vertically because the form, the fixed-height preview and the buttons
    // together can be taller than the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.Screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.Md),
    ) {
        JpScreenHeader(
            title = Strings.tr("Studio du portail", "Portal studio"),
            subtitle = Strings.tr("Votre page de connexion, avec vos tarifs", "Your login page, with your prices"),
        )
        // Selecting a chip changes themeId, which the snapshotFlow above picks up to rebuild the
        // preview with the new theme.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.Sm)) {
            PortalStudio.themes.forEach { t ->
                FilterChip(selected = themeId.value == t.id, onClick = { themeId.value = t.id }, label = { Text(t.name) })
            }
        }
        // Input beyond 40 characters is dropped, so pasting 50 characters keeps the first 40.
        OutlinedTextField(name.value, { name.value = it.take(40) }, Modifier.fillMaxWidth(),
            label = { Text(Strings.tr("Nom affiché", "Display name")) }, singleLine = true)
        // The tagline is cut at 80 characters in the same way.
        OutlinedTextField(tagline.value, { tagline.value = it.take(80) }, Modifier.fillMaxWidth(),
            label = { Text(Strings.tr("Slogan", "Tagline")) }, singleLine = true)
        PortalStudioOptions(prices.value, showPrices, showTrial, samePassword)
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.Xs)) {
            // Any page id other than "status" or "advert" is labelled as the login page.
            PortalStudio.pages.forEach { p ->
                val label = when (p) {
                    "status" -> Strings.tr("Statut", "Status")
                    "advert" -> Strings.tr("Publicité", "Advert")
                    else -> Strings.tr("Connexion", "Login")
                }
                // Switching the page changes only which page the preview shows, through the
                // snapshotFlow collector.
                FilterChip(selected = page.value == p, onClick = { page.value = p }, label = { Text(label) })
            }
        }
        // The fixed height keeps the web preview bounded inside the vertically scrolling column.
        JpCard { HtmlView(html.value, Modifier.fillMaxWidth().height(460.dp)) }
        // The progress card is shown only while an install runs.
        AnimatedVisibility(installing.value) { InstallProgressCard(stage, progress) }
        // The button is disabled while installing, so a second install cannot start on top of a
        // running one.
        JpPrimaryButton(
            text = Strings.tr("Installer sur le routeur", "Install on the router"),
            enabled = !installing.value,
            onClick = {
                installing.value = true
                message.value = null
                scope.launch {
                    // md5.js comes from the app's bundled resources. If that read fails, empty
                    // text is passed on and the install still goes ahead.
                    val md5 = runCatching { Res.readBytes("files/portal/md5.js").decodeToString() }.getOrDefault("")
                    // installResult gets the same states as the preview and reports its progress
                    // through progress and stage as it goes.
                    val r = installResult(repo, md5, themeId, prices.value, slides, name, tagline, welcome, accent,
                        whatsapp, phone, address, samePassword, showPrices, hiddenPlans, badges, logoSvg, showTrial,
                        cover, promoTitle, promoText, svcTitles, svcTexts, loginMode, appearance, accent2, ssidLabel,
                        plansTitle, lang, progress, stage)
                    // installing is cleared before the result is looked at, so both buttons come
                    // back whether the install succeeded or failed.
                    installing.value = false
                    r.onSuccess {
                        // The record is read again after success so that the restore button
                        // appears and refers to the portal just installed.
                        installed.value = repo.installedStudioPortal()
                        message.value = true to Strings.tr("Portail installé sur le routeur.", "Portal installed on the router.")
                    }.onFailure { message.value = false to (it.message ?: "Échec") }
                }
            },
        )
        // The restore button exists only while a studio portal is recorded for this router, and it
        // is disabled during an install.
        if (installed.value != null) {
            OutlinedButton(onClick = { confirmRestore.value = true }, enabled = !installing.value, modifier = Modifier.fillMaxWidth()) {
                Text(Strings.tr("Restaurer le portail d'origine", "Restore the original portal"))
            }
        }
        // The message pair is destructured into its success flag, which picks the colour, and the
        // text to show.
        message.value?.let { (ok, text) -> Text(text, color = if (ok) ObteLinColors.Success else MaterialTheme.colorScheme.error) }
    }
    // The dialog lives outside the scrolling column. Its confirm button is
    // RestorePortalButtonContent, which receives the shared states.
    if (confirmRestore.value) {
        AlertDialog(
            onDismissRequest = { confirmRestore.value = false },
            title = { Text(Strings.tr("Restaurer le portail d'origine ?", "Restore the original portal?")) },
            text = { Text(Strings.tr("Le hotspot reprend les pages qu'il avait avant le studio.", "The hotspot goes back to the pages it had before the studio.")) },
            confirmButton = { RestorePortalButtonContent(scope, repo, installed, confirmRestore, installing, restoreProgress, stage, message) },
            dismissButton = { TextButton(onClick = { confirmRestore.value = false }) { Text(Strings.tr("Annuler", "Cancel")) } },
        )
    }
}
