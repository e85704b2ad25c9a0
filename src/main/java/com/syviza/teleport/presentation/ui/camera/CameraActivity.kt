/*
 * Hosts the camera screen. onCreate sets the activity_camera layout through data binding, and that
 * layout holds the camera fragment. The activity keeps no state of its own.
 */
package com.syviza.teleport.presentation.ui.camera

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.syviza.blur.R
import com.syviza.teleport.databinding.ConstraintBinding

/**
 * The launcher: its layout holds the camera fragment.
 */
class CameraActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ConstraintBinding>(this, R.layout.activity_camera)
    }
}
