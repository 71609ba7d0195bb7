/*
 * Final result of a remote access setup: connected, or still waiting for the tunnel.
 */
package com.obtelin.ticket.data.repository

enum class RemoteAccessOutcome { Connected, AwaitingTunnel }
