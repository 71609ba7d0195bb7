package com.obtelin.ticket.data.repository

/** Politique quand un utilisateur est déjà consommé mais sans date d'expiration. */
enum class UsedWithoutExpiryPolicy {
    /** Expiration fixée à maintenant plus la durée de validité. */
    NOW_PLUS_VALIDITY,
    /** Expiration immédiate. */
    EXPIRE_NOW,
}
