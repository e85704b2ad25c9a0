/*
 * Robolectric tests of the settings screen: the terms text, the up button, and the rate dialog's
 * four answers with their effect on PrefsStore. The activity is built as a field, so each test
 * gets a fresh one with a PrefsStore over it. openRateDialog clicks rate and runs the main looper.
 * It checks that the rate-shown flag is set and returns the view of the single RateDialog
 * fragment.
 */
package com.syviza.teleport.settings

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syviza.blur.R
import com.syviza.teleport.filter.rating.RateDialog
import com.syviza.teleport.utils.PrefsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private val prefs = PrefsStore(activity)

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun openRateDialog(): View {
        activity.findViewById<View>(R.id.rate).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.isRateShown())
        return activity.supportFragmentManager.fragments.filterIsInstance<RateDialog>().single().requireView()
    }

    /**
     * True while any RateDialog fragment is still held by the fragment manager.
     */
    private fun rateDialogShown() = activity.supportFragmentManager.fragments.any { it is RateDialog }

    @Test
    fun upClosesSettingsAndTermsShowTheirText() {
        activity.findViewById<View>(R.id.tos).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.terms_of_use_text), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun likeOpensTheStorePageOfTheApp() {
        openRateDialog().findViewById<View>(R.id.like).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // Like opens the app's store page and the dialog must then be gone.
        assertEquals(Uri.parse("market://details?id=com.syviza.blur"), intent.data)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(rateDialogShown())
    }

    @Test
    fun dislikeOpensTheMailChooser() {
        openRateDialog().findViewById<View>(R.id.dislike).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a mailto intent of type message/rfc822.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", mail.type)
        assertEquals("mailto", mail.scheme)
        assertEquals("contact@sample-app.example", mail.data!!.schemeSpecificPart)
    }

    @Test
    fun neverOnlyClosesTheDialog() {
        // Never closes the dialog, starts nothing and keeps the rate flag true.
        openRateDialog().findViewById<View>(R.id.never).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(rateDialogShown())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(prefs.isRateShown())
    }

    @Test
    fun notNowResetsTheCounters() {
        prefs.setProcessedCount(5)
        prefs.setShareCount(3)
        openRateDialog().findViewById<View>(R.id.not_now).performClick()
        // Not now sets both counters back to 0 and clears the rate flag that openRateDialog had
        // set.
        assertEquals(0, prefs.processedCount)
        assertEquals(0, prefs.shareCount)
        assertFalse(prefs.isRateShown())
    }
}
