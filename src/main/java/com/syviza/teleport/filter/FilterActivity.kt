package com.syviza.teleport.filter

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.syviza.blur.BuildConfig
import com.syviza.blur.R
import com.syviza.teleport.TeleportApp
import com.syviza.teleport.ads.AdScheduler
import com.syviza.teleport.utils.PrefsStore
import com.syviza.teleport.common.ProcessingTimeTracker
import com.syviza.teleport.common.crop.CropHelper
import com.syviza.teleport.common.files.FileManagerComponent
import com.syviza.teleport.logging.LogUtils
import com.syviza.teleport.databinding.FilterEditorBaseBinding
import com.syviza.teleport.filter.rating.HashtagDialog
import com.syviza.teleport.filter2.Background
import com.syviza.teleport.filter2.Filter
import com.syviza.teleport.mvp.MvpActivity
import com.syviza.teleport.service.ImageProcessingSerivce
import com.syviza.teleport.util.view.CollageImageView
import com.syviza.teleport.util.view.ProgressView
import org.koin.android.ext.android.inject
import java.lang.ref.WeakReference

class FilterActivity : MvpActivity<CollageEditView, FilterEditView>(), CollageEditView, FileManagerComponent, ProcessingListener {

    companion object {

        private val IMAGE_KEY = "image"
        private val DST_IMAGE_KEY = "dst_image"

        /**
         * Exposes the extra key so callers put the image URI under the same name that onCreate
         * reads.
         */
        fun getImageExtraKeyValue(): String = IMAGE_KEY
    }

    private var binding: FilterEditorBaseBinding? = null

    var currentPage: Int = 0

    private var progressView: ProgressView? = null

    override var imageUri: Uri? = null

    override fun createPresenter() = FilterPresenter(this, this,
            BackgroundRepository(resources, packageName))

    val imageProcessor: AdScheduler by inject()

    val loadingState: PrefsStore by lazy { PrefsStore(this) }

    private val activityReceiver = ProcessingResultReceiver(this)

    fun showBitmap(bitmap: Bitmap) {
        binding?.image?.setImageBitmap(bitmap)
    }

    fun loadUri(uri: Uri, isBlur: Boolean) {
        if (isBlur) {
            // Blurring is queued on the image view's message queue, so it runs after the current
            // call returns.
            binding?.image?.post {
                applyBlurFromUri(uri)
            }
        } else {
            Glide.with(this).load(uri).U(binding?.image?.drawable).c()
                    .into(binding!!.image)
        }
    }

    fun loadResourceImage(drawable: Int?) {
        Glide.with(this).load(drawable).c().U(binding?.image?.drawable)
                .into(binding!!.image)
    }

    private var background: Background<out Any>? = null

    override fun setResultCallback(background: Background<out Any>) {
        applyBackground(background)
    }

    /**
     * A non-blur background is returned as stored. A blurred one is replaced by the image view's
     * blurred bitmap, which must already exist, as must the binding.
     */
    override fun getResultCallback(): Background<Any>? {
        val current = background
        if (current == null || !current.isBlur) {
            @Suppress("UNCHECKED_CAST")
            return current as Background<Any>?
        }
        // a blurred background is handed over as the blurred bitmap itself
        return Background<Any>(binding!!.image.blurBitmap!!)
    }

    /**
     * Back press resets filters and does not call super, so it never finishes the activity here.
     */
    override fun onBackPressed() {
        presenter.resetFilters()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        imageProcessor.bindActivity(this)
        imageProcessor.clear()

        imageUri = intent.getParcelableExtra(IMAGE_KEY)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_filter)
        binding?.setLifecycleOwner(this)

        imageUri?.let {
            // The source image is first shown as a blurred background.
            setResultCallback(Background(it, true))
            presenter.setSourceUri(it)
        }

        binding?.pager?.adapter = CustomPagerAdapter(this, presenter, imageProcessor)
        binding?.tab?.setUpWithViewPager(binding?.pager)

        // The blur and lowpoly flavors hide the category tabs.
        if (BuildConfig.FLAVOR == "blur" || BuildConfig.FLAVOR == "lowpoly") {
            binding?.tab?.visibility = View.GONE
        }

        binding?.setViewmodel(presenter)

