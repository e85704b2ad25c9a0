/*
 * Shows the settings screen: a toolbar whose home button closes the activity, a terms-of-use entry
 * that opens an alert dialog, and a rate entry that adds a RateDialog fragment over the content
 * view. All click handlers are wired in onCreate. onOptionsItemSelected finishes on the home item
 * and passes every item on to the superclass.
 */
package com.syviza.teleport.settings

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction

import com.syviza.blur.R
import com.syviza.teleport.filter.rating.RateDialog

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(true)
            this.setHomeButtonEnabled(true)
        }

        // Kept so the code inside the apply blocks below can name the activity, since there `this`
        // is the dialog builder or the fragment manager.
        val activity = this

        findViewById<View>(R.id.tos).setOnClickListener {
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.apply {
                setTitle(R.string.terms_of_use)
                setMessage(R.string.terms_of_use_text)
                setPositiveButton(" OK ") { dialog, _ ->
                    dialog.dismiss()
                }
                show()
            }
        }

        findViewById<View>(R.id.rate).setOnClickListener {
            activity.supportFragmentManager.apply {
                beginTransaction().apply {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    // The fragment is added over android.R.id.content rather than shown as a
                    // dialog. Being on the back stack, it is removed by Back.
                    add(android.R.id.content, RateDialog())
                    addToBackStack(null)
                    commit()
                }
            }
        }

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Super still runs for the home item too, after finish() has been called.
        return super.onOptionsItemSelected(item)
    }
}
