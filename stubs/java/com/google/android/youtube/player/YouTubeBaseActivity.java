// Stands in for the YouTube Player API's YouTubeBaseActivity: here a plain Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
