// Stand-in for the fotoapparat camera library: the preview view. It is a plain grey background,
// covered by an ImageView showing the current frame while a Fotoapparat using it is started.
package io.fotoapparat.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val frameView = ImageView(context)

    init {
        setBackgroundColor(Color.GRAY)
        frameView.scaleType = ImageView.ScaleType.CENTER_CROP
        frameView.visibility = View.GONE
        addView(frameView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Shows [frame] over the grey background, or only the background when it is null. */
    internal fun showFrame(frame: Bitmap?) {
        frameView.setImageBitmap(frame)
        frameView.visibility = if (frame == null) View.GONE else View.VISIBLE
    }
}
