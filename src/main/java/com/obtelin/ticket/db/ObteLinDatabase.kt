/*
 * Declares the database entry point, which exposes the query object; its companion's Schema and
 * driver-taking invoke both delegate to schema and newInstance on this interface's class.
 */
package com.obtelin.ticket.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obtelin.ticket.db.shared.schema
import com.obtelin.ticket.db.shared.newInstance

public interface ObteLinDatabase : Transacter {
  public val obteLinDatabaseQueries: ObteLinDatabaseQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = ObteLinDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): ObteLinDatabase =
        ObteLinDatabase::class.newInstance(driver)
  }
}
