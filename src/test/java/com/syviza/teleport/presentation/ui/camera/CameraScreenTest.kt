/*
 * Robolectric tests of the camera screen: permissions, taking a photo, lens and flash, picking and
 * cropping a gallery image, the settings button and a failed save. open() installs the Device
 * setup with or without granted permissions, builds CameraActivity and drains the main looper. The
 * helpers then reach its single CameraFragment, the fragment's private camera field by reflection,
 * and its buttons by slot through the fragment's data binding. Fotoapparat.frame sets the bitmap
 * that a photo gives. tearDown clears that bitmap and stops Koin.
 */
package com.syviza.teleport.presentation.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syviza.blur.R
import com.syviza.teleport.Device
import com.syviza.teleport.filter.FilterActivity
import com.syviza.teleport.settings.SettingsActivity
import com.yalantis.ucrop.UCropActivity
import io.fotoapparat.Fotoapparat
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.parameter.Flash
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {

    private lateinit var activity: CameraActivity

    private fun open(grantPermissions: Boolean = true) {
        Device.install(grantPermissions)
        activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() fails unless the activity holds exactly one fragment.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.single() as CameraFragment

    /**
     * Reads the fragment's private camera field by reflection at each access, so it always gives
     * the current object.
     */
    private val camera get() = CameraFragment::class.java.getDeclaredField("camera").let {
        it.isAccessible = true
        it.get(fragment) as Fotoapparat
    }

    /**
     * Slots: 1 flash, 2 lens switch, 3 settings, 4 shutter, any other number the gallery.
     */
    private fun button(slot: Int): android.view.View {
        val binding = androidx.databinding.DataBindingUtil.getBinding<com.syviza.teleport.databinding.CameraFragmentBinding>(fragment.requireView())!!
        return when (slot) {
            1 -> binding.flashButton
            2 -> binding.switchButton
            3 -> binding.settingsButton
            4 -> binding.shutterButton
            else -> binding.galleryButton
        }
    }

    private fun nextStarted() = shadowOf(activity).nextStartedActivity

    private fun openGallery(): org.robolectric.shadows.ShadowActivity.IntentForResult {
        open()
        button(5).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivityForResult
    }

    @After
    fun tearDown() {
        // frame is set on the Fotoapparat class, so without this a bitmap from one test would
        // reach the next.
        Fotoapparat.frame = null
        stopKoin()
    }

    @Test
    fun previewStartsOnlyWithPermissionsAndADenialShowsItsDialog() {
        open(grantPermissions = false)
        // Without permissions the preview must not start, and CAMERA must be among the permissions
        // requested.
        assertFalse(camera.isStarted)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CAMERA))

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.permissions_denied_description),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(camera.isStarted)
    }

    @Test
    fun grantedPermissionsStartThePreview() {
        open(grantPermissions = false)
        val request = shadowOf(activity).lastRequestedPermission
        // The permissions are granted on the application as well as reported as granted in the
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(camera.isStarted)
    }

    @Test
    fun takingAPhotoSavesTheFrameAndOpensTheEditor() {
        // A 1200×1600 frame; the saved file is 960×1280, scaled by 0.8 with the 3:4 shape kept.
        Fotoapparat.frame = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        open()
        button(4).performClick()

        val editor = Device.idleUntil { nextStarted() }
        assertEquals(FilterActivity::class.java.name, editor.component!!.className)
        // The editor receives the saved photo as a file URI under FilterActivity's image extra
        // key.
        val photo = File(editor.getParcelableExtra<Uri>(FilterActivity.getImageExtraKeyValue())!!.path!!)
        // the name carries the day, so a photo taken at the same time on another day keeps its own file
        assertTrue(photo.name.startsWith("IMG_" + java.text.SimpleDateFormat("yyyyMMdd_", java.util.Locale.US).format(java.util.Date())))
        val saved = android.graphics.BitmapFactory.decodeFile(photo.path)
        assertEquals(960, saved.width)
        assertEquals(1280, saved.height)
        val pixel = saved.getPixel(480, 640)
        // The centre pixel must still be mostly red after scaling and encoding.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60)
    }

    @Test
    fun lensAndFlashFollowTheButtons() {
        open()
        // The camera opens on the front lens, and the switch button turns it to the back.
        assertEquals(LensPosition.Front, camera.lensPosition)
        button(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LensPosition.Back, camera.lensPosition)

        // Three flash clicks from the starting state must give On, then Auto, then Off.
        val flashes = (1..3).map {
            button(1).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            camera.flash
        }
        assertEquals(listOf(Flash.On, Flash.Auto, Flash.Off), flashes)
    }

    @Test
    fun aPickedImageIsCroppedAndOpensTheEditor() {
        val pick = openGallery()
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)

        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = Device.idleUntil { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(UCropActivity::class.java.name, crop.intent.component!!.className)

        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        val editor = nextStarted()
        assertEquals(FilterActivity::class.java.name, editor.component!!.className)
        val cropped = android.graphics.BitmapFactory.decodeFile(editor.getParcelableExtra<Uri>(FilterActivity.getImageExtraKeyValue())!!.path)
        // Width to height must be 4:5; an 800×800 pick cropped to 640×800 fits, since 4·800 =
        // 5·640.
        assertEquals(4 * cropped.height, 5 * cropped.width)
    }

    @Test
    fun aPickWithoutAnImageDoesNothing() {
        val pick = openGallery()
        // Earlier starts are cleared first, so only an activity started by this result would
        // count.
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun settingsButtonOpensSettings() {
        open()
        button(3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SettingsActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun aFailedPhotoShowsTheErrorTitleAndMessage() {
        open()
        // a file where the photo folder should be
        File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Teleport").run {
            deleteRecursively()
            createNewFile()
        }
        button(4).performClick()

        val dialog = Device.idleUntil { ShadowDialog.getLatestDialog() as AlertDialog? }
        // The dialog's title is the exception's class name, and its message names the file being
        // written.
        assertEquals(java.io.FileNotFoundException::class.java.name, dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("IMG_"))
    }
}
