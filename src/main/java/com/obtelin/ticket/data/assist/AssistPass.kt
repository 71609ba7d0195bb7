package com.obtelin.ticket.data.assist

/** Résultat d'une ouverture d'accès : le compte et le mot de passe. */
data class AssistPass(val user: String, val password: String, val role: AssistRole, val minutes: Int, val closesAt: String) {
    /** What the screen reports once the access is open. */
    val message: String get() = "accès $user ouvert jusqu'à $closesAt (heure du routeur)"
}
