package com.obtelin.ticket.ui.components

/** État du tunnel distant d'un routeur. */
enum class TunnelState { CHECKING, UP, DOWN, NOT_CONFIGURED }
