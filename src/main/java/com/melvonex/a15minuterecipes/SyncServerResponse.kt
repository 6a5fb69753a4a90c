/*
 * Waits for a fetched reply and reconciles it with the activity's offline store, keyed by the url
 * string. A reply without a "data" key counts as failed: if nothing is stored, a retry dialog
 * appears, and otherwise nothing happens. A valid reply is parsed and shown only when nothing is
 * stored yet. Otherwise it replaces the stored copy when the two differ.
 */
package com.melvonex.a15minuterecipes

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class SyncServerResponse(private val result: Deferred<Any?>, private val mActivity: DetailActivity, private val url:String, private val requestUrl:URL?) : suspend CoroutineScope.() -> Unit{
    override suspend fun invoke(scope: CoroutineScope){
        // The reply is tested as text, so a null or Unit result from the fetch also fails this
        // check.
        if(!result.await().toString().contains("\"data\"")){
            if(mActivity.db.responseCountOfflinestore(url)==0){
                val builder = AlertDialog.Builder(mActivity)
                builder.setMessage(mActivity.getString(R.string.connection_error))
                // Retry closes this activity and starts a fresh one with the same url, id,
                // pageTitle and lang extras.
                builder.setPositiveButton(mActivity.getString(R.string.retry)){_,_->
                    mActivity.finish()
                    val mIntent = Intent(mActivity, DetailActivity::class.java)
                    mIntent.putExtra("url", url)
                    mIntent.putExtra("id", mActivity.id)
                    mIntent.putExtra("pageTitle", mActivity.pageTitle)
                    mIntent.putExtra("lang", mActivity.lang)
                    mActivity.startActivity(mIntent)
                }
                builder.show()
            }
            return
        }
        else{
            mActivity.progressBar.visibility = View.GONE
            val responseCount = mActivity.db.responseCountOfflinestore(url)
            when {
                // A negative count returns without showing or storing anything.
                responseCount <= 0 -> {
                    if(responseCount==0) {
                        mActivity.jsonProcess(result.await().toString())
                        mActivity.showResult()
                        // Only a reply that showResult could show is stored.
                        if (mActivity.detailcontentRelativelayout.visibility == View.VISIBLE)
                            mActivity.db.addOfflinestore(url, result.await().toString())
                        return
                    }
                    return
                }
                else -> {
                    val response = mActivity.db.getResponseOfflinestore(url)
                    // An unchanged reply leaves the row as it is. A changed one overwrites the row
                    // but is not shown here.
                    if (result.await().toString() == response)
                        return
                    else {
                        mActivity.db.updateResponseOfflinestore(url, result.await().toString())
                        return
                    }
                }
            }
        }
    }
}
