/*
 * Robolectric tests of the photo editor: the background, blur and custom background pages, photo
 * loading, the processing service, saving and leaving. Each test drives the shared Editor helper
 * to open the activity, pick a page and wait for processing. It then acts through views,
 * multi-pointer touches or activity results, and polls until the picture or the editor state
 * changes. The pick helper answers the gallery request either with a cancel or with a PNG written
 * to the cache. Each test ends by closing the editor and stopping Koin.
 */
package com.syviza.teleport.filter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.syviza.blur.R
import com.syviza.teleport.core.storage.ImageExporter
import com.syviza.teleport.filter2.Filter
import com.syviza.teleport.service.ImageProcessingSerivce
import com.syviza.teleport.utils.PrefsStore
import com.yalantis.ucrop.UCropActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoEditorTest {

    private val editor = Editor()

    @After
    fun tearDown() {
        editor.close()
        stopKoin()
    }

    private fun assertPersonShown() {
        // ushr 24 takes the alpha byte without sign, so 0xFF000000 gives 255. Alpha 0 in the
        // corner and 255 on the person means only the person remains opaque.
        assertEquals(0, editor.shown().getPixel(10, 10) ushr 24)
        assertEquals(0xFF, editor.shown().getPixel(480, 500) ushr 24)
    }

    private fun openOn(page: Int) {
        editor.open()
        editor.page(page)
        editor.processed()
    }

    /**
     * Builds one MotionEvent with a pointer for each pair, with pointer ids 0, 1 and so on. It
     * sends the event to the image view; the action may carry a pointer index, as
     * ACTION_POINTER_DOWN does.
     */
    private fun touch(action: Int, vararg points: Pair<Float, Float>) {
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        editor.binding.imageView.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * Answers the next request for result, which must wrap an ACTION_GET_CONTENT intent in
     * EXTRA_INTENT. A null image cancels and gives null. A bitmap is saved as picked.png and
     * returned by file URI, after which the next intent started for result is awaited and
     * returned.
     */
    private fun pick(image: Bitmap?): Intent? {
        val pick = shadowOf(editor.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        if (image == null) {
            shadowOf(editor.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
            return null
        }
        val file = File(editor.app.cacheDir, "picked.png")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(editor.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return editor.idleUntil { shadowOf(editor.activity).nextStartedActivityForResult }?.intent
    }

    @Test
    fun processingShowsTheBlurredPhotoThenTheCutOutPerson() {
        editor.open()
        // The blurred photo exists while the progress layout is still visible, before the cut-out
        // is ready.
        assertNotNull(editor.idleUntil { editor.binding.backgroundView.blurBitmap })
        assertEquals(View.VISIBLE, editor.binding.progressLayout.visibility)

        editor.page(R.string.category_bg)
        editor.processed()
        assertPersonShown()
    }

    @Test
    fun aTappedBackgroundShowsBehindThePersonWhoMovesZoomsAndTurns() {
        openOn(R.string.category_bg)
        val list = editor.pageViews<RecyclerView>(R.id.recyclerView).single()
        val adapter = list.adapter as FilterPagerAdapter.FilterAdapter
        editor.idleUntil { list.findViewHolderForAdapterPosition(2) }.itemView.performClick()
        editor.idleUntil { true }
        // The editor's background must now be the very filter that sits at position 2 of the list.
        assertEquals(adapter.getItem(2), editor.activity.background!!.background as Filter)
        assertPersonShown()

        // Number of view pixels per picture pixel, the picture being 960 wide; if the view is 480
        // wide, scale is 0.5 and a 60-pixel drag moves the person 120 picture units.
        val scale = editor.binding.imageView.width / 960f
        // One finger drags from (100, 100) to (160, 130), a move of 60 by 30 view pixels.
        touch(MotionEvent.ACTION_DOWN, 100f to 100f)
        touch(MotionEvent.ACTION_MOVE, 160f to 130f)
        touch(MotionEvent.ACTION_UP, 160f to 130f)
        touch(MotionEvent.ACTION_DOWN, 100f to 100f)
        // Pointer index 1 joins 100 pixels to the right of the first pointer.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 100f, 200f to 100f)
        // The second pointer moves to 200 pixels below the first: the distance goes from 100 to
        // 200, giving zoom 2, and the angle turns from 0° to 90°. x and y still hold only the
        // earlier drag.
        touch(MotionEvent.ACTION_MOVE, 100f to 100f, 100f to 300f)
        val state = editor.activity.state
        assertEquals(60 / scale, state.x, 0.01f)
        assertEquals(30 / scale, state.y, 0.01f)
        assertEquals(2f, state.zoom, 0.01f)
        assertEquals(90f, state.rotation, 0.01f)
    }

    @Test
    fun theBlurPageBlursThePhotoBehindThePersonAsTheSliderSays() {
        openOn(R.string.category_bg_blur)
        val background = editor.binding.backgroundView
        val blurred = editor.idleUntil { background.blurBitmap }
        // Red strictly between 0 and 255 at (300, 600) means the red person and the blue backdrop
        // have been blurred together there, so blue must show too.
        val edge = editor.idleUntil { blurred.getPixel(300, 600).takeIf { Color.red(it) in 1..254 } }
        assertTrue(Color.blue(edge) > 0)
        assertPersonShown()

        editor.pageViews<SeekBar>(R.id.seekbar).single().progress = 100
        // Progress 100 gives a blur radius of 25.
        assertEquals(25, background.blurRadius)
        // The editor's background is the blur bitmap object itself, not a copy.
        assertEquals(blurred, editor.activity.background!!.background)

        val green = File(editor.app.cacheDir, "green.png")
        // 96×120 is a tenth of the 960×1200 picture in each direction.
        green.outputStream().use { Bitmap.createBitmap(96, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        background.setBlurBitmap(Uri.fromFile(green))
        // The new green photo must be drawn into the same blurBitmap object that the blur page
        // uses.
        editor.idleUntil { blurred.getPixel(480, 600).takeIf { Color.green(it) > 200 && Color.red(it) < 50 } }
    }

    @Test
    fun loadingAPhotoClosesBothStreamsItOpens() {
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val closed = mutableListOf<Boolean>()
        val uri = Uri.parse("content://media/photo/1")
        // Each stream handed out records its own slot, so the list shows how many streams were
        // opened and which ones were closed.
        shadowOf(editor.app.contentResolver).registerInputStreamSupplier(uri) {
            val index = closed.size
            closed.add(false)
            object : java.io.ByteArrayInputStream(png) { override fun close() { closed[index] = true } }
        }
        // With 20 as the size argument, the 40×30 PNG comes back 20 wide. The list must end with
        // exactly two entries, both true.
        assertEquals(20, ImageExporter.Companion.loadBitmap(editor.app, uri, editor.app.contentResolver, 20, 0).width)
        assertEquals(listOf(true, true), closed)
    }

    @Test
    fun aJobAskedForAsThePreviousOneEndsStillRuns() {
        editor.open()
        // The service intent the editor started when it opened is kept so that it can be replayed
        // as the second job.
        val photoJob = shadowOf(editor.app).nextStartedService
        // holds the first job as it starts, until the test lets it end
        val started = java.util.concurrent.CountDownLatch(1)
        val end = java.util.concurrent.CountDownLatch(1)
        val hold = object : timber.log.Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                // A log starting with "Job type" marks a job's start; only the first one blocks,
                // since started.count is then 0, and it holds the job thread until end is counted
                // down.
                if (message.startsWith("Job type") && started.count > 0) {
                    started.countDown()
                    end.await()
                }
            }
        }
        timber.log.Timber.plant(hold)
        ImageProcessingSerivce.startSegmentation(null, editor.app)
        // The service is built from the intent that startSegmentation queued, so its first job
        // carries no photo.
        val service = Robolectric.buildService(ImageProcessingSerivce::class.java, shadowOf(editor.app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        started.await()
        timber.log.Timber.uproot(hold)
        end.countDown()
        // the job without a photo ends with an empty queue; the main thread is not run meanwhile
        repeat(400) { if (!service.get().intentChannel.isClosedForSend && shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(25) }
        // The photo job arrives as start id 2 just as the first job ends, and processing must
        // still complete.
        service.withIntent(photoJob).startCommand(0, 2)
        editor.processed()
    }

    @Test
    fun aPickedCustomBackgroundIsCroppedAndShown() {
        openOn(R.string.custom_bg)
        val before = editor.activity.background
        editor.pageViews<View>(R.id.image).single().performClick()
        // A cancelled pick gives no crop request and leaves the background unchanged.
        assertNull(pick(null))
        assertEquals(before, editor.activity.background)

        editor.pageViews<View>(R.id.image).single().performClick()
        val crop = pick(Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888))!!
        // A 900×900 pick must be sent on to UCropActivity; running it and passing its result back
        // sets the cropped file as the background.
        assertEquals(UCropActivity::class.java.name, crop.component!!.className)
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop).setup().get()
        shadowOf(editor.activity).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        editor.idleUntil { true }

        val background = editor.activity.background!!.background as Uri
        val cropped = BitmapFactory.decodeFile(background.path)
        // This means width to height is 3:4; for example 675×900 fits, since 3·900 = 4·675 = 2700.
        assertEquals(3 * cropped.height, 4 * cropped.width)
    }

    @Test
    fun saveAsksForTheHashtagOnceAndStoresTheMergedPictureInTheGallery() {
        openOn(R.string.category_bg)
        val picture = editor.saveFirstTime()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        // The first save marks the hashtag dialog as shown in the stored preferences.
        assertTrue(PrefsStore(editor.app).isHashtagDialogShown())

        // Exactly one MediaStore insert must have been made.
        val values = shadowOf(editor.app.contentResolver).insertStatements.single().contentValues
        assertEquals("DCIM/Teleport", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(960, picture.width)
        assertEquals(1200, picture.height)

        ShadowToast.reset()
        editor.bindingView("fab").performClick()
        editor.idleUntil { ShadowToast.getTextOfLatestToast() }
        // The second save, started from the fab, only has to raise a toast; no view with the id
        // button may be present then.
        assertNull(editor.activity.findViewById<View>(R.id.button))
    }

    @Test
    fun backLeavesTheEditor() {
        editor.open()
        // Back finishes the editor; a second opening then checks that the imageButton finishes it
        // too.
        editor.activity.onBackPressed()
        assertTrue(editor.activity.isFinishing)

        editor.open()
        assertFalse(editor.activity.isFinishing)
        editor.bindingView("imageButton").performClick()
        assertTrue(editor.activity.isFinishing)
    }
}
