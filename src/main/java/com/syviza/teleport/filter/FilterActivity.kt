/*
 * Runs the photo editor screen. It takes a source image URI from the launching intent, shows it as
 * a blurred background and hands it to FilterPresenter, which drives the filter pages in the
 * ViewPager. Results from ImageProcessingSerivce arrive through a local broadcast receiver that is
 * registered only between onResume and onPause; the app-level receiver is switched off and on in
 * the opposite order. onResume replays any result already held on TeleportApp so a returning
 * screen catches up. The progress overlay is switched on at the end of onCreate and is reset in
 * onResume from the service's busy flag.
 */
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
import com.syviza.teleport.core.image.BitmapUtils
import com.syviza.teleport.core.storage.ImageStorage
import com.syviza.teleport.utils.Analytics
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

class FilterActivity : MvpActivity<CollageEditView, FilterEditView>(), CollageEditView, ImageStorage, ProcessingListener {

    companion object {

        /**
         * onCreate reads the source URI from this extra, and getImageExtraKeyValue exposes the key
         * to code that builds the launching intent.
         */
        private val IMAGE_KEY = "image"
        private val DST_IMAGE_KEY = "dst_image"

        fun getImageExtraKeyValue(): String = IMAGE_KEY
    }

    private var binding: FilterEditorBaseBinding? = null

    /**
     * Holds the raw pager position, which is mapped to a category id through the adapter; the
     * hair-category checks in onResume and onJobFinished test presenter.currentPage instead.
     */
    var currentPage: Int = 0

    /**
     * Assigned only when processing is switched on, so the pause in setProcessing(false) does
     * nothing before the overlay has been shown once.
     */
    private var progressView: ProgressView? = null

    private var imageUri: Uri? = null

    override fun getImageUri() = imageUri

    override fun setImageUri(uri: Uri?) {
        imageUri = uri
    }

    override fun createPresenter() = FilterPresenter(this, this,
            BackgroundRepository(resources, packageName))

    val adScheduler: AdScheduler by inject()

    val prefs: PrefsStore by lazy { PrefsStore(this) }

    /**
     * Listens only for ImageProcessingSerivce.actionResize, and only while the activity is between
     * onResume and onPause.
     */
    private val activityReceiver = ProcessingResultReceiver(this)

    fun showBitmap(bitmap: Bitmap) {
        binding?.backgroundView?.setImageBitmap(bitmap)
    }

    /**
     * The blur path is posted to the view's queue rather than run inline. The Glide path keeps the
     * current drawable as placeholder so the old image stays until the new one loads.
     */
    fun loadUri(uri: Uri, isBlur: Boolean) {
        if (isBlur) {
            binding?.backgroundView?.post {
                applyBlurFromUri(uri)
            }
        } else {
            Glide.with(this).load(uri).placeholder(binding?.backgroundView?.drawable).centerCrop()
                    .into(binding!!.backgroundView)
        }
    }

    fun loadResourceImage(drawable: Int?) {
        Glide.with(this).load(drawable).centerCrop().placeholder(binding?.backgroundView?.drawable)
                .into(binding!!.backgroundView)
    }

    private var background: Background<out Any>? = null

    override fun setBackground(background: Background<out Any>) {
        applyBackground(background)
    }

    /**
     * A non-blurred background is returned as stored, with an unchecked cast because the field is
     * typed as out Any. A blurred one is rebuilt from backgroundView.blurBitmap, which must be
     * non-null here or the !! throws.
     */
    override fun getBackground(): Background<Any>? {
        val current = background
        if (current == null || !current.isBlur) {
            @Suppress("UNCHECKED_CAST")
            return current as Background<Any>?
        }
        // a blurred background is handed over as the blurred bitmap itself
        return Background<Any>(binding!!.backgroundView.blurBitmap!!)
    }

    override fun onBackPressed() {
        presenter.closeEditor()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ad scheduler is bound and cleared before any view or presenter work starts.
        adScheduler.bindActivity(this)
        adScheduler.clear()

        imageUri = intent.getParcelableExtra(IMAGE_KEY)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_filter)
        binding?.setLifecycleOwner(this)

        // Without the URI extra no background is set and the presenter gets no source until
        // onTempFileReady supplies one.
        imageUri?.let {
            setBackground(Background(it, true))
            presenter.setSourceUri(it)
        }

        binding?.pager?.adapter = FilterPagerAdapter(this, presenter, adScheduler)
        binding?.pagerTabStrip?.setUpWithViewPager(binding?.pager)

        if (BuildConfig.FLAVOR == "blur" || BuildConfig.FLAVOR == "lowpoly") {
            binding?.pagerTabStrip?.visibility = View.GONE
        }

        binding?.setFilter(presenter)

