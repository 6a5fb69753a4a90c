/*
 * Robolectric tests follow the app's start-up path: theme choice on the splash screen, language
 * and region, the introduction slides, and Home's feed with its cache and error paths. They also
 * cover the premium check against the billing client and incoming push messages. State is prepared
 * and checked through the "pref" preferences. AppRun launches the activities and records each
 * started intent, and its serverDown call either runs a block with the server unreachable or
 * returns a Runnable that restores it. The static helpers build and inspect screens without
 * relying on per-test state.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs from the app's start: theme choice, language, introduction, Home with its feed, premium check, push. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    static SharedPreferences pref() {
        // MODE_PRIVATE is 0, so this is the same "pref" file that other tests open with a literal
        // 0.
        return AppRun.app().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /** Whether the activity's theme is the dark one (its secondary text colour). */
    static boolean dark(Activity activity) {
        TypedValue value = new TypedValue();
        // When secondarytext resolves to a colour, value.data holds that colour as an int, and
        // only the dark theme uses the grey #B0B0B0.
        activity.getTheme().resolveAttribute(R.attr.secondarytext, value, true);
        return value.data == Color.parseColor("#B0B0B0");
    }

    /** Lays the list out so that its rows exist, and returns the row at position. */
    static View row(RecyclerView list, int position) {
        // Measuring and laying out the list at 1080 by 6000 pixels, exactly, binds every row that
        // fits in that area; a position beyond it would give a null holder and a
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static HomeActivity home() {
        HomeActivity home = (HomeActivity) AppRun.start(new Intent(AppRun.app(), HomeActivity.class));
        // Waits until the home list has an adapter with at least one row, so callers can inspect
        // rows at once.
        assertTrue(AppRun.pumpUntil(() -> home.homelist.getAdapter() != null && home.homelist.getAdapter().getItemCount() > 0));
        return home;
    }

    static int adRows(HomeActivity home) {
        RecyclerView.Adapter<?> adapter = home.homelist.getAdapter();
        int ads = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position whose view type is the ad type adds one to the count.
            ads += adapter.getItemViewType(i) == RecyclerHomeAdapter.VIEW_TYPE_AD ? 1 : 0;
        }
        return ads;
    }

    @Test
    public void splashStoresTheChosenThemeAndTheNextScreenTakesIt() {
        // theme_selection, night mode -> dark?
        Object[][] cases = {{0, false, false}, {1, false, false}, {2, false, true}, {0, true, true}, {1, true, false}};
        for (Object[] c : cases) {
            // setQualifiers switches the configuration to night or not before each launch, which
            // is what theme_selection 0 responds to.
            RuntimeEnvironment.setQualifiers((Boolean) c[1] ? "night" : "notnight");
            pref().edit().putInt("theme_selection", (Integer) c[0]).commit();
            List<Activity> screens = AppRun.launch();
            boolean expectDark = (Boolean) c[2];
            String label = Arrays.toString(c);
            // The splash screen stores the resolved style resource under "theme", which is
            // DarkTheme or AppTheme to match the expected darkness.
            assertEquals(label, expectDark ? R.style.DarkTheme : R.style.AppTheme, pref().getInt("theme", 0));
            // The second screen of the launch chain must be the language screen, and the theme
            // stored by the splash must reach it.
            assertEquals(label, LanguageActivity.class, screens.get(1).getClass());
            assertEquals(label, expectDark, dark(screens.get(1)));
        }
    }

    @Test
    public void languageStoresTheChoiceAndRegionAndOpensTheIntroductionOnFirstRun() {
        List<Activity> screens = AppRun.launch();
        Activity language = screens.get(screens.size() - 1);
        RadioGroup group = language.findViewById(R.id.radioGroup1);
        // The language group offers twelve radio buttons, and radio0 is checked when no language
        // is stored.
        assertEquals(12, group.getChildCount());
        assertEquals(R.id.radio0, group.getCheckedRadioButtonId());
        // no up arrow when not opened from Settings
        assertNull(((androidx.appcompat.app.AppCompatActivity) language).getSupportActionBar());

        ((RadioButton) language.findViewById(R.id.radio20)).performClick();
        language.findViewById(R.id.button1).performClick();
        assertEquals("de", pref().getString("lang", ""));
        assertTrue(language.isFinishing());
        Intent next = AppRun.nextStarted();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppRun.pumpUntil(() -> pref().contains("region")));
        assertEquals("EU", pref().getString("region", ""));
    }

    @Test
    public void languageOpensHomeAfterTheIntroductionAndStoresNAWithoutServer() throws Exception {
        // A stored "ar" preselects radio25, and welcome_done 1 makes confirmation go straight to
        // Home instead of the introduction.
        pref().edit().putString("lang", "ar").putInt("welcome_done", 1).commit();
        AppRun.serverDown(() -> {
            Activity language = AppRun.start(new Intent(AppRun.app(), LanguageActivity.class));
            assertTrue(((RadioButton) language.findViewById(R.id.radio25)).isChecked());
            language.findViewById(R.id.button1).performClick();
            assertEquals("ar", pref().getString("lang", ""));
            assertEquals(HomeActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
            assertTrue(AppRun.pumpUntil(() -> pref().contains("region")));
            // With the server down, the region lookup still finishes and stores "NA".
            assertEquals("NA", pref().getString("region", ""));
        });
    }

    @Test
    public void introductionShowsFiveSlidesAndDoneOrSkipOpenHome() {
        // The first pass pages through with theme_selection 1 and expects light slide colours; the
        // second pass skips with theme_selection 2 and expects dark ones.
        for (boolean skip : new boolean[]{false, true}) {
            pref().edit().putInt("welcome_done", 0).putInt("theme_selection", skip ? 2 : 1).commit();
            Activity intro = AppRun.start(new Intent(AppRun.app(), IntroductionActivity.class));
            View root = decor(intro);
            // the slides were built (a failure would mark the introduction done at once)
            assertEquals(0, pref().getInt("welcome_done", 0));
            TextView title = (TextView) AppRun.withText(root, intro.getString(R.string.onboard0));
            // The slide is the title's parent, and its second child is the image, which must have
            // a drawable.
            ViewGroup slide = (ViewGroup) title.getParent();
            assertEquals(Color.parseColor(skip ? "#1C1C1E" : "#ffffff"), ((ColorDrawable) slide.getBackground()).getColor());
            assertEquals(Color.parseColor(skip ? "#EDEDED" : "#000000"), title.getCurrentTextColor());
            assertNotNull(((ImageView) slide.getChildAt(1)).getDrawable());
            if (skip) {
                AppRun.withText(root, "Skip").performClick();
            } else {
                // The count starts at 1 for the first slide, and each Next adds one until Done
                // appears, which must happen on the fifth slide.
                int slides = 1;
                while (AppRun.withText(root, "Done") == null) {
                    AppRun.withText(root, "Next").performClick();
                    AppRun.pump(50);
                    slides++;
                }
                assertEquals(5, slides);
                assertNotNull(AppRun.withText(root, intro.getString(R.string.onboard4)));
                AppRun.withText(root, "Done").performClick();
            }
            // Done and Skip both store welcome_done 1, finish the introduction and start Home.
            assertEquals(1, pref().getInt("welcome_done", 0));
            assertTrue(intro.isFinishing());
            assertEquals(HomeActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void homeShowsTheFeedAndOpensItsScreens() {
        // With a language and welcome_done stored, the launch chain is expected to end on Home.
        pref().edit().putString("lang", "en").putInt("welcome_done", 1).commit();
        List<Activity> screens = AppRun.launch();
        assertEquals(HomeActivity.class, screens.get(screens.size() - 1).getClass());
        HomeActivity home = (HomeActivity) screens.get(screens.size() - 1);
        assertTrue(AppRun.pumpUntil(() -> home.homelist.getAdapter() != null && home.storieslist.getAdapter() != null));

        // categories, one ad row first for a free user
        assertEquals(RecyclerHomeAdapter.VIEW_TYPE_AD, home.homelist.getAdapter().getItemViewType(0));
        assertEquals(1, adRows(home));
        View category = row(home.homelist, 1);
        assertEquals("Quick meals", ((TextView) category.findViewById(R.id.homeitemtextview)).getText().toString());
        category.findViewById(R.id.homeitemcard).performClick();
        Intent grid = AppRun.nextStarted();
        assertEquals(GridActivity.class.getName(), grid.getComponent().getClassName());
        // The region parameter is empty because no region is stored in this test.
        assertTrue(grid.getStringExtra("url"), grid.getStringExtra("url").endsWith("/commoncodes/categorygrid.php?category=quick&lang=en&region="));
        assertEquals("Quick meals", grid.getStringExtra("pageTitle"));
        assertEquals("yes", grid.getStringExtra("sortable"));

        // recommended recipes
        ItemHomePersonal first = home.getItemHomePersonalList().get(0);
        View recommended = row(home.recommendlist, 0);
        assertEquals(first.getPtitle(), ((TextView) recommended.findViewById(R.id.recipetitle)).getText().toString());
        recommended.findViewById(R.id.reciperecommendLinearlayout).performClick();
        Intent detail = AppRun.nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first.getPid(), detail.getStringExtra("id"));
        assertTrue(detail.getStringExtra("url").contains("searchdetails3.php?id=" + first.getPid()));

        // stories
        View story = row(home.storieslist, 0);
        story.findViewById(R.id.videocard).performClick();
        Intent preview = AppRun.nextStarted();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(home.getItemStoriesList().get(0).getStoryurl(), preview.getStringExtra("storyurl"));

        // toolbar and bottom navigation
        shadowOf(home).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        int[] items = {R.id.favorites, R.id.recipe_finder, R.id.shopping_list, R.id.videos};
        Class<?>[] opened = {FavoritesActivity.class, RecipeStoreActivity.class, ShoppinglistActivity.class, VideosActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Selecting an item programmatically fires the same listener as a tap, so each call
            // starts that item's screen.
            home.bottomNavigationView.setSelectedItemId(items[i]);
            assertEquals(opened[i].getName(), AppRun.nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void homeShowsTheCachedFeedAtOnceAndOffersChangedContent() throws Exception {
        pref().edit().putString("lang", "en").putString("region", "EU").commit();
        // The cached entry is keyed by this feed URL with lang=en and region=EU, matching the
        // preferences written just before.
        String url = "https://203.0.113.10/~recipes/recipes/commoncodes/homefeed.php?lang=en&region=EU";
        new DatabaseHandler(AppRun.app()).addOfflinestore(url,
                "{\"data\":[{\"imgurl\":\"x\",\"titleid\":\"old\",\"title\":\"Old shelf\"},{}],\"recommend\":[{}]}");

        // setup() runs create, start and resume synchronously with no pumping, so the assertions
        // below see only what was shown from the cache.
        HomeActivity home = (HomeActivity) Robolectric.buildActivity(HomeActivity.class).setup().get();
        // before any answer arrives the cached copy is on screen
        assertEquals(View.GONE, home.progressBar.getVisibility());
        assertEquals("Old shelf", home.getItemHomeDataList().get(1).getTitle());
        // The fresh answer differs from the cached copy, so a snackbar offers new_content; its
        // refresh action finishes Home and starts it again.
        assertTrue(AppRun.pumpUntil(() -> AppRun.withText(decor(home), home.getString(R.string.new_content)) != null));
        AppRun.withText(decor(home), home.getString(R.string.refresh)).performClick();
        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());

        // the fresh feed replaced the cache: the next start shows it, even without the server
        AppRun.serverDown(() -> {
            HomeActivity again = (HomeActivity) AppRun.start(new Intent(AppRun.app(), HomeActivity.class));
            AppRun.pump(500);
            assertEquals("Quick meals", again.getItemHomeDataList().get(1).getTitle());
            assertEquals(View.VISIBLE, again.containerLinearlayout.getVisibility());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        });
        // an unchanged feed brings no snackbar
        HomeActivity third = (HomeActivity) AppRun.start(new Intent(AppRun.app(), HomeActivity.class));
        AppRun.pump(1000);
        assertNull(AppRun.withText(decor(third), third.getString(R.string.new_content)));
    }

    @Test
    public void homeWithoutServerOrCacheOffersRetry() throws Exception {
        pref().edit().putString("lang", "en").commit();
        // With neither server nor cache, Home shows connection_error, and Retry finishes it and
        // starts a new Home.
        AppRun.serverDown(() -> {
            HomeActivity home = (HomeActivity) AppRun.start(new Intent(AppRun.app(), HomeActivity.class));
            assertTrue(AppRun.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.pump(50);
            assertTrue(home.isFinishing());
            assertEquals(HomeActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeStoresTheStoresAnswerAndShowsAdRowsOnlyToFreeUsers() throws Exception {
        // premiumuser starts at 1, but with no purchases the check writes 0 and Home shows no ad
        // row.
        pref().edit().putString("lang", "en").putInt("premiumuser", 1).commit();
        HomeActivity home = home();
        assertEquals(0, adRows(home));
        assertEquals(0, pref().getInt("premiumuser", -1));

        // The billing client used in these tests keeps its purchases in a static list, reached by
        // reflection; an entry with purchaseState 1 counts as an active purchase.
        Field field = BillingClient.class.getDeclaredField("purchases");
        field.setAccessible(true);
        List<Purchase> purchases = (List<Purchase>) field.get(null);
        purchases.add(new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"t\"}", ""));
        try {
            home = home();
            // This start still shows an ad row while the check stores premiumuser 1, so the ads
            // follow the value stored before the answer, and only the next start drops them.
            assertEquals(1, adRows(home));
            assertEquals(1, pref().getInt("premiumuser", -1));
            assertEquals(0, adRows(home()));
        } finally {
            // The static list is cleared in finally so the purchase cannot leak into other tests.
            purchases.clear();
        }
    }

    @Test
    public void pushMessagePostsANotificationThatOpensHomeOrLanguage() {
        String[] messages = new String[8];
        for (int i = 0; i < 8; i++) {
            messages[i] = AppRun.app().getString(message(i));
        }
        NotificationManager manager = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With no stored language the text must be one of the eight stock messages and the tap
        // opens the language screen; with "en" the message title becomes the text and the tap
        // opens Home.
        for (String lang : new String[]{"", "en"}) {
            pref().edit().putString("lang", lang).commit();
            FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
            Bundle bundle = new Bundle();
            bundle.putString("gcm.notification.title", lang.isEmpty() ? "Recipes" : "Pasta night");
            service.onMessageReceived(new RemoteMessage(bundle));
            // The notification is looked up by id 0, which this test expects the service to post
            // under.
            Notification notification = shadowOf(manager).getNotification(0);
            assertEquals("15 Minute Recipes", shadowOf(notification).getContentTitle().toString());
            String text = shadowOf(notification).getContentText().toString();
            if (lang.isEmpty()) {
                assertTrue(text, Arrays.asList(messages).contains(text));
            } else {
                assertEquals("Pasta night", text);
            }
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals((lang.isEmpty() ? LanguageActivity.class : HomeActivity.class).getName(), open.getComponent().getClassName());
        }
    }

    static int message(int i) {
        // Maps an index from 0 to 7 to its message string; any other index throws
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.string.message0, R.string.message1, R.string.message2, R.string.message3,
                R.string.message4, R.string.message5, R.string.message6, R.string.message7};
        return ids[i];
    }
}
