// Stand-in for Anko's ManagedSQLiteOpenHelper: only the members this app calls.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * A SQLiteOpenHelper whose [use] hands out the writable database. The helper keeps that database
 * open for later calls (SQLiteDatabase is safe to share between threads), so nested and repeated
 * [use] blocks don't reopen it.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    /** Runs [f] on the writable database and returns its result. */
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}
