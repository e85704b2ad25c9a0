// Stand-in for the fotoapparat camera library: which way the camera lens faces.
package io.fotoapparat.characteristic

sealed class LensPosition {
    object Front : LensPosition() {
        override fun toString() = "LensPosition.Front"
    }

    object Back : LensPosition() {
        override fun toString() = "LensPosition.Back"
    }
}
