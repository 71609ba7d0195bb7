/*
 * The portal studio: themes, the brand that the studio editor folds its fields into, and the
 * hotspot pages made from them. preview gives one page as the phone shows it (the router's
 * $(...) values filled with examples); files gives every page the router serves, with its
 * $(...) values and the CHAP login script md5.js. Installed is what the repository records once
 * the pages are on the router.
 */
package com.obtelin.ticket.data.portal

import kotlinx.serialization.Serializable

/**
 * Holds no state: every call builds its pages again from the theme id and brand it is given.
 */
object PortalStudio {

    /** A plan offered on the portal: its name (the hotspot profile), price and validity. */
    @Serializable
    data class Price(val name: String, val amount: Double, val currency: String, val validity: String = "")

    /**
     * Colours are hex strings; render treats a theme whose background starts with "#0" as a dark
     * theme.
     */
    data class Theme(val id: String, val name: String, val defaultAccent: String, val background: String, val text: String)

    /** Everything the editor sets, as brand() folds it. */
    @Serializable
    data class Brand(
        val prices: List<Price> = emptyList(), val slides: List<String> = emptyList(),
        val name: String = "", val tagline: String = "", val welcome: String = "",
        val accent: String = "", val whatsapp: String = "", val phone: String = "", val address: String = "",
        val samePassword: Boolean = true, val showPrices: Boolean = true, val hiddenPlans: List<String> = emptyList(),
        val badges: Map<String, String> = emptyMap(), val logoSvg: String = "", val showTrial: Boolean = false,
        val cover: String = "", val promoTitle: String = "", val promoText: String = "",
        val svcTitles: List<String> = emptyList(), val svcTexts: List<String> = emptyList(),
        val loginMode: String = "voucher", val appearance: String = "auto", val accent2: String = "",
        val ssidLabel: String = "", val plansTitle: String = "", val lang: String = "fr",
    )

    /** A studio portal on the router: its theme, its brand, and each hotspot profile's folder before it. */
    @Serializable
    data class Installed(val themeId: String, val brand: Brand, val previousDirectories: Map<String, String> = emptyMap())

    /**
     * Order matters, because theme() falls back to the first entry for an unknown id.
     */
    val themes = listOf(
        Theme("aurora", "Aurora", "#7C3AED", "#0F172A", "#F8FAFC"),
        Theme("lagoon", "Lagon", "#0EA5E9", "#F0F9FF", "#0F172A"),
        Theme("savane", "Savane", "#EA580C", "#FFF7ED", "#1C1917"),
    )

    /** The theme of [id]; an unknown id gives the first. */
    fun theme(id: String): Theme = themes.firstOrNull { it.id == id } ?: themes.first()

    /** Example services (title, text) shown in the editor's empty service fields. */
    fun defaultHotspotServices(lang: String): List<Pair<String, String>> = if (lang == "en") listOf(
        "Fast Wi-Fi" to "Browse and stream without waiting",
        "Drinks" to "Order at the counter",
        "Charging" to "Plugs free for customers",
        "Support" to "Ask the staff for a code",
    ) else listOf(
        "Wi-Fi rapide" to "Naviguez et regardez sans attendre",
        "Boissons" to "Commandez au comptoir",
        "Recharge" to "Prises libres pour les clients",
        "Assistance" to "Demandez un code au personnel",
    )

    /** The studio's pages: the login page, the session status and the advert. */
    val pages = listOf("login", "status", "advert")

    /** One page as the phone shows it, the router's values filled with examples. */
    fun preview(themeId: String, brand: Brand, page: String): String = render(themeId, brand, page, preview = true)

    /** Every file the router serves, by path in the portal folder. */
    fun files(themeId: String, brand: Brand, md5: String): Map<String, String> = linkedMapOf(
        "login.html" to render(themeId, brand, "login", preview = false),
        "alogin.html" to redirect("$(link-status)"),
        "status.html" to render(themeId, brand, "status", preview = false),
        "logout.html" to redirect("$(link-login)"),
        "radvert.html" to render(themeId, brand, "advert", preview = false),
        "redirect.html" to redirect("$(link-redirect)"),
        "md5.js" to md5,
    )

