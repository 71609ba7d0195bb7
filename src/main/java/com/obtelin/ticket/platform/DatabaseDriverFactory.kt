/*
 * Builds the SQLDelight Android driver that opens or creates the obtelin.db SQLite file with
 * ObteLinDatabase's schema.
 */
package com.obtelin.ticket.platform

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.obtelin.ticket.db.ObteLinDatabase

class DatabaseDriverFactory(private val context: Context) {
    fun createDriver(): SqlDriver =
        AndroidSqliteDriver(ObteLinDatabase.Schema, context, "obtelin.db")
}
