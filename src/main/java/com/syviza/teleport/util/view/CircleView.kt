/*
 * Draws a red filled circle whose radius is the dot_size dimension. Its centre is placed at
 * (radius, radius), so the circle fills the top-left square whose side is twice that dimension.
 */
package com.syviza.teleport.util.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.syviza.blur.R

class CircleView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Lazy, but first read in init through the pivot assignments, so the dimension is loaded
     * during construction.
     */
    val circleRadius by lazy { resources.getDimension(R.dimen.dot_size) }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        paint.color = Color.RED
        // pivot points should be the middle of the circle
        pivotX = circleRadius
        pivotY = circleRadius
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The circle sits at a fixed position and ignores the view's measured size and padding.
        canvas?.drawCircle(
                circleRadius,
                circleRadius,
                circleRadius,
                paint
        )
    }
}
