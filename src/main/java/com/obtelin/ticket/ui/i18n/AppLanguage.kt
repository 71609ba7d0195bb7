package com.obtelin.ticket.ui.i18n

/** Langues de l'application. */
enum class AppLanguage { FR, EN, SW }
