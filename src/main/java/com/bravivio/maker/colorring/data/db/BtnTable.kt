/*
 * Holds the table and column names that DbHelper interpolates into the btn table's CREATE
 * statement, one constant per column.
 */
package com.bravivio.maker.colorring.data.db

object BtnTable {
    const val TABLE_NAME: String = "btn"
    const val ID: String = "id"
    const val BTN_USE: String = "btn_use"
    const val BTN_IDX: String = "btn_idx"
    const val BTN_POS: String = "btn_pos"
    const val BTN_ICON: String = "btn_icon"
    const val BTN_URL: String = "btn_url"
    const val BTN_TXT: String = "btn_txt"
}
