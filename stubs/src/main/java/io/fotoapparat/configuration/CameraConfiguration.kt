// Stand-in for the fotoapparat camera library: the full camera configuration (only the flash is modelled).
package io.fotoapparat.configuration

import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.off

class CameraConfiguration @JvmOverloads constructor(val flashMode: FlashSelector = off())
