/*
 * Reads the whole text at the given URL, or yields null when the URL is null.
 */
package com.melvonex.a15minuterecipes

import java.io.IOException
import java.net.URL

class UploadImageInfoFetcher(private val url: URL?) {

    fun fetch(): Any? {
        return try {
            url?.readText()
        }
        catch (e: IOException) {
        }
    }
}
