/*
 * A foreground service that runs queued image jobs one at a time. The companion's start functions
 * pack a job type and its extras into an Intent for startService; onStartCommand queues each
 * intent on a bounded channel, and one coroutine started in onCreate takes them in order and
 * dispatches them by type in handleIntent. Segmentation loads and crops the image, runs the person
 * segmenter and the processor's preparation in parallel, and stores pixels and the mask bitmap in
 * TeleportApp. Recolor jobs reuse those stored results and segment first only when TeleportApp
 * holds no bitmap. Every result goes back as a local broadcast on one action, tagged with its job
 * type.
 */
package com.syviza.teleport.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.syviza.blur.R
import com.syviza.teleport.TeleportApp
import com.syviza.teleport.filter2.Filter
import com.syviza.teleport.recolor.HairSkinProcessor
import com.syviza.teleport.core.storage.ImageExporter
import com.syviza.teleport.logging.LogUtils
import com.syviza.teleport.screen.PersonSegmenter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import org.koin.android.ext.android.get

/**
 * Its coroutine scope is the service's job plus Dispatchers.Main, so a launch with no dispatcher
 * of its own runs on the main thread.
 */
class ImageProcessingSerivce : LifecycleService(), CoroutineScope {

    /**
     * Shared by the notification builder and createNotificationChannel; on API 26 and up the
     * notification needs this channel to exist.
     */
    private val NOTIFICATION_CHANNEL_ID = "Teleport"
    /**
     * Every job calls startForeground with this same id, so each job updates one notification
     * rather than adding another.
     */
    private val FOREGROUND_ID = 111
    /**
     * Holds up to 10 waiting intents; a further send suspends until the consumer takes one.
     */
    val intentChannel = Channel<Intent>(10)

    /**
     * Read on each access, so the job field declared further down is already set by the time any
     * coroutine launches.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Runs on the single consumer coroutine, so jobs never overlap; the next intent is taken only
     * after this one returns.
     */
    private suspend fun handleIntent(intent: Intent) {
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getText(R.string.app_name))
            .setContentText(getText(R.string.service_message))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setTicker(getText(R.string.service_message))
            .build()

        startForeground(FOREGROUND_ID, notification)
        // An unknown or missing job type matches no branch and goes straight to the shutdown
        // check.
        val jobType = intent.getStringExtra(EXTRA_JOB_TYPE)
        LogUtils.logDebug(this, "Job type $jobType started")

