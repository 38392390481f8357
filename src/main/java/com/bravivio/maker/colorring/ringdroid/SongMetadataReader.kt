package com.bravivio.maker.colorring.ringdroid

import android.content.Context
import android.provider.MediaStore

import com.bravivio.maker.colorring.helper.Logger

import java.io.File

/**
 * Reads the title and artist of an audio file from MediaStore. Without a MediaStore title the
 * file's name, less its folder and extension, is the title; an unknown artist is "".
 */
class SongMetadataReader(context: Context, filename: String) {

    var mTitle: String = ""
    var mArtist: String = ""

    init {
        try {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST),
                MediaStore.Audio.Media.DATA + " = ?",
                arrayOf(filename),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    mTitle = cursor.getString(0) ?: ""
                    mArtist = cursor.getString(1) ?: ""
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "query : $filename", e)
        }
        if (mArtist == MediaStore.UNKNOWN_STRING) mArtist = ""
        if (mTitle.isEmpty()) mTitle = File(filename).name.substringBeforeLast('.')
    }

    companion object {
        private const val TAG = "SongMetadataReader"
    }
}
