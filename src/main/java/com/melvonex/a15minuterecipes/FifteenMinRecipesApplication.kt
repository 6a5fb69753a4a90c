package com.melvonex.a15minuterecipes

import P4.H0_2

/**
 * Application class for the 15 Minute Recipes application.
 */
class FifteenMinRecipesApplication : H0_2()
