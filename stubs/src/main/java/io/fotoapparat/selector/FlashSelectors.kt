// Stand-in for the fotoapparat camera library: selectors that pick a flash mode from those available.
package io.fotoapparat.selector

import io.fotoapparat.parameter.Flash

typealias FlashSelector = Iterable<Flash>.() -> Flash?

fun off(): FlashSelector = { firstOrNull { it == Flash.Off } }

fun on(): FlashSelector = { firstOrNull { it == Flash.On } }

fun autoFlash(): FlashSelector = { firstOrNull { it == Flash.Auto } }
