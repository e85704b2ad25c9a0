/*
 * A rating prompt offers four choices and records each tap through Analytics. Creating the view
 * marks the prompt as shown in PrefsStore, and every choice dismisses the dialog before doing
 * anything else. Like opens the app's page in the store. Dislike opens an email chooser for
 * feedback. Never only closes the dialog. Not now zeroes the processed and share counters and
 * clears the shown flag.
 */
package com.syviza.teleport.filter.rating

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.syviza.blur.R
import com.syviza.teleport.utils.Analytics
import com.syviza.teleport.utils.PrefsStore

class RateDialog : DialogFragment() {

    /**
     * This is null while the fragment has no context, and then every preference write below is
     * skipped.
     */
    val prefs: PrefsStore? by lazy { context?.let { PrefsStore(it) } }

    private val onLikeClick = { view: View ->
        Analytics.logRateClick("like")
        dismiss()
        val appPackageName = context?.packageName
        // Without an app store nothing handles the link, and the tap only closes the dialog.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e: ActivityNotFoundException) {
        }
    }

    private val onDislikeClick = { view: View ->
        Analytics.logRateClick("dislike")
        dismiss()
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromParts("mailto", "contact@sample-app.example", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from Sample App Android")
        intent.setDataAndType(intent.data, "message/rfc822")
        startActivity(Intent.createChooser(intent, "Send email using:"))
    }

    private val onNeverClick = { view: View ->
        Analytics.logRateClick("never")
        dismiss()
    }

    private val onNotNowClick = { view: View ->
        Analytics.logRateClick("not_now")
        prefs?.processedCount = 0
        prefs?.shareCount = 0
        prefs?.isRateShown = false
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.dialog_rate, container, false)

        root.findViewById<View>(R.id.like).setOnClickListener(onLikeClick)
        root.findViewById<View>(R.id.dislike).setOnClickListener(onDislikeClick)
        root.findViewById<View>(R.id.never).setOnClickListener(onNeverClick)
        root.findViewById<View>(R.id.not_now).setOnClickListener(onNotNowClick)
        // This is written on every view creation, including recreation of the view after a
        // configuration change.
        prefs?.isRateShown = true
        Analytics.logRateShown()

        return root
    }
}
