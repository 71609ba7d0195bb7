/*
 * Four named-account categories, each with a display label, icon and hint; the constant's name is
 * stored in profile comments and read back by name.
 */
package com.obtelin.ticket.data.accounts

/** Les quatre types de comptes nommés. */
enum class AccountKind(
    val label: String,
    val icon: String,
    val hint: String,
) {
    STAFF("Personnel", "", "Employés de l'entreprise : à vie, vitesse dédiée"),
    PARTNER("Partenaire", "", "Associé, fournisseur d'antenne ou d'équipement : à vie ou jusqu'à une date"),
    CLIENT("Client fidèle", "", "Abonné nommé avec son forfait, rechargeable"),
    GUEST("Invité", "", "Accès temporaire pour un visiteur"),
}
