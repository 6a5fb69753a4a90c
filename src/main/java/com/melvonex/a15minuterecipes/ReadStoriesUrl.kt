package com.melvonex.a15minuterecipes

import java.io.IOException
import java.net.URL

/**
 * Returns null for a null URL, the body text on success, or Unit on IOException.
 */
internal fun readStoriesUrl(url: URL?): Any? {
    return try {
        url?.readText()
    } catch (e: IOException) {
        // A failed read yields Unit instead of the response text
        Unit
    }
}
