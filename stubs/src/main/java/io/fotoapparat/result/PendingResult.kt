// Stand-in for the fotoapparat camera library: a result that is already available; await() returns it at once.
package io.fotoapparat.result

class PendingResult<T>(private val value: T) {
    fun await(): T = value
}
