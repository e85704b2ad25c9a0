/*
 * Fragment helpers run the runtime permission flow: ensurePermissions checks and requests, and
 * handlePermissionResult takes the arrays returned for such a request. When everything is granted,
 * both log granted and run the listener. Otherwise the result handler shows an AlertDialog built
 * by showDialog that either explains and re-requests or sends the user to the app settings page.
 * Declining in either dialog finishes the activity.
 */
package com.syviza.teleport.utils

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syviza.blur.R

/**
 * This returns true and runs the listener at once only when every permission is already granted.
 * Otherwise it requests just the missing ones and returns false, leaving the listener to
 * handlePermissionResult. With no context attached it returns false without requesting.
 */
fun Fragment.ensurePermissions(permissions: Array<String>, requestCode: Int = 111, listener: () -> Unit): Boolean {

    context ?: return false

    val nonGrantedPermissions = arrayListOf<String>()
    permissions.forEach {
        if (ContextCompat.checkSelfPermission(context!!, it) != PackageManager.PERMISSION_GRANTED) {
            nonGrantedPermissions.add(it)
        }
    }

    return if (nonGrantedPermissions.isNotEmpty()) {
        requestPermissions(nonGrantedPermissions.toTypedArray(), requestCode)
        false
    } else {
        Analytics.logPermission("granted")
        listener()
        true
    }
}

fun Fragment.handlePermissionResult(
    permissions: Array<String>,
    grantResults: IntArray,
    listener: () -> Unit
) {

    val nonGrantedPermissions = arrayListOf<String>()
    // The loop walks by result index, so the two arrays must line up; for example, results
    // [GRANTED, DENIED] collect only permissions[1].
    grantResults.forEachIndexed { index, permissionResult ->
        if (permissionResult == PackageManager.PERMISSION_DENIED) {
            nonGrantedPermissions.add(permissions[index])
        }
    }

    if (nonGrantedPermissions.isEmpty()) {
        Analytics.logPermission("granted")
        listener()
        return
    }

    // One dialog is shown for each denied permission, so two denials stack two dialogs.
    nonGrantedPermissions.forEach {
        // True here means the user denied without choosing never to be asked again; the positive
        // button re-requests the whole original array with the default request code 111.
        if (shouldShowRequestPermissionRationale(it)) {
            Analytics.logPermission("denied")
            context?.showDialog(
                title = "",
                msg = getString(R.string.permissions_description),
                positive = {
                    it.dismiss()
                    ensurePermissions(permissions, listener = listener)
                },
                negative = {
                    Analytics.logPermission("denied_dialog")
                    it.dismiss()
                    activity?.finish()
                })
        } else {
            // After a denial, a false rationale is what Android reports when the user chose not to
            // be asked again, so the dialog points to the app details settings screen instead of
            // requesting.
            Analytics.logPermission("denied_never")
            context?.showDialog(
                title = "",
                msg = getString(R.string.permissions_denied_description),
                positiveLabel = getString(R.string.permissions_settings),
                positive = {
                    it.dismiss()
                    (Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context!!.packageName, null))
                        .also { intent -> intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                        .let { intent -> startActivity(intent) }
                    activity?.finish()
                },
                negative = {
                    Analytics.logPermission("denied_dialog")
                    it.dismiss()
                    activity?.finish()
                })
        }
    }
}

/**
 * The dialog is built and shown with each button passing its DialogInterface to a callback, which
 * must dismiss it itself. The OK and Cancel labels come from platform resources unless others are
 * given.
 */
fun Context.showDialog(
    title: String,
    msg: String,
    positiveLabel: String = getString(android.R.string.ok),
    positive: (DialogInterface) -> Unit,
    negativeLabel: String = getString(android.R.string.cancel),
    negative: (DialogInterface) -> Unit
): AlertDialog {

    val alertDialog = AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(positiveLabel, { dialog, which -> positive(dialog) })
        .setNegativeButton(negativeLabel, { dialog, which -> negative(dialog) })
        .create()

    alertDialog.show()
    return alertDialog
}
