/*
 * Maps an icon name to a drawable resource id through the indexing operator, so callers write
 * Icons["search"]. Matching is exact and case sensitive, and an unlisted name yields the arrow
 * drawable instead of failing.
 */
package com.bravivio.maker.colorring.data

import com.bravivio.maker.colorring.R

object Icons {

    /**
     * Returns as soon as a branch matches. Some names differ from their drawables: keyboard gives
     * the voice icon and notification the notifications icon.
     */
    operator fun get(icon: String): Int {
        when (icon) {
            "file_download" -> return R.drawable.ic_file_download_black_24dp
            "search" -> return R.drawable.ic_search_black_24dp
            "music_note" -> return R.drawable.ic_music_note_black_24dp
            "delete_forever" -> return R.drawable.ic_delete_forever_black_24dp
            "zoom_in" -> return R.drawable.ic_zoom_in_black_24dp
            "alarm" -> return R.drawable.ic_alarm_black_24dp
            "arrow" -> return R.drawable.ic_arrow_black_24dp
            "close" -> return R.drawable.ic_close_black_24dp
            "pause" -> return R.drawable.ic_pause_black_24dp
            "skip_previous" -> return R.drawable.ic_skip_previous_black_24dp
            "keyboard" -> return R.drawable.ic_keyboard_voice_black_24dp
            "notification" -> return R.drawable.ic_notifications_black_24dp
            "zoom_out" -> return R.drawable.ic_zoom_out_black_24dp
            "favorite" -> return R.drawable.ic_favorite_black_24dp
            "refresh" -> return R.drawable.ic_refresh_black_24dp
            "remove_circle_outline" -> return R.drawable.ic_remove_circle_outline_black_24dp
            "more_vert" -> return R.drawable.ic_more_vert_black_24dp
            "play_arrow" -> return R.drawable.ic_play_arrow_black_24dp
            "add_circle_outline" -> return R.drawable.ic_add_circle_outline_black_24dp
            "skip_next" -> return R.drawable.ic_skip_next_black_24dp
            "phone_in_talk" -> return R.drawable.ic_phone_in_talk_black_24dp
        }
        // Reached for any unlisted name, such as Search with a capital, which gives the same
        // drawable as arrow, so a misspelled name silently shows a wrong icon.
        return R.drawable.ic_arrow_black_24dp
    }
}