        // Only segmentation sets busy; it is cleared when a result is broadcast. A missing or null
        // uri skips the work and leaves busy as it was.
        if (jobType == JOB_SEGMENTATION) {
            val uri = if (intent.hasExtra(EXTRA_URI))
                intent.getParcelableExtra<Uri>(EXTRA_URI)
            else
                null
            if (uri != null) {
                busy = true
                processImage(uri)
            }
        } else if (jobType == JOB_HAIR_COLOR) {
            // The companion start functions always put these extras; an intent built some other
            // way without them throws here.
            val mean = intent.getFloatArrayExtra(EXTRA_FILTER_MEAN)!!
            val std = intent.getFloatArrayExtra(EXTRA_FILTER_STD)!!
            val tempFile = intent.getParcelableExtra<Uri>(EXTRA_TEMP_FILE)!!
            processHairColor(mean, std, tempFile)
        } else if (jobType == JOB_HAIR_COLOR_COLLAGE) {
            val mean = intent.getFloatArrayExtra(EXTRA_FILTER_MEAN)!!
            val std = intent.getFloatArrayExtra(EXTRA_FILTER_STD)!!
            // For a collage, mean holds every filter's values joined end to end, each followed by
            // the 0.0f that startHairColorBatch appends.
            LogUtils.logDebug(this, "MEAN SIZE " + "${mean.size}")
            val tempFile = intent.getParcelableExtra<Uri>(EXTRA_TEMP_FILE)!!
            processHairColorCollage(mean, std, tempFile)
        } else if (jobType == JOB_SKIN_COLOR) {
            val mean = intent.getFloatArrayExtra(EXTRA_FILTER_MEAN)!!
            val std = intent.getFloatArrayExtra(EXTRA_FILTER_STD)!!
            val tempFile = intent.getParcelableExtra<Uri>(EXTRA_TEMP_FILE)!!
            processSkinColor(mean, std, tempFile)
        }
        // Stops once nothing else is queued; a later startService creates a fresh instance. Checked
        // on the main thread, where onStartCommand queues new jobs.
        withContext(Dispatchers.Main) {
            if (intentChannel.isEmpty) {
                shutdown()
            }
        }
    }

    /**
     * Unlike the hair jobs, it leaves TeleportApp's result bitmap as it is. Segmentation runs only
     * when no mask bitmap is stored, for example after the process has restarted.
     */
    private suspend fun processSkinColor(
        mean: FloatArray,
        std: FloatArray,
        tempFile: Uri
    ) {
        if (TeleportApp.getBitmap() == null) {
            runSegmentation(tempFile)
        }
        val colorSkinBmp =
            model.changeSkinColor(mean, std)
        broadcastBitmap(
            colorSkinBmp, JOB_SKIN_COLOR
        )
    }

    /**
     * Clears the stored result first, then sends the recolored bitmap under the default job type,
     * JOB_HAIR_COLOR.
     */
    private suspend fun processHairColor(
        mean: FloatArray,
        std: FloatArray,
        tempFile: Uri
    ) {
        TeleportApp.setResultBitmap(null)
        if (TeleportApp.getBitmap() == null) {
            runSegmentation(tempFile)
        }
        val colorHairBmp =
            model.changeHairColor(mean, std)
        broadcastBitmap(
            colorHairBmp
        )
    }

    private suspend fun processHairColorCollage(
        mean: FloatArray,
        std: FloatArray,
        tempFile: Uri
    ) {
        TeleportApp.setResultBitmap(null)
        if (TeleportApp.getBitmap() == null) {
            runSegmentation(tempFile)
        }
        val colorHairBmp = model.makeHairCollage(mean, std)
        broadcastBitmap(colorHairBmp, JOB_HAIR_COLOR_COLLAGE)
    }

    /**
     * The time comes from elapsedRealtime, a monotonic clock that wall-clock changes do not shift.
     * The masks runSegmentation returns are dropped here, since it has already stored its outputs.
     */
    private suspend fun processImage(uri: Uri) {
        val startTime = SystemClock.elapsedRealtime()

        runSegmentation(uri)

        val elapsedTime = SystemClock.elapsedRealtime() - startTime

        broadcastExecTime(elapsedTime)
    }

    /**
     * The bitmap travels as a Parcelable extra inside this process. Busy is cleared before the
     * send, so receivers already read isBusy as false.
     */
    private fun broadcastBitmap(
        bitmap: Bitmap,
        jobType: String = JOB_HAIR_COLOR
    ) {
        val retValue = Intent(ACTION_RESIZE)
        retValue.putExtra(EXTRA_DST_BMP, bitmap)
        retValue.putExtra(EXTRA_JOB_TYPE, jobType)
        busy = false
        LocalBroadcastManager.getInstance(this).sendBroadcast(retValue)
    }

    /**
     * Tagged as segmentation but does not touch busy. Receivers tell it apart from the timing
     * broadcast by which extra it carries.
     */
    private fun broadcastTempFile(uri: Uri) {
        val tempFileIntent = Intent(ACTION_RESIZE)
        tempFileIntent.putExtra(EXTRA_TEMP_FILE, uri)
        tempFileIntent.putExtra(EXTRA_JOB_TYPE, JOB_SEGMENTATION)
        LocalBroadcastManager.getInstance(this).sendBroadcast(tempFileIntent)
    }

    private fun broadcastExecTime(elapsedTime: Long) {
        val retValue = Intent(ACTION_RESIZE)
        retValue.putExtra(EXTRA_EXEC_TIME, elapsedTime)
        retValue.putExtra(EXTRA_JOB_TYPE, JOB_SEGMENTATION)
        busy = false
        LocalBroadcastManager.getInstance(this).sendBroadcast(retValue)
    }

    /**
     * Announces the temp file, then loads the image at inputSize × largeSize and center-crops it
     * when the loader returns any other size. The segmenter gets the full pixel array, while
     * prepareImage gets the width × height region copied into TeleportApp. That copy needs 40 +
     * height ≤ largeSize and width ≤ inputSize, or getPixels throws.
     */
    suspend fun runSegmentation(uri: Uri): Pair<Array<ByteArray>, Bitmap> {
        broadcastTempFile(uri)
        var srcBmp =
            ImageExporter.Companion.loadBitmap(
                applicationContext,
                uri, contentResolver, PersonSegmenter.Companion.inputSize, PersonSegmenter.Companion.largeSize
            )
        if (srcBmp.width != PersonSegmenter.Companion.inputSize || srcBmp.height != PersonSegmenter.Companion.largeSize) {
            srcBmp = ImageExporter.Companion.centerCrop(srcBmp, PersonSegmenter.Companion.inputSize, PersonSegmenter.Companion.largeSize)
        }

        // Row-major with stride equal to the bitmap width: pixel (x, y) is at y·width + x.
        val intValues = IntArray(srcBmp.width * srcBmp.height)
        srcBmp.getPixels(intValues, 0, srcBmp.width, 0, 0, srcBmp.width, srcBmp.height)

        // A fresh buffer each run, so pixels from an earlier image never remain in it.
        TeleportApp.setPixels(IntArray(PersonSegmenter.Companion.inputSize * PersonSegmenter.Companion.largeSize))
        // Copy the width x height region that starts 40 rows from the top
        srcBmp.getPixels(
            TeleportApp.getPixels()!!,

            0, PersonSegmenter.Companion.width, 0, 40, PersonSegmenter.Companion.width,
            PersonSegmenter.Companion.height
        )

        // coroutineScope returns only after every child ends; if one fails, the others are
        // cancelled and the exception is rethrown to the caller. The children inherit the caller's
        // dispatcher, which is Dispatchers.Default from the consumer.
        return coroutineScope {
            val resizedBmp =
                async { model.prepareImage(Bitmap.createBitmap(TeleportApp.getPixels()!!, PersonSegmenter.Companion.width, PersonSegmenter.Companion.height, Bitmap.Config.ARGB_8888)) }
            val personSegFut =
                async {
                    segmenter.segment(
                        intValues
                    )
                }
            // The value is discarded; the await only makes prepareImage finish before the mask
            // preparation starts.
            resizedBmp.await()
            val masks = personSegFut.await()
            // This stored bitmap is the one the recolor jobs test for null to decide whether to
            // segment again.
            TeleportApp.setBitmap(masks.second)

            // Mask index 0 goes to prepareHairMask and index 1 to prepareSkinMask, and both run in
            // parallel.
            val modelPreparationHair =
                async { model.prepareHairMask(masks.first[0]) }
            val modelPreparationSkin =
                async { model.prepareSkinMask(masks.first[1]) }
            modelPreparationHair.await()
            modelPreparationSkin.await()
            masks
        }
    }


    /**
     * The companion's state is process-wide, so every service instance and every caller shares it.
     * Its public getters expose the private keys so senders and receivers use the same strings.
     */
    companion object {

        /**
         * All result broadcasts use this one action, whatever the job; EXTRA_JOB_TYPE tells them
         * apart.
         */
        private const val ACTION_RESIZE = "teleport.resize"
        private const val EXTRA_URI = "uri"
        private const val EXTRA_DST_BMP = "dstBmp"
        private const val EXTRA_TEMP_FILE = "tempFile"
        private const val EXTRA_EXEC_TIME = "execTime"
        private const val EXTRA_JOB_TYPE = "jobType"

        private const val JOB_SEGMENTATION = "segmentation"
        private const val JOB_HAIR_COLOR = "haircolor"
        private const val JOB_SKIN_COLOR = "skincolor"
        private const val JOB_HAIR_COLOR_COLLAGE = "haircolorcollage"

        private const val EXTRA_FILTER_TYPE = "filter_type"
        private const val EXTRA_FILTER_MEAN = "filter_mean"
        private const val EXTRA_FILTER_STD = "filter_std"
        private const val EXTRA_FILTER_TYPE_S = "filter_typeS"

        /**
         * Kept in the companion, so it keeps its value when the service instance is destroyed and
         * recreated in the same process.
         */
        private var busy: Boolean = false

        val isBusy: Boolean
            get() = busy

        val actionResize: String
            get() = ACTION_RESIZE

        val extraUri: String
            get() = EXTRA_URI

        val extraDstBmp: String
            get() = EXTRA_DST_BMP

        val extraExecTime: String
            get() = EXTRA_EXEC_TIME

        val extraJobType: String
            get() = EXTRA_JOB_TYPE

        val extraTempFile: String
            get() = EXTRA_TEMP_FILE

        val jobSegmentation: String
            get() = JOB_SEGMENTATION

        val jobSkinColor: String
            get() = JOB_SKIN_COLOR

        val jobHairColor: String
            get() = JOB_HAIR_COLOR

        val jobHairColorCollage: String
            get() = JOB_HAIR_COLOR_COLLAGE

        val extraFilterMean: String
            get() = EXTRA_FILTER_MEAN

        val extraFilterStd: String
            get() = EXTRA_FILTER_STD

        /**
         * Each filter's mean gets a trailing 0.0f before the arrays are joined, and the same goes
         * for std. For example, two filters with three-value means give the eight floats
         * a,b,c,0,d,e,f,0.
         */
        fun startHairColorBatch(
            filters: List<Filter>,
            tempFile: Uri,
            context: Context
        ) {
            val resizeIntent = Intent(context, ImageProcessingSerivce::class.java)
            resizeIntent.putExtra(extraTempFile, tempFile)
            resizeIntent.putExtra(extraFilterMean, filters.map { it.mean + 0.0f }.flatMap { it.toList() }.toFloatArray())
            resizeIntent.putExtra(extraFilterStd, filters.map { it.std + 0.0f }.flatMap { it.toList() }.toFloatArray())

            resizeIntent.putExtra(extraJobType, JOB_HAIR_COLOR_COLLAGE)
            context.startService(resizeIntent)
        }

        /**
         * A null uri still adds the extra. handleIntent then finds the extra present but null, so
         * it does no work, sends no broadcast and leaves busy unchanged.
         */
        fun startSegmentation(
            uri: Uri?,
            context: Context
        ) {
            val resizeIntent = Intent(context, ImageProcessingSerivce::class.java)
            resizeIntent.putExtra(extraUri, uri)
            resizeIntent.putExtra(extraJobType, JOB_SEGMENTATION)
            context.startService(resizeIntent)
        }

        /**
         * A single filter's arrays go in as they are, with no 0.0f appended.
         */
        fun startHairColor(
            filter: Filter,
            tempFile: Uri,
            context: Context
        ) {
            val resizeIntent = Intent(context, ImageProcessingSerivce::class.java)
            resizeIntent.putExtra(extraTempFile, tempFile)
            resizeIntent.putExtra(extraFilterMean, filter.mean)
            resizeIntent.putExtra(extraFilterStd, filter.std)
            resizeIntent.putExtra(extraJobType, JOB_HAIR_COLOR)
            context.startService(resizeIntent)
        }

        fun startSkinColor(
            filter: Filter,
            tempFile: Uri,
            context: Context
        ) {
            val resizeIntent = Intent(context, ImageProcessingSerivce::class.java)
            resizeIntent.putExtra(extraTempFile, tempFile)
            resizeIntent.putExtra(extraFilterMean, filter.mean)
            resizeIntent.putExtra(extraFilterStd, filter.std)
            resizeIntent.putExtra(extraJobType, JOB_SKIN_COLOR)
            context.startService(resizeIntent)
        }
    }

    /**
     * Resolved through Koin on first use. SYNCHRONIZED ensures that only one instance is ever
     * created, even though parallel async blocks on Default threads may first touch it at the same
     * time.
     */
    private val modelLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<HairSkinProcessor>() }
    private val segmenterLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<PersonSegmenter>() }
    val model: HairSkinProcessor
        get() {
            return modelLazy.value
        }
    val segmenter: PersonSegmenter
        get() {
            return segmenterLazy.value
        }
    /**
     * A SupervisorJob, so one child's failure does not cancel its siblings. onDestroy cancels it.
     */
    private val job = SupervisorJob()


    /**
     * The single consumer runs on Dispatchers.Default, which replaces the scope's Main dispatcher,
     * so the image work stays off the main thread.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        launch(Dispatchers.Default) {
            intentChannel.consumeEach { handleIntent(it) }
        }
    }

    /**
     * Written in onStartCommand and read in shutdown, both on the main thread.
     */
    private var lastStartId = 0

    /** Does nothing when a later start has come, so that its job still runs here. */
    private fun shutdown() {
        if (!stopSelfResult(lastStartId)) return
        // Closing lets consumeEach return once the queue is empty, which ends the consumer
        // coroutine. stopForeground(true) also removes the notification.
        intentChannel.close()
        stopForeground(true)
    }

    /**
     * Cancelling the job stops the consumer and any send still suspended on a full channel.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // LifecycleService needs this super call to dispatch its lifecycle events.
        super.onStartCommand(intent, flags, startId)
        // START_STICKY restarts can deliver a null intent, which queues nothing, so the service
        // stops unless a later start has come.
        if (intent == null) {
            stopSelf(startId)
        } else {
            // send suspends once 10 intents are waiting, so it is launched rather than blocking
            // onStartCommand; it starts at once, so the job is queued before this returns.
            lastStartId = startId
            launch(start = CoroutineStart.UNDISPATCHED) {
                intentChannel.send(intent)
            }
        }
        // Asks the system to recreate the service after it is killed, which is how the null intent
        // handled above can arrive.
        return Service.START_STICKY
    }

    /**
     * Runs on every onCreate; creating a channel whose id already exists does not add a second
     * one. IMPORTANCE_LOW shows the notification without sound.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel =
                NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            channel.description = descriptionText
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

}
