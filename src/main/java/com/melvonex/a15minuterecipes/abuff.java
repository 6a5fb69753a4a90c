/*
 * Declares an empty final class with no fields or methods.
 */
package com.melvonex.a15minuterecipes;

public final class abuff {

}
