/*
 * Reads the whole body at the URL as one string on the running thread, and gives null for a null
 * URL.
 */
package com.melvonex.a15minuterecipes

import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope

class FetchServerText(private val url: URL?) : suspend CoroutineScope.() -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return try {
            url?.readText()
        }catch (e: IOException){
            // a failed read yields Unit
        }
    }
}
