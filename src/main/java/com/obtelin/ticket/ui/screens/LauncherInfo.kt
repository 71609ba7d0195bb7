package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.SystemResource

    /** What the launcher needs: the router status and the session count. */
    internal data class LauncherInfo(
        val res: SystemResource?,
        val sessions: Int,
    )
