package com.obtelin.ticket.ui.screens

/** Per-step status shown in the setup wizard. */
enum class WizStatus { Pending, Running, Done, Failed, Skipped }