        binding?.pager?.c(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                currentPage = position
                val customPagerAdapter = binding?.pager?.adapter as CustomPagerAdapter
                val categoryId = customPagerAdapter.getCategoryId(currentPage)
                LogUtils.logDebug(this, "Filter type $categoryId")
                // Page changes are forwarded only after a source bitmap exists.
                if (TeleportApp.bitmap != null) {
                    presenter.onPageChanged(categoryId)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        setupMenuToggleListener()

        // Flavors whose name contains "main" open the pager at Integer.MAX_VALUE / 2 (2147483647 /
        // 2 = 1073741823). All other flavors open at page 0. The position is passed to
        // getCategoryId on each page change.
        binding?.pager?.setCurrentItem(if (BuildConfig.FLAVOR.contains("main")) {
            Integer.MAX_VALUE / 2
        } else {
            0
        })

        binding?.collageImage?.setListener { position ->
            presenter.selectColorIndex(position)
            presenter.changeListeners.forEach { change ->
                val filter = when {
                    // The 3x3 collage mode reads from collageFilters3 and every other mode from
                    // collageFilters2. The tapped position must be a valid index into that list.
                    presenter.currentMode == CustomPagerAdapter.FILTER_HAIR_COLLAGE3X3 ->
                        presenter.collageFilters3[position]
                    else -> presenter.collageFilters2[position]
                }
                change.invoke(filter)
            }
        }

        binding?.menu?.setOnMenuButtonClickListener { _ ->
            binding?.menu?.u(true)
            if (binding?.menu?.s() == false) {
                imageProcessor.flush()
            }
        }
        setEditable(true)
    }

    private fun setupMenuToggleListener() {
        binding?.menu?.setOnMenuToggleListener { _ ->

            fun isMenuOpened(): Boolean {
                return binding?.menu?.let {
                    it.s()
                } ?: false
            }

            binding?.menu?.menuIconView?.setImageResource(
                    if (isMenuOpened()) R.drawable.ic_menu_close_clear_cancel else R.drawable.ic_menu_share
            )
        }
    }

    /**
     * While paused, the application-level receiver is registered and the local receiver is
     * removed.
     */
    override fun onPause() {
        super.onPause()
        (application as TeleportApp).registerReceiver()
        LogUtils.logDebug(this, "Unregister activity receiver")
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(activityReceiver)
    }

    /**
     * This mirrors onPause. The application-level receiver is dropped and this activity's local
     * receiver is registered again. Results kept in TeleportApp while paused are replayed first.
     */
    override fun onResume() {
        super.onResume()
        LogUtils.logDebug(this, "Register activity receiver")
        val current = ImageProcessingSerivce
        setEditable(current.isBusy)
        (application as TeleportApp).unregisterReceiver()

        // Hair categories prefer the finished resultBitmap and fall back to the source bitmap.
        // Other categories prefer the bitmap and fall back to the temp-file URI.
        if (CustomPagerAdapter.TabConfig.isHairCategory(presenter.currentMode)) {
            if (TeleportApp.resultBitmap != null) {
                onBitmapReady(TeleportApp.resultBitmap!!)
            } else if (TeleportApp.bitmap != null) {
                // A time of 0 replays an already processed image without recording a processing
                // time.
                onImageProcessed(0)
            }
        } else {
            if (TeleportApp.bitmap != null) {
                onImageProcessed(0)
            } else if (TeleportApp.imageUri != null) {
                onTempFileReady(TeleportApp.imageUri!!)
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(
                activityReceiver, IntentFilter(current.actionResize))

        // Processing starts only when the service is idle, no bitmap exists yet, and the launching
        // intent carried an image URI.
        if (!current.isBusy && TeleportApp.bitmap == null) {
            imageUri?.let {
                current.startHairColorCollage(it, this)
                setEditable(true)
            }
        }
    }

    fun applyBackground(value: Background<out Any>?) {
        background = value
        value?.let {
            when (value.image) {
                is Filter -> loadResourceImage((value.image as Filter).resId)
                is Bitmap -> showBitmap(value.image as Bitmap)
                is Uri -> loadUri(value.image as Uri, value.isBlur)
            }
        }
    }

    private fun applyBlurFromUri(uri: Uri) {
        binding!!.image.setBlurBitmap(uri)
    }

    override fun onTempFileReady(uri: Uri) {
        presenter.setSourceUri(uri)
    }

    override fun onBitmapReady(bitmap: Bitmap) {
        presenter.setResultBitmap(bitmap)
        binding?.collageImage?.refresh()
    }

    /**
     * Only positive times are tracked, so replays from onResume pass 0.
     */
    override fun onImageProcessed(time: Long) {
        if (time > 0) {
            ProcessingTimeTracker.trackProcessingTime(time)
        }

        TeleportApp.bitmap?.let {
            // Holds one Int per pixel. For example, a 1000 x 800 bitmap gives 800,000 entries.
            val pixels = IntArray(it.width * it.height)
            it.getPixels(pixels, 0, it.width, 0, 0, it.width, it.height)
            presenter.setColorValues(pixels)
        }

        val customPagerAdapter = binding?.pager?.adapter as CustomPagerAdapter
        val position = customPagerAdapter.getCategoryId(currentPage)
        // Hair categories keep the progress overlay. Every other category hides it once the image
        // is processed.
        if (!CustomPagerAdapter.TabConfig.isHairCategory(presenter.currentMode)) {
            setEditable(false)
        }
        presenter.onPageChanged(position, true)
    }

    /**
     * The float is truncated to an Int radius, so 12.9 becomes 12.
     */
    override fun setAlpha(alpha: Float) {
        binding?.image?.setBlurRadius(alpha.toInt())
    }

    override fun enableCollageMode(enable: Boolean, gridCount: Int) {
        if (enable) {
            binding?.collageImage?.enableGrid(gridCount)
        } else {
            binding?.collageImage?.disableGrid()
        }
    }

    /**
     * "Editable" true shows the progress background, fades the shader to 0.7 alpha and makes it
     * clickable. False reverses all three. The true branch runs only while the background is GONE,
     * so repeated calls do not restart the progress view.
     */
    override fun setEditable(editable: Boolean) {
        if (editable && binding?.progressBackground?.visibility == View.GONE) {
            progressView = binding?.progressView
            binding?.progressBackground?.visibility = View.VISIBLE
            binding?.shader?.animate()?.alpha(0.7F)?.start()
            binding?.shader?.setClickable(true)
            progressView?.start()
        } else if (!editable) {
            binding?.progressBackground?.visibility = View.GONE
            binding?.shader?.animate()?.alpha(0F)?.start()
            binding?.shader?.setClickable(false)
            progressView?.stop()
        }
    }

    /**
     * Returns true while the progress background is visible, whichever visibility other than GONE
     * it has.
     */
    override fun isEditable(): Boolean {
        return binding?.progressBackground?.visibility != View.GONE
    }

    override fun setLoading(loading: Boolean) {
        binding?.collageImage?.setLoading(loading)
    }

    override fun cropBackground(uri: Uri) {
        CropHelper.startCrop(uri, this,
                Uri.parse(getFileName(FileManagerComponent.CROP_BG).absolutePath))
    }

    override fun clearCollage() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.pick_photo)), FilterPresenter.pickImageRequestCode)
    }

    override fun setImage(bitmap: Bitmap) {
        binding?.collageImage?.setImageBitmap(bitmap)
    }

    override fun getSelectedIndex(): Int? {
        return binding?.image?.blurRadius
    }

    override fun getState(): CollageImageView.CollageViewState {
        // If there is no collage view, a default state of (0, 0, 0, 1) is returned.
        return binding?.collageImage?.state ?: CollageImageView.CollageViewState(0F, 0F, 0F, 1F)
    }

    override fun getActivity(): AppCompatActivity {
        return this
    }

    override fun getContextRef(): WeakReference<Context> {
        // Each call creates a new weak reference, so the activity is not kept alive by the holder.
        return WeakReference(this)
    }

    override fun dismissAd() {
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
    }

    override fun runAfterAd(listener: () -> Unit) {
        // The hashtag dialog appears at most once. The flag is stored before the commit. The first
        // time, the listener runs through the dialog's onConfirm. After that, it runs immediately.
        if (!loadingState.isHashtagDialogShown()) {
            val fragmentManager = supportFragmentManager
            val fragment = HashtagDialog().apply { onConfirm = listener }
            val transaction = fragmentManager.beginTransaction()
            transaction.u(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            loadingState.setHashtagDialogShown(true)
            transaction.b(android.R.id.content, fragment)
                    .h(null)
                    .i()
        } else {
            listener()
        }
    }

    override fun showAd(shown: Boolean) {
        if (shown) {
            binding?.collageImage?.setImageResource(R.drawable.bg_lines)
            binding?.menu?.visibility = View.GONE
        } else {
            binding?.menu?.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The presenter sees the result before the base class does.
        presenter.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
