/*
 * Reads and rewrites the local advert and btn tables through the application's shared DbHelper,
 * mapping each result row by column position into an AdvertModel or a BtnModel. For each table
 * there are list queries, single-row lookups and a row count. The chkCange methods report whether
 * a given list differs from what is stored, and the insert…All methods replace a table's whole
 * contents with such a list. Every query runs inside a mydb.use block and closes its cursor before
 * the block ends.
 */
package com.bravivio.maker.colorring.data.db

import android.content.ContentValues
import com.bravivio.maker.colorring.BaseApplication
import com.bravivio.maker.colorring.data.model.AdvertModel
import com.bravivio.maker.colorring.data.model.BtnModel
import com.bravivio.maker.colorring.helper.Logger
import org.jetbrains.anko.db.transaction

class DbManager {
    companion object {
        private const val TAG = "DbManager"
    }

    val mContext: BaseApplication = BaseApplication.getBaseApplicationContext()
    /**
     * Every method works through this helper's use block. insertAdvertAll and insertBtnAll call
     * insertAdvert or insertBtn while already inside one, so these blocks nest.
     */
    val mydb: DbHelper = mContext.database
    /**
     * Returns every stored advert, enabled or not, sorted by ad_idx. An empty table gives an empty
     * list.
     */
    fun getAdvertRows(): List<AdvertModel> {
        val models: MutableList<AdvertModel> = ArrayList()
        mydb.use {
            val sql = """
            SELECT *
            FROM advert
            ORDER BY ad_idx ASC;
            """.trimIndent()
            val cursor = rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val model = AdvertModel()
                // Columns are read by position, so this relies on the table's column order being
                // id, ad_use, ad_idx, ad_pos, ad_img, ad_url. Adding or reordering columns in the
                // schema shifts every index here and in the other advert readers.
                model.id = cursor.getLong(0)
                model.ad_use = cursor.getString(1)
                model.ad_idx = cursor.getLong(2)
                model.ad_pos = cursor.getString(3)
                model.ad_img = cursor.getString(4)
                model.ad_url = cursor.getString(5)
                models.add(model)
            }
            cursor.close()
        }
        return models
    }

    /**
     * Returns only rows with ad_use 'Y' whose ad_pos contains the argument as a substring, in
     * random order, so repeated calls can order the list differently. For example, "main" matches
     * stored values "main" and "main_top". An empty argument becomes "%%" and matches every
     * enabled row with a non-null ad_pos.
     */
    fun getAdvertRowsFromAdPos(ad_pos: String): MutableList<AdvertModel> {
        val models: MutableList<AdvertModel> = ArrayList()
        mydb.use {
            val sql = """
            SELECT *
            FROM advert
            WHERE ad_use='Y' AND ad_pos LIKE ?
            ORDER BY RANDOM() ASC;
            """.trimIndent()
            val cursor = rawQuery(sql, arrayOf("%$ad_pos%"))
            while (cursor.moveToNext()) {
                val model = AdvertModel()
                model.id = cursor.getLong(0)
                model.ad_use = cursor.getString(1)
                model.ad_idx = cursor.getLong(2)
                model.ad_pos = cursor.getString(3)
                model.ad_img = cursor.getString(4)
                model.ad_url = cursor.getString(5)
                models.add(model)
            }
            cursor.close()
        }
        return models
    }

    /**
     * Picks one random enabled advert whose ad_pos contains the argument. Because of LIMIT 1 the
     * loop runs at most once. When nothing matches, the returned model has no field filled from
     * the database.
     */
    fun getAdvertRowFromAdPos(ad_pos: String): AdvertModel {
        val model = AdvertModel()
        mydb.use {
            val sql = """
            SELECT *
            FROM advert
            WHERE ad_use='Y' AND ad_pos LIKE ?
            ORDER BY RANDOM() ASC
            LIMIT 1;
            """.trimIndent()
            val cursor = rawQuery(sql, arrayOf("%$ad_pos%"))
            while (cursor.moveToNext()) {
                model.id = cursor.getLong(0)
                model.ad_use = cursor.getString(1)
                model.ad_idx = cursor.getLong(2)
                model.ad_pos = cursor.getString(3)
                model.ad_img = cursor.getString(4)
                model.ad_url = cursor.getString(5)
            }
            cursor.close()
        }
        return model
    }

    /**
     * Exact lookup by ad_idx. adIdx is a Long, so the interpolated text is always a plain number.
     * If no row has that index, the fresh model is returned without any field set from the
     * database.
     */
    fun getAdvertRowFromAdIdx(adIdx: Long): AdvertModel {
        val model = AdvertModel()
        mydb.use {
            val sql = """
            SELECT *
            FROM advert
            WHERE ad_idx=$adIdx
            LIMIT 1;
            """.trimIndent()
            val cursor = rawQuery(sql, null)
            if (cursor.moveToFirst()) {
                model.id = cursor.getLong(0)
                model.ad_use = cursor.getString(1)
                model.ad_idx = cursor.getLong(2)
                model.ad_pos = cursor.getString(3)
                model.ad_img = cursor.getString(4)
                model.ad_url = cursor.getString(5)
            }
            cursor.close()
        }
        return model
    }

    /**
     * Runs a fresh count(*) query on every access and logs the result. Nothing is cached.
     */
    val advertCount: Int
        get() {
            var count = 0
            mydb.use {
                val sql = """
            SELECT count(*) FROM advert;
            """.trimIndent()
                val cursor = rawQuery(sql, null)
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
                cursor.close()
            }
            Logger.d(TAG, "getAdvertCount : $count")
            return count
        }

    /**
     * Returns true when the stored table and the given list differ. A different row count is
     * enough. Otherwise each list item is looked up by its ad_idx and compared field by field, id
     * excluded. For example, with 3 stored rows and 3 items where one ad_url changed, the loop
     * returns true at that item. The ad_idx < 1 test treats a stored index that is not positive as
     * a change.
     */
    fun chkCangeAdvert(adverts: List<AdvertModel>): Boolean {
        if (advertCount == adverts.size) {
            for (i in adverts.indices) {
                val model = getAdvertRowFromAdIdx(adverts[i].ad_idx)
                if (model.ad_idx < 1 || model.ad_use != adverts[i].ad_use || model.ad_idx != adverts[i].ad_idx || model.ad_pos != adverts[i].ad_pos || model.ad_img != adverts[i].ad_img || model.ad_url != adverts[i].ad_url) {
                    return true
                }
            }
        } else {
            return true
        }
        return false
    }

    /**
     * Empties the advert table and then inserts the rows. It returns how many inserts succeeded,
     * not rows.size.
     */
    fun insertAdvertAll(rows: List<AdvertModel>): Int {
        var insertCnt = 0
        mydb.use {
            // 수정 또는 삭제 시킬 SQL 사용
            execSQL("DELETE FROM advert;")
            // VACUUM
            execSQL("VACUUM")

            if (rows.isNotEmpty()) {
                // The anko transaction commits the inserts only if the block finishes without
                // throwing. The earlier DELETE is already applied at that point.
                transaction { //다중 트렌젝션 사용
                    for (model in rows) {
                        // Rows with ad_idx 0 or less are skipped, and a failed insert returns -1,
                        // so neither adds to the count. For example, 5 rows where one has ad_idx 0
                        // give 4.
                        if (model.ad_idx > 0) {
                            if (insertAdvert(model) > 0) {
                                insertCnt++
                            }
                        }
                    }
                }
            }
        }
        return insertCnt // 저장 성공된 Entry갯수를 리턴
    }

    /**
     * Inserts one row and returns the new row id cast to Int. The id column is not supplied, so
     * the database assigns it. The result is -1 when ad_idx is not positive or when the insert
     * fails.
     */
    fun insertAdvert(row: AdvertModel): Int {
        var returnVal = -1
        if (row.ad_idx > 0) {
            mydb.use {
                val values = ContentValues()
                values.put("ad_use", row.ad_use)
                values.put("ad_idx", row.ad_idx)
                values.put("ad_pos", row.ad_pos)
                values.put("ad_img", row.ad_img)
                values.put("ad_url", row.ad_url)
                returnVal = insert("advert", null, values).toInt()
            }
        }
        return returnVal
    }

    /**
     * Returns every stored button, enabled or not, sorted by btn_idx.
     */
    fun getBtnRows(): List<BtnModel> {
        val models: MutableList<BtnModel> = ArrayList()
        mydb.use {
            val sql = """
            SELECT *
            FROM btn
            ORDER BY btn_idx ASC;
            """.trimIndent()
            val cursor = rawQuery(sql, null)
            while (cursor.moveToNext()) {
                val model = BtnModel()
                // Same positional mapping as for adverts, with btn_txt added as a seventh column
                // at index 6.
                model.id = cursor.getLong(0) //0
                model.btn_use = cursor.getString(1) //1
                model.btn_idx = cursor.getLong(2) //2
                model.btn_pos = cursor.getString(3) //3
                model.btn_icon = cursor.getString(4) //4
                model.btn_url = cursor.getString(5) //5
                model.btn_txt = cursor.getString(6) //6
                models.add(model)
            }
            cursor.close()
        }
        return models
    }

    /**
     * Unlike the advert lookup, matching buttons keep a stable btn_idx order. An empty btn_pos
     * matches every enabled button.
     */
    fun getBtnRowsFromBtnPos(btn_pos: String): MutableList<BtnModel> {
        val models: MutableList<BtnModel> = ArrayList()
        mydb.use {
            val sql = """
            SELECT *
            FROM btn
            WHERE btn_use='Y' AND btn_pos LIKE ?
            ORDER BY btn_idx ASC;
            """.trimIndent()
            val cursor = rawQuery(sql, arrayOf("%$btn_pos%"))
            while (cursor.moveToNext()) {
                val model = BtnModel()
                model.id = cursor.getLong(0) //0
                model.btn_use = cursor.getString(1) //1
                model.btn_idx = cursor.getLong(2) //2
                model.btn_pos = cursor.getString(3) //3
                model.btn_icon = cursor.getString(4) //4
                model.btn_url = cursor.getString(5) //5
                model.btn_txt = cursor.getString(6) //6
                models.add(model)
            }
            cursor.close()
        }
        return models
    }

    /**
     * Exact lookup by btn_idx. When no row matches, the model comes back without any field set
     * from the database.
     */
    fun getBtnRowFromBtnIdx(btnIdx: Long): BtnModel {
        val model = BtnModel()
        mydb.use {
            val sql = """
            SELECT *
            FROM btn
            WHERE btn_idx=$btnIdx
            LIMIT 1;
            """.trimIndent()
            val cursor = rawQuery(sql, null)
            if (cursor.moveToFirst()) {
                model.id = cursor.getLong(0) //0
                model.btn_use = cursor.getString(1) //1
                model.btn_idx = cursor.getLong(2) //2
                model.btn_pos = cursor.getString(3) //3
                model.btn_icon = cursor.getString(4) //4
                model.btn_url = cursor.getString(5) //5
                model.btn_txt = cursor.getString(6) //6
            }
            cursor.close()
        }
        return model
    }

    /**
     * Counts the btn table again on every access and logs the result.
     */
    val btnCount: Int
        get() {
            var count = 0
            mydb.use {
                val sql = """
            SELECT count(*) FROM btn;
            """.trimIndent()
                val cursor = rawQuery(sql, null)
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
                cursor.close()
            }
            Logger.d(TAG, "getBtnCount : $count")
            return count
        }

    /**
     * Same comparison as chkCangeAdvert, with btn_txt included. It returns true on a count
     * mismatch, on any field difference, or on a stored btn_idx below 1.
     */
    fun chkCangeBtn(btns: List<BtnModel>): Boolean {
        if (btnCount == btns.size) {
            for (i in btns.indices) {
                val model = getBtnRowFromBtnIdx(btns[i].btn_idx)
                if (model.btn_idx < 1 || model.btn_use != btns[i].btn_use || model.btn_idx != btns[i].btn_idx || model.btn_pos != btns[i].btn_pos || model.btn_icon != btns[i].btn_icon || model.btn_url != btns[i].btn_url || model.btn_txt != btns[i].btn_txt) {
                    return true
                }
            }
        } else {
            return true
        }
        return false
    }

    /**
     * Empties btn, vacuums it outside any transaction, then inserts the rows in one transaction.
     * It returns the number of successful inserts, skipping rows whose btn_idx is not positive.
     */
    fun insertBtnAll(rows: List<BtnModel>): Int {
        var insertCnt = 0
        mydb.use {
            // 수정 또는 삭제 시킬 SQL 사용
            execSQL("DELETE FROM btn;")
            // VACUUM
            execSQL("VACUUM")

            if (rows.isNotEmpty()) {
                transaction { //다중 트렌젝션 사용
                    for (model in rows) {
                        if (model.btn_idx > 0) {
                            if (insertBtn(model) > 0) {
                                insertCnt++
                            }
                        }
                    }
                }
            }
        }
        return insertCnt // 저장 성공된 Entry갯수를 리턴
    }

    /**
     * Returns the new row id as an Int, or -1 if btn_idx is not positive or the insert fails. The
     * id column is left for the database to assign.
     */
    fun insertBtn(row: BtnModel): Int {
        var returnVal = -1
        if (row.btn_idx > 0) {
            mydb.use {
                val values = ContentValues()
                values.put("btn_use", row.btn_use)
                values.put("btn_idx", row.btn_idx)
                values.put("btn_pos", row.btn_pos)
                values.put("btn_icon", row.btn_icon)
                values.put("btn_url", row.btn_url)
                values.put("btn_txt", row.btn_txt)
                returnVal = insert("btn", null, values).toInt()
            }
        }
        return returnVal
    }
}
