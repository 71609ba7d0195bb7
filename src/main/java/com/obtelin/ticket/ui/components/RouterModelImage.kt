/*
 * Picks a picture for a router from its free-text board name and draws it. The name is lowercased
 * and reduced to letters and digits, then matched by substring against an ordered list of product
 * references to find a photo, and otherwise against family keywords to find a monochrome
 * pictogram. The result carries a hasPhoto flag that decides whether the composable tints the
 * image. The same flag is exposed on its own so callers can branch on the kind of picture without
 * drawing it.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.ui.theme.ObteLinColors
import zenrolia.composeapp.generated.resources.Res
import zenrolia.composeapp.generated.resources.ic_model_ap
import zenrolia.composeapp.generated.resources.ic_model_antenna
import zenrolia.composeapp.generated.resources.ic_model_cloud
import zenrolia.composeapp.generated.resources.ic_model_hex
import zenrolia.composeapp.generated.resources.ic_model_lte
import zenrolia.composeapp.generated.resources.ic_model_rack
import zenrolia.composeapp.generated.resources.ic_model_router
import zenrolia.composeapp.generated.resources.ic_model_switch
import zenrolia.composeapp.generated.resources.ic_router
import zenrolia.composeapp.generated.resources.mikrotik_cap
import zenrolia.composeapp.generated.resources.mikrotik_ccr
import zenrolia.composeapp.generated.resources.mikrotik_crs
import zenrolia.composeapp.generated.resources.mikrotik_hapax_lite
import zenrolia.composeapp.generated.resources.mikrotik_l009
import zenrolia.composeapp.generated.resources.mikrotik_ltap
import zenrolia.composeapp.generated.resources.mikrotik_rb4011
import zenrolia.composeapp.generated.resources.mikrotik_rb941_2nd_tc
import zenrolia.composeapp.generated.resources.mikrotik_rb951ui_2hnd
import org.jetbrains.compose.resources.painterResource

/**
 * Affiche la photo du modèle MikroTik si elle existe (mikrotik_*),
 * sinon un pictogramme de famille en repli (ic_model_* ou ic_router).
 */
private fun modelVisual(boardName: String?): ModelVisual {
    // On enlève espaces, tirets et underscores : "hex-941", "RB941"... contiennent tous "941"
    val n = (boardName ?: "").lowercase().filter { it.isLetterOrDigit() }
    /**
     * True if any needle occurs anywhere in the normalized name; needles must be lowercase letters
     * and digits, since n contains nothing else.
     */
    fun has(vararg s: String) = s.any { n.contains(it) }

    /**
     * A null name, or one made only of spaces and punctuation, filters down to an empty string and
     * gets the generic router icon without a photo.
     */
    if (n.isBlank()) return ModelVisual(Res.drawable.ic_router, false)

    // Photos (correspondance par référence dans le nom du produit)
    when {
        // First match wins, so branch order matters; bare digit needles match anywhere, e.g.
        // "RB941-2nD-TC" becomes "rb9412ndtc", which contains "941" and gets this photo.
        has("rb941", "941")                                 -> return ModelVisual(Res.drawable.mikrotik_rb941_2nd_tc, true)
        has("rb951", "951")                                 -> return ModelVisual(Res.drawable.mikrotik_rb951ui_2hnd, true)
        has("l009")                                         -> return ModelVisual(Res.drawable.mikrotik_l009, true)
        has("ltap")                                         -> return ModelVisual(Res.drawable.mikrotik_ltap, true)
        // Tested before the rb4011 branch, so a name containing both "ccr" and "4011" shows the
        // CCR photo.
        has("ccr")                                          -> return ModelVisual(Res.drawable.mikrotik_ccr, true)
        // The RB5009 has no photo of its own and reuses the RB4011 one.
        has("rb4011", "4011", "rb5009", "5009")             -> return ModelVisual(Res.drawable.mikrotik_rb4011, true)
        has("crs", "css")                                   -> return ModelVisual(Res.drawable.mikrotik_crs, true)
        has("l41")                                          -> return ModelVisual(Res.drawable.mikrotik_hapax_lite, true)
        // "cap" matches inside any longer word, e.g. "cAP ac" becomes "capac" and gets the cAP
        // photo.
        has("cap", "wsap")                                  -> return ModelVisual(Res.drawable.mikrotik_cap, true)
    }
    // Heuristique par famille -> pictogramme vectoriel proche
    return when {
        // Reached only when no photo matched; again the first family that matches wins, e.g. "CHR"
        // becomes "chr" and gets the cloud pictogram.
        has("chr", "x86", "cloudhosted") -> ModelVisual(Res.drawable.ic_model_cloud, false)
        has("chateau", "d53g", "s53ug", "lte", "atl", "lhgr") -> ModelVisual(Res.drawable.ic_model_lte, false)
        has("wap", "audience", "rbcap") -> ModelVisual(Res.drawable.ic_model_ap, false)
        has("hex", "rb750", "rb760", "e50ug", "rb260", "powerbox") -> ModelVisual(Res.drawable.ic_model_hex, false)
        has("lhg", "sxt", "disc", "sextant", "mant", "groove", "ldf", "dynadish", "qrt", "cube", "ldf") -> ModelVisual(Res.drawable.ic_model_antenna, false)
        has("crs", "css", "hex", "rb750", "rb760", "rb260", "rb2011", "rb3011") -> ModelVisual(Res.drawable.ic_model_switch, false)
        has("ccr", "rb1100", "rb1036", "rb1009", "rb1000") -> ModelVisual(Res.drawable.ic_model_rack, false)
        has("hap", "rb9", "rb4011", "rb5009", "chateau", "audience", "cap", "wap", "ltap", "wsap", "l009") -> ModelVisual(Res.drawable.ic_model_router, false)
        else -> ModelVisual(Res.drawable.ic_model_router, false)
    }
}

fun hasRouterModelPhoto(boardName: String?): Boolean = modelVisual(boardName).hasPhoto

@Composable
fun RouterModelImage(
    boardName: String?,
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    // Another name callers use for size.
    maxHeight: Dp? = null,
) {
    // The lookup is a few substring scans and runs again on every recomposition.
    val visual = modelVisual(boardName)
    Image(
        painter = painterResource(visual.res),
        contentDescription = boardName,
        modifier = modifier.size(maxHeight ?: size),
        contentScale = ContentScale.Fit,
        // Les pictogrammes sont monochromes -> on les teinte en cyan, les photos gardent leurs couleurs
        colorFilter = if (visual.hasPhoto) null else ColorFilter.tint(ObteLinColors.Cyan),
    )
}
