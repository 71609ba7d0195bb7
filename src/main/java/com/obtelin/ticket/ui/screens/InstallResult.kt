/*
 * Starts a studio portal install on the router. It folds the editor's many state holders into one
 * brand value through brand, then passes the theme id, that brand and md5 to the repository.
 * Progress reports from the install are written into the progress and stage states, which
 * InstallProgressContent displays while the call suspends.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obtelin.ticket.data.portal.PortalStudio
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.installStudioPortal

/**
 * Reads themeId.value once, when the call starts, and returns the repository's Result unchanged,
 * so the caller handles any failure. Each progress report sets progress to v first and then stage
 * to s.
 */
internal suspend fun installResult(
    repository: RouterRepository,
    md5: String,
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
    progress: MutableState<Float>,
    stage: MutableState<String>
): Result<Unit> =
    repository.installStudioPortal(
        themeId.value,
        brand(
            prices, slides, name, tagline, welcome, accent, whatsapp, phone, address,
            samePassword, showPrices, hiddenPlans, badges, logoSvg, showTrial, cover,
            promoTitle, promoText, svcTitles, svcTexts, loginMode, appearance, accent2,
            ssidLabel, plansTitle, lang
        ),
        md5
    ) { v, s -> progress.value = v; stage.value = s }
