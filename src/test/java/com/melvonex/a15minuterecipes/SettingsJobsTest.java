/*
 * Robolectric tests reach the Settings screen as a user does, from Home's toolbar menu, tap its
 * rows, and check the intents started, the preferences written and the labels shown. settings()
 * opens the screen. click() taps a view, runs the looper briefly and returns the next started
 * intent. browserAndApp() registers a browser and, optionally, an app so that link rows resolve.
 * The RecordingAdLoader shadow replaces AdLoader.loadAd, so ad requests are collected in a static
 * list instead of loaded. Each test stores the language in preferences before any screen starts.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.melvonex.a15minuterecipes.StartJobsTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen's rows, opened from Home's toolbar. Ad requests are recorded, not served. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsJobsTest.RecordingAdLoader.class, instrumentedPackages = "com.google.android.gms.ads")
public class SettingsJobsTest {
    /** Records the ad requests the app makes. */
    @Implements(AdLoader.class)
    public static class RecordingAdLoader {
        /**
         * Static and shared by every test in the class, so it keeps growing until cleared; the
         * consent test clears it before each Home launch so that it inspects only that launch's
         * requests.
         */
        static final List<AdRequest> requests = new ArrayList<>();

        /**
         * Because the ads package is instrumented, this method runs in place of the real loadAd:
         * nothing is fetched, and the AdRequest object is kept so its network extras can be read
         * later.
         */
        @Implementation
        protected void loadAd(AdRequest request) {
            requests.add(request);
        }
    }

    /** Settings as the user opens it: Home, then the toolbar's Settings item. */
    static SettingsActivity settings() {
        // Home is started directly rather than through the app's launch path, so no start-up
        // screens come before it.
        Activity home = AppRun.start(new Intent(AppRun.app(), HomeActivity.class));
        // Dispatching the menu item makes Home start Settings; the intent it fires is taken from
        // the started-activity queue and then created as a real activity.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        return (SettingsActivity) AppRun.start(AppRun.nextStarted());
    }

    /**
     * Returns null when the tap starts nothing. The premium test relies on this to show that a
     * member's tap opens a dialog instead of a screen.
     */
    static Intent click(View view) {
        view.performClick();
        // Runs 20 ms of posted work first, so an activity started from a posted task is also
        // caught.
        AppRun.pump(20);
        return AppRun.nextStarted();
    }

    /**
     * With a null packageName only the browser is registered, so link rows can resolve only to web
     * URLs. Otherwise a package is also installed whose Main activity takes VIEW intents with the
     * given scheme.
     */
    static void browserAndApp(String packageName, String scheme) {
        ShadowPackageManager pm = shadowOf(AppRun.app().getPackageManager());
        ComponentName browser = new ComponentName("test.browser", "test.browser.Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        // addIntentFilterForActivity declares a checked exception; it is rethrown unchecked so
        // that callers need no throws clause.
        try {
            pm.addIntentFilterForActivity(browser, web);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (packageName != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            pm.installPackage(info);
            ComponentName app = new ComponentName(packageName, packageName + ".Main");
            pm.addActivityIfNotPresent(app);
            IntentFilter own = new IntentFilter(Intent.ACTION_VIEW);
            own.addCategory(Intent.CATEGORY_DEFAULT);
            own.addDataScheme(scheme);
            try {
                pm.addIntentFilterForActivity(app, own);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        pref().edit().putString("lang", "fr").putInt("welcome_done", 1).commit();
        SettingsActivity settings = settings();
        assertEquals("System default", settings.themestatus.getText().toString());
        assertEquals("Remove Ads", settings.removeads.getText().toString());
        assertEquals(View.GONE, settings.profileimg.getVisibility());

        Intent language = click(settings.languages);
        assertEquals(LanguageActivity.class.getName(), language.getComponent().getClassName());
        // The "yes" extra is what the language screen is checked against at the next lines: the up
        // arrow is shown and the home item finishes the screen.
        assertEquals("yes", language.getStringExtra("enableBackpress"));
        AppCompatActivity languageScreen = (AppCompatActivity) AppRun.start(language);
        ActionBar bar = languageScreen.getSupportActionBar();
        // DISPLAY_HOME_AS_UP is one bit of the option mask, so it is tested with AND rather than
        // equality.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Languages", settingsTitle(languageScreen));
        assertTrue(((RadioButton) languageScreen.findViewById(R.id.radio8)).isChecked());
        shadowOf(languageScreen).clickMenuItem(android.R.id.home);
        assertTrue(languageScreen.isFinishing());

        assertEquals(UserProfileActivity.class.getName(), click(settings.accountLinearlayout).getComponent().getClassName());
        assertEquals(PurchaseActivity.class.getName(), click(settings.premiumlin).getComponent().getClassName());

        // Share wraps an ACTION_SEND intent in a chooser; the text sent ends with the store link
        // carrying the app's own package id.
        Intent share = click(settings.shareapp);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://play.google.com/store/apps/details?id=com.melvonex.a15minuterecipes"));

        // with the apps present (the store, YouTube, Facebook, Instagram) their own intents are used
        browserAndApp("com.facebook.katana", "fb");
        // This app is registered for plain http, so the http profile link that follows is one that
        // app can open.
        browserAndApp("com.instagram.android", "http");
        assertEquals("market://search?q=pub:standin-console", click(settings.moreapp).getDataString());
        Intent yt = click(settings.yt);
        assertEquals("com.google.android.youtube", yt.getPackage());
        assertEquals("fb://page/000000000000000", click(settings.fb).getDataString());
        assertEquals("http://instagram.com/_u/samplekitchen", click(settings.insta).getDataString());
    }

    /**
     * Reads the title from the view with id R.id.toolbar; this fails with a null pointer if the
     * screen has no such toolbar.
     */
    static String settingsTitle(AppCompatActivity activity) {
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void settingsLinksFallBackToTheWebWithoutTheApps() {
        pref().edit().putString("lang", "en").commit();
        SettingsActivity settings = settings();
        browserAndApp(null, null);
        // With activity checking on, startActivity throws when nothing resolves an intent. Every
        // link row must therefore fall back to an http or https URL that only the registered
        // browser handles.
        shadowOf(AppRun.app()).checkActivities(true);
        assertEquals("https://play.google.com/store/apps/developer?id=standin-console", click(settings.moreapp).getDataString());
        Intent yt = click(settings.yt);
        // A null package means the intent targets no particular app and goes to whatever resolves
        // the web link.
        assertNull(yt.getPackage());
        assertEquals("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", yt.getDataString());
        assertEquals("https://www.facebook.com/samplekitchen", click(settings.fb).getDataString());
        assertEquals("https://www.instagram.com/samplekitchen", click(settings.insta).getDataString());
    }

    @Test
    public void themeDialogStoresTheChoiceAndRestartsHomeInIt() {
        pref().edit().putString("lang", "en").commit();
        SettingsActivity settings = settings();
        assertFalse(StartJobsTest.dark(settings));
        settings.themelin.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking this option stores 2, shows a toast, finishes Settings and starts Home. A
        // Settings opened later reads 2 back and labels it Dark.
        dialog.findViewById(R.id.theme2).performClick();
        assertEquals(2, pref().getInt("theme_selection", 0));
        assertEquals("Theme applied.", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        Intent home = AppRun.nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(StartJobsTest.dark(AppRun.start(home)));

        SettingsActivity again = settings();
        assertTrue(StartJobsTest.dark(again));
        assertEquals("Dark", again.themestatus.getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void notificationsRowUnsubscribesAndSubscribesTheLanguageTopic() throws Exception {
        pref().edit().putString("lang", "en").commit();
        // The private "topics" set is read by reflection and seeded with the language topic, so
        // Settings starts showing ON. The same set object is checked after each tap.
        Field field = FirebaseMessaging.class.getDeclaredField("topics");
        field.setAccessible(true);
        Set<String> topics = (Set<String>) field.get(FirebaseMessaging.getInstance());
        topics.add("recipe_en");
        SettingsActivity settings = settings();
        assertEquals("ON", settings.notificationstatusTextview.getText().toString());

        settings.notificationLinearlayout.performClick();
        // The change completes asynchronously, so the label is polled instead of read right after
        // the tap.
        assertTrue(AppRun.pumpUntil(() -> "OFF".contentEquals(settings.notificationstatusTextview.getText())));
        // The default here is 0, and at the matching check below it is 1, so a missing key fails
        // both assertions; 1 is stored for off and 0 for on.
        assertEquals(1, pref().getInt("notification", 0));
        assertFalse(topics.contains("recipe_en"));
        // The row is clickable again once the change completes, so the second Settings below can
        // toggle it back.
        assertTrue(settings.notificationLinearlayout.isClickable());

        // a new Settings shows the stored choice; its tap subscribes again
        SettingsActivity again = settings();
        assertEquals("OFF", again.notificationstatusTextview.getText().toString());
        again.notificationLinearlayout.performClick();
        assertTrue(AppRun.pumpUntil(() -> "ON".contentEquals(again.notificationstatusTextview.getText())));
        assertEquals(0, pref().getInt("notification", 1));
        assertTrue(topics.contains("recipe_en"));
    }

    @Test
    public void signedInPremiumUserSeesNameAndMembership() {
        pref().edit().putString("lang", "en").putString("displayname", "Jane Cook")
                .putString("photourl", "http://203.0.113.10/~recipes/images/users/jane.jpg").putInt("premiumuser", 1).commit();
        // the store answers unpaid at Home, so premiumuser is set again after Home is up
        Activity home = AppRun.start(new Intent(AppRun.app(), HomeActivity.class));
        pref().edit().putInt("premiumuser", 1).commit();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = (SettingsActivity) AppRun.start(AppRun.nextStarted());
        assertEquals(View.VISIBLE, settings.profileimg.getVisibility());
        assertEquals("Jane Cook", settings.signinTextview.getText().toString());
        assertEquals("Premium Member", settings.removeads.getText().toString());

        settings.premiumlin.performClick();
        // Nothing is started for a premium member; the tap shows the membership dialog, whose
        // button is then tapped through click().
        assertNull(AppRun.nextStarted());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Intent manage = click(dialog.findViewById(R.id.manage_subscription));
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", manage.getDataString());
    }

    @Test
    public void consentChoiceMakesHomeAdRequestsNonPersonalised() {
        pref().edit().putString("lang", "en").commit();
        // Three rounds: round 0 makes no choice, so 0 is stored and no npa is set. Round 1 agrees,
        // storing 1 with still no npa. Round 2 disagrees, storing 2, and every request carries npa
        // "1", overriding the agreement stored in round 1.
        String[] expected = {null, null, "1"}; // before any choice, after agree, after disagree
        int[] stored = {0, 1, 2};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                SettingsActivity settings = settings();
                settings.terms.performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The loop reaches here only with i equal to 1 or 2, so i == 1 picks agree and 2
                // picks disagree.
                dialog.findViewById(i == 1 ? R.id.agreeTextview : R.id.disagreeTextview).performClick();
                assertFalse(dialog.isShowing());
            }
            assertEquals(stored[i], pref().getInt("termsaccept", 0));
            RecordingAdLoader.requests.clear();
            HomeActivity home = StartJobsTest.home();
            StartJobsTest.row(home.homelist, 0);
            // Requires at least one request, so the loop below cannot pass vacuously when Home
            // makes none.
            assertFalse(RecordingAdLoader.requests.isEmpty());
            for (AdRequest request : RecordingAdLoader.requests) {
                android.os.Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
                // A request without AdMob extras counts as having no npa value, which matches the
                // null expected in the first two rounds.
                assertEquals(expected[i], extras == null ? null : extras.getString("npa"));
            }
        }
    }
}
