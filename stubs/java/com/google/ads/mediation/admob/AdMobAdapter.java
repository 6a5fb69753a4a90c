// Stands in for the AdMob adapter class: here only the key of the app's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
