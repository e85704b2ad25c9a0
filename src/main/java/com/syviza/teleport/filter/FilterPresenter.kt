/*
 * Keeps the photo editor's state and turns the view's taps into work. The pager reports the shown
 * category to onPageChanged, which leaves collage mode, shows the cut-out person and reapplies the
 * choice kept for that page. Hair and skin choices start ImageProcessingSerivce jobs on the source
 * photo. Their result comes back through setResultBitmap, which shows it and ends the progress
 * display. Background choices go to the view at once. Saving and mergeImage both end in merge,
 * which writes the picture on the IO dispatcher and returns its path.
 */
package com.syviza.teleport.filter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.syviza.blur.R
import com.syviza.teleport.TeleportApp
import com.syviza.teleport.core.storage.ImageExporter
import com.syviza.teleport.core.storage.ImageStorage
import com.syviza.teleport.filter2.Background
import com.syviza.teleport.filter2.Filter
import com.syviza.teleport.jni.TpBitmap
import com.syviza.teleport.mvp.BasePresenter
import com.syviza.teleport.screen.PersonSegmenter
import com.syviza.teleport.service.ImageProcessingSerivce
import com.syviza.teleport.utils.Analytics
import com.yalantis.ucrop.UCrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * The photo editor's logic. Pages are the category ids of FilterPagerAdapter.getCategoryId:
 * backgrounds 0, blur 1, custom background 2, hair colour 4, hair collages 5 (2x2) and 6 (3x3),
 * skin 8. The cut-out person is shown over a background; the hair and skin pages show the
 * recoloured photo that ImageProcessingSerivce sends back.
 */
