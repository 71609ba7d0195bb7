package com.obtelin.ticket.ui.screens

/** Types de contenu : constantes. Réf. stable. */
private val NetworkMapScreenNullContentTypeSelector: (Any?) -> Any? = { null }
