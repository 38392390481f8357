@file:JvmName("DbHelperKt")

package com.bravivio.maker.colorring.data.db

import android.content.Context

/**
 * Every Context resolves to the same process-wide helper.
 */
val Context.database: DbHelper
    get() = DbHelper.getInstance(applicationContext)
