package com.syviza.teleport.filter

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.syviza.blur.R
import com.syviza.teleport.Device
import com.syviza.teleport.databinding.FilterEditorBaseBinding
import com.syviza.teleport.service.ImageProcessingSerivce
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/** Opens the photo editor on a photo of a red person on a blue background, running its services. */
class Editor {

    val app = RuntimeEnvironment.getApplication()
    lateinit var activity: FilterActivity
    private var controller: org.robolectric.android.controller.ActivityController<FilterActivity>? = null
    private var startId = 0
    private var service: org.robolectric.android.controller.ServiceController<ImageProcessingSerivce>? = null

    val binding get() = androidx.databinding.DataBindingUtil.getBinding<FilterEditorBaseBinding>(
        activity.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })!!

    fun open(): FilterActivity {
        Device.install()
        val photo = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.BLUE)
        for (y in 300 until 900) for (x in 300 until 660) photo.setPixel(x, y, Color.RED)
        val file = File(app.cacheDir, "photo.png")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(app, FilterActivity::class.java).putExtra(FilterActivity.getImageExtraKeyValue(), Uri.fromFile(file))
        controller = Robolectric.buildActivity(FilterActivity::class.java, intent).setup()
        activity = controller!!.get()
        return activity
    }

    /** Runs the services the app started, as the system would: a running service gets the next job too. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = service?.takeIf { !it.get().intentChannel.isClosedForSend }
            service = (running?.withIntent(intent) ?: Robolectric.buildService(ImageProcessingSerivce::class.java, intent).create())
                .startCommand(0, ++startId)
        }
    }

    /** Lets the jobs that were asked for finish, so that none outlives its test. */
    fun close() {
        idleUntil { (service?.get()?.intentChannel?.isClosedForSend != false && !ImageProcessingSerivce.isBusy).takeIf { it } }
        // the broadcast manager outlives the test: leave no receiver registered in it
        controller?.pause()?.stop()?.destroy()
        (app as com.syviza.teleport.TeleportApp).unregisterReceiver()
        com.syviza.teleport.TeleportApp.clear()
    }

    fun <T> idleUntil(condition: () -> T?): T = Device.idleUntil {
        runServices()
        condition()
    }

    /** The picture the collage view shows. */
    fun shown(): android.graphics.Bitmap = (binding.imageView.drawable as android.graphics.drawable.BitmapDrawable).bitmap

    /** Waits until the photo is processed and no job is running. */
    fun processed() = idleUntil {
        (binding.progressLayout.visibility == View.GONE && !ImageProcessingSerivce.isBusy &&
            com.syviza.teleport.TeleportApp.getBitmap() != null).takeIf { it }
    }

    /** Taps Save, confirms the hashtag dialog and returns the picture stored in the gallery. */
    fun saveFirstTime(): Bitmap {
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved)
        bindingView("fab").performClick()
        idleUntil { activity.findViewById<View>(R.id.button) }.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() }
        return BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size())
    }

    /** Shows the editor page with the given title; a jump without scrolling drops the pages it leaves at once. */
    fun page(title: Int, scroll: Boolean = true) {
        val pager = binding.pager
        val base = pager.currentItem - pager.currentItem % FilterPagerAdapter.pages.size
        pager.setCurrentItem(base + FilterPagerAdapter.titles.indexOf(title), scroll)
        Device.idleUntil { true }
    }
}

/** The views of the shown page that match. */
inline fun <reified T : View> Editor.pageViews(id: Int): List<T> =
    (0 until binding.pager.childCount).map { binding.pager.getChildAt(it) }
        .filter { pagePosition.getInt(it.layoutParams) == binding.pager.currentItem }.mapNotNull { it.findViewById<T>(id) }

val pagePosition = androidx.viewpager.widget.ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }

/** A private view of the editor's binding. */
fun Editor.bindingView(name: String): View =
    com.syviza.teleport.databinding.FilterEditorBinding::class.java.getDeclaredField(name).let {
        it.isAccessible = true
        it.get(binding) as View
    }
