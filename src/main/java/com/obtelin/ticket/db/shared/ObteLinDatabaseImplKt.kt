/*
 * Extensions on ObteLinDatabase::class that hand out the schema singleton and build a database
 * over a driver without exposing the internal class.
 */
package com.obtelin.ticket.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.obtelin.ticket.db.ObteLinDatabase

import kotlin.reflect.KClass

public val KClass<ObteLinDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ObteLinDatabaseImpl.Schema

public fun KClass<ObteLinDatabase>.newInstance(driver: SqlDriver): ObteLinDatabase =
    ObteLinDatabaseImpl(driver)
