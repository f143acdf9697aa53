package com.renratia.extensions

import android.os.Bundle

import org.json.JSONObject

/**
 * Puts every key into a Bundle: whole numbers as long, other numbers as double, anything else as
 * its string form cut to maxLength.
 */
fun JSONObject.toBundle(maxLength: Int): Bundle {
    val bundle = Bundle()
    for (key in keys()) {
        when (val value = get(key)) {
            is Int, is Long -> bundle.putLong(key, (value as Number).toLong())
            is Number -> bundle.putDouble(key, value.toDouble())
            else -> bundle.putString(key, value.toString().take(maxLength))
        }
    }
    return bundle
}

/**
 * Firebase's rule for names: letters, digits and underscores only, starting with a letter, at most
 * 40 characters.
 */
fun String.toFirebaseValidString(): String =
    replace(Regex("[^A-Za-z0-9_]"), "_")
        .trimStart { it !in 'A'..'Z' && it !in 'a'..'z' }
        .take(40)
