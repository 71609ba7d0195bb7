/*
 * Maps each row of the all-routers query to a RouterEntity, using the same 23-column layout as
 * SelectActiveRouterMapper. Callers either pass typed values directly or pass an untyped array to
 * the vararg invoke, which checks its length, casts each position and forwards to the typed
 * invoke. No state is held.
 */
package com.obtelin.ticket.db

import kotlin.jvm.functions.FunctionN

internal object SelectAllRoutersMapper : FunctionN<Any?> {
  /**
   * This fixed arity of 23 must match both the typed parameter list and the length check below.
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
    // Rejects arrays of any other length with IllegalArgumentException, so the indexed reads below
    // never go out of bounds.
    require(args.size == 23) { "Expected 23 arguments" }
    // Strings are cast directly, while numbers go through Number.toLong, so an Int or Long port
    // both become Long. A mismatched or null value throws at its cast.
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
