/*
 * Robolectric tests of the hair, hair-collage and skin pages of the filter editor, driven through
 * the shared Editor helper. Each test opens the editor, moves to a page and waits for processing.
 * It then taps a list item or a grid cell and polls the shown bitmap until a known pixel matches
 * the centre colour of that filter's preview image. Colours match when each of red, green and blue
 * is within 3 levels. tearDown closes the editor and stops Koin so the next test can start Koin
 * again.
 */
package com.syviza.teleport.filter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.syviza.blur.R
import com.syviza.teleport.filter2.Filter
import com.syviza.teleport.utils.ShadowFirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The photo is a red person on blue; the segmentation stand-in gives the person as hair and skin mask. */
@RunWith(RobolectricTestRunner::class)
class HairAndSkinTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Editor.
     */
    private val editor = Editor()

    @After
    fun tearDown() {
        editor.close()
        stopKoin()
    }

    /**
     * Decodes the filter's preview drawable and takes its centre pixel as the colour the filter
     * should give the masked area; a 100×100 image yields the pixel at (50, 50).
     */
    private fun swatch(filter: Filter) = BitmapFactory.decodeResource(editor.app.resources, filter.image).let {
        it.getPixel(it.width / 2, it.height / 2)
    }

    /**
     * Shifts of 16, 8 and 0 pick red, green and blue; alpha is ignored. For example, 0xFF102030
     * against 0x80132131 passes, with differences of 3, 1 and 1.
     */
    private fun close(expected: Int, actual: Int) =
        listOf(16, 8, 0).all { Math.abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) <= 3 }

    private fun assertColor(expected: Int, actual: Int) =
        assertTrue("${Integer.toHexString(expected)} vs ${Integer.toHexString(actual)}", close(expected, actual))

    /** Waits until the shown picture has the colour at (x, y); jobs finish one after another. */
    private fun awaitColor(expected: Int, x: Int, y: Int): Bitmap =
        editor.idleUntil { editor.shown().takeIf { close(expected, it.getPixel(x, y)) } }

    /**
     * single() fails the test unless exactly one RecyclerView with that id is found.
     */
    private fun list() = editor.pageViews<RecyclerView>(R.id.recyclerView).single()

    private fun tap(position: Int): Filter {
        val list = list()
        // Waits until the holder for the position has been laid out, because a click on a missing
        // holder would fail.
        editor.idleUntil { list.findViewHolderForAdapterPosition(position) }.itemView.performClick()
        // The tapped item is read back from the adapter so callers know which filter's swatch to
        // expect; a null item fails through !!.
        return (list.adapter as FilterPagerAdapter.FilterAdapter).getItem(position)!!
    }

    @Test
    fun aTappedHairColourRecoloursTheMaskedPixels() {
        editor.open()
        editor.processed()
        // With no page chosen, the tests use the editor's first page as the hair page.
        val filter = tap(5)
        val recoloured = awaitColor(swatch(filter), 480, 500)
        // (10, 10) lies in the background, which must keep its blue.
        assertColor(Color.BLUE, recoloured.getPixel(10, 10))
    }

    @Test
    fun hairCollagesShowTheirColoursInTheGridAndATappedCellIsSelected() {
        editor.open()
        editor.page(R.string.category_hair_collage)
        editor.processed()
        val collage = editor.activity.presenter().collage2x2Filters
        // The 2×2 grid has cells 480 wide and 600 high, so cell k is centred at (k%2*480+240,
        // k/2*600+250); cell 0 is at (240, 250) and k=3 gives (720, 850).
        val grid2 = awaitColor(swatch(collage[0]), 240, 250)
        for (k in 1 until 4) {
            assertColor(swatch(collage[k]), grid2.getPixel(k % 2 * 480 + 240, k / 2 * 600 + 250))
        }

        val view = editor.binding.imageView
        // A lift at 75% of the width and 25% of the height falls in the top-right cell, collage
        // index 1, so that filter's place in the hair list must become selected.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.width * 0.75f, view.height * 0.25f, 0))
        val adapter = list().adapter as FilterPagerAdapter.FilterAdapter
        assertEquals(editor.activity.presenter().hairFilters.indexOf(collage[1]), adapter.selectedPosition)

        editor.page(R.string.category_hair_collage3)
        val collage3 = editor.activity.presenter().collage3x3Filters
        // Waits until the 3×3 list has at least five filters, then until the middle cell (index 4,
        // column 1 and row 1 of cells 320 wide and 400 high) shows its swatch.
        val grid = editor.idleUntil { collage3.getOrNull(4)?.let { awaitColor(swatch(it), 320 + 160, 400 + 167) } }
        assertColor(swatch(collage3[0]), grid.getPixel(160, 167))
    }

    @Test
    fun collagePagesMadeAgainLeaveNoListenerOfTheirOldSelvesBehind() {
        editor.open()
        // Switching away and back twice makes the collage pages again; the count shows that new
        // pages do not add to the listeners of the old ones.
        repeat(2) {
            editor.page(R.string.category_skin, scroll = false)
            editor.page(R.string.category_hair_collage, scroll = false)
        }
        // the pages beside the shown one live too: both collage pages, one listener each
        assertEquals(2, editor.activity.presenter().changeListeners.size)
    }

    @Test
    fun aTappedSkinColourRecoloursTheSkin() {
        editor.open()
        editor.page(R.string.category_skin)
        editor.processed()
        val filter = tap(3)
        awaitColor(swatch(filter), 480, 500)
    }

    @Test
    fun saveOnTheHairPageKeepsTheRecolouredPicture() {
        editor.open()
        editor.processed()
        // The person pixel is read before saving so that the saved picture can be compared with
        // what was on screen.
        val shownPixel = editor.shown().getPixel(480, 500)
        val picture = editor.saveFirstTime()
        assertColor(shownPixel, picture.getPixel(480, 500))
        // The event name carries the number of hair filters, here 1, and filter_0 must be the name
        // of the chosen hair filter.
        val share = ShadowFirebaseAnalytics.events.last { it.first.startsWith("gallery_share") }
        assertEquals("gallery_share_hair1", share.first)
        assertEquals(editor.activity.presenter().hairFilter!!.name, share.second.getString("filter_0"))
    }
}

/**
 * Calls a getPresenter method declared on FilterActivity's superclass through reflection, making
 * it accessible first; the call throws if that superclass declares no such method.
 */
fun FilterActivity.presenter() = FilterActivity::class.java.superclass.getDeclaredMethod("getPresenter").let {
    it.isAccessible = true
    it.invoke(this) as FilterEditView
}
