/*
 * Runs the camera screen. It binds its layout to CameraViewModel, builds a Fotoapparat camera on
 * the preview and observes the view model's LiveData. The lens and flash settings are read from
 * the view model each time a configuration is built, so their observers switch or update the
 * camera. Photo events drive the rest: taking a picture, opening the gallery, the crop screen or
 * the editor, and showing errors. Gallery and crop results come back in onActivityResult and go to
 * the view model or straight to the editor.
 */
package com.syviza.teleport.presentation.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syviza.teleport.core.image.BitmapUtils
import com.syviza.teleport.databinding.CameraFragmentBinding
import com.syviza.teleport.filter.FilterActivity
import com.syviza.teleport.livedata.event.BaseFragment
import com.syviza.teleport.livedata.event.observe
import com.syviza.teleport.livedata.event.observeEvent
import com.syviza.teleport.presentation.ui.camera.CameraViewModel.CameraEvent
import com.syviza.teleport.presentation.ui.camera.CameraViewModel.FlashMode
import com.syviza.teleport.settings.SettingsActivity
import com.syviza.teleport.utils.ensurePermissions
import com.syviza.teleport.utils.handlePermissionResult
import com.syviza.teleport.utils.showDialog
import com.yalantis.ucrop.UCrop
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.selector.autoFlash
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front
import io.fotoapparat.selector.off
import io.fotoapparat.selector.on
import org.koin.android.ext.android.inject

/**
 * The camera screen: a preview and its buttons, bound to CameraViewModel; it carries out the view
 * model's events.
 */
class CameraFragment : BaseFragment() {

    private val viewModel: CameraViewModel by inject()

    private lateinit var binding: CameraFragmentBinding

    private lateinit var camera: Fotoapparat

    /**
     * The camera is started only once both of these permissions are granted.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CameraFragmentBinding.inflate(inflater, container, false)
        binding.setLifecycleOwner(viewLifecycleOwner)
        binding.setCameraPresenter(viewModel)
        // The camera is created once per view, with the lens and flash the view model holds at
        // that moment. It is not started until onStart.
        camera = Fotoapparat(requireContext(), binding.cameraView, lensPosition(), CameraConfiguration(flashMode()))

        // A change of facing switches the lens and rebuilds the configuration with the current
        // flash mode.
        viewLifecycleOwner.observe(viewModel.frontFacing) { camera.switchTo(lensPosition(), CameraConfiguration(flashMode())) }
        // A flash change only updates the running configuration.
        viewLifecycleOwner.observe(viewModel.flashMode) { camera.updateConfiguration(UpdateConfiguration(flashMode())) }
        viewLifecycleOwner.observeEvent(viewModel.photoState) { onCameraEvent(it) }
        return binding.root
    }

    /**
     * A null facing value counts as the back camera.
     */
    private fun lensPosition() = if (viewModel.frontFacing.value == true) front() else back()

    /**
     * A null flash value, or any value other than On and Auto, turns the flash off.
     */
    private fun flashMode() = when (viewModel.flashMode.value) {
        FlashMode.On -> on()
        FlashMode.Auto -> autoFlash()
        else -> off()
    }

    override fun onStart() {
        super.onStart()
        // The camera starts only if ensurePermissions runs the block. When permission is granted
        // later, onRequestPermissionsResult starts it instead.
        ensurePermissions(permissions) { camera.start() }
    }

    override fun onStop() {
        super.onStop()
        // Stopping in onStop pairs with the start in onStart.
        camera.stop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        handlePermissionResult(permissions, grantResults) { camera.start() }
    }

    private fun onCameraEvent(event: CameraEvent) {
        when (event) {
            is CameraEvent.OpenGallery -> startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST_CODE)
            is CameraEvent.OpenSettings -> startActivity(Intent(requireContext(), SettingsActivity::class.java))
            is CameraEvent.TakePhoto -> viewModel.onPhotoResult(camera.takePicture().toBitmap())
            is CameraEvent.BitmapPhoto -> binding.holder.setImageBitmap(event.bitmap)
            is CameraEvent.PhotoReady -> openEditor(event.uri)
            is CameraEvent.CropPhoto ->
                BitmapUtils.startCropFromFragment(event.uri, requireContext(), this, Uri.fromFile(event.file))
            is CameraEvent.Error -> requireContext().showDialog(event.title, event.message ?: "",
                positive = { it.dismiss() }, negative = { it.dismiss() })
        }
    }

    private fun openEditor(uri: Uri) {
        // The editor receives the photo uri under FilterActivity's image extra key.
        startActivity(Intent(requireContext(), FilterActivity::class.java)
            .putExtra(FilterActivity.getImageExtraKeyValue(), uri))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            PICK_IMAGE_REQUEST_CODE -> viewModel.onImagePicked(data)
            // A finished crop opens the editor on the cropped image. A crop with no output does
            // nothing.
            UCrop.REQUEST_CROP -> UCrop.getOutput(data)?.let { openEditor(it) }
        }
    }

    companion object {
        /**
         * This code differs from FilterPresenter's picker code, 113.
         */
        private const val PICK_IMAGE_REQUEST_CODE = 112
    }
}
