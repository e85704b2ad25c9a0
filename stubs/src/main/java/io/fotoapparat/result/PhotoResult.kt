// Stand-in for the fotoapparat camera library: the result of takePicture(), convertible to a bitmap.
package io.fotoapparat.result

class PhotoResult(private val photo: BitmapPhoto) {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult(photo)
}
