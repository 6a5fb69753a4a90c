/*
 * Suspends until the wrapped Deferred completes and throws its value away, as a block a coroutine
 * can run.
 */
package com.melvonex.a15minuterecipes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class AwaitRequest(private val result: Deferred<Any?>): suspend CoroutineScope.() -> Unit{
    override suspend fun invoke(scope: CoroutineScope) {
        result.await()
    }
}
