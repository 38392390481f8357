/*
 * Holds the table and column names that DbHelper interpolates into the advert table's CREATE
 * statement.
 */
package com.bravivio.maker.colorring.data.db

object AdvertTable {
    const val TABLE_NAME: String = "advert"
    const val ID: String = "id"
    const val AD_USE: String = "ad_use"
    const val AD_IDX: String = "ad_idx"
    const val AD_POS: String = "ad_pos"
    const val AD_IMG: String = "ad_img"
    const val AD_URL: String = "ad_url"
}
