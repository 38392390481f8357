package com.bravivio.maker.colorring

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import org.robolectric.Robolectric

/**
 * Test stand-in for the MediaStore audio and Contacts providers that a device has: one in-memory
 * SQLite table per collection, with the columns the app reads and writes.
 */
class TableProvider : ContentProvider() {

    companion object {
        /** A table whose queries are refused, as a collection is without its read permission. */
        var refused: String? = null

        /** Registers a fresh provider for "media" and for "com.android.contacts". */
        fun install() {
            // refused lives in the companion object and outlives the providers, so it is cleared
            // here; otherwise a refusal set by one test would carry into the next.
            refused = null
            Robolectric.setupContentProvider(TableProvider::class.java, MediaStore.AUTHORITY)
            Robolectric.setupContentProvider(TableProvider::class.java, ContactsContract.AUTHORITY)
        }

        /** Adds an audio row to the internal or external collection and returns its uri. */
        fun addAudio(external: Boolean, title: String, path: String, duration: Long = 30000L,
                     ringtone: Boolean = false, notification: Boolean = false, alarm: Boolean = false,
                     music: Boolean = false, artist: String = "", album: String = ""): Uri {
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.TITLE, title)
                put(MediaStore.Audio.Media.DATA, path)
                put(MediaStore.Audio.Media.ARTIST, artist)
                put(MediaStore.Audio.Media.ALBUM, album)
                put(MediaStore.Audio.Media.DURATION, duration)
                // Boolean values are bound as 1 or 0, which fills the INTEGER flag columns.
                put(MediaStore.Audio.Media.IS_RINGTONE, ringtone)
                put(MediaStore.Audio.Media.IS_NOTIFICATION, notification)
                put(MediaStore.Audio.Media.IS_ALARM, alarm)
                put(MediaStore.Audio.Media.IS_MUSIC, music)
            }
            val uri = if (external) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Audio.Media.INTERNAL_CONTENT_URI
            return org.robolectric.RuntimeEnvironment.getApplication().contentResolver.insert(uri, values)!!
        }

        /** Adds a contact and returns its id. */
        fun addContact(name: String, starred: Boolean = false, customRingtone: String? = null): Long {
            val values = ContentValues().apply {
                put(ContactsContract.Contacts.DISPLAY_NAME, name)
                put(ContactsContract.Contacts.STARRED, if (starred) 1 else 0)
                // A null customRingtone is stored as SQL NULL.
                put(ContactsContract.Contacts.CUSTOM_RINGTONE, customRingtone)
            }
            val uri = org.robolectric.RuntimeEnvironment.getApplication().contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, values)!!
            return ContentUris.parseId(uri)
        }
    }

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // create(null) opens a database held only in memory for this instance, so each install
        // starts with empty tables.
        db = SQLiteDatabase.create(null)
        // Both audio collections use identical columns, and their table names are what table()
        // builds as "audio_" plus the first path segment.
        for (table in listOf("audio_internal", "audio_external")) {
            db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT, album TEXT, " +
                    "duration INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, " +
                    "is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, mime_type TEXT, _size INTEGER)")
        }
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, custom_ringtone TEXT, " +
                "starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0)")
        return true
    }

    /** content://media/{internal|external}/audio/media[/id] or content://com.android.contacts/contacts[/id] */
    private fun table(uri: Uri): Pair<String, String?> {
        val s = uri.pathSegments
        return if (uri.authority == MediaStore.AUTHORITY) Pair("audio_" + s[0], s.getOrNull(3)) else Pair("contacts", s.getOrNull(1))
    }

    /**
     * With id 7 and selection "is_ringtone = 1", the result is "_id = 7 AND (is_ringtone = 1)";
     * the parentheses stop an OR in the selection from escaping the id test. With no id and an
     * empty or null selection, it returns null, which matches every row.
     */
    private fun where(id: String?, selection: String?): String? =
        if (id == null) selection?.takeIf { it.isNotEmpty() }
        else "_id = $id" + (selection?.takeIf { it.isNotEmpty() }?.let { " AND ($it)" } ?: "")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (table, id) = table(uri)
        // The check is by table, so refusing "audio_internal" blocks both the collection uri and
        // its single-row uris.
        if (table == refused) throw SecurityException("Permission Denial: reading $uri")
        return db.query(table, projection, where(id, selection), selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, _) = table(uri)
        // The new row id is appended to the incoming uri, so inserting on a collection uri returns
        // that row's uri.
        return ContentUris.withAppendedId(uri, db.insert(table, null, values))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, id) = table(uri)
        // Returns the number of rows changed, which is 0 when the id or selection matches nothing.
        return db.update(table, values, where(id, selection), selectionArgs)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, id) = table(uri)
        return db.delete(table, where(id, selection), selectionArgs)
    }

    override fun getType(uri: Uri): String? = null
}
