// Stand-in for Anko's SQLiteDatabase.transaction helper: only the members this app calls.
package org.jetbrains.anko.db

import android.database.sqlite.SQLiteDatabase

/**
 * Runs [code] inside one transaction: it commits when [code] returns and rolls back when it
 * throws (the exception is rethrown).
 */
fun <T> SQLiteDatabase.transaction(code: SQLiteDatabase.() -> T): T {
    beginTransaction()
    try {
        val result = code()
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}
