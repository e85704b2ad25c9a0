package com.syviza.teleport

import android.Manifest
import android.content.pm.Signature
import android.os.Environment
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Makes the test device look like a phone with the app installed. */
object Device {

    fun install(grantPermissions: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102030405"))
        if (grantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs()
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    fun <T> idleUntil(condition: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("condition not met in time")
    }
}
