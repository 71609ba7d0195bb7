/*
 * Defines the database object that pairs the statement class with transaction support, and the
 * schema that builds or upgrades its tables. A new database goes through create, which writes
 * every table and index in its latest shape in one pass. An existing one goes through migrate,
 * which replays the numbered steps in migrateInternal from the stored version up to version 11,
 * pausing at each AfterVersion callback so its block sees the schema as of that version. Both
 * paths must end at the same layout, so a column added in create needs a matching step in
 * migrateInternal and a version bump.
 */
package com.obtelin.ticket.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.ObteLinDatabaseQueries

/**
 * TransacterImpl and the queries object receive the same driver, so statements issued through
 * obteLinDatabaseQueries run on the connection that transactions are opened on.
 */
internal class ObteLinDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), ObteLinDatabase {
  public override val obteLinDatabaseQueries: ObteLinDatabaseQueries = ObteLinDatabaseQueries(driver)

  /**
   * Stateless singleton; QueryResult.Value means each step completes synchronously and yields
   * Unit.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must be one more than the highest threshold in migrateInternal (11), so a database stored at
    // version 11 runs the router tile step and ends at 12.
    public override val version: Long
      get() = 12

    // Builds the latest layout directly, with no ALTER steps; column defaults here mirror those in
    // migrateInternal so rows read the same whichever path built the table.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Every column after isActive carries a default because those columns are also appended by
      // ALTER TABLE on older databases, and SQLite only accepts a new NOT NULL column that has a
      // non-null default.
      driver.execute(null, """
          |CREATE TABLE RouterEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    host TEXT NOT NULL,
          |    port INTEGER NOT NULL,
          |    username TEXT NOT NULL,
          |    password TEXT NOT NULL,
          |    useTls INTEGER NOT NULL DEFAULT 0,
          |    isActive INTEGER NOT NULL DEFAULT 0,
          |    remoteHost TEXT NOT NULL DEFAULT '',
          |    useRemote INTEGER NOT NULL DEFAULT 0,
          |    sshPort INTEGER NOT NULL DEFAULT 22,
          |    winboxPort INTEGER NOT NULL DEFAULT 8291,
          |    webPort INTEGER NOT NULL DEFAULT 0,
          |    cloudDnsName TEXT NOT NULL DEFAULT '',
          |    remoteApiPort INTEGER NOT NULL DEFAULT 0,
          |    remoteWinboxPort INTEGER NOT NULL DEFAULT 0,
          |    remoteSshPort INTEGER NOT NULL DEFAULT 0,
          |    remoteWebPort INTEGER NOT NULL DEFAULT 0,
          |    identityName TEXT NOT NULL DEFAULT '',
          |    boardName TEXT NOT NULL DEFAULT '',
          |    serialNumber TEXT NOT NULL DEFAULT '',
          |    systemId TEXT NOT NULL DEFAULT '',
          |    directPublicHost TEXT NOT NULL DEFAULT '',
          |    tileColorArgb INTEGER,
          |    tileShapeTag TEXT,
          |    customerTag TEXT
          |)
          """.trimMargin(), 0)
      // gracePeriod and expiryMode default to '5m' and 'REMOVE', the same values the version-2 and
      // version-4 steps give existing plan rows.
      driver.execute(null, """
          |CREATE TABLE PlanEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    durationMinutes INTEGER NOT NULL,
          |    dataLimitBytes INTEGER,
          |    rateLimit TEXT,
          |    price REAL NOT NULL,
          |    currency TEXT NOT NULL,
          |    timeType TEXT NOT NULL,
          |    routerProfileName TEXT,
          |    sharedUsers INTEGER NOT NULL DEFAULT 1,
          |    sellingPrice REAL NOT NULL DEFAULT 0,
          |    lockUser INTEGER NOT NULL DEFAULT 0,
          |    addressPool TEXT,
          |    parentQueue TEXT,
          |    validity TEXT,
          |    gracePeriod TEXT NOT NULL DEFAULT '5m',
          |    expiryMode TEXT NOT NULL DEFAULT 'REMOVE',
          |    routerId TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // The lines starting with -- are SQL comments sent inside the statement; SQLite ignores them
      // when parsing, so they do not affect the columns.
      driver.execute(null, """
          |CREATE TABLE TicketEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    planId TEXT NOT NULL,
          |    planName TEXT NOT NULL,
          |    username TEXT NOT NULL,
          |    password TEXT NOT NULL,
          |    credentialType TEXT NOT NULL,
          |    status TEXT NOT NULL,
          |    createdAtEpochMs INTEGER NOT NULL,
          |    expiresAtEpochMs INTEGER,
          |    price REAL NOT NULL,
          |    routerId TEXT NOT NULL,
          |    operatorId TEXT,
          |    comment TEXT NOT NULL DEFAULT '',
          |    sellingPrice REAL NOT NULL DEFAULT 0,
          |    -- Serveur hotspot choisi a la generation (dns-name de son profil) : vide = pas de serveur
          |    -- specifique choisi (ou "all") -> l'impression retombe sur le reglage global (AppPreferences.
          |    -- hotspotDns). Fige au ticket pour que reimprimer un vieux lot pointe vers le BON portail
          |    -- meme si le reglage global ou les serveurs du routeur ont change depuis.
          |    hotspotDns TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // No foreign key ties ticketId to TicketEntity, and planName is copied here, so deleting a
      // ticket or renaming a plan leaves existing sales rows unchanged.
      driver.execute(null, """
          |CREATE TABLE SaleEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    ticketId TEXT NOT NULL,
          |    planName TEXT NOT NULL,
          |    amount REAL NOT NULL,
          |    soldAtEpochMs INTEGER NOT NULL,
          |    operatorId TEXT,
          |    routerId TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // Must stay identical to the definition in the version-8 step, or fresh and upgraded
      // databases would differ.
      driver.execute(null, """
          |CREATE TABLE SessionObservation (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    routerId TEXT NOT NULL,
          |    sessionId TEXT NOT NULL,
          |    username TEXT NOT NULL,
          |    address TEXT NOT NULL,
          |    firstSeen INTEGER NOT NULL,
          |    lastSeen INTEGER NOT NULL,
          |    ended INTEGER NOT NULL DEFAULT 0,
          |    uptime TEXT NOT NULL,
          |    bytesIn INTEGER NOT NULL,
          |    bytesOut INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE VoucherArchive (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    routerId TEXT NOT NULL,
          |    username TEXT NOT NULL,
          |    rowJson TEXT NOT NULL,
          |    reason TEXT NOT NULL,
          |    archivedAt INTEGER NOT NULL,
          |    restoredAt INTEGER
          |)
          """.trimMargin(), 0)
      // Ordered by routerId then lastSeen, so it serves lookups filtered by router and ranged or
      // sorted by time; a filter on lastSeen alone cannot use it.
      driver.execute(null, "CREATE INDEX session_router_time ON SessionObservation(routerId, lastSeen)", 0)
      driver.execute(null, "CREATE INDEX voucher_archive_router ON VoucherArchive(routerId, archivedAt)", 0)
      return QueryResult.Unit
    }

    // Each block runs when the range crosses its threshold N, that is oldVersion <= N and
    // newVersion > N. With oldVersion 3 and newVersion 11, blocks 3 to 10 run in ascending order
    // and blocks 1 and 2 are skipped because their columns already exist. Order matters, since
    // later steps can rely on tables created by earlier ones.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // SQLite rejects adding a column that already exists, so these bounds are what keep a step
      // from running twice on the same database.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN sharedUsers INTEGER NOT NULL DEFAULT 1", 0)
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN sellingPrice REAL NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN lockUser INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN addressPool TEXT", 0)
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN parentQueue TEXT", 0)
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN validity TEXT", 0)
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN gracePeriod TEXT NOT NULL DEFAULT '5m'", 0)
        driver.execute(null, "ALTER TABLE TicketEntity ADD COLUMN comment TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null, "ALTER TABLE TicketEntity ADD COLUMN sellingPrice REAL NOT NULL DEFAULT 0", 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN remoteHost TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN useRemote INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN sshPort INTEGER NOT NULL DEFAULT 22", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN winboxPort INTEGER NOT NULL DEFAULT 8291", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN webPort INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN cloudDnsName TEXT NOT NULL DEFAULT ''", 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN expiryMode TEXT NOT NULL DEFAULT 'REMOVE'", 0)
      }
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, "ALTER TABLE PlanEntity ADD COLUMN routerId TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null, "ALTER TABLE SaleEntity ADD COLUMN routerId TEXT NOT NULL DEFAULT ''", 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN remoteApiPort INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN remoteWinboxPort INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN remoteSshPort INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN remoteWebPort INTEGER NOT NULL DEFAULT 0", 0)
      }
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN identityName TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN boardName TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN serialNumber TEXT NOT NULL DEFAULT ''", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN systemId TEXT NOT NULL DEFAULT ''", 0)
      }
      // New at version 8, so the table is created rather than altered; without IF NOT EXISTS this
      // fails if the table is already present.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, """
            |CREATE TABLE SessionObservation (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    routerId TEXT NOT NULL,
            |    sessionId TEXT NOT NULL,
            |    username TEXT NOT NULL,
            |    address TEXT NOT NULL,
            |    firstSeen INTEGER NOT NULL,
            |    lastSeen INTEGER NOT NULL,
            |    ended INTEGER NOT NULL DEFAULT 0,
            |    uptime TEXT NOT NULL,
            |    bytesIn INTEGER NOT NULL,
            |    bytesOut INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX session_router_time ON SessionObservation(routerId, lastSeen)", 0)
      }
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN directPublicHost TEXT NOT NULL DEFAULT ''", 0)
      }
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(null, "ALTER TABLE TicketEntity ADD COLUMN hotspotDns TEXT NOT NULL DEFAULT ''", 0)
      }
      // IF NOT EXISTS makes this step leave an existing VoucherArchive and its index unchanged
      // instead of failing.
      if (oldVersion <= 10 && newVersion > 10) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS VoucherArchive (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    routerId TEXT NOT NULL,
            |    username TEXT NOT NULL,
            |    rowJson TEXT NOT NULL,
            |    reason TEXT NOT NULL,
            |    archivedAt INTEGER NOT NULL,
            |    restoredAt INTEGER
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS voucher_archive_router ON VoucherArchive(routerId, archivedAt)",
            0)
      }
      // The launcher tile's colour and shape and the customer tag; null means none chosen.
      if (oldVersion <= 11 && newVersion > 11) {
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN tileColorArgb INTEGER", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN tileShapeTag TEXT", 0)
        driver.execute(null, "ALTER TABLE RouterEntity ADD COLUMN customerTag TEXT", 0)
      }
      return QueryResult.Unit
    }

    // Splits the upgrade at each callback. With oldVersion 5, newVersion 11 and one callback at
    // afterVersion 7: migrateInternal(5, 8) runs blocks 5 to 7, the callback runs against the
    // version-8 layout, then migrateInternal(8, 11) runs blocks 8 to 10.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Only callbacks whose afterVersion lies in oldVersion up to newVersion - 1 are kept;
      // sorting makes lastVersion only grow. Two callbacks with the same afterVersion both run,
      // the second after migrateInternal with equal bounds, which runs no block.
      callbacks.filter { it.afterVersion in oldVersion..<newVersion }.sortedBy { it.afterVersion }.forEach {
          callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        // The next step starts where this callback left off, so no block runs twice.
        lastVersion = callback.afterVersion + 1
      }
      // Runs the part after the last callback, or the whole range when none were given; skipped
      // when the last callback already reached newVersion.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
