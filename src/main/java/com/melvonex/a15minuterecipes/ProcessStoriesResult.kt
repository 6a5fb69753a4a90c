package com.melvonex.a15minuterecipes

import kotlinx.coroutines.Deferred

internal suspend fun HomeActivity.processStoriesResult(result: Deferred<Any?>) {
    // A failed read gives Unit, which never contains this key, so nothing shows.
    if (result.await().toString().contains("\"kitchenstories\"")) {
        jsonProcess2(result.await().toString())
        showResult2()
    }
}
