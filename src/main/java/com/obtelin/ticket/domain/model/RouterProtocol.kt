/*
 * Enumerates four router access protocols, serialized by constant name.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class RouterProtocol { API, SSH, WINBOX, WEBFIG }
