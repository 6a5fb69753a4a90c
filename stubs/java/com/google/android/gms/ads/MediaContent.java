// Stands in for Mobile Ads' MediaContent: only a type here, as the plain ads have no media.
package com.google.android.gms.ads;

public interface MediaContent {
}
