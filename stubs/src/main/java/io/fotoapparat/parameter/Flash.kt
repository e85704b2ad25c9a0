// Stand-in for the fotoapparat camera library: the flash modes.
package io.fotoapparat.parameter

sealed class Flash {
    object Off : Flash() {
        override fun toString() = "Flash.Off"
    }

    object On : Flash() {
        override fun toString() = "Flash.On"
    }

    object Auto : Flash() {
        override fun toString() = "Flash.Auto"
    }
}
