/*
 * Draws the person image through an image matrix built from a CollageViewState. refresh rotates,
 * zooms and moves the image in its own pixel units, then scales those pixels to the view's width.
 * Every touch updates the state and calls refresh, so the matrix follows the last gesture; the
 * state can be read for export. With a grid enabled, the state is ignored and the image is only
 * fitted to the view. Grid lines are drawn, and lifting a finger reports the touched cell to the
 * listener.
 */
package com.syviza.teleport.util.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Shows the cut-out person over the background. One finger moves it, two fingers zoom and turn
 * it; the state is kept in the image's own pixels, as the export composes it. In grid mode (a
 * hair collage) it draws the grid and a tap reports the tapped cell.
 */
class CollageImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * x and y are in image pixels, rotation is in degrees, and zoom is a factor.
     */
    data class CollageViewState(val x: Float, val y: Float, val rotation: Float, val zoom: Float)

    /**
     * The starting state is neutral: no move, no turn and zoom 1.
     */
    var state = CollageViewState(0F, 0F, 0F, 1F)
        private set

    private var listener: ((Int) -> Unit)? = null
    /**
     * 0 means free mode. Any n above 0 means an n by n grid.
     */
    private var gridCount = 0
    private val gridPaint = Paint().apply { color = Color.WHITE; strokeWidth = 2F }

    private var lastX = 0F
    private var lastY = 0F
    /**
     * The finger distance at the last two-finger step. A value of 0 means no pinch is active, so a
     * two-finger move is then ignored.
     */
    private var lastSpan = 0F
    private var lastAngle = 0F

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    fun enableGrid(count: Int) {
        gridCount = count
        // Entering grid mode discards the free placement. disableGrid does not restore it, so the
        // image stays at the neutral state.
        state = CollageViewState(0F, 0F, 0F, 1F)
        refresh()
    }

    fun disableGrid() {
        gridCount = 0
        refresh()
    }

    fun setLoading(loading: Boolean) {
        alpha = if (loading) 0.5F else 1F
    }

    /** Scale of the image's pixels to the view's. */
    private fun baseScale(): Float {
        val d = drawable ?: return 1F
        // Fits by width only. For example, a 360-pixel-wide image in a 1080-pixel view gives 3.
        // With no drawable or no size yet, the scale is 1.
        return if (d.intrinsicWidth > 0 && width > 0) width.toFloat() / d.intrinsicWidth else 1F
    }

    fun refresh() {
        val matrix = Matrix()
        // The image turns about its own origin, then zooms, then moves, all in image pixels; the
        // base scale comes last. In grid mode only the base scale applies.
        if (gridCount == 0) {
            matrix.setRotate(state.rotation)
            matrix.postScale(state.zoom, state.zoom)
            matrix.postTranslate(state.x, state.y)
        }
        matrix.postScale(baseScale(), baseScale())
        imageMatrix = matrix
        invalidate()
    }

    override fun setImageBitmap(bm: android.graphics.Bitmap?) {
        super.setImageBitmap(bm)
        // Refreshes here and on size change because baseScale depends on both the drawable and the
        // width.
        refresh()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refresh()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gridCount > 0) {
            if (event.actionMasked == MotionEvent.ACTION_UP && width > 0 && height > 0) {
                // A lift at x 500 in a 900-wide view with a 3x3 grid gives column 1. Coercion
                // keeps a lift at the far edge inside the grid. Cells are counted row by row, so
                // row 2, column 1 is cell 7.
                val column = (event.x / width * gridCount).toInt().coerceIn(0, gridCount - 1)
                val row = (event.y / height * gridCount).toInt().coerceIn(0, gridCount - 1)
                listener?.invoke(row * gridCount + column)
            }
            // Grid mode consumes every touch, so the image never moves there.
            return true
        }
        val scale = baseScale()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                lastSpan = span(event)
                lastAngle = angle(event)
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1) {
                // The finger's movement is divided by the base scale so the image follows the
                // finger. For example, a 30-pixel drag at scale 3 moves the state by 10 image
                // pixels.
                state = state.copy(x = state.x + (event.x - lastX) / scale, y = state.y + (event.y - lastY) / scale)
                lastX = event.x
                lastY = event.y
            } else if (lastSpan > 0F) {
                val span = span(event)
                val angle = angle(event)
                // Zoom is multiplied by the span ratio, so a span going from 200 to 300 turns zoom
                // 1 into 1.5. Rotation adds the change in angle. Only pointers 0 and 1 are
                // measured.
                state = state.copy(zoom = state.zoom * span / lastSpan, rotation = state.rotation + angle - lastAngle)
                lastSpan = span
                lastAngle = angle
            }
            MotionEvent.ACTION_POINTER_UP -> {
                lastSpan = 0F
                // When one of two fingers lifts, dragging continues from the finger that stays, so
                // the next move does not jump. If index 0 lifted, index 1 remains.
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
            }
        }
        refresh()
        return true
    }

    private fun span(event: MotionEvent) = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))

    /**
     * The angle of the line from finger 0 to finger 1, in degrees, as atan2 gives it, from -180 to
     * 180.
     */
    private fun angle(event: MotionEvent) =
            Math.toDegrees(atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)).toDouble()).toFloat()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draws count minus 1 inner lines each way. A 3x3 grid gets 2 vertical and 2 horizontal
        // lines at the thirds; gridCount 0 draws none.
        for (i in 1 until gridCount) {
            val x = width * i / gridCount.toFloat()
            val y = height * i / gridCount.toFloat()
            canvas.drawLine(x, 0F, x, height.toFloat(), gridPaint)
            canvas.drawLine(0F, y, width.toFloat(), y, gridPaint)
        }
    }
}
