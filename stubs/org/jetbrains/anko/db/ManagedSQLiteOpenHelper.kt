// Stand-in for Anko's ManagedSQLiteOpenHelper: only the members this app calls.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * A SQLiteOpenHelper whose [use] hands out the writable database. The database stays open while
 * any [use] block (on any thread, nested ones included) is running and is closed when the last
 * one ends; the next [use] opens it again.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private val lock = Any()
    private var openCount = 0

    /** Runs [f] on the writable database and returns its result. */
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val db = acquire()
        try {
            return db.f()
        } finally {
            release()
        }
    }

    private fun acquire(): SQLiteDatabase = synchronized(lock) {
        val db = writableDatabase
        openCount++
        db
    }

    private fun release() = synchronized(lock) {
        openCount--
        if (openCount == 0) {
            close()
        }
    }
}
