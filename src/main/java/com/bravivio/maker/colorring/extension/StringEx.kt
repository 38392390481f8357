/*
 * String extensions that report whether the receiver equals any given value (inArray, inArrayList)
 * or contains one as a substring (inContains); each returns true at the first match and false for
 * an empty list.
 */
package com.bravivio.maker.colorring.extension

import android.text.TextUtils

import java.util.ArrayList

// 문자열 비교
fun String.inArray(vararg arr: String): Boolean {
    arr.forEach { str ->
        if (TextUtils.equals(this, str)) return true
    }
    return false
}
fun String.inArrayList(arr: ArrayList<String>): Boolean {
    arr.forEach { str ->
        if (TextUtils.equals(this, str)) return true
    }
    return false
}

// 문자열 포함 비교
fun String.inContains(vararg arr: String): Boolean {
    arr.forEach { str ->
        if (this.contains(str)) return true
    }
    return false
}
fun String.inContains(arr: ArrayList<String>): Boolean {
    arr.forEach { str ->
        if (this.contains(str)) return true
    }
    return false
}
