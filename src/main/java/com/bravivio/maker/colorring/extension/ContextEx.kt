/*
 * Extension helpers on Context that check connectivity, open URLs, share text through a filtered
 * chooser, resolve theme attributes and query MediaStore audio. goUrlAction picks a route by URL
 * scheme and checks isNetworkAvailable before every network route. Its "share" route reads a
 * stored message and hands it to allowedShareMessage. getMedia builds one SQL selection string and
 * a matching list of arguments step by step, then turns each cursor row into a MediaModel.
 */
package com.bravivio.maker.colorring.extension

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.MediaStore
import android.support.annotation.AttrRes
import android.util.TypedValue
import android.widget.Toast

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.ringdroid.soundfile.SoundFile
import com.bravivio.maker.colorring.ui.web.WebActivity

private const val TAG = "ContextEx"

/**
 * Returns false when there is no active network (activeNetworkInfo is null) or when the active
 * network is not connected.
 */
fun Context.isNetworkAvailable(): Boolean {
	val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	val ni: NetworkInfo? = cm.activeNetworkInfo
	return ni != null && ni.isConnected
}

fun Context.allowedShareMessage(message: String) {
	val shareIntent = Intent(Intent.ACTION_SEND)
	shareIntent.type = "text/plain"
	// Lists the activities that can receive a plain-text ACTION_SEND. If there are none, nothing
	// is shown.
	val resInfo = packageManager.queryIntentActivities(shareIntent, 0)

	if(resInfo.isEmpty()) return
	val allowedIntents = ArrayList<Intent>()
	for (info in resInfo) {
		val disallowedPackages = this.resources.getStringArray(R.array.disallowed_share_app)	//추가 금지할 앱 리스트
		// An entry is skipped when its ResolveInfo text matches the disallowed list. It is also
		// skipped unless its package name matches the allowed list, so only apps that pass both
		// checks get an explicit intent.
		if (info.toString().inContains(ArrayList(disallowedPackages.asList()))) continue
		val pkg = info.activityInfo.packageName
		val allowedPackages = this.resources.getStringArray(R.array.allowed_share_app)			//추가 허용할 앱 리스트
		if (!pkg.inArrayList(ArrayList(allowedPackages.asList()))) continue
		val intent = Intent()
		val className = info.activityInfo.name
		intent.component = ComponentName(pkg, className)
		intent.action = Intent.ACTION_SEND
		intent.type = "text/plain"
		intent.putExtra(Intent.EXTRA_TEXT, message)
		intent.`package` = pkg
		allowedIntents.add(intent)
	}

	// createChooser needs a first intent, and removeAt(0) would throw on an empty list, so nothing
	// opens when every app was filtered out.
	if (allowedIntents.isEmpty()) return
	// The first allowed intent becomes the chooser's main target and the rest become extra initial
	// intents. With three allowed apps, one is the target and two go into EXTRA_INITIAL_INTENTS.
	val chooser = Intent.createChooser(allowedIntents.removeAt(0), this.getString(R.string.menu_share))

	chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, allowedIntents.toTypedArray())
	startActivity(chooser)
}

fun Context.goUrlAction(url: String, title: String, useInner: Boolean = false) {
	Logger.d(TAG, "goUrlAction : url($url) : title($title) : useInner($useInner)")
	if (url.isNotEmpty() && url.startsWith("file://")) {
		val i = Intent(this, WebActivity::class.java)
		i.putExtra("url", url)
		i.putExtra("title", title)
		startActivity(i)
	} else if (url.isNotEmpty() && url.startsWith("http://") || url.startsWith("https://")) {
		if(isNetworkAvailable()) {
			if(useInner) {
				val i = Intent(this, WebActivity::class.java)
				i.putExtra("url", url)
				i.putExtra("title", title)
				startActivity(i)
			}else{
				val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
				startActivity(i)
			}
		}else{
			Toast.makeText(this, R.string.msg_network_not_available, Toast.LENGTH_SHORT).show()
		}
	} else if (url.isNotEmpty() && url.startsWith("market://")) {
		if(isNetworkAvailable()) {
			val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			startActivity(i)
		}else{
			Toast.makeText(this, R.string.msg_network_not_available, Toast.LENGTH_SHORT).show()
		}
	} else if (url.isNotEmpty() && url == "share") {
		if(isNetworkAvailable()) {
			this.allowedShareMessage(this.getPrefs().get("share_msg", "").replace("\\n", "\n"))
		}else{
			Toast.makeText(this, R.string.msg_network_not_available, Toast.LENGTH_SHORT).show()
		}
	}
}

fun Context.getSelectableItemBackgroundResource(): Int = getResourceIdAttribute(R.attr.selectableItemBackground)

