/*
 * A title-less dialog shows the hashtag text and a single button. Tapping the button runs the
 * optional onConfirm callback and then dismisses the dialog. The title feature is requested in
 * onCreateDialog, before onCreateView inflates the layout.
 */
package com.syviza.teleport.filter.rating

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.syviza.blur.R

class HashtagDialog : DialogFragment() {
    /**
     * The caller sets this before the button is tapped; while it is null, a tap only dismisses.
     */
    var onConfirm: (() -> Unit)? = null

    private val handleButtonClick = { view: View ->
        onConfirm?.invoke()
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.dialog_hashtag, container, false)
        root?.apply {
            findViewById<View>(R.id.button).setOnClickListener(handleButtonClick)

            val text = getString(R.string.hashtag_text)
            val textHolder = findViewById<View>(R.id.text)

            // The text is applied only when the view with id text is a TextView; any other view
            // type is left as inflated.
            when (textHolder) {
                is TextView -> textHolder.text = text
            }
        }

        return root
    }
}
