package com.bravivio.maker.colorring.data.model

import java.io.Serializable

/**
 * One MediaStore audio row. sdcard is Constant.SDCARD_INTERNAL or SDCARD_EXTERNAL, duration is in
 * milliseconds.
 */
data class MediaModel(
    var sdcard: Int = 0,
    var id: Long = 0L,
    var data: String = "",
    var title: String = "",
    var artist: String = "",
    var album: String = "",
    var duration: Long = 0L,
    var is_music: Boolean = false,
    var is_ringtone: Boolean = false,
    var is_notification: Boolean = false,
    var is_alarm: Boolean = false
) : Serializable
