package com.obtelin.ticket.ui.screens

/** Sélecteur de type de contenu d’appareil. Constante ⇒ pas d’allocation par rendu. Réf. stable. */
private val NetworkMapScreenNullContentTypeSelector: (Any?) -> Any? = { null }