class FilterPresenter(
        private val context: Context,
        private val storage: ImageStorage,
        private val repository: BackgroundRepository
) : BasePresenter<CollageEditView>(), FilterEditView {

    companion object {
        /**
         * The request code for the background picker; onActivityResult matches picker results
         * against it.
         */
        const val pickImageRequestCode = 113
    }

    /**
     * The photo the editor works on. Until it is set, startJob returns at once, so no hair or skin
     * job can run.
     */
    private var sourceUri: Uri? = null
    /**
     * ARGB pixels of the cut-out person, expected to hold PersonSegmenter's width times height
     * values. While this is null, personBitmap gives null and merge composes no background
     * picture.
     */
    private var colorValues: IntArray? = null
    /**
     * The last recoloured picture from the service. merge saves it on the hair and skin pages.
     */
    private var resultBitmap: Bitmap? = null
    /**
     * The category id of the shown page, not its pager position. merge and shownCollage choose
     * what to do by this value.
     */
    private var currentPage = 0L
    private var hairFilter: Filter? = null
    private var skinFilter: Filter? = null
    private var backgroundFilter: Filter? = null
    private var customBackground: Uri? = null
    /**
     * The cell of the shown collage that setCollageFilter replaces. It is reset to 0 each time a
     * collage page is entered.
     */
    private var selectedColorIndex = 0
    /**
     * Each collage's colours are loaded from the repository on first use and then edited in place,
     * so edits survive leaving the page and coming back.
     */
    private val collage2x2 = ArrayList<Filter>()
    private val collage3x3 = ArrayList<Filter>()
    private val changeListeners = mutableListOf<(Filter) -> Unit>()

    override fun getChangeListeners() = changeListeners

    override fun getCurrentPage() = currentPage

    override fun getBackgroundFilter() = backgroundFilter

    override fun getHairFilter() = hairFilter

    override fun getSkinFilter() = skinFilter

    override fun getCollage3x3Filters() = collage3x3

    override fun getCollage2x2Filters() = collage2x2

    override fun getBackgroundFilters(): List<Filter> = repository.backgroundFilters

    override fun getDefaultBackgrounds(): List<Filter> = repository.defaultBackgrounds

    override fun getHairFilters(): List<Filter> = repository.hairBackgrounds

    override fun getSkinFilters(): List<Filter> = repository.skinBackgrounds

    override fun setSourceUri(uri: Uri) {
        sourceUri = uri
    }

    override fun setColorValues(colorValues: IntArray) {
        this.colorValues = colorValues
    }

    override fun setResultBitmap(resultBitmap: Bitmap) {
        this.resultBitmap = resultBitmap
        view?.setImage(resultBitmap)
        view?.setProcessing(false)
    }

    /**
     * Builds a new bitmap on every call. Bitmap.createBitmap throws if the array holds fewer
     * pixels than width times height.
     */
    private fun personBitmap() = colorValues?.let {
        Bitmap.createBitmap(it, PersonSegmenter.Companion.width, PersonSegmenter.Companion.height, Bitmap.Config.ARGB_8888)
    }

    override fun onPageChanged(categoryId: Long, fromUser: Boolean) {
        currentPage = categoryId
        val view = view ?: return
        // Collage mode is switched off for every page first. The collage pages 5 and 6 switch it
        // on again inside onHairCollage.
        view.enableCollageMode(false, 2)
        personBitmap()?.let { view.setImage(it) }
        // Any id not listed here only shows the person. A listed page whose choice is still null
        // keeps the background already shown.
        when (categoryId) {
            0L -> backgroundFilter?.let { view.setBackground(Background(it)) }
            // The blur page puts the source photo itself behind the person.
            1L -> sourceUri?.let { view.setBackground(Background(it, true)) }
            2L -> customBackground?.let { view.setBackground(Background(it)) }
            4L -> hairFilter?.let { applyHairFilter(it) }
            5L -> onHairCollage(2)
            6L -> onHairCollage(3)
            8L -> skinFilter?.let { applySkinFilter(it) }
        }
    }

    /** Runs a colour job on the photo, showing the progress until its result arrives. */
    private fun startJob(start: (Uri) -> Unit) {
        // With no source photo nothing starts and the progress display is not shown. Otherwise the
        // progress display appears before the job starts, and only setResultBitmap turns it off.
        val uri = sourceUri ?: return
        view?.setProcessing(true)
        start(uri)
    }

    override fun selectHairFilter(filter: Filter) {
        // Only records the choice and starts no job. onPageChanged applies it the next time the
        // hair page is entered.
        hairFilter = filter
    }

    override fun applyHairFilter(filter: Filter) {
        hairFilter = filter
        startJob { ImageProcessingSerivce.startHairColor(filter, it, context) }
    }

    override fun onHairCollage(collageType: Int) {
        val filters = if (collageType == 2) collage2x2 else collage3x3
        // The collage is filled only while it is empty, so colours changed through
        // setCollageFilter are kept. The repository is asked once per collage size.
        if (filters.isEmpty()) {
            filters.addAll(repository.getCollageFilters(collageType))
        }
        selectedColorIndex = 0
        view?.enableCollageMode(true, collageType)
        // All cells are recoloured together in one batch job.
        startJob { ImageProcessingSerivce.startHairColorBatch(filters, it, context) }
    }

    override fun selectColorIndex(colorValueIndex: Int) {
        selectedColorIndex = colorValueIndex
    }

    /** The colours of the hair collage on the shown page. */
    private fun shownCollage() = if (currentPage == FilterPagerAdapter.FILTER_HAIR_COLLAGE3X3) collage3x3 else collage2x2

    /** Gives the selected cell of the shown hair collage the tapped colour. */
    override fun setCollageFilter(filter: Filter) {
        val filters = shownCollage()
        // A cell index outside the collage is ignored. For example, if the collage holds four
        // colours, index 4 does nothing.
        if (selectedColorIndex in filters.indices) {
            filters[selectedColorIndex] = filter
            // Only one colour changes, but the batch job recolours every cell again.
            startJob { ImageProcessingSerivce.startHairColorBatch(filters, it, context) }
        }
    }

    override fun setSkinFilter(filter: Filter) {
        skinFilter = filter
    }

    override fun applySkinFilter(filter: Filter) {
        skinFilter = filter
        startJob { ImageProcessingSerivce.startSkinColor(filter, it, context) }
    }

    override fun applyBackgroundFilter(filter: Filter) {
        setBackgroundFilter(filter)
    }

    /** Shows the tapped background behind the person. */
    override fun setBackgroundFilter(filter: Filter) {
        backgroundFilter = filter
        view?.setBackground(Background(filter))
    }

    override fun setIntensity(value: Float) {
        // The intensity slider value is passed straight through as the blur radius.
        view?.setBlurRadius(value)
    }

    /** Opens the picker for a custom background. */
    override fun pickCustomBackground() {
        view?.pickImage()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or empty results are dropped for both request codes.
        if (resultCode != Activity.RESULT_OK || data == null) return
        // This is a two-step flow. The picked image goes to the view to be cropped. The crop comes
        // back under UCrop.REQUEST_CROP and becomes the custom background.
        if (requestCode == pickImageRequestCode) {
            data.data?.let { view?.cropBackground(it) }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            UCrop.getOutput(data)?.let {
                customBackground = it
                Analytics.logCustomBackgroundChoose()
                view?.setBackground(Background(it))
            }
        }
    }

    /** Leaves the editor for the camera screen. */
    override fun closeEditor() {
        // The shared app state is cleared before the activity finishes.
        TeleportApp.clear()
        view?.activity?.finish()
    }

    /** Saves the shown picture, after the hashtag dialog the first time. */
    override fun saveImage() {
        val view = view ?: return
        view.runAfterHashtagDialog {
            (view.activity as CoroutineScope).launch {
                merge(false)
                view.showSavedMessage()
            }
        }
    }

    /**
     * Lets callers outside coroutines run merge. It returns the path directly if merge finishes
     * without suspending; otherwise it returns COROUTINE_SUSPENDED and later resumes the
     * continuation with the path.
     */
    override fun mergeImage(forced: Boolean, continuation: Continuation<in String>): Any? =
            suspend { merge(forced) }.startCoroutineUninterceptedOrReturn(continuation)

    /**
     * The hair and skin pages save the recoloured photo with the logo; the others compose the
     * background, the cut-out with its state and the logo.
     */
    private suspend fun merge(forced: Boolean): String {
        // The view, its background and its state are read on the calling thread before the switch
        // to IO. view!! throws if no view is attached.
        val view = view!!
        val file = storage.getImageDir(5L)
        val result = resultBitmap
        // Hair pages, as TabConfig.isHairCategory decides, and the skin page 8 count as
        // recoloured.
        val recoloured = FilterPagerAdapter.TabConfig.isHairCategory(currentPage) || currentPage == 8L
        val background = if (recoloured) null else view.background
        val state = view.state
        withContext<Unit>(Dispatchers.IO) {
            // In two cases nothing is written, yet the path is still returned: a recoloured page
            // with no result yet, and a background page missing the background or the person
            // pixels.
            if (recoloured && result != null) {
                val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logo)
                ImageExporter.Companion.saveBitmap(file, ImageExporter.Companion.overlayLogo(result, logo),
                        context, Bitmap.CompressFormat.JPEG)
            } else if (background != null && colorValues != null) {
                TpBitmap.blendAndSave(context, background, colorValues!!, R.drawable.logo, file.absolutePath, state)
            }
        }
        when {
            // Skin and single-hair pages log their chosen filter. The other recoloured pages log
            // the shown collage's colours, and every other page logs the background.
            currentPage == 8L -> skinFilter?.let { Analytics.logSkinShare(it) }
            currentPage == 4L -> hairFilter?.let { Analytics.logHairShare(arrayListOf(it), "save") }
            recoloured -> Analytics.logHairShare(shownCollage(), "save")
            else -> Analytics.logBackgroundShare(background, "save")
        }
        return file.absolutePath
    }
}
