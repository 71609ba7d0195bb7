/*
 * Loads the embedded captive-portal files from compose resources as text and fills their
 * double-brace placeholders with the business name, the language and a PortalPreset's tagline,
 * welcome text, emoji and colours. deployableFiles returns every deployable file keyed by its
 * relative path. renderPreview turns one page into a self-contained HTML string for local display.
 * Both use ObteLin when the business name is blank.
 */
package com.obtelin.ticket.ui.portal

import zenrolia.composeapp.generated.resources.Res
import org.jetbrains.compose.resources.ExperimentalResourceApi

/**
 * Texte brut des pages captives embarquées (composeResources/files/portal) +
 * injection de marque, partagé entre l'aperçu local et le déploiement.
 */
object PortalAssets {

    /** Identifiant de version du jeu de pages. */
    const val PORTAL_VERSION = "2026.12-voucher-userpass"

    /** Pages du portail captif disponibles en aperçu. */
    val pages = listOf("login.html", "status.html", "logout.html", "error.html", "alogin.html", "redirect.html")

    /** Fichiers à déployer (pages, script et feuille de style). */
    private val deployPaths = listOf(
        "login.html",      // portail
        "status.html",     // statut/session
        "logout.html",
        "error.html",
        "alogin.html",
        "rlogin.html",
        "redirect.html",
        "radvert.html",
        "md5.js",
        "css/style.css",   // CSS partagé du jeu de pages
    )

    @OptIn(ExperimentalResourceApi::class)
    private suspend fun readText(path: String): String =
        Res.readBytes("files/portal/$path").decodeToString()

    /**
     * Every occurrence of each placeholder is replaced, and text without placeholders passes
     * through as read.
     */
    private fun inject(raw: String, preset: PortalPreset, business: String, lang: String): String =
        raw.replace("{{LANG}}", lang)
            .replace("{{BUSINESS}}", business)
            .replace("{{TAGLINE}}", preset.tagline)
            .replace("{{WELCOME}}", preset.welcome)
            .replace("{{EMOJI}}", preset.emoji)
            .replace("{{PRIMARY}}", preset.primary)
            .replace("{{SECONDARY}}", preset.secondary)
            .replace("{{ACCENT}}", preset.accent)

    /**
     * Map `fichier → contenu injecté` pour tous les fichiers à déployer ; un fichier
     * illisible est ignoré. Les path `css/...` sont lus depuis `files/portal/css/`.
     */
    @OptIn(ExperimentalResourceApi::class)
    suspend fun deployableFiles(preset: PortalPreset, business: String, lang: String = "fr"): Map<String, String> {
        val name = business.ifBlank { "ObteLin" }
        // LinkedHashMap keeps entries in deployPaths order. A file whose read or injection fails
        // is skipped, so the map can hold fewer entries than deployPaths.
        val out = LinkedHashMap<String, String>()
        for (f in deployPaths) {
            runCatching { out[f] = inject(readText(f), preset, name, lang) }
        }
        return out
    }

    /**
     * Aperçu local d'une page : HTML injecté + CSS inliné (`<link style.css>` → `<style>`
     * avec placeholders remplacés), md5.js retiré, expressions `$(...)` et alertes vides supprimées.
     */
    @OptIn(ExperimentalResourceApi::class)
    suspend fun renderPreview(page: String, preset: PortalPreset, business: String, lang: String = "fr"): String {
        val name = business.ifBlank { "ObteLin" }
        // A page that cannot be read yields a small HTML message naming the page instead of
        // throwing.
        val html = runCatching { inject(readText(page), preset, name, lang) }
            .getOrElse { return "<html><body style='font-family:sans-serif;padding:24px'>$page introuvable</body></html>" }
        // A missing stylesheet leaves an empty style block rather than failing the preview.
        val css = runCatching { inject(readText("css/style.css"), preset, name, lang) }
            .getOrDefault("")
        var out = html.replace(Regex("""<link[^>]*css/style\.css[^>]*>"""), "<style>$css</style>")
        out = out.replace(Regex("""<script[^>]*src="/?md5\.js"[^>]*></script>"""), "")
        // The pattern stops at the first closing parenthesis, so $(a(b)) loses only $(a(b) and
        // keeps the final parenthesis.
        out = out.replace(Regex("""\$\([^)]*\)"""), "")
        // Only alert divs that are empty apart from whitespace are dropped; one with text stays.
        out = out.replace(Regex("""<div class="alert show"[^>]*>\s*</div>"""), "")
        return out
    }
}
