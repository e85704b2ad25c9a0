// Stand-in for the fotoapparat camera library: selectors that pick a lens position from those available.
package io.fotoapparat.selector

import io.fotoapparat.characteristic.LensPosition

typealias LensPositionSelector = Iterable<LensPosition>.() -> LensPosition?

fun front(): LensPositionSelector = { firstOrNull { it == LensPosition.Front } }

fun back(): LensPositionSelector = { firstOrNull { it == LensPosition.Back } }
