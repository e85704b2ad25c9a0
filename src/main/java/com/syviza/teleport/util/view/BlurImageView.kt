/*
 * Shows a Gaussian-blurred copy of an image loaded through Glide, and blurs it again whenever the
 * blur radius changes. setBlurBitmap decodes the image, center-cropped to the PersonSegmenter
 * width and height, into originalBitmap and makes blurBitmap as the output buffer. A changed
 * blurRadius or a newly loaded image sends the radius into a conflated channel. While the view is
 * attached, a coroutine on the main thread drains that channel, runs the RenderScript blur on
 * Dispatchers.Default and sets the result as the image. Detaching cancels that coroutine and, once
 * it completes, frees the allocations and the RenderScript context.
 */
package com.syviza.teleport.util.view

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.syviza.teleport.logging.LogUtils
import com.syviza.teleport.screen.PersonSegmenter

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BlurImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), CoroutineScope {

    var originalBitmap: Bitmap? = null
    var blurBitmap: Bitmap? = null
    var blurListener: ((Int) -> Unit)? = null
    /**
     * A new value notifies blurListener, which while attached queues a fresh blur at that radius.
     * Assigning the same value does nothing.
     */
    var blurRadius: Int = 12
        set(value) {
            if (field != value) {
                field = value
                blurListener?.invoke(value)
            }
        }

    /**
     * Held as a Lazy so the context is made only on first use, and can be swapped for a fresh Lazy
     * after it is destroyed on detach.
     */
    private var renderScriptLazy: Lazy<RenderScript> = lazy { RenderScript.create(context) }

    val renderScript: RenderScript
        get() = renderScriptLazy.value

    private var inputAllocation: Allocation? = null
    private var outputAllocation: Allocation? = null

    /**
     * Returns null while no image has loaded. Otherwise it blurs originalBitmap at the given
     * radius into blurBitmap and returns that same bitmap object, so every call writes into one
     * shared buffer.
     */
    private fun createBlurredBitmap(blurRadius: Int): Bitmap? {
        val originalBitmap = originalBitmap ?: return null
        val before = System.currentTimeMillis()

        // The allocations are built on the first blur after an attach and reused afterwards. The
        // input takes the pixels of the current bitmap on every blur.
        if (inputAllocation == null) {
            inputAllocation = Allocation.createFromBitmap(renderScript, originalBitmap)
        } else {
            inputAllocation?.copyFrom(originalBitmap)
        }
        if (outputAllocation == null) {
            // The output copies the input's type, so blurBitmap has to match the size and format
            // of the bitmap used when the input was first built.
            outputAllocation = Allocation.createTyped(renderScript, inputAllocation?.type)
        }

        // A new blur script is created on each call; only the allocations are reused.
        val scriptIntrinsicGaussianBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        scriptIntrinsicGaussianBlur.setRadius(blurRadius.toFloat())
        scriptIntrinsicGaussianBlur.setInput(inputAllocation)
        scriptIntrinsicGaussianBlur.forEach(outputAllocation)
        outputAllocation?.copyTo(blurBitmap)

        LogUtils.logDebug(this@BlurImageView, "Blur time ${System.currentTimeMillis() - before} ${blurBitmap?.width} ${blurBitmap?.height} ${Thread.currentThread()}")
        return blurBitmap
    }

    /**
     * Conflated: a radius sent while a blur is running replaces any radius still waiting. For
     * example, radii 5, 8 and 10 sent during one blur lead to a single further blur at 10.
     */
    val broadcast = ConflatedBroadcastChannel<Int>()

    protected lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        job = SupervisorJob()
        // blurListener stays null until the first attach, so radius changes and image loads before
        // then start no blur.
        blurListener = { broadcast.offer(it) }
        // Runs on Dispatchers.Main, so setImageBitmap is called on the UI thread while the blur
        // itself runs on a background thread.
        launch {
            broadcast.consumeEach { blurRadius ->
                withContext(Dispatchers.Default) {
                    createBlurredBitmap(blurRadius)
                }?.also {
                    setImageBitmap(it)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        job.cancel()
        // Once a blur still running has ended, its RenderScript objects are freed; the next blur
        // after an attach makes them again.
        job.invokeOnCompletion {
            inputAllocation?.destroy()
            outputAllocation?.destroy()
            inputAllocation = null
            outputAllocation = null
            if (renderScriptLazy.isInitialized()) renderScript.destroy()
            renderScriptLazy = lazy { RenderScript.create(context) }
        }
        super.onDetachedFromWindow()
    }

    fun setBlurBitmap(uri: Uri) {
        if (context != null) {
            // Glide.with rejects a destroyed activity, so loading is skipped in that case.
            if (context is Activity && (context as Activity).isDestroyed) return
            Glide.with(context).asBitmap().load(uri)
                    .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop())
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .into(object : SimpleTarget<Bitmap>(PersonSegmenter.Companion.width, PersonSegmenter.Companion.height) {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            originalBitmap = resource
                            LogUtils.logDebug(this@BlurImageView, "Original bitmap ${originalBitmap?.width} ${originalBitmap?.height}")

                            if (blurBitmap == null) {
                                // blurBitmap is made once, from the first loaded image, and kept
                                // for later images; each blur overwrites its pixels.
                                blurBitmap = originalBitmap!!.copy(Bitmap.Config.ARGB_8888, false)
                            }
                            // Queues a blur of the new image at the current radius, even though
                            // the radius itself has not changed.
                            blurListener?.invoke(blurRadius)
                        }
                    })
        }
    }
}
