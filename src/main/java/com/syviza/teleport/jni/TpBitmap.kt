/*
 * Loads the native tp-bitmap library and saves a collage. The segmented foreground pixels are
 * wrapped in a bitmap, and the background is decoded from a Filter drawable, a Bitmap or a content
 * Uri. ImageExporter then composes these with a logo and writes a JPEG to the given path. readAll
 * and loadRawResource read streams fully into byte arrays, and readHair runs in native code.
 */
package com.syviza.teleport.jni

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.annotation.RawRes

import com.syviza.teleport.filter2.Background
import com.syviza.teleport.filter2.Filter
import com.syviza.teleport.core.storage.ImageExporter
import com.syviza.teleport.logging.LogUtils
import com.syviza.teleport.screen.PersonSegmenter
import com.syviza.teleport.util.view.CollageImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/**
 * The initializer runs on first access to this object, so the library is loaded before readHair
 * can be called.
 */
object TpBitmap {
    init {
        System.loadLibrary("tp-bitmap")
    }

    fun readAll(inputStream: InputStream) : ByteArray {
        // available() only sets the starting capacity, and the stream grows as needed, so a zero
        // estimate still holds the whole stream.
        val os = ByteArrayOutputStream(inputStream.available())
        val buffer = ByteArray(1024 * 4)
        var read = inputStream.read(buffer)
        // read returns -1 only at end of stream, and each pass writes just the count read. For
        // example, a 10000-byte stream is written as 4096, 4096 and 1808 bytes.
        while (read != -1) {
            os.write(buffer, 0, read)
            read = inputStream.read(buffer)
        }
        // The stream is closed here, so callers hand it over and must not reuse it.
        inputStream.close()

        LogUtils.logDebug(this, "Blending jni length ${os.size()}")
        return os.toByteArray()
    }

    /**
     * front is an ARGB array of ints, whose length is equal to width * height
     */
    fun blendAndSave(
        context: Context,
        back: Background<out Any>,
        front: IntArray,
        @RawRes logoId: Int,
        resultPath: String,
        state: CollageImageView.CollageViewState
    ): String {
        val start = System.currentTimeMillis()

        val logoBytes = loadRawResource(context, logoId)
        val logoBitmap = BitmapFactory.decodeResource(context.resources, logoId)
        // front must hold at least PersonSegmenter.Companion.width * PersonSegmenter.Companion.height pixels, or
        // createBitmap throws.
        val image = Bitmap.createBitmap(front, PersonSegmenter.Companion.width, PersonSegmenter.Companion.height,
            Bitmap.Config.ARGB_8888)
        // Background is declared with out Any, so the when below picks a branch by the value's
        // runtime type.
        val background = back.background
        // Each branch decodes its background into a bitmap, composes it under the foreground and
        // logo, and writes the result to resultPath.
        when (background) {
            is Filter -> {
                val backBitmap = BitmapFactory.decodeResource(context.resources, background.image)
                ImageExporter.Companion.saveBitmap(
                    File(resultPath),
                    ImageExporter.Companion.composeCollage(backBitmap, image, logoBitmap, state),
                    context, Bitmap.CompressFormat.JPEG)
            }
            is Bitmap -> {
                ImageExporter.Companion.saveBitmap(
                    File(resultPath),
                    ImageExporter.Companion.composeCollage(background, image, logoBitmap, state),
                    context, Bitmap.CompressFormat.JPEG)
            }
            is Uri -> {
                // openInputStream may return null, and then backBitmap is null and that null is
                // passed to composeCollage.
                val backBitmap = context.contentResolver.openInputStream(background)?.use { BitmapFactory.decodeStream(it) }
                ImageExporter.Companion.saveBitmap(
                    File(resultPath),
                    ImageExporter.Companion.composeCollage(backBitmap, image, logoBitmap, state),
                    context, Bitmap.CompressFormat.JPEG)
            }
        }

        // When the background is none of the three types nothing is written, yet resultPath is
        // still returned.
        val end = System.currentTimeMillis()
        LogUtils.logDebug(this, "Blend loading ${end - start}ms")

        return resultPath
    }

    /**
     * Opens the raw resource and hands it to readAll, which reads it fully and closes it.
     */
    fun loadRawResource(context: Context, @RawRes resourceId: Int): ByteArray {
        val inputStream = context.resources.openRawResource(resourceId)
        return readAll(inputStream)
    }

    /**
     * Bound to the tp-bitmap library that the initializer loads.
     */
    external fun readHair(image: FloatArray): ByteArray
}
