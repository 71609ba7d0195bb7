/*
 * Lists the setup pages in order, each with a French label, an English label and an icon.
 */
package com.obtelin.ticket.ui.screens

// ───────────────────────────── Pages ─────────────────────────────
internal enum class Page(val fr: String, val en: String, val icon: String) {
    DIAG("Diagnostic", "Diagnosis", "🩺"),
    WAN("Internet", "Internet", "🌐"),
    BRIDGE("Pont & ports", "Bridge & ports", "🔌"),
    ZONE("Wi-Fi & zone", "Wi-Fi & zone", "📶"),
    SYSTEM("Système", "System", "🛡"),
    REVIEW("Récapitulatif", "Review", "📋"),
    /**
     * RUN is declared last, so it has the highest ordinal.
     */
    RUN("Configuration", "Setup", "🚀"),
}
