// Stands in for the YouTube Player API's YouTubeInitializationResult: only a type here, as the
// stand-in player never fails to initialize.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
