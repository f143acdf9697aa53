package com.renratia

import android.util.Log

/**
 * Writes the plugin's messages to the device log.
 */
object Logging {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logErrorWithException(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
