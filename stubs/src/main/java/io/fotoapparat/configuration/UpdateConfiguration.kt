// Stand-in for the fotoapparat camera library: a partial configuration change; null fields leave the setting as it is.
package io.fotoapparat.configuration

import io.fotoapparat.selector.FlashSelector

class UpdateConfiguration @JvmOverloads constructor(val flashMode: FlashSelector? = null)
