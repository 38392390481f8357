/*
 * Opens one shared SQLite database through Anko's ManagedSQLiteOpenHelper and creates the advert
 * and btn tables from the column constants in AdvertTable and BtnTable. Callers reach it through
 * getInstance or the Context.database extension. Both return the same lazily built instance.
 */
package com.bravivio.maker.colorring.data.db

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.bravivio.maker.colorring.helper.Logger

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

class DbHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
    companion object {
        private const val TAG: String = "DbHelper"
        private const val DB_NAME: String = "myringmaker.mydb"
        private const val DB_VERSION: Int = 1
        private var instance: DbHelper? = null
        /**
         * Synchronized so two threads calling at once cannot both see null and each build a
         * helper.
         */
        @Synchronized
        fun getInstance(ctx: Context): DbHelper {
            if(instance == null) {
                // The application context is kept so the shared helper does not hold an Activity
                // alive.
                instance = DbHelper(ctx.applicationContext)
            }
            return instance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        Logger.d(TAG, "onCreate()")

        // IF NOT EXISTS lets the statement run against a database that already has the table
        // without failing.
        val createAdvertTable: String = """
                CREATE TABLE IF NOT EXISTS `${AdvertTable.TABLE_NAME}`
                    (`${AdvertTable.ID}` INTEGER PRIMARY KEY AUTOINCREMENT,
                    `${AdvertTable.AD_USE}` TEXT,
                    `${AdvertTable.AD_IDX}` INTEGER,
                    `${AdvertTable.AD_POS}` TEXT,
                    `${AdvertTable.AD_IMG}` TEXT,
                    `${AdvertTable.AD_URL}` TEXT);
            """.trimIndent()

        val createBtnTable: String = """
                CREATE TABLE IF NOT EXISTS `${BtnTable.TABLE_NAME}`
                    (`${BtnTable.ID}` INTEGER PRIMARY KEY AUTOINCREMENT,
                    `${BtnTable.BTN_USE}` TEXT,
                    `${BtnTable.BTN_IDX}` INTEGER,
                    `${BtnTable.BTN_POS}` TEXT,
                    `${BtnTable.BTN_ICON}` TEXT,
                    `${BtnTable.BTN_URL}` TEXT,
                    `${BtnTable.BTN_TXT}` TEXT);
            """.trimIndent()

        // A failure is only logged and not rethrown, so the caller gets no error and a later query
        // on a missing table fails instead.
        try {
            db.execSQL(createAdvertTable)
            db.execSQL(createBtnTable)
        } catch(e: SQLException) {
            Logger.e(TAG, "table create exception", e)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Logger.d(TAG, "onUpgrade()")
    }
}

val Context.database: DbHelper
    get() = DbHelper.getInstance(applicationContext)
