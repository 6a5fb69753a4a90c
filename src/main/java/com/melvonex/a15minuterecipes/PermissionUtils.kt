/*
 * Checks runtime permissions and asks only for the missing ones. requestPermission returns true
 * when nothing needs asking. The outcome of a request arrives later in the activity's permission
 * callback, where permissionGranted confirms it.
 */
package com.melvonex.a15minuterecipes

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {

    fun requestPermission(activity: Activity, requestId: Int, vararg permissions: String): Boolean {
        var granted = true
        val permissionsNotGranted = ArrayList<String>()
        for (permission in permissions) {
            val permissionAvailable = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
            if (!permissionAvailable) {
                granted = false
                permissionsNotGranted.add(permission)
            }
        }
        if (granted) {
            return true
        } else {
            ActivityCompat.requestPermissions(activity, permissionsNotGranted.toTypedArray(), requestId)
            return false
        }
    }

    fun permissionGranted(requestCode: Int, permissionCode: Int, grantResults: IntArray): Boolean
    {
        // An empty grantResults, as when the request is interrupted, yields false, and so does any
        // denied entry.
        return (requestCode == permissionCode && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }
}
