/*
 * Builds a Filter from a JSON object by resolving the "image" and "thumb" names to drawable ids in
 * the package that owns bg_1, and adding three floats each from "mean" and "std" when "mean" is
 * present.
 */
@file:JvmName("FilterJsonParser")

package com.syviza.teleport.filter2

import android.content.res.Resources

import com.syviza.blur.R

import org.json.JSONObject

fun JSONObject.fromJson(resources: Resources) : Filter {
    val packageName = resources.getResourcePackageName(R.drawable.bg_1)
    val name = optString("name")
    // getIdentifier returns 0 when no drawable has that name, so a missing name gives id 0.
    val image = resources.getIdentifier(optString("image"), "drawable", packageName)
    val thumb = resources.getIdentifier(optString("thumb"), "drawable", packageName)
    // "std" is only read (and required) when "mean" is present
    return if (has("mean")) {
        val mean = getJSONArray("mean")
        val std = getJSONArray("std")
        Filter(
            name,
            image,
            thumb,
            mean.let { m -> (0..2).map { i -> m.getDouble(i).toFloat() }.toFloatArray() },
            std.let { m -> (0..2).map { i -> m.getDouble(i).toFloat() }.toFloatArray() }
        )
    } else {
        Filter(name, image, thumb)
    }
}
