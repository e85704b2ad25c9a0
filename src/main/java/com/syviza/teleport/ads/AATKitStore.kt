/*
 * Shows a full-screen interstitial through a single AATKit placement and keeps its auto-reload in
 * step with the activity lifecycle. The constructor registers this object for activity callbacks,
 * initialises the SDK with the delegate and creates the placement. Every pause stops auto-reload
 * and every resume restarts it. showInterstitial is gated on the purchases gate and the delegate's
 * resume flag, which resetResumed clears.
 */
package com.syviza.teleport.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.intentsoftware.addapptr.AATKit
import com.intentsoftware.addapptr.AATKitConfiguration
import com.intentsoftware.addapptr.PlacementSize
import com.syviza.blur.BuildConfig
import com.syviza.teleport.state.SuspendGate
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class AATKitStore(
    app: Application,
    val purchasesRepository: SuspendGate
) : Application.ActivityLifecycleCallbacks {

    private val application: Application = app
    private val delegate = AatkitDelegate()

    /**
     * Stays 0 until init assigns the id returned by createPlacement.
     */
    private var placementId: Int = 0

    fun resetResumed() {
        delegate.resumedAfterAd = false
    }

    fun loadAd() {
        AATKit.reloadPlacement(placementId)
    }

    fun showInterstitial() {
        // All three must hold: gate not running, non-debug build, and no resume flagged after an
        // ad; otherwise nothing is shown.
        if (!purchasesRepository.isRunning && BuildConfig.BUILD_TYPE != "debug" && !delegate.resumedAfterAd) {
            AATKit.showPlacement(placementId)
        }
    }

    init {
        application.registerActivityLifecycleCallbacks(this)

        val configuration = AATKitConfiguration(application)

        configuration.delegate = delegate
        // Debug builds set a test-mode account id before AATKit.init.
        if (BuildConfig.BUILD_TYPE == "debug") {
            configuration.testModeAccountId = 136
        }
        AATKit.init(configuration)

        placementId = AATKit.createPlacement("Fullscreen", PlacementSize.Fullscreen)
        AATKit.startPlacementAutoReload(placementId)
    }

    override fun onActivityPaused(p0: Activity) {
        // Stop the application from auto-reloading the particular placement
        AATKit.stopPlacementAutoReload(placementId)

        // Notify the SDK about activity being paused
        AATKit.onActivityPause(p0)
    }

    override fun onActivityResumed(p0: Activity) {

        // The raw continuation is handed to waitForUpdate on GlobalScope; nothing awaits this
        // coroutine, so the SDK calls below run at once.
        GlobalScope.launch {
            suspendCoroutineUninterceptedOrReturn<Unit> { purchasesRepository.waitForUpdate(it) }
        }

        // Notify the SDK about activity being resumed
        AATKit.onActivityResume(p0)

        // Start loading placement content
        AATKit.startPlacementAutoReload(placementId)
    }

    override fun onActivityStarted(p0: Activity) {
    }

    override fun onActivityDestroyed(p0: Activity) {
    }

    override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
    }

    override fun onActivityStopped(p0: Activity) {
    }

    override fun onActivityCreated(p0: Activity, bundle: Bundle?) {
    }
}
