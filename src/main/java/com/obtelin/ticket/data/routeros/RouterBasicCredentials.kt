package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials

/** Identifiants HTTP Basic du routeur [router]. */
internal suspend fun routerBasicCredentials(router: RouterConfig): BasicAuthCredentials =
    BasicAuthCredentials(router.username, router.password)
