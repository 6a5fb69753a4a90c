package com.melvonex.a15minuterecipes

import java.io.IOException
import java.net.URL

internal fun readOnCreateUrl(url: URL?): Any? {
    return try {
        url?.readText()
    } catch (e: IOException) {
        // A failed read yields Unit instead of the response text
        Unit
    }
}
