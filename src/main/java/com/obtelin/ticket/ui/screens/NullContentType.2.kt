package com.obtelin.ticket.ui.screens

/** Type de contenu par défaut de `items` : aucun. */
val NullContentType: (Any?) -> Any? = { null }
