/*
 * Firebase Analytics is wrapped behind named logging methods, each building a fixed event name
 * with optional parameters and passing them to the private logEvent. init must run first, because
 * until then firebaseAnalytics is null and events are dropped without error. logEvent reads its
 * parameters as alternating keys and values and copies them into a Bundle. The sharing events
 * choose their type label through the shareType extension.
 */
package com.syviza.teleport.utils

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.syviza.teleport.filter2.Background
import com.syviza.teleport.filter2.Filter
import com.syviza.teleport.logging.LogUtils

object Analytics {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun logPermission(status: String) {
        logEvent("permission", "type", status)
    }

    fun logAdShown() {
        logEvent("ad_shown")
    }

    fun logRateClick(status: String) {
        logEvent("rate_click", "type", status)
    }

    fun logRateShown() {
        logEvent("rate_shown")
    }

    fun logCameraOpenGallery() {
        logEvent("camera_open", "type", "gallery")
    }

    fun logCameraOpenSettings() {
        logEvent("camera_open", "type", "settings")
    }

    fun logCameraPhoto(selfie: Boolean) {
        logEvent("camera_photo", "type", if (selfie) "selfie" else "back")
    }

    fun logCameraTurnFlash(mode: String) {
        logEvent("camera_turn_flash", "type", mode)
    }

    fun logExecTime(execTime: Long) {
        logEvent("exec_time", "time", execTime)
    }

    fun logCustomBackgroundChoose() {
        logEvent("gallery_custom_background_choose")
    }

    fun logGallerySelect(selectedName: String) {
        logEvent("gallery_select", "background", selectedName)
    }

    fun logShowBackground(number: String) {
        logEvent("gallery_show_background", "number", number)
    }

    fun logSkinShare(filter: Filter) {
        logEvent("gallery_share_skin", "background", filter.name)
    }

    fun logHairShare(filterList: ArrayList<Filter>, shareProvider: String) {

        val logParams = arrayListOf<String>()
        filterList.forEachIndexed { index, filter ->
            LogUtils.logDebug(this, "Filter index $index")
            // Keys are indexed, e.g. filters A and B give filter_0=A, filter_1=B, followed by
            // type=shareProvider.
            logParams.add("filter_$index")
            logParams.add(filter.name)
        }

        // The filter count is appended to the event name, so two filters give gallery_share_hair2.
        val eventName = "gallery_share_hair" + filterList.size
        // The indexed pairs are spread first and the type pair is added last, which keeps the list
        // even in length.
        logEvent(eventName, *logParams.toTypedArray(), "type", shareProvider)

    }

    fun logBackButtonPressed() {
        logEvent("gallery_back_button_pressed")
    }

    /**
     * A null background logs type haircolor. A background share whose content is a Filter adds the
     * filter name under number. In both calls shareProvider is passed in the background position.
     */
    fun logBackgroundShare(background: Background<out Any>?, shareProvider: String) {
        if (background != null) {
            background.shareType().let {
                when (it) {
                    "background" -> {
                        val filter = (background.background as? Filter)
                        if (filter != null) {
                            logShareWithNumber(it, shareProvider, filter.name)
                        } else {
                            logShareBackground(it, shareProvider)
                        }
                    }
                    else -> logShareBackground(it, shareProvider)
                }
            }
        } else {
            logShareBackground("haircolor", shareProvider)
        }
    }

    private fun logShareBackground(type: String, background: String) {
        logEvent("gallery_share", "type", type, "background", background)
    }

    private  fun logShareWithNumber(type: String, background: String, number:String) {
        logEvent("gallery_share", "type", type, "background", background, "number", number)
    }

    // params are alternating key/value pairs
    private fun logEvent(eventName: String, vararg params: Any) {
        val bundle = Bundle()
        val logData: HashMap<Any, Any> = hashMapOf()
        if (params.isNotEmpty()) {
            // Indices step by two, so an odd parameter count makes params[i + 1] run past the end
            // and throw.
            for (i in 0 until params.size step 2) {
                val key = params[i]
                val value = params[i + 1]
                // A pair is skipped without notice if its key is not a String or its value is not
                // a Long, String or Int.
                if (key is String) {
                    when (value) {
                        is Long -> {
                            bundle.putLong(key, value)
                            logData[key] = value.toString()
                        }
                        is String -> {
                            bundle.putString(key, value)
                            logData[key] = value
                        }
                        is Int -> {
                            logData[key] = value.toString()
                            bundle.putInt(key, value)
                        }
                    }
                }
            }
        }
        firebaseAnalytics?.logEvent(eventName, bundle)
    }

    /**
     * A Filter, or any content that is not a Uri, reports background; a Uri reports blur when
     * isBlur is set and custom otherwise.
     */
    fun Background<out Any>.shareType(): String {
        return when (background) {
            is Filter -> "background"
            is Uri -> if (isBlur) "blur" else "custom"
            else -> "background"
        }
    }
}
