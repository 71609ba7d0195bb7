/*
 * Builds a preview string for the portal editor from its current state: most fields go through
 * brand, and the result is passed to PortalStudio.preview with the chosen theme and page.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obtelin.ticket.data.portal.PortalStudio

/**
 * Values are read once, at call time, so the returned string is a snapshot that must be rebuilt
 * after further edits. themeId and page are unwrapped here, and every other holder is passed to
 * brand by position. Adding or reordering a field means keeping this argument list in step with
 * brand's parameters.
 */
fun previewPortal(
    themeId: MutableState<String>, prices: List<PortalStudio.Price>,
    slides: SnapshotStateList<String>, name: MutableState<String>, tagline: MutableState<String>,
    welcome: MutableState<String>, accent: MutableState<String>, whatsapp: MutableState<String>,
    phone: MutableState<String>, address: MutableState<String>, samePassword: MutableState<Boolean>,
    showPrices: MutableState<Boolean>, hiddenPlans: SnapshotStateList<String>,
    badges: SnapshotStateMap<String, String>, logoSvg: MutableState<String>,
    showTrial: MutableState<Boolean>, cover: MutableState<String>,
    promoTitle: MutableState<String>, promoText: MutableState<String>,
    svcTitles: SnapshotStateList<String>, svcTexts: SnapshotStateList<String>,
    loginMode: MutableState<String>, appearance: MutableState<String>,
    accent2: MutableState<String>, ssidLabel: MutableState<String>,
    plansTitle: MutableState<String>, lang: MutableState<String>,
    page: MutableState<String>
): String = PortalStudio.preview(themeId.value, brand(
    prices, slides, name, tagline, welcome, accent, whatsapp, phone, address, samePassword, showPrices,
    hiddenPlans, badges, logoSvg, showTrial, cover, promoTitle, promoText, svcTitles, svcTexts,
    loginMode, appearance, accent2, ssidLabel, plansTitle, lang
), page.value)
