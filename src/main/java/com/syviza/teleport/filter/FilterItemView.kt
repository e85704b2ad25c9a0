/*
 * Shows one cell of a filter grid. Its layout is inflated into the view itself through data
 * binding. bind fills the layout from a Filter and shows or hides the check mark, and setSize
 * makes the cell a square of the given side inside a RecyclerView.
 */
package com.syviza.teleport.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.syviza.blur.R
import com.syviza.teleport.databinding.FilterItemBinding
import com.syviza.teleport.filter2.Filter

/**
 * One item of a filter list: the filter's thumbnail and name, with a check mark while selected.
 */
class FilterItemView(context: Context) : FrameLayout(context) {

    private val binding: FilterItemBinding =
            DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.itemview_filter, this, true)

    fun bind(filter: Filter, selected: Boolean) {
        binding.setFilter(filter)
        binding.checkImage.visibility = if (selected) View.VISIBLE else View.GONE
        // Applies the new filter now rather than on the next frame, so a recycled cell does not
        // briefly show the filter it had before.
        binding.executePendingBindings()
    }

    fun setSize(size: Int) {
        layoutParams = RecyclerView.LayoutParams(size, size)
    }
}