fun Context.getResourceIdAttribute(@AttrRes attribute: Int): Int {
	val outValue = TypedValue()
	// With resolveRefs true, references are followed to the final resource. If the attribute isn't
	// resolved, the id stays 0.
	theme.resolveAttribute(attribute, outValue, true)
	return outValue.resourceId
}

/**
 * Returns audio rows sorted by title, filtered by media type and supported file extension, and
 * optionally by a search key in title, artist or album.
 */
fun Context.getMedia(sdcard: Int, mediaType: Int, searchKey: String): List<MediaModel> {
	val cols = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM)

	val arrayList = ArrayList<MediaModel>()
	// Holds the ? arguments in the order their placeholders appear, so each step below appends its
	// arguments exactly where it adds its placeholders.
	val selectionValues: MutableList<String> = ArrayList()
	// 2: external storage, anything else: internal storage
	val media = (when (sdcard) {
			Constant.SDCARD_EXTERNAL -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
			else -> MediaStore.Audio.Media.INTERNAL_CONTENT_URI
		})
	// 0: ringtone, 1: notification, 2: alarm, 3: music, 4: own recordings
	val selectionString = when (mediaType) {
		Constant.MEDIA_TYPE_RINGTONE -> "(" + MediaStore.Audio.Media.IS_RINGTONE + " != 0)"
		Constant.MEDIA_TYPE_ALARM -> "(" + MediaStore.Audio.Media.IS_ALARM + " != 0)"
		Constant.MEDIA_TYPE_NOTIFICATION -> "(" + MediaStore.Audio.Media.IS_NOTIFICATION + " != 0)"
		Constant.MEDIA_TYPE_MUSIC -> "(" + MediaStore.Audio.Media.IS_MUSIC + " != 0)"
		else -> {
			""
		}
	}.let {
		// Types without a flag column start from 1=1, so the AND clauses that follow still form
		// valid SQL.
		if (it.isEmpty()) {
			"1=1"
		}else {
			it
		}
	}.let {
		when (mediaType) {
			Constant.MEDIA_TYPE_SAVE -> {
				// Own recordings are matched by path pattern. Their argument goes first because
				// its placeholder comes before the extension placeholders.
				selectionValues.add("%media/audio/ringmaker%")
				"$it AND (${MediaStore.Audio.Media.DATA} LIKE ?)"
			}
			// Music is limited to tracks longer than 60000 ms.
			Constant.MEDIA_TYPE_MUSIC -> "$it AND (${MediaStore.Audio.Media.DURATION} > 60000)"
			else -> {
				it
			}
		}
	}.let {
		// Builds one OR group of path-suffix matches. With two extensions it becomes ((_DATA LIKE
		// ?) OR (_DATA LIKE ?)), with two "%." plus extension arguments.
		var selectionString = "$it AND ("
		val supportedExtensions = SoundFile.getSupportedExtensions()
		for (ext in supportedExtensions.indices) {
			selectionValues.add("%." + supportedExtensions[ext])
			if (ext > 0 && selectionString.length > 1) selectionString += " OR "
			selectionString += "(_DATA LIKE ?)"
		}
		selectionString += ")"

		selectionString = "($selectionString) AND (_DATA NOT LIKE ?)"			//배제되어야 할 파일 패턴
		selectionValues.add("%espeak-data/scratch%")

		if (searchKey.isNotEmpty()) {
			// The key is wrapped in % to match substrings and added three times, once per column.
			// An empty key adds no clause.
			val searchKeys = "%$searchKey%"

			selectionString = "($selectionString AND (" +
					"(TITLE LIKE ?) OR " +
					"(ARTIST LIKE ?) OR " +
					"(ALBUM LIKE ?)))"
			selectionValues.add(searchKeys)
			selectionValues.add(searchKeys)
			selectionValues.add(searchKeys)
		}

		selectionString
	}

	var cursor: Cursor? = null

	try {
		cursor = contentResolver.query(media, cols, selectionString, selectionValues.toTypedArray(), MediaStore.Audio.Media.TITLE + " ASC")
		// An empty result or a null cursor yields an empty list.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				val m = MediaModel().apply {
					this.sdcard = sdcard
					id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
					// Null text columns become empty strings. Integer flag columns become true
					// when nonzero.
					data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)) ?: ""
					title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)) ?: ""
					artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)) ?: ""
					album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)) ?: ""
					duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
					is_music = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0
					is_ringtone = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0
					is_notification = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0
					is_alarm = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0
				}

				arrayList.add(m)

			} while (cursor.moveToNext())
		}
	} finally {
		// Closing in finally releases the cursor even if a column lookup throws.
		cursor?.close()
	}

	return arrayList
}
