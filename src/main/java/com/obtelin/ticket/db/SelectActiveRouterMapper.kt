/*
 * Turns one selected router row into a RouterEntity. The typed invoke takes 23 values in column
 * order; the untyped vararg invoke checks the count, casts each slot and forwards to the typed
 * one. The object keeps no state, so one instance serves every call.
 */
package com.obtelin.ticket.db

import kotlin.jvm.functions.FunctionN

internal object SelectActiveRouterMapper : FunctionN<Any?> {
  /**
   * Reports 23 so that callers going through FunctionN know how many arguments the vararg invoke
   * expects.
   */
  override val arity: Int
    get() = 23

  public operator fun invoke(
    id: String,
    name: String,
    host: String,
    port: Long,
    username: String,
    password: String,
    timeout: Long,
    retries: Long,
    remoteHost: String,
    remote_port: Long,
    remote_timeout: Long,
    remote_retries: Long,
    cloud_port: Long,
    cloudDnsName: String,
    cloud_timeout: Long,
    cloud_retries: Long,
    direct_port: Long,
    direct_timeout: Long,
    identityName: String,
    boardName: String,
    serialNumber: String,
    systemId: String,
    directPublicHost: String,
  ): RouterEntity = RouterEntity(
    id,
    name,
    host,
    port,
    username,
    password,
    timeout,
    retries,
    remoteHost,
    remote_port,
    remote_timeout,
    remote_retries,
    cloud_port,
    cloudDnsName,
    cloud_timeout,
    cloud_retries,
    direct_port,
    direct_timeout,
    identityName,
    boardName,
    serialNumber,
    systemId,
    directPublicHost
  )

  override operator fun invoke(vararg args: Any?): RouterEntity {
    // Any other count fails here with IllegalArgumentException before any cast runs.
    require(args.size == 23) { "Expected 23 arguments" }
    // Numeric slots accept any boxed Number and widen it with toLong, so an Int 8728 becomes
    // 8728L. A null or wrongly typed slot throws at its cast.
    return invoke(
      args[0] as String,
      args[1] as String,
      args[2] as String,
      (args[3] as Number).toLong(),
      args[4] as String,
      args[5] as String,
      (args[6] as Number).toLong(),
      (args[7] as Number).toLong(),
      args[8] as String,
      (args[9] as Number).toLong(),
      (args[10] as Number).toLong(),
      (args[11] as Number).toLong(),
      (args[12] as Number).toLong(),
      args[13] as String,
      (args[14] as Number).toLong(),
      (args[15] as Number).toLong(),
      (args[16] as Number).toLong(),
      (args[17] as Number).toLong(),
      args[18] as String,
      args[19] as String,
      args[20] as String,
      args[21] as String,
      args[22] as String
    )
  }
}
