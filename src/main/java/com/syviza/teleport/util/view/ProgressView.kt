/*
 * Draws an animated loading indicator of ten overlapping rings, each with six coloured dots, and
 * builds it once from init. buildDots creates one FrameLayout per ring and adds CircleView dots to
 * it. It then starts infinite animators that move each dot around its ring, pulse each dot's scale
 * and shrink the whole ring. Every animator is kept in items so pause and resume reach all of
 * them. Each animator also reports to the shared listener, which switches a hardware layer on this
 * view.
 */
package com.syviza.teleport.util.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.animation.PathInterpolatorCompat
import com.syviza.blur.R

class ProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    val circleCount = 10
    val circleDots = 6
    val ratio = 4f / 30f
    val outerRadius by lazy { resources.getDimension(R.dimen.dot_radius) }
    /**
     * Equals outerRadius * 4/30, so the lazy outerRadius dimension is read during construction,
     * before buildDots runs.
     */
    val innerRadius = outerRadius * ratio
    val animDuration = 2500L
    /**
     * After one buildDots call this holds 130 animators: per ring, a path and a scale animator for
     * each of the 6 dots, plus one ring-scale animator.
     */
    val items = mutableListOf<Animator>()

    /**
     * Splits the gradient at 0.5 but passes the unscaled fraction to both halves, so fraction 0
     * gives pvStart while fraction 0.5 lands halfway between pvMid and pvEnd; the result then
     * moves every channel 10% toward those of 0xFFFFFF.
     */
    fun colorForFraction(fraction: Float): Int {
        val colorStart: Int
        val colorEnd: Int
        if (fraction < 0.5f) {
            colorStart =
                ContextCompat.getColor(context, R.color.pvStart)
            colorEnd = ContextCompat.getColor(context, R.color.pvMid)
        } else {
            colorStart =
                ContextCompat.getColor(context, R.color.pvMid)
            colorEnd = ContextCompat.getColor(context, R.color.pvEnd)
        }
        return blendColor(blendColor(colorStart, colorEnd, fraction), 0xFFFFFF, 0.1f)
    }

    private fun circleBounds(x: Float, y: Float, radius: Float): RectF {
        return RectF(x - radius, y - radius, x + radius, y + radius)
    }

    private fun blendColor(color0: Int, color1: Int, fraction: Float): Int {
        return Color.argb(
            interpolateChannel(Color.alpha(color0), Color.alpha(color1), fraction),
            interpolateChannel(Color.red(color0), Color.red(color1), fraction),
            interpolateChannel(Color.green(color0), Color.green(color1), fraction),
            interpolateChannel(Color.blue(color0), Color.blue(color1), fraction)
        )
    }

    private fun interpolateChannel(channel0: Int, channel1: Int, fraction: Float): Int {
        // Truncates toward zero: channels 0 and 255 at fraction 0.5 give 127.
        return (channel0 + fraction * (channel1 - channel0)).toInt()
    }

    /**
     * Acts only on animators recorded in items.
     */
    fun pause() {
        items.forEach { it.pause() }
    }

    fun resume() {
        items.forEach { it.resume() }
    }

    fun buildDots() {
        removeAllViews()
        // With 10 rings of 6 dots the step is 1/60, so the 60 dots take fractions 0 through 59/60
        // in creation order.
        val colorFractionStep = 1f / (circleCount * circleDots)
        val dotSize = resources.getDimension(R.dimen.dot_size)
        var colorFraction = 0f

        for (iteration in 0 until circleCount) {
            val dotView = FrameLayout(context)
            val iterationSizeHalf = outerRadius + dotSize
            val mainLayoutParams = LayoutParams((iterationSizeHalf * 2f).toInt(), (iterationSizeHalf * 2f).toInt())
            mainLayoutParams.gravity = Gravity.CENTER
            // Clipping is off so dots scaled up to 3x can draw outside their ring container.
            clipToPadding = false
            clipChildren = false
            dotView.clipChildren = false
            dotView.layoutParams = mainLayoutParams
            addView(dotView)
            // Inner circles run their path animation slower
            val durationCoefficient =
                1f / (1f - iteration / (circleCount * 1.5f))
            for (dotIndexInCircle in 0 until circleDots) {
                val pointView = CircleView(context)
                pointView.paint.color = colorForFraction(colorFraction)

                // Nearly full circle starting at this dot's angle
                val dotAnimationPath = Path().apply {
                    // The start angle is 60 degrees times the dot index, so the six dots begin
                    // evenly spaced on a circle centred at (outerRadius, outerRadius) in the
                    // ring's coordinates.
                    arcTo(
                        circleBounds(outerRadius, outerRadius, outerRadius),
                        (360 / circleDots * dotIndexInCircle).toFloat(), 359f
                    )
                }
                val pathAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                    // Both control points lie on the diagonal, so this cubic curve gives linear
                    // timing.
                    interpolator = PathInterpolatorCompat.create(0f, 0f, 1f, 1f)
                    val dotPosition = FloatArray(2)
                    val pathMeasure = PathMeasure(dotAnimationPath, false)
                    addUpdateListener { animation ->
                        val animatedFraction = animation.animatedFraction
                        // Reads animatedFraction rather than the 1-to-0 animated value, so each
                        // lap moves the dot from the arc start along its whole length; the
                        // position becomes the dot's top-left corner.
                        pathMeasure.getPosTan(pathMeasure.length * animatedFraction, dotPosition, null)
                        pointView.x = dotPosition[0]
                        pointView.y = dotPosition[1]
                    }
                    repeatCount = ValueAnimator.INFINITE
                    // durationCoefficient is 1/(1 - iteration/15): ring 0 takes 2500 ms per lap
                    // and ring 9 takes 2500 * 2.5 = 6250 ms.
                    duration = (animDuration * durationCoefficient).toLong()
                }

                val shrinkSize = (innerRadius / outerRadius)
                // shrinkSize is 4/30, so shrinkMax is 7.5 * 0.4 = 3 and dots pulse between 0.4x
                // and 3x.
                val shrinkMax = 1f / shrinkSize * 0.4f
                val shrinkAnimation = ObjectAnimator.ofPropertyValuesHolder(
                    pointView,
                    PropertyValuesHolder.ofFloat("scaleX", 0.4f, shrinkMax),
                    PropertyValuesHolder.ofFloat("scaleY", 0.4f, shrinkMax)
                )
                shrinkAnimation.repeatCount = ValueAnimator.INFINITE
                shrinkAnimation.duration = animDuration
                shrinkAnimation.repeatMode = ValueAnimator.REVERSE

                pathAnimator.addListener(listener)
                shrinkAnimation.addListener(listener)
                pathAnimator.start()
                shrinkAnimation.start()


                // Adds 10500 ms of offset per ring index; for ring 1 that is 4.2 periods of 2500
                // ms, an even cycle, so the ring starts 20% into the forward pass. Each dot and
                // its ring share this offset, duration and repeat mode, so their scales stay in
                // step.
                shrinkAnimation.currentPlayTime =
                    (animDuration * 42 * (iteration.toFloat() / circleCount)).toLong()

                items.add(pathAnimator)
                items.add(shrinkAnimation)

                dotView.addView(pointView)

                colorFraction += colorFractionStep
            }


            val containerShrinkSize = (innerRadius / outerRadius)
            // The ring scales from 1 to 4/30 in step with its dots, so at either end of the cycle
            // a dot's combined scale is 0.4 (0.4 * 1 and 3 * 4/30).
            val animation = ObjectAnimator.ofPropertyValuesHolder(
                dotView,
                PropertyValuesHolder.ofFloat("scaleX", 1f, containerShrinkSize),
                PropertyValuesHolder.ofFloat("scaleY", 1f, containerShrinkSize)
            )
            animation.repeatCount = ValueAnimator.INFINITE
            animation.duration = animDuration
            animation.repeatMode = ValueAnimator.REVERSE
            animation.addListener(listener)
            animation.start()
            animation.currentPlayTime =
                (animDuration * 42 * (iteration.toFloat() / circleCount)).toLong()

            items.add(animation)
        }
    }

    // Uses a hardware layer while animations are running
    val listener: AnimatorListenerAdapter = object : AnimatorListenerAdapter() {
        // All animators share this listener, so any one of them ending or being cancelled turns
        // the layer off for the whole view, and any start turns it back on.
        override fun onAnimationEnd(animation: Animator) {
            setLayerType(View.LAYER_TYPE_NONE, null)
            super.onAnimationEnd(animation)
        }

        override fun onAnimationStart(animation: Animator) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            super.onAnimationStart(animation)
        }
    }

    /**
     * Runs after listener is assigned, because Kotlin runs property initializers and init blocks
     * in declaration order, and buildDots attaches listener to every animator.
     */
    init {
        buildDots()
    }
}
