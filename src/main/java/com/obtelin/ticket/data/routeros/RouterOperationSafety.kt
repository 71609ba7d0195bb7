package com.obtelin.ticket.data.routeros

/**
 * Une operation reste rejouable tant que seules des commandes `/print` ont ete
 * envoyees ; toute autre commande la marque comme non rejouable.
 */
class RouterOperationSafety {
    var retrySafe: Boolean = true
        private set

    fun begin() {
        retrySafe = true
    }

    fun sending(command: String) {
        if (!command.endsWith("/print")) retrySafe = false
    }
}
