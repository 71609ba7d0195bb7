/*
 * Builds a click handler that saves a blocked binding for a seen device, keyed by its MAC and
 * commented with its name. saveRule does the work and gets every shared screen state it may
 * update.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.hotspot.IpBindingRules
import com.obtelin.ticket.data.repository.RouterRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Nothing runs until the returned lambda is invoked, and each invocation builds a fresh Draft, so
 * repeated taps each call saveRule again.
 */
fun blockDeviceAction(
    device: SeenDevice,
    scope: CoroutineScope,
    message: MutableState<Pair<Boolean, String>?>,
    repo: RouterRepository,
    editing: MutableState<Pair<String?, IpBindingRules.Draft>?>,
    loading: MutableState<Boolean>,
    rows: MutableState<List<Map<String, String>>>,
    seen: MutableState<List<SeenDevice>>,
    servers: MutableState<List<String>>,
): () -> Unit = {
    saveRule(
        scope, message, repo, editing, loading, rows, seen, servers,
        null, IpBindingRules.Draft(
            mac = device.mac, type = IpBindingRules.Type.BLOCKED,
            comment = device.name
        )
    )
}
