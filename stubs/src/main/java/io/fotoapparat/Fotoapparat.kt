// Stand-in for the fotoapparat camera library: a fake camera device. Pictures are a copy of
// Fotoapparat.frame (set by the caller), else a plain grey 960x1280 bitmap.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.Flash
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView

class Fotoapparat @JvmOverloads constructor(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val view: CameraView,
    lensPosition: LensPositionSelector = back(),
    cameraConfiguration: CameraConfiguration = CameraConfiguration()
) {
    /** The lens chosen by the last lens selector from (Front, Back). */
    @Volatile
    var lensPosition: LensPosition = selectLens(lensPosition)
        private set

    /** The flash mode chosen by the last flash selector from (Off, On, Auto). */
    @Volatile
    var flash: Flash = selectFlash(cameraConfiguration.flashMode)
        private set

    @Volatile
    var isStarted: Boolean = false
        private set

    fun start() {
        isStarted = true
        showOnView(frame)
    }

    fun stop() {
        isStarted = false
        showOnView(null)
    }

    /** Throws IllegalStateException when the camera is not started. */
    fun takePicture(): PhotoResult {
        check(isStarted) { "Camera is not started" }
        val source = frame
        val bitmap = if (source != null) {
            source.copy(source.config ?: Bitmap.Config.ARGB_8888, true)
        } else {
            Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        }
        return PhotoResult(BitmapPhoto(bitmap, 0))
    }

    fun switchTo(lensPosition: LensPositionSelector, cameraConfiguration: CameraConfiguration) {
        this.lensPosition = selectLens(lensPosition)
        this.flash = selectFlash(cameraConfiguration.flashMode)
    }

    fun updateConfiguration(configuration: UpdateConfiguration) {
        configuration.flashMode?.let { flash = selectFlash(it) }
    }

    private fun showOnView(bitmap: Bitmap?) {
        if (Looper.myLooper() == Looper.getMainLooper()) view.showFrame(bitmap)
        else view.post { view.showFrame(bitmap) }
    }

    companion object {
        /** The frame the fake camera sees; null means a plain grey picture. */
        @JvmStatic
        @Volatile
        var frame: Bitmap? = null

        private fun selectLens(selector: LensPositionSelector): LensPosition =
            listOf(LensPosition.Front, LensPosition.Back).selector()
                ?: throw IllegalArgumentException("No lens position matches the selector")

        private fun selectFlash(selector: FlashSelector): Flash =
            listOf(Flash.Off, Flash.On, Flash.Auto).selector()
                ?: throw IllegalArgumentException("No flash mode matches the selector")
    }
}