        binding?.pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // The presenter is told about the page change only once TeleportApp holds a bitmap;
            // before that, onJobFinished calls onPageChanged itself with the second argument true.
            override fun onPageSelected(position: Int) {
                currentPage = position
                val pagerAdapter = binding?.pager?.adapter as FilterPagerAdapter
                val categoryId = pagerAdapter.getCategoryId(currentPage)
                LogUtils.logDebug(this, "Filter type $categoryId")
                if (TeleportApp.getBitmap() != null) {
                    presenter.onPageChanged(categoryId, false)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        setupMenuToggleListener()

        // Starting at Integer.MAX_VALUE / 2 (1073741823) leaves room to swipe both ways, so
        // getCategoryId has to map such large positions to a category.
        binding?.pager?.setCurrentItem(if (BuildConfig.FLAVOR.contains("main")) {
            Integer.MAX_VALUE / 2
        } else {
            0
        })

        // Marks the tapped cell as the selected colour index, then passes the filter at that cell
        // to every change listener the presenter holds.
        binding?.imageView?.setListener { position ->
            presenter.selectColorIndex(position)
            presenter.changeListeners.forEach { change ->
                val filter = when {
                    // The 3x3 collage mode reads from collage3x3Filters and every other mode from
                    // collage2x2Filters. The tapped position must be a valid index into that list.
                    presenter.currentPage == FilterPagerAdapter.FILTER_HAIR_COLLAGE3X3 ->
                        presenter.collage3x3Filters[position]
                    else -> presenter.collage2x2Filters[position]
                }
                change.invoke(filter)
            }
        }

        // The menu is toggled first; if it is closed afterwards, queued ads are flushed.
        binding?.menu?.setOnMenuButtonClickListener { _ ->
            binding?.menu?.toggle(true)
            if (binding?.menu?.isOpened == false) {
                adScheduler.flush()
            }
        }
        setProcessing(true)
    }

    /**
     * Shows the close icon while the menu is open and the share icon otherwise; a missing menu
     * counts as closed.
     */
    private fun setupMenuToggleListener() {
        binding?.menu?.setOnMenuToggleListener { _ ->

            fun isMenuOpened(): Boolean {
                return binding?.menu?.let {
                    it.isOpened
                } ?: false
            }

            binding?.menu?.menuIconView?.setImageResource(
                    if (isMenuOpened()) R.drawable.ic_menu_close_clear_cancel else R.drawable.ic_menu_share
            )
        }
    }

    /**
     * Hands result delivery back to the application-level receiver while this screen is not in
     * front; onResume undoes both steps.
     */
    override fun onPause() {
        super.onPause()
        (application as TeleportApp).registerReceiver()
        LogUtils.logDebug(this, "Unregister activity receiver")
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(activityReceiver)
    }

    override fun onResume() {
        super.onResume()
        LogUtils.logDebug(this, "Register activity receiver")
        // Resets the overlay to the service's current state before any replayed result can clear
        // it again.
        setProcessing(ImageProcessingSerivce.isBusy)
        (application as TeleportApp).unregisterReceiver()

        // Hair categories prefer the finished result bitmap and fall back to the intermediate
        // bitmap. Other categories use the bitmap, then the stored image URI. Passing 0 to
        // onJobFinished skips the timing log.
        if (FilterPagerAdapter.TabConfig.isHairCategory(presenter.currentPage)) {
            if (TeleportApp.getResultBitmap() != null) {
                onBitmapReady(TeleportApp.getResultBitmap()!!)
            } else if (TeleportApp.getBitmap() != null) {
                onJobFinished(0)
            }
        } else {
            if (TeleportApp.getBitmap() != null) {
                onJobFinished(0)
            } else if (TeleportApp.getImageUri() != null) {
                onTempFileReady(TeleportApp.getImageUri()!!)
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(
                activityReceiver, IntentFilter(ImageProcessingSerivce.actionResize))

        // Segmentation starts only when the service is idle, no bitmap exists yet and a source URI
        // is known; the overlay is then shown again.
        if (!ImageProcessingSerivce.isBusy && TeleportApp.getBitmap() == null) {
            imageUri?.let {
                ImageProcessingSerivce.startSegmentation(it, this)
                setProcessing(true)
            }
        }
    }

    /**
     * The value is stored even when null. Only Filter, Bitmap and Uri payloads are drawn; any
     * other payload is stored but leaves the view unchanged.
     */
    fun applyBackground(value: Background<out Any>?) {
        background = value
        value?.let {
            when (value.background) {
                is Filter -> loadResourceImage((value.background as Filter).image)
                is Bitmap -> showBitmap(value.background as Bitmap)
                is Uri -> loadUri(value.background as Uri, value.isBlur)
            }
        }
    }

    private fun applyBlurFromUri(uri: Uri) {
        binding!!.backgroundView.setBlurBitmap(uri)
    }

    override fun onTempFileReady(uri: Uri) {
        presenter.setSourceUri(uri)
    }

    override fun onBitmapReady(bitmap: Bitmap) {
        presenter.setResultBitmap(bitmap)
        binding?.imageView?.refresh()
    }

    /**
     * Only positive durations are logged, so replayed results from onResume are not counted.
     */
    override fun onJobFinished(time: Long) {
        if (time > 0) {
            Analytics.logExecTime(time)
        }

        TeleportApp.getBitmap()?.let {
            // Copies every pixel row by row with a stride of the bitmap width, e.g. a 1000x800
            // bitmap yields an array of 800000 ints for the presenter.
            val pixels = IntArray(it.width * it.height)
            it.getPixels(pixels, 0, it.width, 0, 0, it.width, it.height)
            presenter.setColorValues(pixels)
        }

        val pagerAdapter = binding?.pager?.adapter as FilterPagerAdapter
        val categoryId = pagerAdapter.getCategoryId(currentPage)
        // For hair categories the overlay stays up, since their result arrives later through
        // onBitmapReady.
        if (!FilterPagerAdapter.TabConfig.isHairCategory(presenter.currentPage)) {
            setProcessing(false)
        }
        presenter.onPageChanged(categoryId, true)
    }

    override fun setBlurRadius(radius: Float) {
        binding?.backgroundView?.blurRadius = radius.toInt()
    }

    override fun enableCollageMode(enable: Boolean, gridCount: Int) {
        if (enable) {
            binding?.imageView?.enableGrid(gridCount)
        } else {
            binding?.imageView?.disableGrid()
        }
    }

    /**
     * "Processing" true shows the progress background, fades the overlay to 0.7 alpha and makes it
     * clickable. False reverses all three. The true branch runs only while the background is GONE,
     * so repeated calls do not restart the progress view.
     */
    override fun setProcessing(processing: Boolean) {
        if (processing && binding?.progressLayout?.visibility == View.GONE) {
            // The progress view is taken from the binding each time the overlay is shown, so
            // resume acts on the current view.
            progressView = binding?.webView
            binding?.progressLayout?.visibility = View.VISIBLE
            binding?.overlay?.animate()?.alpha(0.7F)?.start()
            binding?.overlay?.setClickable(true)
            progressView?.resume()
        } else if (!processing) {
            binding?.progressLayout?.visibility = View.GONE
            binding?.overlay?.animate()?.alpha(0F)?.start()
            binding?.overlay?.setClickable(false)
            progressView?.pause()
        }
    }

    /**
     * Counts as processing whenever the layout is not GONE, which includes the case where the
     * binding is null.
     */
    override fun isProcessing(): Boolean {
        return binding?.progressLayout?.visibility != View.GONE
    }

    override fun setLoading(loading: Boolean) {
        binding?.imageView?.setLoading(loading)
    }

    /**
     * The cropped image is written to a file in the CROP_BG image directory.
     */
    override fun cropBackground(uri: Uri) {
        BitmapUtils.startCrop(uri, this,
                Uri.fromFile(getImageDir(ImageStorage.CROP_BG)))
    }

    /**
     * Asks for a local image through a chooser; the result comes back through onActivityResult
     * with pickImageRequestCode and is forwarded to the presenter.
     */
    override fun pickImage() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.pick_photo)), FilterPresenter.pickImageRequestCode)
    }

    override fun setImage(bitmap: Bitmap) {
        binding?.imageView?.setImageBitmap(bitmap)
    }

    override fun getBlurRadius(): Int? {
        return binding?.backgroundView?.blurRadius
    }

    override fun getState(): CollageImageView.CollageViewState {
        // When the image view is missing, a fixed state of (0, 0, 0, 1) is returned instead of
        // null.
        return binding?.imageView?.state ?: CollageImageView.CollageViewState(0F, 0F, 0F, 1F)
    }

    override fun getActivity(): AppCompatActivity {
        return this
    }

    override fun getContextRef(): WeakReference<Context> {
        return WeakReference(this)
    }

    override fun showSavedMessage() {
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
    }

    /**
     * On the first call the dialog is added to the back stack and the listener runs from its
     * onConfirm. The flag is stored as soon as the dialog is added, so later calls go straight to
     * the listener.
     */
    override fun runAfterHashtagDialog(listener: () -> Unit) {
        if (!prefs.isHashtagDialogShown()) {
            val fragmentManager = supportFragmentManager
            val fragment = HashtagDialog().apply { onConfirm = listener }
            val transaction = fragmentManager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            prefs.setHashtagDialogShown(true)
            transaction.add(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commit()
        } else {
            listener()
        }
    }

    /**
     * Showing an ad replaces the collage image with the bg_lines drawable and hides the menu.
     * Hiding the ad only brings the menu back; the image is not restored here.
     */
    override fun showAd(shown: Boolean) {
        if (shown) {
            binding?.imageView?.setImageResource(R.drawable.bg_lines)
            binding?.menu?.visibility = View.GONE
        } else {
            binding?.menu?.visibility = View.VISIBLE
        }
    }

    /**
     * The presenter gets the result before the superclass so it can handle pickImageRequestCode
     * and the crop result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
