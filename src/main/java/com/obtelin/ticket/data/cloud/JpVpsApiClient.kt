/*
 * Matches a VpsHttpException with status 404 and exactly "Route introuvable".
 */
package com.obtelin.ticket.data.cloud

fun Throwable.isMissingVpsIdentityEndpoint(): Boolean =
    this is VpsHttpException && statusCode == 404 && message == "Route introuvable"
