package com.melvonex.a15minuterecipes

import android.app.Application

/**
 * Application class for the 15 Minute Recipes application.
 */
class FifteenMinRecipesApplication : Application()
