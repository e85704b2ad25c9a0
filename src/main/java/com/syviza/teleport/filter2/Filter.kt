/*
 * Describes a filter by name, drawable and thumbnail resource ids, and three-value mean and std
 * arrays that default to zeros.
 */
package com.syviza.teleport.filter2

import androidx.annotation.DrawableRes

data class Filter(val name: String,
                  @DrawableRes
                  val image: Int,
                  @DrawableRes
                  val thumb: Int,
                  val mean: FloatArray = FloatArray(3),
                  val std: FloatArray = FloatArray(3)) {

}
