/*
 * Bootstraps app services and holds the in-flight image state in process-wide static fields. On
 * startup it starts Koin with the app modules, plants a Timber logging tree, warms the graph
 * loader and initialises analytics. The app itself is the listener for a result receiver. After
 * registerReceiver, resize broadcasts reach that receiver, and its callbacks store the temp file
 * Uri and result bitmap in the shared fields.
 */
package com.syviza.teleport

import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import com.syviza.teleport.di.AppModules
import com.syviza.teleport.filter.ProcessingListener
import com.syviza.teleport.filter.ProcessingResultReceiver
import com.syviza.teleport.service.ImageProcessingSerivce
import com.syviza.teleport.utils.Analytics
import com.syviza.teleport.screen.GraphLoader
import com.syviza.teleport.logging.LogUtils
import com.syviza.teleport.utils.timber.LoggingTree
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

class TeleportApp : MultiDexApplication(), ProcessingListener {

    /**
     * Built once with the app as listener, so the same instance is passed to both register and
     * unregister.
     */
    private val receiver = ProcessingResultReceiver(this)

    /**
     * Static storage outlives any activity and is shared by the whole process; only clear() or the
     * setters reset it.
     */
    companion object {
        private var imageUri: Uri? = null
        private var bitmap: Bitmap? = null
        private var resultBitmap: Bitmap? = null
        private var pixels: IntArray? = null

        fun getResultBitmap() = resultBitmap

        fun getPixels() = pixels

        fun getBitmap() = bitmap

        fun getImageUri() = imageUri

        fun setResultBitmap(bitmap: Bitmap?) {
            resultBitmap = bitmap
        }

        fun setPixels(pixels: IntArray?) {
            this.pixels = pixels
        }

        fun setBitmap(b: Bitmap?) {
            bitmap = b
        }

        fun setImageUri(uri: Uri?) {
            imageUri = uri
        }

        // Nulls all four shared values together so no reader sees a stale image.
        fun clear() {
            setImageUri(null)
            setBitmap(null)
            setResultBitmap(null)
            setPixels(null)
        }
    }

    override fun onCreate() {
        super.onCreate()

        startKoin {
            androidContext(this@TeleportApp)
            modules(AppModules.getModules())
        }

        Timber.plant(LoggingTree())
        GraphLoader.Companion.warmUp(this)

        Analytics.init(this)
    }

    /**
     * Writes the companion field directly, so getImageUri() returns this Uri afterwards.
     */
    override fun onTempFileReady(uri: Uri) {
        imageUri = uri
    }

    override fun onBitmapReady(bitmap: Bitmap) {
        resultBitmap = bitmap
    }

    override fun onJobFinished(time: Long) {
    }

    fun registerReceiver() {
        LogUtils.logDebug(this, "Register application receiver")

        // Only broadcasts carrying the resize action reach the receiver.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, IntentFilter(ImageProcessingSerivce.actionResize))
    }

    fun unregisterReceiver() {
        LogUtils.logDebug(this, "Unregister application receiver")

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }
}
