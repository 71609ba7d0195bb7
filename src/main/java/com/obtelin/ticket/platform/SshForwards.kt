/*
 * Holds two shared string-keyed maps, sessions and ports, with no locking around access.
 */
package com.obtelin.ticket.platform

import com.jcraft.jsch.Session

/**
 * Registre interne des sessions SSH et ports de forward.
 */
internal object SshForwards {
    val sessions = mutableMapOf<String, Session>()
    val ports = mutableMapOf<String, Int>()
}
