// Stands in for Mobile Ads' AdError: only a type here, as the stand-in ads never fail.
package com.google.android.gms.ads;

public class AdError {
}
