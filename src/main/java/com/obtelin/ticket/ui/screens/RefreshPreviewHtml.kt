/*
 * Regenerates the portal preview markup from the editor's Compose state holders, running the
 * string build off the calling thread and publishing the result through one state value.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obtelin.ticket.data.portal.PortalStudio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Waits briefly, builds the preview HTML on a background dispatcher and stores it in html.
internal suspend fun refreshPreviewHtml(
    themeId: MutableState<String>,
    prices: List<PortalStudio.Price>,
    slides: SnapshotStateList<String>,
    name: MutableState<String>,
    tagline: MutableState<String>,
    welcome: MutableState<String>,
    accent: MutableState<String>,
    whatsapp: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    samePassword: MutableState<Boolean>,
    showPrices: MutableState<Boolean>,
    hiddenPlans: SnapshotStateList<String>,
    badges: SnapshotStateMap<String, String>,
    logoSvg: MutableState<String>,
    showTrial: MutableState<Boolean>,
    cover: MutableState<String>,
    promoTitle: MutableState<String>,
    promoText: MutableState<String>,
    svcTitles: SnapshotStateList<String>,
    svcTexts: SnapshotStateList<String>,
    loginMode: MutableState<String>,
    appearance: MutableState<String>,
    accent2: MutableState<String>,
    ssidLabel: MutableState<String>,
    plansTitle: MutableState<String>,
    lang: MutableState<String>,
    page: MutableState<String>,
    html: MutableState<String>
) {
    // If the coroutine is cancelled during this 180 ms pause, no build runs, so a caller that
    // cancels the previous call on each edit builds only once the edits pause.
    delay(180)
    // Default is meant for CPU-bound work, so the build does not block the caller's thread; the
    // result returns to the caller's context.
    val out = withContext(Dispatchers.Default) {
        // The holders themselves are passed, so their current values are read when the build runs;
        // html is left out of the inputs.
        previewPortal(
            themeId, prices, slides, name, tagline, welcome, accent, whatsapp,
            phone, address, samePassword, showPrices, hiddenPlans, badges,
            logoSvg, showTrial, cover, promoTitle, promoText,
            svcTitles, svcTexts, loginMode, appearance, accent2,
            ssidLabel, plansTitle, lang, page
        )
    }
    // If cancelled during the build, withContext throws and html keeps its previous markup.
    html.value = out
}
