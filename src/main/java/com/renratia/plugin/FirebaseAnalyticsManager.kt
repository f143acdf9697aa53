/*
 * A process-wide singleton around one FirebaseAnalytics instance. initializeFirebaseAnalytics must
 * be called first: it fetches the instance and sets the user id to the SHA-256 hash of the
 * device's ANDROID_ID. Each tracking method accepts properties as a JSON string, a JSONObject or a
 * Bundle, and funnels into sendEvent. sendEvent passes the event name through
 * toFirebaseValidString before logging it. Until initialisation succeeds, every tracking call is
 * silently dropped, because the instance is null.
 */
package com.renratia.plugin

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.renratia.Logging
import com.renratia.extensions.toBundle
import com.renratia.extensions.toFirebaseValidString
import com.renratia.utils.sha256

import java.util.Objects

import org.json.JSONException
import org.json.JSONObject

object FirebaseAnalyticsManager {
    const val TAG = "FirebaseAnalytics"
    /**
     * Passed as the limit argument to toBundle whenever JSON properties are converted.
     */
    const val FIREBASE_MAX_VALUE_LENGTH = 100
    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun initializeFirebaseAnalytics(context: Context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            if (firebaseAnalytics != null) {
                val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                // Only the hash is set as the user id. The raw ANDROID_ID is never passed to
                // Firebase.
                firebaseAnalytics?.setUserId(sha256(deviceId))
            }
        } catch (e: IllegalStateException) {
            Log.e("FirbAnManager",
               Objects.requireNonNull(e.message).toString())
        }
    }

    fun trackEvent(eventName: String) {
        Logging.log(TAG, "Firebase Track Event - Event=$eventName")
        sendEvent(eventName, Bundle())
    }

    fun trackEventWithProperties(eventName: String, propertiesJson: String) {
        try {
            Logging.log(TAG, "properties json is $propertiesJson")
            // A blank string still sends the event, with an empty Bundle. Malformed JSON is caught
            // below and no event is sent at all.
            if (propertiesJson.isNotBlank()) {
                val properties = JSONObject(propertiesJson)
                Logging.log(TAG, "Firebase Track Event - Event=$eventName Properties=$properties")
                sendEvent(eventName, properties.toBundle(FIREBASE_MAX_VALUE_LENGTH))
            } else {
                sendEvent(eventName, Bundle())
            }
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG, "JSONException - Event=$eventName Properties=$propertiesJson", e)
        }
    }

    fun trackEventWithPropertiesJSONObject(eventName: String, properties: JSONObject) {
        // An empty object sends the event with a fresh empty Bundle instead of converting.
        if (properties.length() > 0) {
            Logging.log(TAG, "Firebase Track Event - Event=$eventName Properties=$properties")
            sendEvent(eventName, properties.toBundle(FIREBASE_MAX_VALUE_LENGTH))
        } else {
            sendEvent(eventName, Bundle())
        }
    }
    fun trackEventWithBundle(eventName : String, bundle: Bundle){
        if (!bundle.isEmpty){
            Logging.log(TAG, "Firebase Track Event - Event=$eventName Properties=$bundle")
            sendEvent(eventName, bundle)
        } else {
            sendEvent(eventName, Bundle())
        }
    }

    private fun sendEvent(eventName: String, bundle: Bundle) {
        // The safe call makes this a no-op when initialisation has not set an instance.
        firebaseAnalytics?.logEvent(eventName.toFirebaseValidString(), bundle)
    }
}
