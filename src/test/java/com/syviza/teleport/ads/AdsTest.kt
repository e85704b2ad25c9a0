/*
 * Robolectric tests of ad timing against AATKit, counting show attempts and reloads for placement
 * 0. The first drives AdScheduler directly through its count of applied filters and a running
 * SuspendGate. The second opens the editor after an ad's resume hold and opens the editor's menu.
 * The third checks that activity lifecycle calls reach AATKit and that a photo triggers a reload.
 * AATKit is reset before each test and Koin stopped after it, so counts and singletons start
 * fresh.
 */
package com.syviza.teleport.ads

import android.os.Looper
import com.intentsoftware.addapptr.AATKit
import com.syviza.teleport.Device
import com.syviza.teleport.filter.Editor
import com.syviza.teleport.filter.bindingView
import com.syviza.teleport.presentation.ui.camera.CameraActivity
import com.syviza.teleport.state.SuspendGate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Before
    fun setUp() {
        AATKit.reset()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * The number of show attempts for placement 0.
     */
    private fun tries() = AATKit.getShowTryCount(0)

    @Test
    fun everySeventeenthFilterShowsAnInterstitialUnlessTheGateIsRunning() {
        val scheduler = GlobalContext.get().get<AdScheduler>()
        // Sixteen applied filters show nothing. The seventeenth makes the first attempt.
        repeat(16) { scheduler.onFilterApplied() }
        assertEquals(0, tries())
        scheduler.onFilterApplied()
        assertEquals(1, tries())

        // Sets SuspendGate's private running flag by reflection. While it is set, flush makes no
        // further attempt, so the count stays at 1.
        SuspendGate::class.java.getDeclaredField("running").apply { isAccessible = true }
            .setBoolean(GlobalContext.get().get<SuspendGate>(), true)
        scheduler.flush()
        assertEquals(1, tries())
    }

    @Test
    fun enteringTheEditorEndsAnEarlierAdsHoldAndItsMenuShowsOneWhenClosedAfterAToggle() {
        // The store is resolved from Koin before the delegate call below.
        GlobalContext.get().get<AATKitStore>()
        // an ad was shown and closed: the SDK's resume holds further ads back until the editor clears it
        AATKit.getConfiguration().delegate.aatkitResumeAfterAd(0)
        val editor = Editor()
        editor.open()
        // Opening the editor alone makes no show attempt.
        assertEquals(0, tries())
        val menu = editor.binding.menu
        // Picks the menu's FloatingActionButton child that is not the editor's own fab.
        val menuButton = (0 until menu.childCount).map(menu::getChildAt)
            .filterIsInstance<com.github.clans.fab.FloatingActionButton>().single { it !== editor.bindingView("fab") }
        // the library reports the menu closed until its opening animation has run
        menuButton.performClick()
        assertFalse(menu.isOpened)
        // The single click leaves the menu reported closed and makes exactly one show attempt.
        assertEquals(1, tries())
        editor.close()
    }

    @Test
    fun activityPauseAndResumeReachAATKitAndAPhotoAsksForANewAd() {
        Device.install()
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // Lifecycle callbacks must reach AATKit: resuming and pausing record this activity, and
        // pausing stops auto-reloading for placement 0.
        assertSame(controller.get(), AATKit.getLastResumedActivity())
        controller.pause()
        assertSame(controller.get(), AATKit.getLastPausedActivity())
        assertFalse(AATKit.isAutoReloading(0))
        controller.resume()

        // Presses the shutter through the camera fragment's binding.
        androidx.databinding.DataBindingUtil.getBinding<com.syviza.teleport.databinding.CameraFragmentBinding>(
            controller.get().supportFragmentManager.fragments.single().requireView())!!.shutterButton.performClick()
        // Waits for the first reload, up to 400 rounds of 25 ms, then requires that exactly one
        // happened.
        Device.idleUntil { AATKit.getReloadCount(0).takeIf { it > 0 } }
        assertEquals(1, AATKit.getReloadCount(0))
    }
}
