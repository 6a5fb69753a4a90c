/*
 * Loads a recipe image with Glide and then, on the main dispatcher, builds an HTML page with the
 * title, the image as an inline base64 JPEG, the ingredients and the directions. It loads that
 * page into the WebView. The Ref holder carries the bitmap from the blocking load to the
 * main-thread block. Once the page is loaded, the WebView is stored back on the activity.
 */
package com.melvonex.a15minuterecipes

import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.webkit.WebView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FetchImageAndPrint(private val bitmap: Ref.ObjectRef<Bitmap>, private val mWebView: WebView, private val url: String,
                         private val ingredientsDataList: ArrayList<String>,
                         private val directionsDataList: ArrayList<String>,
                         private val recipeName: String,
                         private val mActivity: DetailActivity) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // submit().get() blocks until Glide finishes, so this must run off the main thread; a
        // failed load leaves the image out of the page.
        try {
            bitmap.element = Glide.with(mWebView).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).load(url).submit().get()
        } catch (e: Exception) {
        }
        // This launch starts only after the blocking load has returned or failed, and it runs on
        // Main because it touches the WebView.
        scope.launch(Dispatchers.Main) {
            var image = ""
            // Below Q, or when the image failed to load, the page carries no image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && bitmap.element != null) {
                try {
                    val stream = ByteArrayOutputStream()
                    // The image is encoded as JPEG at quality 90. The style rule caps it at the
                    // page width, while the img tag asks for 300 pixels wide.
                    bitmap.element?.let { it.compress(Bitmap.CompressFormat.JPEG, 90, stream) }
                    image = "<style>\nimg {\n  max-width: 100%;\n  height: auto;\n}\n</style>" +"<img src=\"data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT) + "\" width=\"300\">" + "<br><br>"
                } catch (e: Exception) {
                    // the page is printed without the image
                }
            }
            var ingredient = ""
            // Each item is HTML-escaped and followed by two breaks, so ["2 eggs", "salt & pepper"]
            // becomes "2 eggs<br><br>salt &amp; pepper<br><br>". An empty list leaves the section
            // blank.
            if (ingredientsDataList.size > 0) {
                for (i in 0 until ingredientsDataList.size) {
                    ingredient = ingredient + TextUtils.htmlEncode(ingredientsDataList[i]) + "<br><br>"
                }
            }
            var direction = ""
            if (directionsDataList.size > 0) {
                for (i in 0 until directionsDataList.size) {
                    direction = direction + TextUtils.htmlEncode(directionsDataList[i]) + "<br><br>"
                }
            }
            // trimIndent strips the shared leading whitespace. Only the name is escaped here,
            // because image, ingredient and direction are already HTML.
            val recipeHtmlData = """
            <html><body>
            <center>
            <h2><u>
            ${TextUtils.htmlEncode(recipeName)}
            </u>
            </h2>
            <br>
            $image
            <h3>
            INGREDIENTS REQUIRED
            </h3>
            </center>
            $ingredient
            <br>
            <h3><center>
            DIRECTIONS TO PREPARE
            </h3></center>
            $direction
            </body></html>
            """.trimIndent()
            // The page is given as UTF-8 text, with no base URL and no history URL.
            mWebView.loadDataWithBaseURL(null, recipeHtmlData, "text/HTML", "UTF-8", null)
            mActivity.mWebView = mWebView
        }
    }
}
