/*
 * Wraps a SQLDelight SqlDriver with typed reads and writes over six SQLite tables: routers, plans,
 * tickets, sales, session observations and archived vouchers. Every read comes in two forms. The
 * generic form pulls each column from the cursor by position and hands it to the caller's mapper,
 * and the short form passes in a mapper that builds the row class. Parameterless reads use the
 * library's Query factory, while reads with arguments use private inner Query subclasses that hold
 * the bound values and bind them again at each execution. Every write runs one statement through
 * driver.execute and then calls notifyQueries with the table it wrote, which makes any listening
 * Query on that table re-run.
 */
package com.obtelin.ticket.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, so callers can wrap several of these calls in transaction { } to have
 * them commit or roll back together. Notifications raised inside a transaction are delivered once
 * it commits. The driver passed in is the only state, and every query object and write below
 * shares it. Nothing is cached here, so each Query reads the database again whenever it is
 * executed.
 */
public class ObteLinDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads every router row sorted by name, mapping columns 0 to 22, in SELECT order, onto the
   * mapper's parameters. Flags such as useTls, isActive and useRemote arrive as Long because those
   * columns are read with getLong. Every getter is followed by !!, so a NULL in any router column
   * throws NullPointerException while that row is mapped. The array names RouterEntity as the
   * table whose notifications make a listening Query re-run.
   */
  public fun <T : Any> selectAllRouters(mapper: (
    id: String,
    name: String,
    host: String,
    port: Long,
    username: String,
    password: String,
    useTls: Long,
    isActive: Long,
    remoteHost: String,
    useRemote: Long,
    sshPort: Long,
    winboxPort: Long,
    webPort: Long,
    cloudDnsName: String,
    remoteApiPort: Long,
    remoteWinboxPort: Long,
    remoteSshPort: Long,
    remoteWebPort: Long,
    identityName: String,
    boardName: String,
    serialNumber: String,
    systemId: String,
    directPublicHost: String,
  ) -> T): Query<T> = Query(847719639, arrayOf("RouterEntity"), driver, "ObteLinDatabase.sq", "selectAllRouters", "SELECT RouterEntity.id, RouterEntity.name, RouterEntity.host, RouterEntity.port, RouterEntity.username, RouterEntity.password, RouterEntity.useTls, RouterEntity.isActive, RouterEntity.remoteHost, RouterEntity.useRemote, RouterEntity.sshPort, RouterEntity.winboxPort, RouterEntity.webPort, RouterEntity.cloudDnsName, RouterEntity.remoteApiPort, RouterEntity.remoteWinboxPort, RouterEntity.remoteSshPort, RouterEntity.remoteWebPort, RouterEntity.identityName, RouterEntity.boardName, RouterEntity.serialNumber, RouterEntity.systemId, RouterEntity.directPublicHost FROM RouterEntity ORDER BY name") { cursor ->
      mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)!!
    )
  }

  /**
   * Short form: a lambda feeds the 23 values straight into RouterEntity in the same order. A
   * change to the column list must therefore be made in the generic form's cursor reads, in this
   * lambda and in RouterEntity together.
   */
  public fun selectAllRouters(): Query<RouterEntity> = selectAllRouters { id, name, host, port,
      username, password, useTls, isActive, remoteHost, useRemote, sshPort, winboxPort, webPort,
      cloudDnsName, remoteApiPort, remoteWinboxPort, remoteSshPort, remoteWebPort, identityName,
      boardName, serialNumber, systemId, directPublicHost ->
    RouterEntity(
      id,
      name,
      host,
      port,
      username,
      password,
      useTls,
      isActive,
      remoteHost,
      useRemote,
      sshPort,
      winboxPort,
      webPort,
      cloudDnsName,
      remoteApiPort,
      remoteWinboxPort,
      remoteSshPort,
      remoteWebPort,
      identityName,
      boardName,
      serialNumber,
      systemId,
      directPublicHost
    )
  }

  /**
   * Uses the same column mapping as selectAllRouters, filtered by isActive = 1 and capped by LIMIT
   * 1, so the result holds zero or one row. There is no ORDER BY, so when several rows have
   * isActive = 1 the one returned is whichever SQLite yields first. executeAsOneOrNull on this
   * query gives null when no router is active.
   */
  public fun <T : Any> selectActiveRouter(mapper: (
    id: String,
    name: String,
    host: String,
    port: Long,
    username: String,
    password: String,
    useTls: Long,
    isActive: Long,
    remoteHost: String,
    useRemote: Long,
    sshPort: Long,
    winboxPort: Long,
    webPort: Long,
    cloudDnsName: String,
    remoteApiPort: Long,
    remoteWinboxPort: Long,
    remoteSshPort: Long,
    remoteWebPort: Long,
    identityName: String,
    boardName: String,
    serialNumber: String,
    systemId: String,
    directPublicHost: String,
  ) -> T): Query<T> = Query(-1255889443, arrayOf("RouterEntity"), driver, "ObteLinDatabase.sq", "selectActiveRouter", "SELECT RouterEntity.id, RouterEntity.name, RouterEntity.host, RouterEntity.port, RouterEntity.username, RouterEntity.password, RouterEntity.useTls, RouterEntity.isActive, RouterEntity.remoteHost, RouterEntity.useRemote, RouterEntity.sshPort, RouterEntity.winboxPort, RouterEntity.webPort, RouterEntity.cloudDnsName, RouterEntity.remoteApiPort, RouterEntity.remoteWinboxPort, RouterEntity.remoteSshPort, RouterEntity.remoteWebPort, RouterEntity.identityName, RouterEntity.boardName, RouterEntity.serialNumber, RouterEntity.systemId, RouterEntity.directPublicHost FROM RouterEntity WHERE isActive = 1 LIMIT 1") { cursor ->
      mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!,
      cursor.getString(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)!!
    )
  }

  /**
   * Builds a RouterEntity from the single active row; the lambda is the same as the one in
   * selectAllRouters.
   */
  public fun selectActiveRouter(): Query<RouterEntity> = selectActiveRouter { id, name, host, port,
      username, password, useTls, isActive, remoteHost, useRemote, sshPort, winboxPort, webPort,
      cloudDnsName, remoteApiPort, remoteWinboxPort, remoteSshPort, remoteWebPort, identityName,
      boardName, serialNumber, systemId, directPublicHost ->
    RouterEntity(
      id,
      name,
      host,
      port,
      username,
      password,
      useTls,
      isActive,
      remoteHost,
      useRemote,
      sshPort,
      winboxPort,
      webPort,
      cloudDnsName,
      remoteApiPort,
      remoteWinboxPort,
      remoteSshPort,
      remoteWebPort,
      identityName,
      boardName,
      serialNumber,
      systemId,
      directPublicHost
    )
  }

  /**
   * Reads all plans ordered by name. dataLimitBytes, rateLimit, routerProfileName, addressPool,
   * parentQueue and validity (columns 3, 4, 8, 12, 13 and 14) are read without !!, so a NULL there
   * reaches the mapper as null. Every other column must be non-NULL or mapping throws. price and
   * sellingPrice come from getDouble, so they carry binary floating-point rounding.
   */
  public fun <T : Any> selectAllPlans(mapper: (
    id: String,
    name: String,
    durationMinutes: Long,
    dataLimitBytes: Long?,
    rateLimit: String?,
    price: Double,
    currency: String,
    timeType: String,
    routerProfileName: String?,
    sharedUsers: Long,
    sellingPrice: Double,
    lockUser: Long,
    addressPool: String?,
    parentQueue: String?,
    validity: String?,
    gracePeriod: String,
    expiryMode: String,
    routerId: String,
  ) -> T): Query<T> = Query(2108421175, arrayOf("PlanEntity"), driver, "ObteLinDatabase.sq", "selectAllPlans", "SELECT PlanEntity.id, PlanEntity.name, PlanEntity.durationMinutes, PlanEntity.dataLimitBytes, PlanEntity.rateLimit, PlanEntity.price, PlanEntity.currency, PlanEntity.timeType, PlanEntity.routerProfileName, PlanEntity.sharedUsers, PlanEntity.sellingPrice, PlanEntity.lockUser, PlanEntity.addressPool, PlanEntity.parentQueue, PlanEntity.validity, PlanEntity.gracePeriod, PlanEntity.expiryMode, PlanEntity.routerId FROM PlanEntity ORDER BY name") { cursor ->
      mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getDouble(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17)!!
    )
  }

  /**
   * Short form that maps each plan row positionally into PlanEntity. The order must match both the
   * SELECT list and PlanEntity's constructor, or values land in the wrong fields with no error
   * when their types agree.
   */
  public fun selectAllPlans(): Query<PlanEntity> = selectAllPlans { id, name, durationMinutes,
      dataLimitBytes, rateLimit, price, currency, timeType, routerProfileName, sharedUsers,
      sellingPrice, lockUser, addressPool, parentQueue, validity, gracePeriod, expiryMode, routerId
      ->
    PlanEntity(
      id,
      name,
      durationMinutes,
      dataLimitBytes,
      rateLimit,
      price,
      currency,
      timeType,
      routerProfileName,
      sharedUsers,
      sellingPrice,
      lockUser,
      addressPool,
      parentQueue,
      validity,
      gracePeriod,
      expiryMode,
      routerId
    )
  }

  /**
   * Uses the same plan mapping as selectAllPlans, restricted to rows whose routerId equals the
   * argument. SelectPlansByRouterQuery holds the argument and binds it at every execution, so a
   * re-run triggered by a listener uses the same routerId. An unknown routerId yields an empty
   * list, not an error.
   */
  public fun <T : Any> selectPlansByRouter(routerId: String, mapper: (
    id: String,
    name: String,
    durationMinutes: Long,
    dataLimitBytes: Long?,
    rateLimit: String?,
    price: Double,
    currency: String,
    timeType: String,
    routerProfileName: String?,
    sharedUsers: Long,
    sellingPrice: Double,
    lockUser: Long,
    addressPool: String?,
    parentQueue: String?,
    validity: String?,
    gracePeriod: String,
    expiryMode: String,
    routerId: String,
  ) -> T): Query<T> = SelectPlansByRouterQuery(routerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getDouble(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17)!!
    )
  }

  /**
   * The lambda names its last parameter routerId_ so that it does not shadow the method's
   * routerId. The value it receives is the row's column, which the WHERE clause makes equal to the
   * argument.
   */
  public fun selectPlansByRouter(routerId: String): Query<PlanEntity> = selectPlansByRouter(routerId)
      { id, name, durationMinutes, dataLimitBytes, rateLimit, price, currency, timeType,
      routerProfileName, sharedUsers, sellingPrice, lockUser, addressPool, parentQueue, validity,
      gracePeriod, expiryMode, routerId_ ->
    PlanEntity(
      id,
      name,
      durationMinutes,
      dataLimitBytes,
      rateLimit,
      price,
      currency,
      timeType,
      routerProfileName,
      sharedUsers,
      sellingPrice,
      lockUser,
      addressPool,
      parentQueue,
      validity,
      gracePeriod,
      expiryMode,
      routerId_
    )
  }

  /**
   * Looks up plans by id through SelectPlanByIdQuery, using the same column positions and
   * nullability as the other plan reads. An id with no row yields an empty result.
   */
  public fun <T : Any> selectPlanById(id: String, mapper: (
    id: String,
    name: String,
    durationMinutes: Long,
    dataLimitBytes: Long?,
    rateLimit: String?,
    price: Double,
    currency: String,
    timeType: String,
    routerProfileName: String?,
    sharedUsers: Long,
    sellingPrice: Double,
    lockUser: Long,
    addressPool: String?,
    parentQueue: String?,
    validity: String?,
    gracePeriod: String,
    expiryMode: String,
    routerId: String,
  ) -> T): Query<T> = SelectPlanByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getDouble(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17)!!
    )
  }

  /**
   * id_ carries the row's id column and keeps it apart from the method's id argument, which the
   * query has already bound.
   */
  public fun selectPlanById(id: String): Query<PlanEntity> = selectPlanById(id) { id_, name,
      durationMinutes, dataLimitBytes, rateLimit, price, currency, timeType, routerProfileName,
      sharedUsers, sellingPrice, lockUser, addressPool, parentQueue, validity, gracePeriod,
      expiryMode, routerId ->
    PlanEntity(
      id_,
      name,
      durationMinutes,
      dataLimitBytes,
      rateLimit,
      price,
      currency,
      timeType,
      routerProfileName,
      sharedUsers,
      sellingPrice,
      lockUser,
      addressPool,
      parentQueue,
      validity,
      gracePeriod,
      expiryMode,
      routerId
    )
  }

  /**
   * Reads every ticket, newest first by createdAtEpochMs. Only expiresAtEpochMs (column 8) and
   * operatorId (column 11) may be NULL; the other columns use !! and throw on NULL. status comes
   * back as the stored text, such as the 'ACTIVE', 'USED' and 'INVALIDATED' values that the writes
   * below set.
   */
  public fun <T : Any> selectAllTickets(mapper: (
    id: String,
    planId: String,
    planName: String,
    username: String,
    password: String,
    credentialType: String,
    status: String,
    createdAtEpochMs: Long,
    expiresAtEpochMs: Long?,
    price: Double,
    routerId: String,
    operatorId: String?,
    comment: String,
    sellingPrice: Double,
    hotspotDns: String,
  ) -> T): Query<T> = Query(-1860906636, arrayOf("TicketEntity"), driver, "ObteLinDatabase.sq", "selectAllTickets", "SELECT TicketEntity.id, TicketEntity.planId, TicketEntity.planName, TicketEntity.username, TicketEntity.password, TicketEntity.credentialType, TicketEntity.status, TicketEntity.createdAtEpochMs, TicketEntity.expiresAtEpochMs, TicketEntity.price, TicketEntity.routerId, TicketEntity.operatorId, TicketEntity.comment, TicketEntity.sellingPrice, TicketEntity.hotspotDns FROM TicketEntity ORDER BY createdAtEpochMs DESC") { cursor ->
      mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getString(14)!!
    )
  }

  /**
   * Short form that builds TicketEntity from the fifteen columns in SELECT order. The per-router,
   * search and report reads below use the same column layout and the same constructor order.
   */
  public fun selectAllTickets(): Query<TicketEntity> = selectAllTickets { id, planId, planName,
      username, password, credentialType, status, createdAtEpochMs, expiresAtEpochMs, price,
      routerId, operatorId, comment, sellingPrice, hotspotDns ->
    TicketEntity(
      id,
      planId,
      planName,
      username,
      password,
      credentialType,
      status,
      createdAtEpochMs,
      expiresAtEpochMs,
      price,
      routerId,
      operatorId,
      comment,
      sellingPrice,
      hotspotDns
    )
  }

  /**
   * Returns one router's tickets, newest first, through SelectTicketsByRouterQuery; column
   * positions and nullability match selectAllTickets. Listeners are keyed by table only, so the
   * query re-runs on any TicketEntity notification, including writes for other routers.
   */
  public fun <T : Any> selectTicketsByRouter(routerId: String, mapper: (
    id: String,
    planId: String,
    planName: String,
    username: String,
    password: String,
    credentialType: String,
    status: String,
    createdAtEpochMs: Long,
    expiresAtEpochMs: Long?,
    price: Double,
    routerId: String,
    operatorId: String?,
    comment: String,
    sellingPrice: Double,
    hotspotDns: String,
  ) -> T): Query<T> = SelectTicketsByRouterQuery(routerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getString(14)!!
    )
  }

  /**
   * routerId_ is the row's column, kept apart from the method argument of the same name; the WHERE
   * clause makes the two equal.
   */
  public fun selectTicketsByRouter(routerId: String): Query<TicketEntity> =
      selectTicketsByRouter(routerId) { id, planId, planName, username, password, credentialType,
      status, createdAtEpochMs, expiresAtEpochMs, price, routerId_, operatorId, comment,
      sellingPrice, hotspotDns ->
    TicketEntity(
      id,
      planId,
      planName,
      username,
      password,
      credentialType,
      status,
      createdAtEpochMs,
      expiresAtEpochMs,
      price,
      routerId_,
      operatorId,
      comment,
      sellingPrice,
      hotspotDns
    )
  }

  /**
   * Substring search over all tickets. value is matched against username and value_ against
   * planName, and a row is kept if either matches. Both strings go into LIKE '%' || ? || '%', so %
   * and _ inside them act as wildcards, and SQLite's LIKE ignores ASCII letter case by default.
   * For example, value "ab" matches the username "XaBy".
   */
  public fun <T : Any> selectTicketsByQuery(
    value: String,
    value_: String,
    mapper: (
      id: String,
      planId: String,
      planName: String,
      username: String,
      password: String,
      credentialType: String,
      status: String,
      createdAtEpochMs: Long,
      expiresAtEpochMs: Long?,
      price: Double,
      routerId: String,
      operatorId: String?,
      comment: String,
      sellingPrice: Double,
      hotspotDns: String,
    ) -> T,
  ): Query<T> = SelectTicketsByQueryQuery(value, value_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getString(14)!!
    )
  }

  /**
   * Short form: value_ and value__ are forwarded unchanged as the username pattern and the
   * plan-name pattern, in that order.
   */
  public fun selectTicketsByQuery(value_: String, value__: String):
      Query<TicketEntity> = selectTicketsByQuery(value_, value__) { id, planId,
      planName, username, password, credentialType, status, createdAtEpochMs, expiresAtEpochMs,
      price, routerId, operatorId, comment, sellingPrice, hotspotDns ->
    TicketEntity(
      id,
      planId,
      planName,
      username,
      password,
      credentialType,
      status,
      createdAtEpochMs,
      expiresAtEpochMs,
      price,
      routerId,
      operatorId,
      comment,
      sellingPrice,
      hotspotDns
    )
  }

  /**
   * Runs the same search as selectTicketsByQuery, restricted to one router. The SQL puts the OR in
   * parentheses so that routerId limits both branches. Without the parentheses AND would bind
   * tighter, and planName matches from every router would be returned.
   */
  public fun <T : Any> selectTicketsByQueryRouter(
    routerId: String,
    value: String,
    value_: String,
    mapper: (
      id: String,
      planId: String,
      planName: String,
      username: String,
      password: String,
      credentialType: String,
      status: String,
      createdAtEpochMs: Long,
      expiresAtEpochMs: Long?,
      price: Double,
      routerId: String,
      operatorId: String?,
      comment: String,
      sellingPrice: Double,
      hotspotDns: String,
    ) -> T,
  ): Query<T> = SelectTicketsByQueryRouterQuery(routerId, value, value_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getString(14)!!
    )
  }

  /**
   * Short form: forwards routerId and the two patterns unchanged and builds TicketEntity from each
   * row.
   */
  public fun selectTicketsByQueryRouter(
    routerId: String,
    value_: String,
    value__: String,
  ): Query<TicketEntity> = selectTicketsByQueryRouter(routerId, value_, value__) {
      id, planId, planName, username, password, credentialType, status, createdAtEpochMs,
      expiresAtEpochMs, price, routerId_, operatorId, comment, sellingPrice, hotspotDns ->
    TicketEntity(
      id,
      planId,
      planName,
      username,
      password,
      credentialType,
      status,
      createdAtEpochMs,
      expiresAtEpochMs,
      price,
      routerId_,
      operatorId,
      comment,
      sellingPrice,
      hotspotDns
    )
  }

  /**
   * Returns tickets with status ACTIVE or USED whose expiresAtEpochMs is set and strictly below
   * the argument. The WHERE clause excludes a NULL expiry, so column 8 is read with !! and the
   * mapper gets a non-null Long, unlike the other ticket reads. For example, with a cutoff of
   * 1_000, a row expiring at 900 is returned and one expiring at 1_000 is not. A null argument
   * binds NULL, and expiresAtEpochMs < NULL is never true, so the result is then empty.
   */
  public fun <T : Any> selectExpiredActiveTickets(expiresAtEpochMs: Long?, mapper: (
    id: String,
    planId: String,
    planName: String,
    username: String,
    password: String,
    credentialType: String,
    status: String,
    createdAtEpochMs: Long,
    expiresAtEpochMs: Long,
    price: Double,
    routerId: String,
    operatorId: String?,
    comment: String,
    sellingPrice: Double,
    hotspotDns: String,
  ) -> T): Query<T> = SelectExpiredActiveTicketsQuery(expiresAtEpochMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getString(14)!!
    )
  }

  /**
   * Builds SelectExpiredActiveTickets, whose expiry field is non-null, rather than TicketEntity.
   * expiresAtEpochMs_ keeps the column value apart from the cutoff argument.
   */
  public fun selectExpiredActiveTickets(expiresAtEpochMs: Long?): Query<SelectExpiredActiveTickets>
      = selectExpiredActiveTickets(expiresAtEpochMs) { id, planId, planName, username, password,
      credentialType, status, createdAtEpochMs, expiresAtEpochMs_, price, routerId, operatorId,
      comment, sellingPrice, hotspotDns ->
    SelectExpiredActiveTickets(
      id,
      planId,
      planName,
      username,
      password,
      credentialType,
      status,
      createdAtEpochMs,
      expiresAtEpochMs_,
      price,
      routerId,
      operatorId,
      comment,
      sellingPrice,
      hotspotDns
    )
  }

  /**
   * Applies the same expiry and status filter as selectExpiredActiveTickets and also requires
   * routerId to match. The mapper again receives a non-null expiry.
   */
  public fun <T : Any> selectExpiredActiveTicketsByRouter(
    routerId: String,
    expiresAtEpochMs: Long?,
    mapper: (
      id: String,
      planId: String,
      planName: String,
      username: String,
      password: String,
      credentialType: String,
      status: String,
      createdAtEpochMs: Long,
      expiresAtEpochMs: Long,
      price: Double,
      routerId: String,
      operatorId: String?,
      comment: String,
      sellingPrice: Double,
      hotspotDns: String,
    ) -> T,
  ): Query<T> = SelectExpiredActiveTicketsByRouterQuery(routerId, expiresAtEpochMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getString(14)!!
    )
  }

  /**
   * Builds SelectExpiredActiveTicketsByRouter from each row; the trailing underscores keep the
   * column values apart from the two method arguments.
   */
  public fun selectExpiredActiveTicketsByRouter(routerId: String, expiresAtEpochMs: Long?):
      Query<SelectExpiredActiveTicketsByRouter> = selectExpiredActiveTicketsByRouter(routerId,
      expiresAtEpochMs) { id, planId, planName, username, password, credentialType, status,
      createdAtEpochMs, expiresAtEpochMs_, price, routerId_, operatorId, comment, sellingPrice,
      hotspotDns ->
    SelectExpiredActiveTicketsByRouter(
      id,
      planId,
      planName,
      username,
      password,
      credentialType,
      status,
      createdAtEpochMs,
      expiresAtEpochMs_,
      price,
      routerId_,
      operatorId,
      comment,
      sellingPrice,
      hotspotDns
    )
  }

  /**
   * Reads one sale by id. operatorId (column 5) may be NULL; every other column uses !! and throws
   * on NULL.
   */
  public fun <T : Any> selectSaleById(id: String, mapper: (
    id: String,
    ticketId: String,
    planName: String,
    amount: Double,
    soldAtEpochMs: Long,
    operatorId: String?,
    routerId: String,
  ) -> T): Query<T> = SelectSaleByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  /**
   * Short form that builds SaleEntity. id_ is the column value, as distinct from the id argument
   * that was bound.
   */
  public fun selectSaleById(id: String): Query<SaleEntity> = selectSaleById(id) { id_, ticketId,
      planName, amount, soldAtEpochMs, operatorId, routerId ->
    SaleEntity(
      id_,
      ticketId,
      planName,
      amount,
      soldAtEpochMs,
      operatorId,
      routerId
    )
  }

  /**
   * Returns the most recent sales for one router, newest soldAtEpochMs first, capped by value
   * through a SQL LIMIT. In SQLite a limit of 0 returns no rows and a negative limit removes the
   * cap. For example, value = 3 with sales at 10, 20, 30, 40 and 50 returns the ones at 50, 40 and
   * 30.
   */
  public fun <T : Any> selectRecentSalesRouter(
    routerId: String,
    value: Long,
    mapper: (
      id: String,
      ticketId: String,
      planName: String,
      amount: Double,
      soldAtEpochMs: Long,
      operatorId: String?,
      routerId: String,
    ) -> T,
  ): Query<T> = SelectRecentSalesRouterQuery(routerId, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  /**
   * Short form: value_ is forwarded as the row limit, and each row becomes a SaleEntity.
   */
  public fun selectRecentSalesRouter(routerId: String, value_: Long): Query<SaleEntity> =
      selectRecentSalesRouter(routerId, value_) { id, ticketId, planName, amount, soldAtEpochMs,
      operatorId, routerId_ ->
    SaleEntity(
      id,
      ticketId,
      planName,
      amount,
      soldAtEpochMs,
      operatorId,
      routerId_
    )
  }

  /**
   * Returns a router's sales whose amount is zero or negative (amount <= 0), in no defined order.
   * A sale whose amount updateSaleAmount lowers to 0 appears here from then on.
   */
  public fun <T : Any> selectZeroSalesRouter(routerId: String, mapper: (
    id: String,
    ticketId: String,
    planName: String,
    amount: Double,
    soldAtEpochMs: Long,
    operatorId: String?,
    routerId: String,
  ) -> T): Query<T> = SelectZeroSalesRouterQuery(routerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  /**
   * Short form that builds a SaleEntity from each zero-or-negative sale of the router.
   */
  public fun selectZeroSalesRouter(routerId: String): Query<SaleEntity> =
      selectZeroSalesRouter(routerId) { id, ticketId, planName, amount, soldAtEpochMs, operatorId,
      routerId_ ->
    SaleEntity(
      id,
      ticketId,
      planName,
      amount,
      soldAtEpochMs,
      operatorId,
      routerId_
    )
  }

  /**
   * Returns all sales whose soldAtEpochMs lies between soldAtEpochMs and soldAtEpochMs_, both ends
   * inclusive, newest first. For example, bounds of 100 and 200 include sales at 100 and at 200
   * and exclude one at 201. If the first bound is greater than the second, no rows match.
   */
  public fun <T : Any> selectSalesBetween(
    soldAtEpochMs: Long,
    soldAtEpochMs_: Long,
    mapper: (
      id: String,
      ticketId: String,
      planName: String,
      amount: Double,
      soldAtEpochMs: Long,
      operatorId: String?,
      routerId: String,
    ) -> T,
  ): Query<T> = SelectSalesBetweenQuery(soldAtEpochMs, soldAtEpochMs_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  /**
   * Short form that passes both bounds through unchanged and builds a SaleEntity from each row.
   */
  public fun selectSalesBetween(soldAtEpochMs: Long, soldAtEpochMs_: Long): Query<SaleEntity> =
      selectSalesBetween(soldAtEpochMs, soldAtEpochMs_) { id, ticketId, planName, amount,
      soldAtEpochMs, operatorId, routerId ->
    SaleEntity(
      id,
      ticketId,
      planName,
      amount,
      soldAtEpochMs,
      operatorId,
      routerId
    )
  }

  /**
   * Applies the same inclusive time window as selectSalesBetween, limited to one router; routerId
   * is bound ahead of the two bounds.
   */
  public fun <T : Any> selectSalesBetweenRouter(
    routerId: String,
    soldAtEpochMs: Long,
    soldAtEpochMs_: Long,
    mapper: (
      id: String,
      ticketId: String,
      planName: String,
      amount: Double,
      soldAtEpochMs: Long,
      operatorId: String?,
      routerId: String,
    ) -> T,
  ): Query<T> = SelectSalesBetweenRouterQuery(routerId, soldAtEpochMs, soldAtEpochMs_) { cursor
      ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  /**
   * Short form: routerId_ holds the row's column, kept apart from the routerId argument.
   */
  public fun selectSalesBetweenRouter(
    routerId: String,
    soldAtEpochMs: Long,
    soldAtEpochMs_: Long,
  ): Query<SaleEntity> = selectSalesBetweenRouter(routerId, soldAtEpochMs, soldAtEpochMs_) {
      id, ticketId, planName, amount, soldAtEpochMs, operatorId, routerId_ ->
    SaleEntity(
      id,
      ticketId,
      planName,
      amount,
      soldAtEpochMs,
      operatorId,
      routerId_
    )
  }

  /**
   * Computes per-plan totals over the inclusive window. It returns one row per distinct planName,
   * with COUNT(*) as ticketCount and SUM(amount) as revenue, largest revenue first. revenue is
   * read without !! because SQL SUM yields NULL when a group has no non-NULL amount. For example,
   * sales (A, 5.0), (A, 3.0) and (B, 10.0) give (B, 1, 10.0) and then (A, 2, 8.0). The count is of
   * sale rows, so two sales for the same ticket count twice.
   */
  public fun <T : Any> selectSalesGrouped(
    soldAtEpochMs: Long,
    soldAtEpochMs_: Long,
    mapper: (
      planName: String,
      ticketCount: Long,
      revenue: Double?,
    ) -> T,
  ): Query<T> = SelectSalesGroupedQuery(soldAtEpochMs, soldAtEpochMs_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getDouble(2)
    )
  }

  /**
   * Wraps each grouped row in SelectSalesGrouped, keeping revenue nullable.
   */
  public fun selectSalesGrouped(soldAtEpochMs: Long, soldAtEpochMs_: Long):
      Query<SelectSalesGrouped> = selectSalesGrouped(soldAtEpochMs, soldAtEpochMs_) {
      planName, ticketCount, revenue ->
    SelectSalesGrouped(
      planName,
      ticketCount,
      revenue
    )
  }

  /**
   * Computes per-plan totals like selectSalesGrouped, but only over the given router's sales in
   * the window.
   */
  public fun <T : Any> selectSalesGroupedRouter(
    routerId: String,
    soldAtEpochMs: Long,
    soldAtEpochMs_: Long,
    mapper: (
      planName: String,
      ticketCount: Long,
      revenue: Double?,
    ) -> T,
  ): Query<T> = SelectSalesGroupedRouterQuery(routerId, soldAtEpochMs, soldAtEpochMs_) { cursor
      ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getDouble(2)
    )
  }

  /**
   * Short form that builds a SelectSalesGroupedRouter from each planName group.
   */
  public fun selectSalesGroupedRouter(
    routerId: String,
    soldAtEpochMs: Long,
    soldAtEpochMs_: Long,
  ): Query<SelectSalesGroupedRouter> = selectSalesGroupedRouter(routerId, soldAtEpochMs,
      soldAtEpochMs_) { planName, ticketCount, revenue ->
    SelectSalesGroupedRouter(
      planName,
      ticketCount,
      revenue
    )
  }

  /**
   * Returns the tickets of one router created in the half-open window from createdAtEpochMs up to,
   * but not including, createdAtEpochMs_. The upper bound is exclusive, unlike the inclusive sale
   * windows. For example, a window from 0 to 1_000 includes a ticket created at 0 and excludes one
   * created at 1_000, so back-to-back windows never count a ticket twice. The SQL has no ORDER BY,
   * so row order is not defined.
   */
  public fun <T : Any> selectReportTickets(
    routerId: String,
    createdAtEpochMs: Long,
    createdAtEpochMs_: Long,
    mapper: (
      id: String,
      planId: String,
      planName: String,
      username: String,
      password: String,
      credentialType: String,
      status: String,
      createdAtEpochMs: Long,
      expiresAtEpochMs: Long?,
      price: Double,
      routerId: String,
      operatorId: String?,
      comment: String,
      sellingPrice: Double,
      hotspotDns: String,
    ) -> T,
  ): Query<T> = SelectReportTicketsQuery(routerId, createdAtEpochMs, createdAtEpochMs_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getString(14)!!
    )
  }

  /**
   * Short form: forwards the router and both bounds and builds a TicketEntity from each row;
   * routerId_ is the row's column.
   */
  public fun selectReportTickets(
    routerId: String,
    createdAtEpochMs: Long,
    createdAtEpochMs_: Long,
  ): Query<TicketEntity> = selectReportTickets(routerId, createdAtEpochMs, createdAtEpochMs_) { id, planId,
      planName, username, password, credentialType, status, createdAtEpochMs, expiresAtEpochMs,
      price, routerId_, operatorId, comment, sellingPrice, hotspotDns ->
    TicketEntity(
      id,
      planId,
      planName,
      username,
      password,
      credentialType,
      status,
      createdAtEpochMs,
      expiresAtEpochMs,
      price,
      routerId_,
      operatorId,
      comment,
      sellingPrice,
      hotspotDns
    )
  }

  /**
   * Returns up to 500 session observations for one router, most recent lastSeen first, open and
   * ended alike. ended comes back as a Long holding the 0 or 1 that the writes store. Rows beyond
   * the 500th are only left out of the result; they are not deleted.
   */
  public fun <T : Any> selectObservedSessions(routerId: String, mapper: (
    id: String,
    routerId: String,
    sessionId: String,
    username: String,
    address: String,
    firstSeen: Long,
    lastSeen: Long,
    ended: Long,
    uptime: String,
    bytesIn: Long,
    bytesOut: Long,
  ) -> T): Query<T> = SelectObservedSessionsQuery(routerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!
    )
  }

  /**
   * Short form that builds a SessionObservation from each row; routerId_ is the column value.
   */
  public fun selectObservedSessions(routerId: String): Query<SessionObservation> =
      selectObservedSessions(routerId) { id, routerId_, sessionId, username, address, firstSeen,
      lastSeen, ended, uptime, bytesIn, bytesOut ->
    SessionObservation(
      id,
      routerId_,
      sessionId,
      username,
      address,
      firstSeen,
      lastSeen,
      ended,
      uptime,
      bytesIn,
      bytesOut
    )
  }

  /**
   * Returns only the observations of one router that are still marked ended = 0. These are rows
   * written by saveSessionObservation and not since closed by endSessionObservation. The result
   * has no ordering and no cap.
   */
  public fun <T : Any> selectOpenObservations(routerId: String, mapper: (
    id: String,
    routerId: String,
    sessionId: String,
    username: String,
    address: String,
    firstSeen: Long,
    lastSeen: Long,
    ended: Long,
    uptime: String,
    bytesIn: Long,
    bytesOut: Long,
  ) -> T): Query<T> = SelectOpenObservationsQuery(routerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!
    )
  }

  /**
   * Short form that builds a SessionObservation from each open row.
   */
  public fun selectOpenObservations(routerId: String): Query<SessionObservation> =
      selectOpenObservations(routerId) { id, routerId_, sessionId, username, address, firstSeen,
      lastSeen, ended, uptime, bytesIn, bytesOut ->
    SessionObservation(
      id,
      routerId_,
      sessionId,
      username,
      address,
      firstSeen,
      lastSeen,
      ended,
      uptime,
      bytesIn,
      bytesOut
    )
  }

  /**
   * Returns one router's archived voucher rows that have not been restored (restoredAt IS NULL),
   * newest archivedAt first, capped at 5000. restoredAt is read without !!, and the filter means
   * it is always null in these rows.
   */
  public fun <T : Any> selectArchivedVouchers(routerId: String, mapper: (
    id: String,
    routerId: String,
    username: String,
    rowJson: String,
    reason: String,
    archivedAt: Long,
    restoredAt: Long?,
  ) -> T): Query<T> = SelectArchivedVouchersQuery(routerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)
    )
  }

  /**
   * Short form that builds a VoucherArchive from each row; routerId_ is the column value.
   */
  public fun selectArchivedVouchers(routerId: String): Query<VoucherArchive> =
      selectArchivedVouchers(routerId) { id, routerId_, username, rowJson, reason, archivedAt,
      restoredAt ->
    VoucherArchive(
      id,
      routerId_,
      username,
      rowJson,
      reason,
      archivedAt,
      restoredAt
    )
  }

  /**
   * Upserts a router row. With INSERT OR REPLACE, SQLite deletes any row that conflicts on a
   * primary or unique key and inserts this one, so saving an existing id overwrites every column.
   * isActive is written as given, so saving a router again can also change which row is active.
   */
  public fun insertRouter(
    id: String,
    name: String,
    host: String,
    port: Long,
    username: String,
    password: String,
    useTls: Long,
    isActive: Long,
    remoteHost: String,
    useRemote: Long,
    sshPort: Long,
    winboxPort: Long,
    webPort: Long,
    cloudDnsName: String,
    remoteApiPort: Long,
    remoteWinboxPort: Long,
    remoteSshPort: Long,
    remoteWebPort: Long,
    identityName: String,
    boardName: String,
    serialNumber: String,
    systemId: String,
    directPublicHost: String,
  ) {
    // trimMargin strips each line up to and including its leading '|', leaving plain SQL text. The
    // trailing 23 is the parameter count and must equal both the number of ? placeholders and the
    // number of bind calls.
    driver.execute(1886760372, """
    |INSERT OR REPLACE INTO RouterEntity(id, name, host, port, username, password, useTls, isActive, remoteHost, useRemote, sshPort, winboxPort, webPort, cloudDnsName, remoteApiPort, remoteWinboxPort, remoteSshPort, remoteWebPort, identityName, boardName, serialNumber, systemId, directPublicHost)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 23) {
      // Bind indexes are zero-based and follow the column list. A shifted index would store values
      // in the wrong columns without raising any error.
      bindString(0, id)
      bindString(1, name)
      bindString(2, host)
      bindLong(3, port)
      bindString(4, username)
      bindString(5, password)
      bindLong(6, useTls)
      bindLong(7, isActive)
      bindString(8, remoteHost)
      bindLong(9, useRemote)
      bindLong(10, sshPort)
      bindLong(11, winboxPort)
      bindLong(12, webPort)
      bindString(13, cloudDnsName)
      bindLong(14, remoteApiPort)
      bindLong(15, remoteWinboxPort)
      bindLong(16, remoteSshPort)
      bindLong(17, remoteWebPort)
      bindString(18, identityName)
      bindString(19, boardName)
      bindString(20, serialNumber)
      bindString(21, systemId)
      bindString(22, directPublicHost)
    }
    // Runs after the statement so that RouterEntity listeners re-query and see the new row. Each
    // write passes the same identifier to execute and to notifyQueries.
    notifyQueries(1886760372) { emit ->
      emit("RouterEntity")
    }
  }

  /**
   * Sets isActive = 0 on every router row. When setActiveRouter follows with an existing id,
   * exactly one row is left active; with a missing id, no router is active afterwards.
   */
  public fun clearActiveRouters() {
    driver.execute(369428457, """UPDATE RouterEntity SET isActive = 0""", 0)
    notifyQueries(369428457) { emit ->
      emit("RouterEntity")
    }
  }

  /**
   * Sets isActive = 1 on the row with this id and leaves every other row's flag as it was. Without
   * a prior clearActiveRouters, several routers can therefore be active, and selectActiveRouter
   * returns one of them. A missing id changes nothing, but listeners are still notified.
   */
  public fun setActiveRouter(id: String) {
    driver.execute(1639850975, """UPDATE RouterEntity SET isActive = 1 WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1639850975) { emit ->
      emit("RouterEntity")
    }
  }

  /** The launcher tile's colour and shape and the customer tag of router [id]. */
  public fun <T : Any> selectRouterTile(id: String, mapper: (
    tileColorArgb: Long?,
    tileShapeTag: String?,
    customerTag: String?,
  ) -> T): Query<T> = SelectRouterTileQuery(id) { cursor ->
    mapper(cursor.getLong(0), cursor.getString(1), cursor.getString(2))
  }

  /** Stores the tile's colour and shape and the customer tag of router [id] (its row must exist). */
  public fun updateRouterTile(
    id: String,
    tileColorArgb: Long?,
    tileShapeTag: String?,
    customerTag: String?,
  ) {
    driver.execute(-1409624521, """UPDATE RouterEntity SET tileColorArgb = ?, tileShapeTag = ?, customerTag = ? WHERE id = ?""", 4) {
          bindLong(0, tileColorArgb)
          bindString(1, tileShapeTag)
          bindString(2, customerTag)
          bindString(3, id)
        }
    notifyQueries(-1409624521) { emit ->
      emit("RouterEntity")
    }
  }

  private inner class SelectRouterTileQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RouterEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RouterEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1409624522, """SELECT tileColorArgb, tileShapeTag, customerTag FROM RouterEntity WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }
  }

  /**
   * Deletes one router by id; a missing id deletes nothing. The statement writes only
   * RouterEntity, and only RouterEntity listeners are notified.
   */
  public fun deleteRouter(id: String) {
    driver.execute(372634406, """DELETE FROM RouterEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(372634406) { emit ->
      emit("RouterEntity")
    }
  }

  /**
   * Upserts a plan with INSERT OR REPLACE, so an existing row with the same key has all 18 columns
   * overwritten.
   */
  public fun insertPlan(
    id: String,
    name: String,
    durationMinutes: Long,
    dataLimitBytes: Long?,
    rateLimit: String?,
    price: Double,
    currency: String,
    timeType: String,
    routerProfileName: String?,
    sharedUsers: Long,
    sellingPrice: Double,
    lockUser: Long,
    addressPool: String?,
    parentQueue: String?,
    validity: String?,
    gracePeriod: String,
    expiryMode: String,
    routerId: String,
  ) {
    driver.execute(967262292, """
    |INSERT OR REPLACE INTO PlanEntity(id, name, durationMinutes, dataLimitBytes, rateLimit, price, currency, timeType, routerProfileName, sharedUsers, sellingPrice, lockUser, addressPool, parentQueue, validity, gracePeriod, expiryMode, routerId)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 18) {
      bindString(0, id)
      bindString(1, name)
      bindLong(2, durationMinutes)
      // The bind calls accept nulls. A null dataLimitBytes, rateLimit, routerProfileName,
      // addressPool, parentQueue or validity is stored as SQL NULL, and the plan reads return it
      // as null.
      bindLong(3, dataLimitBytes)
      bindString(4, rateLimit)
      bindDouble(5, price)
      bindString(6, currency)
      bindString(7, timeType)
      bindString(8, routerProfileName)
      bindLong(9, sharedUsers)
      bindDouble(10, sellingPrice)
      bindLong(11, lockUser)
      bindString(12, addressPool)
      bindString(13, parentQueue)
      bindString(14, validity)
      bindString(15, gracePeriod)
      bindString(16, expiryMode)
      bindString(17, routerId)
    }
    notifyQueries(967262292) { emit ->
      emit("PlanEntity")
    }
  }

  /**
   * Deletes one plan by id. Only PlanEntity is written, so tickets and sales that store the plan's
   * name keep it.
   */
  public fun deletePlan(id: String) {
    driver.execute(1765685830, """DELETE FROM PlanEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1765685830) { emit ->
      emit("PlanEntity")
    }
  }

  /**
   * Gives the supplied routerId to every plan whose routerId is '' and leaves every other plan
   * unchanged. A second run therefore finds nothing new to change.
   */
  public fun backfillPlanRouter(routerId: String) {
    driver.execute(935512878, """UPDATE PlanEntity SET routerId = ? WHERE routerId = ''""", 1) {
          bindString(0, routerId)
        }
    notifyQueries(935512878) { emit ->
      emit("PlanEntity")
    }
  }

  /**
   * Upserts a ticket. Writing a ticket again with the same key replaces the whole row, status
   * included, so it can overwrite a status set by markTicketActivated or markTicketRemoved.
   */
  public fun insertTicket(
    id: String,
    planId: String,
    planName: String,
    username: String,
    password: String,
    credentialType: String,
    status: String,
    createdAtEpochMs: Long,
    expiresAtEpochMs: Long?,
    price: Double,
    routerId: String,
    operatorId: String?,
    comment: String,
    sellingPrice: Double,
    hotspotDns: String,
  ) {
    driver.execute(1937932663, """
    |INSERT OR REPLACE INTO TicketEntity(id, planId, planName, username, password, credentialType, status, createdAtEpochMs, expiresAtEpochMs, price, routerId, operatorId, comment, sellingPrice, hotspotDns)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 15) {
      bindString(0, id)
      bindString(1, planId)
      bindString(2, planName)
      bindString(3, username)
      bindString(4, password)
      bindString(5, credentialType)
      bindString(6, status)
      bindLong(7, createdAtEpochMs)
      // A null expiresAtEpochMs is stored as NULL. Such tickets never appear in the expiry reads,
      // which require IS NOT NULL.
      bindLong(8, expiresAtEpochMs)
      bindDouble(9, price)
      bindString(10, routerId)
      bindString(11, operatorId)
      bindString(12, comment)
      bindDouble(13, sellingPrice)
      bindString(14, hotspotDns)
    }
    notifyQueries(1937932663) { emit ->
      emit("TicketEntity")
    }
  }

  /**
   * Sets one ticket's status by id. The arguments follow the order of the statement's
   * placeholders: status first, then id.
   */
  public fun updateTicketStatus(status: String, id: String) {
    driver.execute(2085938777, """UPDATE TicketEntity SET status = ? WHERE id = ?""", 2) {
          bindString(0, status)
          bindString(1, id)
        }
    notifyQueries(2085938777) { emit ->
      emit("TicketEntity")
    }
  }

  /**
   * Deletes one ticket by id. Only TicketEntity is written, so sales pointing at the ticket
   * through ticketId remain.
   */
  public fun deleteTicket(id: String) {
    driver.execute(423806697, """DELETE FROM TicketEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(423806697) { emit ->
      emit("TicketEntity")
    }
  }

  /**
   * Upserts a sale row. operatorId may be null and is then stored as NULL.
   */
  public fun insertSale(
    id: String,
    ticketId: String,
    planName: String,
    amount: Double,
    soldAtEpochMs: Long,
    operatorId: String?,
    routerId: String,
  ) {
    driver.execute(967341426, """
    |INSERT OR REPLACE INTO SaleEntity(id, ticketId, planName, amount, soldAtEpochMs, operatorId, routerId)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
      bindString(0, id)
      bindString(1, ticketId)
      bindString(2, planName)
      bindDouble(3, amount)
      bindLong(4, soldAtEpochMs)
      bindString(5, operatorId)
      bindString(6, routerId)
    }
    notifyQueries(967341426) { emit ->
      emit("SaleEntity")
    }
  }

  /**
   * Overwrites one sale's amount. Lowering it to 0 or below makes the sale appear in
   * selectZeroSalesRouter, and the new value feeds the grouped revenue sums.
   */
  public fun updateSaleAmount(amount: Double, id: String) {
    driver.execute(1054963322, """UPDATE SaleEntity SET amount = ? WHERE id = ?""", 2) {
          bindDouble(0, amount)
          bindString(1, id)
        }
    notifyQueries(1054963322) { emit ->
      emit("SaleEntity")
    }
  }

  /**
   * Runs the same backfill as backfillPlanRouter against SaleEntity: rows whose routerId is ''
   * take the given routerId.
   */
  public fun backfillSaleRouter(routerId: String) {
    driver.execute(1346580940, """UPDATE SaleEntity SET routerId = ? WHERE routerId = ''""", 1) {
          bindString(0, routerId)
        }
    notifyQueries(1346580940) { emit ->
      emit("SaleEntity")
    }
  }

  /**
   * Empties RouterEntity, which leaves no active router, and notifies its listeners once.
   */
  public fun deleteAllRouters() {
    driver.execute(-1000296762, """DELETE FROM RouterEntity""", 0)
    notifyQueries(-1000296762) { emit ->
      emit("RouterEntity")
    }
  }

  /**
   * Empties PlanEntity; tickets and sales are left untouched.
   */
  public fun deleteAllPlans() {
    driver.execute(-896850458, """DELETE FROM PlanEntity""", 0)
    notifyQueries(-896850458) { emit ->
      emit("PlanEntity")
    }
  }

  /**
   * Empties TicketEntity. Sales stay, so deleteSalesForUnusedTickets no longer finds a matching
   * ticket for any of them.
   */
  public fun deleteAllTickets() {
    driver.execute(586044259, """DELETE FROM TicketEntity""", 0)
    notifyQueries(586044259) { emit ->
      emit("TicketEntity")
    }
  }

  /**
   * Empties SaleEntity, which makes every sales read and grouped total return no rows.
   */
  public fun deleteAllSales() {
    driver.execute(-894397304, """DELETE FROM SaleEntity""", 0)
    notifyQueries(-894397304) { emit ->
      emit("SaleEntity")
    }
  }

  /**
   * Moves a router's ticket with this username from ACTIVE to USED. Tickets in any other status
   * are left alone, so repeating the call has no further effect. Every ACTIVE row matching both
   * routerId and username changes, not just one. Tickets made USED here no longer qualify for
   * deleteSalesForUnusedTickets, which looks only at ACTIVE tickets.
   */
  public fun markTicketActivated(routerId: String, username: String) {
    driver.execute(1800557318, """UPDATE TicketEntity SET status = 'USED' WHERE routerId = ? AND username = ? AND status = 'ACTIVE'""", 2) {
          bindString(0, routerId)
          bindString(1, username)
        }
    notifyQueries(1800557318) { emit ->
      emit("TicketEntity")
    }
  }

  /**
   * Deletes each sale whose ticket is still ACTIVE and whose soldAtEpochMs lies within 120000 ms
   * of that ticket's createdAtEpochMs, on either side. For example, take a ticket created at
   * 1_000_000. A sale at 1_100_000 is 100_000 away, below 120000, so it is deleted; a sale at
   * 1_130_000 is 130_000 away and is kept. Sales of USED or INVALIDATED tickets, and sales with no
   * matching ticket, are kept. The statement reads TicketEntity, but only SaleEntity listeners are
   * notified.
   */
  public fun deleteSalesForUnusedTickets() {
    driver.execute(1282253207, """
    |DELETE FROM SaleEntity WHERE EXISTS (
    |    SELECT 1 FROM TicketEntity t WHERE t.id = SaleEntity.ticketId AND t.status = 'ACTIVE'
    |      AND abs(SaleEntity.soldAtEpochMs - t.createdAtEpochMs) < 120000
    |)
    """.trimMargin(), 0)
    notifyQueries(1282253207) { emit ->
      emit("SaleEntity")
    }
  }

  /**
   * Sets status INVALIDATED on every ticket of this router with this username, whatever its
   * current status, USED ones included. After this, their sales no longer fall under
   * deleteSalesForUnusedTickets.
   */
  public fun markTicketRemoved(routerId: String, username: String) {
    driver.execute(1115843285, """UPDATE TicketEntity SET status = 'INVALIDATED' WHERE routerId = ? AND username = ?""", 2) {
          bindString(0, routerId)
          bindString(1, username)
        }
    notifyQueries(1115843285) { emit ->
      emit("TicketEntity")
    }
  }

  /**
   * Upserts a session observation with ended forced to 0 by a literal in the SQL. Saving an id
   * that endSessionObservation had closed therefore reopens it. The statement has 10 parameters
   * for 11 columns because ended is not bound.
   */
  public fun saveSessionObservation(
    id: String,
    routerId: String,
    sessionId: String,
    username: String,
    address: String,
    firstSeen: Long,
    lastSeen: Long,
    uptime: String,
    bytesIn: Long,
    bytesOut: Long,
  ) {
    driver.execute(-890407963, """
    |INSERT OR REPLACE INTO SessionObservation(id, routerId, sessionId, username, address, firstSeen, lastSeen, ended, uptime, bytesIn, bytesOut)
    |VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?)
    """.trimMargin(), 10) {
      bindString(0, id)
      bindString(1, routerId)
      bindString(2, sessionId)
      bindString(3, username)
      bindString(4, address)
      bindLong(5, firstSeen)
      bindLong(6, lastSeen)
      bindString(7, uptime)
      bindLong(8, bytesIn)
      bindLong(9, bytesOut)
    }
    notifyQueries(-890407963) { emit ->
      emit("SessionObservation")
    }
  }

  /**
   * Marks one observation as ended = 1. This removes it from selectOpenObservations, while
   * selectObservedSessions keeps returning it until it is purged.
   */
  public fun endSessionObservation(id: String) {
    driver.execute(84700639, """UPDATE SessionObservation SET ended = 1 WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(84700639) { emit ->
      emit("SessionObservation")
    }
  }

  /**
   * Deletes observations whose lastSeen is strictly older than the cutoff, open ones included. For
   * example, a cutoff of 500 removes a row last seen at 499 and keeps one seen at 500.
   */
  public fun purgeSessionObservations(lastSeen: Long) {
    driver.execute(516016164, """DELETE FROM SessionObservation WHERE lastSeen < ?""", 1) {
          bindLong(0, lastSeen)
        }
    notifyQueries(516016164) { emit ->
      emit("SessionObservation")
    }
  }

  /**
   * Upserts an archive row with restoredAt forced to NULL, so archiving an id that had been
   * restored puts it back into selectArchivedVouchers. rowJson is stored exactly as given and is
   * never parsed here.
   */
  public fun archiveVoucher(
    id: String,
    routerId: String,
    username: String,
    rowJson: String,
    reason: String,
    archivedAt: Long,
  ) {
    driver.execute(728830302, """
    |INSERT OR REPLACE INTO VoucherArchive(id, routerId, username, rowJson, reason, archivedAt, restoredAt)
    |VALUES (?, ?, ?, ?, ?, ?, NULL)
    """.trimMargin(), 6) {
      bindString(0, id)
      bindString(1, routerId)
      bindString(2, username)
      bindString(3, rowJson)
      bindString(4, reason)
      bindLong(5, archivedAt)
    }
    notifyQueries(728830302) { emit ->
      emit("VoucherArchive")
    }
  }

  /**
   * Sets restoredAt for one archive row. A non-null time removes the row from
   * selectArchivedVouchers; null binds NULL and lists the row again.
   */
  public fun markVoucherRestored(restoredAt: Long?, id: String) {
    driver.execute(-756544699, """UPDATE VoucherArchive SET restoredAt = ? WHERE id = ?""", 2) {
          bindLong(0, restoredAt)
          bindString(1, id)
        }
    notifyQueries(-756544699) { emit ->
      emit("VoucherArchive")
    }
  }

  /**
   * Deletes archive rows archived strictly before the cutoff, whether or not they were restored.
   */
  public fun purgeVoucherArchive(archivedAt: Long) {
    driver.execute(799811885, """DELETE FROM VoucherArchive WHERE archivedAt < ?""", 1) {
          bindLong(0, archivedAt)
        }
    notifyQueries(799811885) { emit ->
      emit("VoucherArchive")
    }
  }

  /**
   * Keeps the routerId it was built with, so every execution and every listener re-run binds the
   * same value. As an inner class it uses the enclosing object's driver.
   */
  private inner class SelectPlansByRouterQuery<out T : Any>(
    public val routerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener under PlanEntity, the name that insertPlan, deletePlan,
     * backfillPlanRouter and deleteAllPlans emit. Any plan write therefore re-runs this query,
     * whether or not it touches this router.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PlanEntity", listener = listener)
    }

    /**
     * Unregisters under the same table name used in addListener; if the two names differed, the
     * listener would stay attached.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PlanEntity", listener = listener)
    }

    /**
     * Query calls this with a function that consumes the cursor and applies the row mapper given
     * to the constructor to each row. The only placeholder is bound to routerId just before the
     * statement runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-746691364, """SELECT PlanEntity.id, PlanEntity.name, PlanEntity.durationMinutes, PlanEntity.dataLimitBytes, PlanEntity.rateLimit, PlanEntity.price, PlanEntity.currency, PlanEntity.timeType, PlanEntity.routerProfileName, PlanEntity.sharedUsers, PlanEntity.sellingPrice, PlanEntity.lockUser, PlanEntity.addressPool, PlanEntity.parentQueue, PlanEntity.validity, PlanEntity.gracePeriod, PlanEntity.expiryMode, PlanEntity.routerId FROM PlanEntity WHERE routerId = ? ORDER BY name""",
        mapper, 1) {
      bindString(0, routerId)
    }

    /**
     * Returns the source file and statement name, which is what appears when the query is printed
     * or logged.
     */
    override fun toString(): String = "ObteLinDatabase.sq:selectPlansByRouter"
  }

  /**
   * Holds the plan id to look up. Its listener wiring matches SelectPlansByRouterQuery, so any
   * PlanEntity write re-runs it.
   */
  private inner class SelectPlanByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PlanEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PlanEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2102639223, """SELECT PlanEntity.id, PlanEntity.name, PlanEntity.durationMinutes, PlanEntity.dataLimitBytes, PlanEntity.rateLimit, PlanEntity.price, PlanEntity.currency, PlanEntity.timeType, PlanEntity.routerProfileName, PlanEntity.sharedUsers, PlanEntity.sellingPrice, PlanEntity.lockUser, PlanEntity.addressPool, PlanEntity.parentQueue, PlanEntity.validity, PlanEntity.gracePeriod, PlanEntity.expiryMode, PlanEntity.routerId FROM PlanEntity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectPlanById"
  }

  /**
   * Holds routerId for the per-router ticket list and listens on TicketEntity, so every ticket
   * write, from any router, re-runs it.
   */
  private inner class SelectTicketsByRouterQuery<out T : Any>(
    public val routerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TicketEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TicketEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-462649383, """SELECT TicketEntity.id, TicketEntity.planId, TicketEntity.planName, TicketEntity.username, TicketEntity.password, TicketEntity.credentialType, TicketEntity.status, TicketEntity.createdAtEpochMs, TicketEntity.expiresAtEpochMs, TicketEntity.price, TicketEntity.routerId, TicketEntity.operatorId, TicketEntity.comment, TicketEntity.sellingPrice, TicketEntity.hotspotDns FROM TicketEntity WHERE routerId = ? ORDER BY createdAtEpochMs DESC""",
        mapper, 1) {
      bindString(0, routerId)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectTicketsByRouter"
  }

  /**
   * Keeps usernameQuery and planNameQuery as separate fields, so the two LIKE patterns can differ;
   * they are bound in that order.
   */
  private inner class SelectTicketsByQueryQuery<out T : Any>(
    public val usernameQuery: String,
    public val planNameQuery: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TicketEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TicketEntity", listener = listener)
    }

    /**
     * || joins the bound text between two % wildcards, so the test is a substring match anywhere
     * in the column. A NULL username or planName never matches.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1816799688, """SELECT TicketEntity.id, TicketEntity.planId, TicketEntity.planName, TicketEntity.username, TicketEntity.password, TicketEntity.credentialType, TicketEntity.status, TicketEntity.createdAtEpochMs, TicketEntity.expiresAtEpochMs, TicketEntity.price, TicketEntity.routerId, TicketEntity.operatorId, TicketEntity.comment, TicketEntity.sellingPrice, TicketEntity.hotspotDns FROM TicketEntity
    |WHERE username LIKE '%' || ? || '%' OR planName LIKE '%' || ? || '%'
    |ORDER BY createdAtEpochMs DESC""".trimMargin(), mapper, 2) {
      bindString(0, usernameQuery)
      bindString(1, planNameQuery)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectTicketsByQuery"
  }

  /**
   * Holds the router and both search patterns. Listening on TicketEntity means a new or changed
   * ticket re-runs the search.
   */
  private inner class SelectTicketsByQueryRouterQuery<out T : Any>(
    public val routerId: String,
    public val usernameQuery: String,
    public val planNameQuery: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TicketEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TicketEntity", listener = listener)
    }

    /**
     * The three placeholders are bound in order: routerId, then the username pattern, then the
     * plan-name pattern.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-769994847, """SELECT TicketEntity.id, TicketEntity.planId, TicketEntity.planName, TicketEntity.username, TicketEntity.password, TicketEntity.credentialType, TicketEntity.status, TicketEntity.createdAtEpochMs, TicketEntity.expiresAtEpochMs, TicketEntity.price, TicketEntity.routerId, TicketEntity.operatorId, TicketEntity.comment, TicketEntity.sellingPrice, TicketEntity.hotspotDns FROM TicketEntity
    |WHERE routerId = ? AND (username LIKE '%' || ? || '%' OR planName LIKE '%' || ? || '%')
    |ORDER BY createdAtEpochMs DESC""".trimMargin(), mapper, 3) {
      bindString(0, routerId)
      bindString(1, usernameQuery)
      bindString(2, planNameQuery)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectTicketsByQueryRouter"
  }

  /**
   * Listens on TicketEntity, so status changes from markTicketActivated or markTicketRemoved
   * re-run it and can add rows to the result or drop them.
   */
  private inner class SelectExpiredActiveTicketsQuery<out T : Any>(
    public val expiresAtEpochMs: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TicketEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TicketEntity", listener = listener)
    }

    /**
     * IS NOT NULL leaves out tickets without an expiry. A NULL expiry would fail the comparison
     * anyway, since NULL < ? is never true.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-21955638, """SELECT TicketEntity.id, TicketEntity.planId, TicketEntity.planName, TicketEntity.username, TicketEntity.password, TicketEntity.credentialType, TicketEntity.status, TicketEntity.createdAtEpochMs, TicketEntity.expiresAtEpochMs, TicketEntity.price, TicketEntity.routerId, TicketEntity.operatorId, TicketEntity.comment, TicketEntity.sellingPrice, TicketEntity.hotspotDns FROM TicketEntity
    |WHERE status IN ('ACTIVE', 'USED') AND expiresAtEpochMs IS NOT NULL AND expiresAtEpochMs < ?""".trimMargin(),
        mapper, 1) {
      bindLong(0, expiresAtEpochMs)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectExpiredActiveTickets"
  }

  /**
   * Binds routerId first and the cutoff second, matching the order of the placeholders in the
   * WHERE clause.
   */
  private inner class SelectExpiredActiveTicketsByRouterQuery<out T : Any>(
    public val routerId: String,
    public val expiresAtEpochMs: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TicketEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TicketEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1062885270, """SELECT TicketEntity.id, TicketEntity.planId, TicketEntity.planName, TicketEntity.username, TicketEntity.password, TicketEntity.credentialType, TicketEntity.status, TicketEntity.createdAtEpochMs, TicketEntity.expiresAtEpochMs, TicketEntity.price, TicketEntity.routerId, TicketEntity.operatorId, TicketEntity.comment, TicketEntity.sellingPrice, TicketEntity.hotspotDns FROM TicketEntity
    |WHERE routerId = ? AND status IN ('ACTIVE', 'USED') AND expiresAtEpochMs IS NOT NULL AND expiresAtEpochMs < ?""".trimMargin(),
        mapper, 2) {
      bindString(0, routerId)
      bindLong(1, expiresAtEpochMs)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectExpiredActiveTicketsByRouter"
  }

  /**
   * Holds the sale id and listens on SaleEntity, so insertSale, updateSaleAmount and deletes
   * re-run it.
   */
  private inner class SelectSaleByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2035172441, """SELECT SaleEntity.id, SaleEntity.ticketId, SaleEntity.planName, SaleEntity.amount, SaleEntity.soldAtEpochMs, SaleEntity.operatorId, SaleEntity.routerId FROM SaleEntity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectSaleById"
  }

  /**
   * limit is bound into LIMIT ?, so the cap can change from call to call while the statement text
   * stays the same.
   */
  private inner class SelectRecentSalesRouterQuery<out T : Any>(
    public val routerId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(694321900, """SELECT SaleEntity.id, SaleEntity.ticketId, SaleEntity.planName, SaleEntity.amount, SaleEntity.soldAtEpochMs, SaleEntity.operatorId, SaleEntity.routerId FROM SaleEntity WHERE routerId = ? ORDER BY soldAtEpochMs DESC LIMIT ?""",
        mapper, 2) {
      bindString(0, routerId)
      bindLong(1, limit)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectRecentSalesRouter"
  }

  /**
   * amount <= 0 is a literal in the SQL, so routerId is the only value bound.
   */
  private inner class SelectZeroSalesRouterQuery<out T : Any>(
    public val routerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-544566017, """SELECT SaleEntity.id, SaleEntity.ticketId, SaleEntity.planName, SaleEntity.amount, SaleEntity.soldAtEpochMs, SaleEntity.operatorId, SaleEntity.routerId FROM SaleEntity WHERE routerId = ? AND amount <= 0""",
        mapper, 1) {
      bindString(0, routerId)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectZeroSalesRouter"
  }

  /**
   * Holds the two inclusive bounds and binds them as from, then to, matching >= and <=.
   */
  private inner class SelectSalesBetweenQuery<out T : Any>(
    public val soldAtEpochMsFrom: Long,
    public val soldAtEpochMsTo: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-804178614, """SELECT SaleEntity.id, SaleEntity.ticketId, SaleEntity.planName, SaleEntity.amount, SaleEntity.soldAtEpochMs, SaleEntity.operatorId, SaleEntity.routerId FROM SaleEntity
    |WHERE soldAtEpochMs >= ? AND soldAtEpochMs <= ?
    |ORDER BY soldAtEpochMs DESC""".trimMargin(), mapper, 2) {
      bindLong(0, soldAtEpochMsFrom)
      bindLong(1, soldAtEpochMsTo)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectSalesBetween"
  }

  /**
   * Binds routerId ahead of the two inclusive bounds, in the placeholder order of its WHERE
   * clause.
   */
  private inner class SelectSalesBetweenRouterQuery<out T : Any>(
    public val routerId: String,
    public val soldAtEpochMsFrom: Long,
    public val soldAtEpochMsTo: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1180899635, """SELECT SaleEntity.id, SaleEntity.ticketId, SaleEntity.planName, SaleEntity.amount, SaleEntity.soldAtEpochMs, SaleEntity.operatorId, SaleEntity.routerId FROM SaleEntity
    |WHERE routerId = ? AND soldAtEpochMs >= ? AND soldAtEpochMs <= ?
    |ORDER BY soldAtEpochMs DESC""".trimMargin(), mapper, 3) {
      bindString(0, routerId)
      bindLong(1, soldAtEpochMsFrom)
      bindLong(2, soldAtEpochMsTo)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectSalesBetweenRouter"
  }

  /**
   * COUNT and SUM aggregate each planName group after the time filter. ORDER BY revenue refers to
   * the alias. SQLite sorts NULL as the smallest value, so a NULL revenue comes last under DESC.
   */
  private inner class SelectSalesGroupedQuery<out T : Any>(
    public val soldAtEpochMsFrom: Long,
    public val soldAtEpochMsTo: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-294115168, """SELECT planName, COUNT(*) AS ticketCount, SUM(amount) AS revenue
    |FROM SaleEntity
    |WHERE soldAtEpochMs >= ? AND soldAtEpochMs <= ?
    |GROUP BY planName
    |ORDER BY revenue DESC""".trimMargin(), mapper, 2) {
      bindLong(0, soldAtEpochMsFrom)
      bindLong(1, soldAtEpochMsTo)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectSalesGrouped"
  }

  /**
   * Runs the same aggregate as SelectSalesGroupedQuery, with routerId bound ahead of the two
   * bounds.
   */
  private inner class SelectSalesGroupedRouterQuery<out T : Any>(
    public val routerId: String,
    public val soldAtEpochMsFrom: Long,
    public val soldAtEpochMsTo: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-807422967, """SELECT planName, COUNT(*) AS ticketCount, SUM(amount) AS revenue
    |FROM SaleEntity
    |WHERE routerId = ? AND soldAtEpochMs >= ? AND soldAtEpochMs <= ?
    |GROUP BY planName
    |ORDER BY revenue DESC""".trimMargin(), mapper, 3) {
      bindString(0, routerId)
      bindLong(1, soldAtEpochMsFrom)
      bindLong(2, soldAtEpochMsTo)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectSalesGroupedRouter"
  }

  /**
   * createdAtFrom is inclusive and createdAtTo is exclusive, matching the >= and < in its SQL.
   */
  private inner class SelectReportTicketsQuery<out T : Any>(
    public val routerId: String,
    public val createdAtFrom: Long,
    public val createdAtTo: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TicketEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TicketEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1599747301, """SELECT TicketEntity.id, TicketEntity.planId, TicketEntity.planName, TicketEntity.username, TicketEntity.password, TicketEntity.credentialType, TicketEntity.status, TicketEntity.createdAtEpochMs, TicketEntity.expiresAtEpochMs, TicketEntity.price, TicketEntity.routerId, TicketEntity.operatorId, TicketEntity.comment, TicketEntity.sellingPrice, TicketEntity.hotspotDns FROM TicketEntity WHERE routerId = ? AND createdAtEpochMs >= ? AND createdAtEpochMs < ?""",
        mapper, 3) {
      bindString(0, routerId)
      bindLong(1, createdAtFrom)
      bindLong(2, createdAtTo)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectReportTickets"
  }

  /**
   * LIMIT 500 is fixed in the SQL; routerId is the only value bound.
   */
  private inner class SelectObservedSessionsQuery<out T : Any>(
    public val routerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SessionObservation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SessionObservation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1101850509, """SELECT SessionObservation.id, SessionObservation.routerId, SessionObservation.sessionId, SessionObservation.username, SessionObservation.address, SessionObservation.firstSeen, SessionObservation.lastSeen, SessionObservation.ended, SessionObservation.uptime, SessionObservation.bytesIn, SessionObservation.bytesOut FROM SessionObservation WHERE routerId = ? ORDER BY lastSeen DESC LIMIT 500""",
        mapper, 1) {
      bindString(0, routerId)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectObservedSessions"
  }

  /**
   * ended = 0 is a literal filter, so routerId is the only value bound. endSessionObservation and
   * saveSessionObservation both notify this table and re-run the query.
   */
  private inner class SelectOpenObservationsQuery<out T : Any>(
    public val routerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SessionObservation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SessionObservation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-355245537, """SELECT SessionObservation.id, SessionObservation.routerId, SessionObservation.sessionId, SessionObservation.username, SessionObservation.address, SessionObservation.firstSeen, SessionObservation.lastSeen, SessionObservation.ended, SessionObservation.uptime, SessionObservation.bytesIn, SessionObservation.bytesOut FROM SessionObservation WHERE routerId = ? AND ended = 0""",
        mapper, 1) {
      bindString(0, routerId)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectOpenObservations"
  }

  /**
   * restoredAt IS NULL and LIMIT 5000 are fixed in the SQL, so routerId is the only value bound.
   * archiveVoucher, markVoucherRestored and purgeVoucherArchive all notify VoucherArchive.
   */
  private inner class SelectArchivedVouchersQuery<out T : Any>(
    public val routerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VoucherArchive", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VoucherArchive", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1180255627, """SELECT VoucherArchive.id, VoucherArchive.routerId, VoucherArchive.username, VoucherArchive.rowJson, VoucherArchive.reason, VoucherArchive.archivedAt, VoucherArchive.restoredAt FROM VoucherArchive WHERE routerId = ? AND restoredAt IS NULL ORDER BY archivedAt DESC LIMIT 5000""",
        mapper, 1) {
      bindString(0, routerId)
    }

    override fun toString(): String = "ObteLinDatabase.sq:selectArchivedVouchers"
  }
}
