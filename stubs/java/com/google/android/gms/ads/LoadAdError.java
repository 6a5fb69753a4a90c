// Stands in for Mobile Ads' LoadAdError: only a type here, as the stand-in ads always load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
