/*
 * Holds one advert row, with one field per column of the advert table, as a Serializable value.
 */
package com.bravivio.maker.colorring.data.model

import java.io.Serializable

data class AdvertModel(
    var id: Long = 0L,
    var ad_use: String = "",
    var ad_idx: Long = 0L,
    var ad_pos: String = "",
    var ad_img: String = "",
    var ad_url: String = ""
) : Serializable
