/*
 * Checks where the splash leads on each launch: with no "lang" in the "pref" preferences, the
 * splash finishes and the last screen started is LanguageActivity, and once "lang" is stored, a
 * second launch ends at HomeActivity.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashOpensLanguageWithoutStoredLanguageAndHomeWithOne() {
        List<Activity> screens = AppRun.launch();
        assertTrue(screens.get(0) instanceof SplashActivity);
        assertTrue(screens.get(0).isFinishing());
        assertEquals(LanguageActivity.class, screens.get(screens.size() - 1).getClass());

        // commit() writes at once, unlike apply(), so the stored language is already there when
        // the next launch reads it.
        AppRun.app().getSharedPreferences("pref", 0).edit().putString("lang", "en").commit();
        screens = AppRun.launch();
        assertEquals(HomeActivity.class, screens.get(screens.size() - 1).getClass());
    }
}
