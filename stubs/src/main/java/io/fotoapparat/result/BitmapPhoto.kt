// Stand-in for the fotoapparat camera library: a taken photo as a bitmap plus its rotation.
package io.fotoapparat.result

import android.graphics.Bitmap

data class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)
