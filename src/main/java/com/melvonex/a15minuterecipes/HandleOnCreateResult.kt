/*
 * Handles the awaited result of the home screen's request, caching the response text in the
 * offline store under the request URL. Fresh data is rendered only when nothing is cached yet;
 * otherwise the cache is just updated and a restart is offered, and a failed result shows a retry
 * dialog only if no cached copy exists.
 */
package com.melvonex.a15minuterecipes

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Deferred

internal suspend fun HomeActivity.handleOnCreateResult(result: Deferred<Any?>, urlString: String, parentLayout: View) {
    // A null result, or any text without the quoted key data, is treated as a failure.
    if (result.await().toString().contains("\"data\"")) {
        progressBar.visibility = View.GONE
        containerLinearlayout.visibility = View.VISIBLE

        val count = db.responseCountOfflinestore(urlString)
        if (count > 0) {
            val currentResponse = db.getResponseOfflinestore(urlString)
            // Only a changed response replaces the cached copy and prompts the user to reload.
            if (result.await().toString() != currentResponse) {
                db.updateResponseOfflinestore(urlString, result.await().toString())
                val snackbar = Snackbar.make(parentLayout, getString(R.string.new_content), Snackbar.LENGTH_SHORT)
                snackbar.setAction(getString(R.string.refresh)) {
                    finish()
                    startActivity(Intent(this, HomeActivity::class.java))
                }.show()
            }
        } else if (count == 0) {
            jsonProcess(result.await().toString())
            showResult()
            db.addOfflinestore(urlString, result.await().toString())
        }
    } else if (db.responseCountOfflinestore(urlString) == 0) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.connection_error))
        builder.setPositiveButton(getString(R.string.retry)) { _, _ ->
            finish()
            startActivity(Intent(this, HomeActivity::class.java))
        }
        builder.show()
    }
}
