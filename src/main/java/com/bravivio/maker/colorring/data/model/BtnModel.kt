/*
 * Holds one btn row, with one field per btn column and empty or zero defaults, as a Serializable
 * value.
 */
package com.bravivio.maker.colorring.data.model

import java.io.Serializable

data class BtnModel(
    var id: Long = 0L,
    var btn_use: String = "",
    var btn_idx: Long = 0L,
    var btn_pos: String = "",
    var btn_icon: String = "",
    var btn_url: String = "",
    var btn_txt: String = ""
) : Serializable
