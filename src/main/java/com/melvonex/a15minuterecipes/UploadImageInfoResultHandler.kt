/*
 * Waits for the result of an image upload and reports it on DetailActivity. On success it shows a
 * dialog saying the image will be reviewed, and on any other result it shows an error toast. The
 * progress bar is hidden in both cases. handle suspends until the deferred result completes.
 */
package com.melvonex.a15minuterecipes

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Deferred

class UploadImageInfoResultHandler(private val result: Deferred<Any?>, private val activity: DetailActivity) {

    suspend fun handle() {
        val newResult = result.await()
        // Any result whose string form contains "success" counts as success. A null result becomes
        // the text "null" and takes the error path.
        if (newResult.toString().contains("success")) {
            activity.progressBar.visibility = View.GONE
            val builder = AlertDialog.Builder(activity)
            builder.apply {
                setTitle(activity.getString(R.string.image_up_success))
                setMessage(activity.getString(R.string.image_reviewed))
                setPositiveButton(activity.getString(R.string.okay)
                ) { dialog, id ->
                    // User clicked OK button
                }
                // create dialog
                val dialog = builder.create()
                dialog.show()
            }
        } else {
            activity.progressBar.visibility = View.GONE
            // show error toast
            Toast.makeText(activity, activity.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
        }
    }
}
