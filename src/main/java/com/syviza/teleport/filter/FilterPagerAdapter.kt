/*
 * Builds the pages of a swipeable filter pager whose set and order of pages depend on the build
 * flavor, and connects each page's controls to the presenter. The pager asks for a page through
 * instantiateItem, which wraps the position onto the parallel pages and titles arrays. createPage
 * then inflates the layout and picks its setup branch by comparing the page's title string. List
 * pages use FilterAdapter, whose tap or programmatic selection calls back into a per-page lambda
 * that updates the presenter, reports user taps to the ad scheduler and scrolls the chosen item
 * toward the screen middle. Collage pages also register a presenter change listener, stored as the
 * page view's tag so destroyItem can remove it.
 */
package com.syviza.teleport.filter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.PagerAdapter
import com.syviza.blur.BuildConfig
import com.syviza.blur.R
import com.syviza.teleport.ads.AdScheduler
import com.syviza.teleport.filter2.Filter
import com.syviza.teleport.mvp.ItemListAdapter
import com.syviza.teleport.mvp.ItemViewHolder
import com.syviza.teleport.utils.Analytics
import com.syviza.teleport.logging.LogUtils
import kotlin.math.max

/**
 * Screen sizes are read once at construction and shared by every page this adapter creates.
 */
class FilterPagerAdapter(
    val context: Context,
    val presenter: FilterEditView,
    val adManager: AdScheduler
) : PagerAdapter() {

    private var pageHeight: Int
    var halfWidth: Int
        private set

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Space left below a 1:1.33 area at full width, e.g. a 1080x1920 screen gives 1920 - 1436
        // = 484; list items are later sized from this value.
        pageHeight = size.y - (size.x * 1.33f).toInt()
        // Scroll target for centering a tapped item, e.g. 540 on a 1080-wide screen.
        halfWidth = size.x / 2
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Wraps the position, so any index (even from the endless count) maps to a title; e.g.
        // with 7 pages, position 9 gives titles[2].
        return context.getString(titles[position % pages.size])
    }

    override fun getCount(): Int {
        // Flavors whose name starts with "main" report an effectively endless count so the user
        // can keep swiping; instantiateItem folds each position back onto the configured pages.
        return if (BuildConfig.FLAVOR.startsWith("main")) {
            Int.MAX_VALUE
        } else {
            pages.size
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself as the key, so identity with the view is
        // the match.
        return view == `object`
    }

    /**
     * Maps by title text rather than by index, so the same category gets the same id wherever it
     * sits in the current flavor; e.g. default flavor position 8 wraps to 1,
     * category_hair_collage3, giving 6. Titles not listed fall back to 0, the same id as
     * category_bg.
     */
    fun getCategoryId(position: Int): Long {
        val title = getPageTitle(position)
        with(context) {
            return when (title) {
                getString(R.string.category_bg) -> 0L
                getString(R.string.category_bg_blur) -> 1L
                getString(R.string.custom_bg) -> 2L
                getString(R.string.category_low_poly) -> 3L
                getString(R.string.category_hair_color) -> 4L
                getString(R.string.category_hair_collage) -> 5L
                getString(R.string.category_hair_collage3) -> 6L
                getString(R.string.app_name) -> 7L
                getString(R.string.category_skin) -> 8L
                else -> 0L
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Drops only the listener stored as this page's tag (compared by identity), so listeners
        // of other live collage pages stay registered.
        presenter.changeListeners.removeAll { it === (`object` as View).tag }
        container.removeView(`object` as View)
    }

    /**
     * Called by the pager; the page view is added to the container inside createPage.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Positions past the number of configured pages wrap around, which allows
        // infinite pagination over the configured pages
        val p = position % pages.size

        return createPage(container, p)
    }

    /**
     * When viewGroup is null the inflated view is returned without being attached anywhere.
     */
    fun createPage(viewGroup: ViewGroup?, position: Int): View {
        val layoutId = pages[position]
        val view = LayoutInflater.from(context).inflate(layoutId, viewGroup, false)
        viewGroup?.addView(view)

        val pageTitle = getPageTitle(position)
        when {
            pageTitle == context.getString(R.string.category_hair_color) -> {
                val recyclerList = view.findViewById<RecyclerView>(R.id.recyclerView)
                recyclerList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // The callback gets the filter, its list position, half the item width and whether
                // a user tap caused it; it does nothing when the filter is already the presenter's
                // hair filter, otherwise it applies it and scrolls so the item's middle lands at
                // halfWidth.
                val adapter = FilterAdapter(pageHeight) { filter: Filter, position: Int, offset: Int, byUser ->
                    if (filter != presenter.hairFilter) {
                        if (byUser) {
                            adManager.onFilterApplied()
                        }
                        presenter.applyHairFilter(filter)
                        (recyclerList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, halfWidth - offset)
                    }
                }
                val filterList = presenter.getHairFilters()
                // A default is chosen before the list is filled; the filter list must not be
                // empty, since first() throws on an empty list.
                if (presenter.hairFilter == null) {
                    presenter.selectHairFilter(filterList.first())
                }
                adapter.addItems(filterList)
                presenter.hairFilter?.let {
                    adapter.selectedPosition = filterList.indexOf(it)
                    // Index 0 is already the adapter's default selection, so only other indices
                    // need selectPosition; that call passes byUser false, so no ad event is sent.
                    if (adapter.selectedPosition != 0) {
                        adapter.selectPosition(adapter.selectedPosition)
                    }
                }
                recyclerList.adapter = adapter
            }

            pageTitle == context.getString(R.string.category_skin) -> {
                val recyclerList = view.findViewById<RecyclerView>(R.id.recyclerView)
                recyclerList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                val adapter = FilterAdapter(pageHeight) { filter: Filter, position: Int, offset: Int, byUser ->
                    if (filter != presenter.skinFilter) {
                        if (byUser) {
                            adManager.onFilterApplied()
                        }
                        presenter.applySkinFilter(filter)
                        (recyclerList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, halfWidth - offset)
                    }
                }
                val filterList = presenter.getSkinFilters()
                if (presenter.skinFilter == null) {
                    // Same flow as the hair color page, but the default is stored with
                    // setSkinFilter while user picks go through applySkinFilter.
                    presenter.setSkinFilter(filterList.first())
                }
                adapter.addItems(filterList)
                presenter.skinFilter?.let {
                    adapter.selectedPosition = filterList.indexOf(it)
                    if (adapter.selectedPosition != 0) {
                        adapter.selectPosition(adapter.selectedPosition)
                    }
                }
                recyclerList.adapter = adapter
            }
            pageTitle == context.getString(R.string.category_hair_collage) ||
                    pageTitle == context.getString(R.string.category_hair_collage3) -> {
                val recyclerList = view.findViewById<RecyclerView>(R.id.recyclerView)
                recyclerList.setHasFixedSize(true)
                recyclerList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // Unlike the hair and skin pages there is no equality check, so tapping the
                // current collage filter applies it again.
                val adapter = FilterAdapter(pageHeight) { filter: Filter, position: Int, offset: Int, byUser ->
                    if (byUser) {
                        adManager.onFilterApplied()
                    }
                    presenter.setCollageFilter(filter)
                    (recyclerList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, halfWidth - offset)
                }

                (recyclerList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

                // Collage pages list the same filters as the hair color page; the listener below
                // looks filters up by index in this list.
                val filters = presenter.getHairFilters()
                adapter.addItems(filters)

                val listener = { filter: Filter ->
                    LogUtils.logDebug(adapter, "Selected filter ${filter.name} ${filters.indexOf(filter)}")
                    adapter.selectPosition(filters.indexOf(filter))
                }
                // Adds a new listener every time this page is created, and destroyItem removes it
                // with the page. It keeps the highlighted item in step with selections made through
                // the presenter.
                presenter.changeListeners.add(listener)
                // The tag is the only link destroyItem has back to this listener.
                view.tag = listener

                recyclerList.adapter = adapter
            }
            pageTitle == context.getString(R.string.category_bg) ||
                    pageTitle == context.getString(R.string.category_low_poly) -> {
                val recyclerList = view.findViewById<RecyclerView>(R.id.recyclerView)
                recyclerList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

                val adapter = FilterAdapter(pageHeight) { filter: Filter, position: Int, offset: Int, byUser ->
                    if (byUser) {
                        adManager.onFilterApplied()
                    }
                    presenter.setBackgroundFilter(filter)
                    (recyclerList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, halfWidth - offset)
                }

                // The lowpoly flavor fills its background page with the hair filter list instead
                // of the default backgrounds.
                val isSquareMode = BuildConfig.FLAVOR == "lowpoly"
                val filterList = if (isSquareMode) presenter.getHairFilters() else presenter.getDefaultBackgrounds()
                if (presenter.backgroundFilter == null) {
                    presenter.applyBackgroundFilter(filterList.first())
                }
                adapter.addItems(filterList)
                presenter.backgroundFilter?.let {
                    adapter.selectedPosition = filterList.indexOf(it)
                    if (adapter.selectedPosition != 0) {
                        adapter.selectPosition(adapter.selectedPosition)
                    }
                }
                recyclerList.adapter = adapter
            }
            pageTitle == context.getString(R.string.category_bg_blur) -> {
                val bar = view.findViewById<SeekBar>(R.id.seekbar)
                bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onStartTrackingTouch(p0: SeekBar?) {}
                    override fun onStopTrackingTouch(p0: SeekBar?) {}
                    override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                        // Maps progress 0..100 to an intensity from 1 to 25, e.g. 50 gives 50 /
                        // 100 * 25 = 12.5, while 0 to 4 all give the floor of 1.
                        presenter.setIntensity(max(1f, (progress.toFloat().div(100).times(25))))
                    }
                })
                // When the view reports a blur radius, the bar starts at 50, which the listener
                // above turns into intensity 12.5.
                presenter.view?.getBlurRadius()?.toInt()?.let {
                    bar.progress = 50
                }
            }
            pageTitle == context.getString(R.string.custom_bg) -> {
                val image = view.findViewById<View>(R.id.image)
                image?.setOnClickListener {
                    // Every tap counts as an applied filter for the ad scheduler, before the
                    // picker is opened.
                    adManager.onFilterApplied()
                    presenter.pickCustomBackground()
                }
            }
            pageTitle == context.getString(R.string.app_name) -> {
                val button = view.findViewById<View>(R.id.button)
                button?.setOnClickListener {
                    // Without an app store nothing handles the link, and the tap does nothing.
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app")))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
            }
        }
        return view
    }

    companion object TabConfig {
        /**
         * Recomputed on each access from the flavor; entry i here is the layout for the page whose
         * title is titles[i], and both arrays have the same length in every flavor.
         */
        val pages: IntArray
            get() {
                return when (BuildConfig.FLAVOR) {
                    "blur" -> intArrayOf(R.layout.item_bg_blur)
                    "backgrounds" -> intArrayOf(R.layout.item_rv, R.layout.item_bg_custom)
                    "haircolor" -> intArrayOf(R.layout.item_rv, R.layout.item_rv, R.layout.item_rv, R.layout.item_button)
                    "lowpoly" -> intArrayOf(R.layout.item_rv)
                    else -> intArrayOf(R.layout.item_rv, R.layout.item_rv, R.layout.item_rv, R.layout.item_bg_blur, R.layout.item_bg_custom, R.layout.item_rv, R.layout.item_rv)
                }
            }

        val titles: IntArray
            get() {
                return when (BuildConfig.FLAVOR) {
                    "blur" -> intArrayOf(R.string.category_bg_blur)
                    "backgrounds" -> intArrayOf(R.string.category_bg, R.string.custom_bg)
                    "lowpoly" -> intArrayOf(R.string.category_bg)
                    "haircolor" -> intArrayOf(R.string.category_hair_color, R.string.category_hair_collage3, R.string.category_hair_collage, R.string.app_name)
                    else -> intArrayOf(R.string.category_hair_color, R.string.category_hair_collage3, R.string.category_hair_collage, R.string.category_bg_blur, R.string.custom_bg, R.string.category_skin, R.string.category_bg)
                }
            }

        /**
         * Same value getCategoryId returns for category_hair_collage3.
         */
        const val FILTER_HAIR_COLLAGE3X3 = 6L

        /**
         * True for the ids getCategoryId gives the hair color and both hair collage pages.
         */
        fun isHairCategory(id: Long): Boolean = id == 4L || id == 5L || id == 6L
    }

    /**
     * Horizontal filter strip; the listener receives the filter, its position, the half-width
     * offset and whether a user tap triggered it.
     */
    class FilterAdapter(val itemSize: Int,
                        val listener: (Filter, Int, Int, Boolean) -> Unit) : ItemListAdapter<Filter>() {

        /**
         * Position drawn as highlighted; binding compares each row against it.
         */
        var selectedPosition = 0
        /**
         * Half width of the last tapped item, reused by selectPosition; before any tap it is 0, so
         * programmatic scrolls put the item's left edge, not its middle, at halfWidth.
         */
        var itemOffset = 0

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            (holder.itemView as FilterItemView).bind(getItem(position)!!, selectedPosition == position)
            // The old row is refreshed before the listener runs and the new one after it, so both
            // rows redraw with the updated highlight.
            holder.itemView.setOnClickListener {
                getItem(position)?.let {
                    it.name?.let{Analytics.logShowBackground(it)}
                }
                val oldPosition = selectedPosition
                // Uses the holder's current position rather than the bound one, which can be stale
                // after list changes.
                selectedPosition = holder.adapterPosition
                notifyItemChanged(oldPosition)
                // E.g. an item 200 px wide gives 100, so the page lambda scrolls with offset
                // halfWidth - 100 to center it.
                itemOffset = (holder.itemView as FilterItemView).width / 2
                listener.invoke(getItem(holder.adapterPosition)!!, holder.adapterPosition, itemOffset, true)
                notifyItemChanged(selectedPosition)
            }
        }

        /**
         * Programmatic selection: the same redraw order as a tap, but the listener gets false for
         * byUser, so callers skip the ad event.
         */
        fun selectPosition(pos: Int) {
            val oldPosition = selectedPosition
            selectedPosition = pos
            notifyItemChanged(oldPosition)
            listener.invoke(getItem(pos)!!, pos, itemOffset, false)
            notifyItemChanged(selectedPosition)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val context = parent.context
            val view = FilterItemView(context)
            // Items are sized from the page height, e.g. 484 * 0.45 = 217.8, stored as 217.
            view.setSize((itemSize * 0.45f).toInt())
            return ItemViewHolder(view)
        }
    }
}
