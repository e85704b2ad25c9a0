/*
 * A Robolectric test that launches CameraActivity on a prepared device and checks startup. The
 * Koin container must supply the ad scheduler, recolouring processor, segmenter and camera view
 * model, and the camera fragment's preview must be shown. It then draws the window into a bitmap
 * and writes it as a PNG. stopKoin after each test lets the next test start a new container.
 */
package com.syviza.teleport

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.syviza.teleport.ads.AdScheduler
import com.syviza.teleport.presentation.ui.camera.CameraActivity
import com.syviza.teleport.presentation.ui.camera.CameraFragment
import com.syviza.teleport.presentation.ui.camera.CameraViewModel
import com.syviza.teleport.recolor.HairSkinProcessor
import com.syviza.teleport.screen.PersonSegmenter
import io.fotoapparat.view.CameraView
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the app as a device would and saves a picture of its first screen (target/camera-screen.png). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun appStartsOnTheCameraScreen() {
        // Sets the package signature and grants the camera and storage permissions before the
        // activity starts.
        Device.install()

        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // Runs the pending main-thread work so the fragment is attached and laid out before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        val koin = GlobalContext.get()
        assertNotNull(koin.get<AdScheduler>())
        assertNotNull(koin.get<HairSkinProcessor>())
        assertNotNull(koin.get<PersonSegmenter>())
        assertNotNull(koin.get<CameraViewModel>())
        // single() fails unless the activity holds exactly one fragment.
        val fragment = activity.supportFragmentManager.fragments.single() as CameraFragment
        assertTrue(fragment.requireView().findViewById<CameraView>(com.syviza.blur.R.id.camera_view).isShown)

        val root = activity.window.decorView
        // The window must already be laid out, because createBitmap throws for a width or height
        // of 0.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/camera-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
