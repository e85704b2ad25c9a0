/*
 * Pairs a background value of any type with a blur flag.
 */
package com.syviza.teleport.filter2

data class Background<T>(val background: T, val isBlur: Boolean = false, )