    /**
     * Builds a page that jumps at once to the given router link through a zero-delay meta refresh;
     * files() uses it for alogin, logout and redirect.
     */
    private fun redirect(to: String) =
        "<html><head><meta http-equiv=\"refresh\" content=\"0; url=$to\"></head><body></body></html>"

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again;
     * for example "<b>" becomes "&lt;b&gt;".
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Builds the page body for the chosen page, adds the contact footer and the login script, then
     * wraps everything in a document whose inline style carries the colours.
     */
    private fun render(themeId: String, b: Brand, page: String, preview: Boolean): String {
        val t = theme(themeId)
        // Any language other than "en" gets the French texts.
        val en = b.lang == "en"
        fun tr(fr: String, e: String) = if (en) e else fr
        // A router value: $(name) on the router, an example in the preview.
        fun v(name: String, example: String) = if (preview) example else "$($name)"
        // On the router the body is wrapped in a router conditional; the preview always shows the
        // body.
        fun cond(test: String, body: String) = if (preview) body else "$(if $test)$body$(endif)"
        // A blank accent takes the theme's default accent.
        val accent = b.accent.ifBlank { t.defaultAccent }
        // The page is dark when the appearance is "dark", or when it is not "light" and the theme
        // is dark; with "auto", Aurora comes out dark and Lagon light.
        val dark = b.appearance == "dark" || (b.appearance != "light" && t.background.startsWith("#0"))
        val themeDark = t.background.startsWith("#0")
        // When "light" is forced on a dark theme, the theme's colours swap: Aurora then gets
        // background "#F8FAFC" and text "#0F172A". Otherwise a light page keeps the theme's own
        // pair.
        val bg = if (dark) "#0F172A" else if (themeDark) t.text else t.background
        val fg = if (dark) "#F8FAFC" else if (themeDark) t.background else t.text
        // The escaped name, or "Wi-Fi Zone" when it is blank, is used for both the heading and the
        // title.
        val name = esc(b.name.ifBlank { "Wi-Fi Zone" })
        val body = StringBuilder()
        body.append("<header>")
        // The logo goes in as SVG markup so that it draws as an image.
        if (b.logoSvg.isNotBlank()) body.append("<div class=\"logo\">${b.logoSvg}</div>")
        body.append("<h1>$name</h1>")
        if (b.tagline.isNotBlank()) body.append("<p>${esc(b.tagline)}</p>")
        if (b.ssidLabel.isNotBlank()) body.append("<p class=\"ssid\">Wi-Fi : ${esc(b.ssidLabel)}</p>")
        body.append("</header>")
        // The cover and each non-blank slide are base64 JPEG data, inlined as data URLs.
        if (b.cover.isNotBlank()) body.append("<div class=\"cover\" style=\"background-image:url(data:image/jpeg;base64,${b.cover})\"></div>")
        b.slides.filter { it.isNotBlank() }.forEach { body.append("<img class=\"slide\" src=\"data:image/jpeg;base64,$it\">") }
        // "status" and "advert" have their own sections; every other page value, "login" included,
        // renders the login page.
        when (page) {
            "status" -> body.append(
                "<section><h2>${tr("Vous êtes connecté", "You are connected")}</h2>" +
                    "<p>${tr("Code", "Code")} : ${v("username", "4821")}</p>" +
                    "<p>${tr("Durée", "Time")} : ${v("uptime", "12m")} · ${tr("Reste", "Left")} : ${v("session-time-left", "48m")}</p>" +
                    "<p>${v("bytes-in-nice", "24 MiB")} / ${v("bytes-out-nice", "3 MiB")}</p>" +
                    "<a class=\"btn\" href=\"${v("link-logout", "#")}\">${tr("Se déconnecter", "Log out")}</a></section>"
            )
            "advert" -> body.append(
                "<section><h2>${esc(b.promoTitle.ifBlank { b.name })}</h2><p>${esc(b.promoText)}</p>" +
                    "<a class=\"btn\" href=\"${v("link-orig", "#")}\">${tr("Continuer", "Continue")}</a></section>"
            )
            else -> {
                // The welcome line and the promo block appear only when their fields are filled
                // in.
                if (b.welcome.isNotBlank()) body.append("<p class=\"welcome\">${esc(b.welcome)}</p>")
                if (b.promoTitle.isNotBlank()) body.append("<section class=\"promo\"><h2>${esc(b.promoTitle)}</h2><p>${esc(b.promoText)}</p></section>")
                // The router's error line; the preview has none to show.
                if (!preview) body.append("$(if error)<div class=\"alert\">$(error)</div>$(endif)")
                // The "userpass" mode labels the field as a username; every other mode labels it
                // as a voucher code.
                val userLabel = if (b.loginMode == "userpass") tr("Identifiant", "Username") else tr("Code du ticket", "Voucher code")
                // The form posts to the router's login-only link and runs doLogin first. dst
                // carries the page the user first asked for. With samePassword the password field
                // is hidden and left empty, so doLogin fills it with the username.
                body.append(
                    "<form name=\"login\" action=\"${v("link-login-only", "#")}\" method=\"post\" onsubmit=\"return doLogin()\">" +
                        "<input type=\"hidden\" name=\"dst\" value=\"${v("link-orig", "")}\">" +
                        "<input type=\"hidden\" name=\"popup\" value=\"true\">" +
                        "<input name=\"username\" type=\"text\" placeholder=\"$userLabel\" autocomplete=\"off\" required>" +
                        (if (b.samePassword) "<input name=\"password\" type=\"hidden\">"
                        else "<input name=\"password\" type=\"password\" placeholder=\"${tr("Mot de passe", "Password")}\">") +
                        "<button type=\"submit\">${tr("Se connecter", "Log in")}</button></form>"
                )
                // On the router the trial link shows only when the router reports trial as "yes".
                // It logs in as "T-" followed by the escaped MAC address and returns to the
                // original page.
                if (b.showTrial) body.append(cond("trial == 'yes'",
                    "<a class=\"btn ghost\" href=\"${v("link-login-only", "#")}?dst=${v("link-orig-esc", "")}&amp;username=T-${v("mac-esc", "")}\">${tr("Essai gratuit", "Free trial")}</a>"))
                // Plans are hidden by matching their name against hiddenPlans.
                val shown = b.prices.filter { it.name !in b.hiddenPlans }
                // The plans section appears only when showPrices is set and at least one plan is
                // still shown.
                if (b.showPrices && shown.isNotEmpty()) {
                    body.append("<section class=\"plans\"><h2>${esc(b.plansTitle.ifBlank { tr("Nos forfaits", "Our plans") })}</h2>")
                    shown.forEach { p ->
                        val amount = if (p.amount % 1.0 == 0.0) p.amount.toLong().toString() else p.amount.toString()
                        body.append("<div class=\"plan\"><b>${esc(p.name)}</b>")
                        // A badge is looked up by plan name; a blank badge adds nothing.
                        b.badges[p.name]?.takeIf { it.isNotBlank() }?.let { body.append(" <span class=\"badge\">${esc(it)}</span>") }
                        if (p.validity.isNotBlank()) body.append(" <small>${esc(p.validity)}</small>")
                        body.append("<span class=\"price\">$amount ${esc(p.currency)}</span></div>")
                    }
                    body.append("</section>")
                }
                // Only services with a non-blank title are shown. Each text is taken at the same
                // index, and a missing text shows as empty.
                val services = b.svcTitles.indices.filter { b.svcTitles[it].isNotBlank() }
                if (services.isNotEmpty()) {
                    body.append("<section class=\"services\">")
                    services.forEach { i -> body.append("<div><b>${esc(b.svcTitles[i])}</b> ${esc(b.svcTexts.getOrElse(i) { "" })}</div>") }
                    body.append("</section>")
                }
            }
        }
        // The WhatsApp link keeps only the digits, so "+1 234" links to wa.me/1234 while the label
        // shows the number as typed.
        val contact = listOfNotNull(
            b.whatsapp.takeIf { it.isNotBlank() }?.let { "<a href=\"https://wa.me/${it.filter(Char::isDigit)}\">WhatsApp ${esc(it)}</a>" },
            b.phone.takeIf { it.isNotBlank() }?.let { "<a href=\"tel:${esc(it)}\">${esc(it)}</a>" },
            b.address.takeIf { it.isNotBlank() }?.let { esc(it) },
        )
        // The footer appears only when there is at least one contact, with the contacts joined by
        // " · ".
        if (contact.isNotEmpty()) body.append("<footer>${contact.joinToString(" · ")}</footer>")
        // The second accent falls back to the main accent.
        val accent2 = b.accent2.ifBlank { accent }
        // Only the login page served by the router gets the script. doLogin copies the username
        // into an empty password. When the router supplies a CHAP id and md5.js has defined
        // hexMD5, it replaces the password with hexMD5(id + password + challenge) before the form
        // is sent.
        val script = if (preview || page != "login") "" else "<script src=\"/md5.js\"></script><script>" +
            "function doLogin(){var f=document.login;if(f.password.value==\"\")f.password.value=f.username.value;" +
            "var id='$(chap-id)',ch='$(chap-challenge)';if(id&&typeof hexMD5==\"function\")f.password.value=hexMD5(id+f.password.value+ch);return true;}</script>"
        // The html lang attribute is taken from the brand's lang as given, and all colours are
        // written into the inline style.
        return "<!DOCTYPE html><html lang=\"${b.lang}\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>$name</title><style>" +
            "body{margin:0;padding:20px;font-family:sans-serif;background:$bg;color:$fg}" +
            "h1,h2{color:$accent}.btn,button{display:block;margin:8px 0;padding:12px;border:0;border-radius:12px;background:$accent;color:#fff;text-align:center;text-decoration:none;width:100%}" +
            ".ghost{background:transparent;color:$accent;border:1px solid $accent}input{width:100%;padding:12px;margin:6px 0;border-radius:12px;border:1px solid $accent2}" +
            ".plan{display:flex;gap:8px;padding:8px 0;border-bottom:1px solid $accent2}.price{margin-left:auto;font-weight:bold}.badge{background:$accent2;color:#fff;border-radius:8px;padding:0 6px}" +
            ".cover{height:140px;border-radius:16px;background-size:cover}.slide{width:100%;border-radius:16px}" +
            "</style></head><body>$body$script</body></html>"
    }
}
