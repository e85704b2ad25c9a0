/*
 * Backs a camera screen. User actions and capture results become one-shot events posted to
 * photoState, while flashMode and frontFacing hold settings the user can toggle. Each capture or
 * gallery pick gets a fresh photoFile from PhotoFileFactory, and onPhotoResult later writes the
 * processed bitmap into whichever file is current at that moment. Processing waits for the pending
 * photo on the IO dispatcher, then rotates and crops it and saves it. Exceptions raised during
 * processing are posted as Error events instead of being thrown.
 */
package com.syviza.teleport.presentation.ui.camera

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syviza.teleport.ads.AATKitStore
import com.syviza.teleport.livedata.event.Event
import com.syviza.teleport.utils.Analytics
import com.syviza.teleport.core.image.BitmapUtils
import com.syviza.teleport.core.image.PhotoFileFactory
import com.syviza.teleport.screen.PersonSegmenter
import com.syviza.teleport.core.storage.ImageStorage
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.PendingResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.lang.ref.WeakReference

class CameraViewModel(
        val aatKitStore: AATKitStore,
        val tensorFlowInference: PersonSegmenter,
        val context: Context
): ViewModel(), ImageStorage {

    /**
     * Each call wraps the context in a new WeakReference, but the constructor property still holds
     * the context strongly.
     */
    override fun getContextRef(): WeakReference<Context> = WeakReference(context)


    /*
     * State
     */
    sealed class CameraEvent {
        object OpenGallery : CameraEvent()
        object OpenSettings : CameraEvent()
        data class TakePhoto(val file: File): CameraEvent()
        data class CropPhoto(val uri: Uri, val file: File): CameraEvent()
        data class PhotoReady(val uri: Uri) : CameraEvent()
        data class BitmapPhoto(val bitmap: Bitmap) : CameraEvent()
        data class Error(val title: String, val message: String?) : CameraEvent()

    }

    enum class FlashMode {
        Off, On, Auto
    }

    val photoState = MutableLiveData<Event<CameraEvent>>()

    val flashMode = MutableLiveData<FlashMode>(FlashMode.Off)
    val frontFacing = MutableLiveData<Boolean>(true)

    /**
     * Set at construction, so onPhotoResult has a target file even before takePhoto runs;
     * takePhoto and onImagePicked both replace it.
     */
    var photoFile: File? = PhotoFileFactory.INSTANCE.newPhotoFile(context)

    /*
     * Actions
     */
    fun openGallery() {
        Analytics.logCameraOpenGallery()
        photoState.postValue(Event(CameraEvent.OpenGallery))
    }

    fun openSettings() {
        Analytics.logCameraOpenSettings()
        photoState.postValue(Event(CameraEvent.OpenSettings))
    }

    fun toggleFrontFacing() {
        // postValue applies the change later on the main thread, so frontFacing.value read
        // straight after this call still shows the old side.
        frontFacing.postValue(frontFacing.value?.not())
    }

    fun takePhoto() {
        Analytics.logCameraPhoto(frontFacing.value!!)

        // Cache clearing is launched but not awaited, so the new file is created and TakePhoto is
        // posted before clearing finishes.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                ImageStorage.DefaultImpls.clearAllCaches(this@CameraViewModel)
            }
        }

        photoFile = PhotoFileFactory.INSTANCE.newPhotoFile(context)
        photoState.postValue(Event(CameraEvent.TakePhoto(photoFile!!)))
    }

    fun cycleFlashMode() {
        // Cycles Off to On, On to Auto, and Auto back to Off. Because this assigns value directly
        // rather than posting, the logged name below already reflects the new mode.
        flashMode.value = when(flashMode.value!!) {
            FlashMode.Off ->  FlashMode.On
            FlashMode.On -> FlashMode.Auto
            FlashMode.Auto -> FlashMode.Off
        }
        Analytics.logCameraTurnFlash(flashMode.value!!.name)
    }

    fun onImagePicked(data: Intent) {
        // An Intent without a data Uri is ignored: nothing is posted and no ad is loaded.
        data.data?.let {
            photoFile = PhotoFileFactory.INSTANCE.newPhotoFile(context)
            aatKitStore.loadAd()
            photoState.postValue(Event(CameraEvent.CropPhoto(it, photoFile!!)))
        }
    }

    fun onPhotoResult(photoResult: PendingResult<BitmapPhoto>) {
        aatKitStore.loadAd()

            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    try {
                        val photo = photoResult.await()
                        val rotatedBitmap =
                            BitmapUtils.rotateBitmap(photo.bitmap, photo.rotationDegrees.toFloat(), frontFacing.value!!)
                        val croppedBitmap = BitmapUtils.cropThumbnail(rotatedBitmap, PersonSegmenter.Companion.inputSize, PersonSegmenter.Companion.largeSize)
                        // The bitmap is posted before it is saved, so observers see BitmapPhoto
                        // first and PhotoReady only after the file write succeeds.
                        photoState.postValue(Event(CameraEvent.BitmapPhoto(croppedBitmap)))
                        val imageUri =
                            BitmapUtils.saveBitmapToFile(croppedBitmap, photoFile!!)
                        photoState.postValue(Event(CameraEvent.PhotoReady(imageUri)))
                        Timber.d("Photo saved ${photoFile?.absolutePath}")
                    } catch (e: Exception) {
                        // The title is the exception's fully qualified class name, for example
                        // java.io.IOException, and the message may be null.
                        photoState.postValue(Event(CameraEvent.Error(e::class.java.name, e.message)))
                        Timber.e(e)
                    }
                }
            }
    }
}
