/*
 * Typed read and write helpers over one private SharedPreferences file named after the package.
 * Every put, remove and clear opens a new editor and applies it right away, so each call is saved
 * on its own: visible in memory at once and written to disk in the background. Reads use get
 * operators, so callers can write prefs[key, default].
 */
package com.bravivio.maker.colorring.extension

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.app.Activity
import android.support.v4.app.Fragment

import com.bravivio.maker.colorring.BaseApplication

fun Context.getPrefs(): SharedPreferences = getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
fun Activity.getPrefs(): SharedPreferences = getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
/**
 * Uses the application context, so it does not depend on the fragment's own context.
 */
fun Fragment.getPrefs(): SharedPreferences = BaseApplication.getBaseApplicationContext().getSharedPreferences(BaseApplication.getBaseApplicationContext().packageName, Context.MODE_PRIVATE)

fun SharedPreferences.clear() = apply(getEditor().clear())
fun SharedPreferences.remove(key: String) = apply(getEditor().remove(key))

fun SharedPreferences.put(key: String, value: Boolean) = apply(getEditor().putBoolean(key, value))
fun SharedPreferences.put(key: String, value: Float) = apply(getEditor().putFloat(key, value))
fun SharedPreferences.put(key: String, value: Int) = apply(getEditor().putInt(key, value))
fun SharedPreferences.put(key: String, value: Long) = apply(getEditor().putLong(key, value))
fun SharedPreferences.put(key: String, value: String) = apply(getEditor().putString(key, value))
fun SharedPreferences.put(key: String, values: Set<String>) = apply(getEditor().putStringSet(key, values))

operator fun SharedPreferences.get(key: String, defaultValue: Boolean): Boolean = getBoolean(key, defaultValue)
operator fun SharedPreferences.get(key: String, defaultValue: Float): Float = getFloat(key, defaultValue)
operator fun SharedPreferences.get(key: String, defaultValue: Int): Int = getInt(key, defaultValue)
operator fun SharedPreferences.get(key: String, defaultValue: Long): Long = getLong(key, defaultValue)
operator fun SharedPreferences.get(key: String, default: String): String = getString(key, default)
operator fun SharedPreferences.get(key: String, default: Set<String>): Set<String> = getStringSet(key, default)

/**
 * The lint warning is suppressed because, in this file, every editor obtained here is finished
 * through the private apply below.
 */
@SuppressLint("CommitPrefEdits")
private fun SharedPreferences.getEditor(): SharedPreferences.Editor = edit()
private fun SharedPreferences.apply(editor: SharedPreferences.Editor) = editor.apply()
