/*
 * Robolectric tests that walk the recipe screens from Home through the category grid, the recipe
 * detail, favourites, the shopping list, reports, printing and photo upload, and check both what
 * each screen shows and what the app sends to the server. Requests are seen by reading a log file:
 * logMark takes its current line count and logSince returns only lines written after that mark, so
 * each check sees its own traffic. AppRun starts screens from intents and pumps the main looper,
 * and serverDown runs a block while the server gives no answer. The view helpers lay out the decor
 * view, find visible TextViews by trimmed text and click the nearest clickable ancestor, which the
 * tests chain as a user's taps.
 */
package com.melvonex.a15minuterecipes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * All tests share the "pref" preferences, the local database behind DatabaseHandler and the
 * request log, so each test writes the settings it needs, such as lang or premiumuser, before
 * starting the screens that read them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipeJobsTest {
    /**
     * Prefix of the grid request; tests append the category and the lang and region values, e.g.
     * "quick&lang=en&region=", and the app then adds &sort=N and &page=N to it.
     */
    static final String GRID = "https://203.0.113.10/~recipes/recipes/commoncodes/categorygrid.php?category=";

    /** Job 1: Home's category opens its grid; cards, ad cards, endless scroll and the sort dialog. */
    @Test
    public void gridFromHomeShowsCardsPagesAndSorts() {
        // home() stores English and welcome_done, then returns the last launched screen, which
        // must be Home.
        Activity home = home();
        click(withText(home.findViewById(R.id.homelist), "Quick meals"));
        // The category click only records the intent; AppRun.start builds the grid from it, so its
        // url extra can be checked before anything loads.
        Intent gridIntent = AppRun.nextStarted();
        assertEquals(GRID + "quick&lang=en&region=", gridIntent.getStringExtra("url"));
        // The mark is taken before the grid starts, so every request the grid sends falls after
        // it.
        int mark = logMark();
        GridActivity grid = (GridActivity) AppRun.start(gridIntent);
        RecyclerView list = grid.findViewById(R.id.gridlist);
        assertTrue(AppRun.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        layout(grid);
        // Free user: an ad card first, then the newest recipes with cleaned name, calories, duration, favourites.
        assertEquals("-", grid.getItemGridDataList().get(0).getId());
        List<String> texts = AppRun.texts(list);
        assertEquals(List.of("Ad", "Open", "Lemon Rice", "300 Calories", "8 mins", grid.getItemGridDataList().get(1).getFavcount()),
                texts.subList(0, 6));
        // Scrolling near the end asks the next pages and appends them.
        list.scrollBy(0, 5000);
        // The trailing space in each pattern ends the URL in the log line, so "page=2 " cannot
        // match page=20 and the like.
        assertTrue(AppRun.pumpUntil(() -> logSince(mark).stream().anyMatch(l -> l.contains("&sort=0&page=2 "))));
        assertTrue(logSince(mark).stream().anyMatch(l -> l.contains("quick&lang=en&region=&sort=0&page=1 ")));
        // Ten rows after the second page, ad rows included; the tenth keeps the raw &amp; in its
        // data while its card shows the decoded text, checked after the next layout.
        assertEquals(10, grid.getItemGridDataList().size());
        assertEquals("Pasta &amp; Peas", grid.getItemGridDataList().get(9).getRecipename());
        layout(grid);
        assertTrue(AppRun.texts(list).contains("Pasta & Peas"));

        // Sort: "Most favorited" stores sortorder 1 and restarts the grid, which asks &sort=1.
        grid.findViewById(R.id.sortbtn).performClick();
        // The sort choices live in the latest shown dialog; radio2 is the choice that stores
        // sortorder 1.
        Dialog sort = ShadowDialog.getLatestDialog();
        ((RadioButton) sort.findViewById(R.id.radio2)).performClick();
        // The choice is stored before the grid finishes itself and restarts with the same url and
        // with sortable kept as "yes".
        assertEquals(1, AppRun.app().getSharedPreferences("pref", 0).getInt("sortorder", 0));
        assertTrue(grid.isFinishing());
        Intent restart = AppRun.nextStarted();
        assertEquals(gridIntent.getStringExtra("url"), restart.getStringExtra("url"));
        assertEquals("yes", restart.getStringExtra("sortable"));
        GridActivity sorted = (GridActivity) AppRun.start(restart);
        assertTrue(AppRun.pumpUntil(() -> sorted.getItemGridDataList().size() > 1
                && logSince(mark).stream().anyMatch(l -> l.contains("quick&lang=en&region=&sort=1 "))));
        // Starting from Integer.MAX_VALUE lets the first recipe pass; ad rows are skipped and each
        // favcount must not exceed the one before, so 12, 9, 9, 4 passes while 9 then 12 fails.
        int before = Integer.MAX_VALUE;
        for (ItemGridData item : sorted.getItemGridDataList()) {
            if (!item.getId().equals("-")) {
                assertTrue(Integer.parseInt(item.getFavcount()) <= before);
                before = Integer.parseInt(item.getFavcount());
            }
        }
    }

    /**
     * Cache before fetch: with the server down and nothing stored, the grid and the detail show the
     * connection-error dialog whose Retry restarts them with the same extras; once loaded, their
     * pages are stored and show at once while the server is down.
     */
    @Test
    public void storedPagesShowWhileServerIsDownAndRetryRestartsTheSameScreen() {
        // The extras match what a grid receives, with sortable "yes", so the retry can be checked
        // to carry all three.
        Intent gridIntent = new Intent(AppRun.app(), GridActivity.class)
                .putExtra("url", GRID + "breakfast&lang=en&region=EU").putExtra("pageTitle", "Breakfast").putExtra("sortable", "yes");
        String detailUrl = "https://203.0.113.10/~recipes/recipes/commoncodes/searchdetails3.php?id=100104&lang=en";
        Intent detailIntent = new Intent(AppRun.app(), DetailActivity.class).putExtra("url", detailUrl)
                .putExtra("id", "100104").putExtra("lang", "en").putExtra("pageTitle", "Spinach Omelette");
        // Nothing has been stored yet and the server gives no answer, so both screens must end in
        // the connection-error dialog.
        AppRun.serverDown(() -> {
            GridActivity grid = (GridActivity) AppRun.start(gridIntent);
            // Pumping lets the failed request finish and the dialog appear before it is read.
            AppRun.pump(1500);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(AppRun.texts(error.getWindow().getDecorView()).contains(grid.getString(R.string.connection_error)));
            // The positive button is Retry; it starts a new screen of the same class with the
            // first screen's extras.
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.pump(100);
            Intent retry = AppRun.nextStarted();
            assertEquals(GridActivity.class.getName(), retry.getComponent().getClassName());
            assertEquals(gridIntent.getStringExtra("url"), retry.getStringExtra("url"));
            assertEquals("Breakfast", retry.getStringExtra("pageTitle"));
            assertEquals("yes", retry.getStringExtra("sortable"));

            DetailActivity detail = (DetailActivity) AppRun.start(detailIntent);
            AppRun.pump(1500);
            error = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(error.isShowing());
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.pump(100);
            retry = AppRun.nextStarted();
            assertEquals(DetailActivity.class.getName(), retry.getComponent().getClassName());
            assertEquals(detailUrl, retry.getStringExtra("url"));
            assertEquals("100104", retry.getStringExtra("id"));
            assertEquals("Spinach Omelette", retry.getStringExtra("pageTitle"));
        });
        // With the server answering, one full load of the grid and the detail stores their pages;
        // the grid counts as loaded once it holds 4 entries.
        GridActivity grid = (GridActivity) AppRun.start(gridIntent);
        assertTrue(AppRun.pumpUntil(() -> grid.getItemGridDataList().size() == 4));
        DetailActivity detail = (DetailActivity) AppRun.start(detailIntent);
        assertTrue(AppRun.pumpUntil(() -> detail.findViewById(R.id.detailcontentRelativelayout).getVisibility() == View.VISIBLE));
        AppRun.pump(300);
        // Clears the recorded dialogs so the null check below sees only dialogs raised during the
        // second outage.
        ShadowDialog.reset();
        AppRun.serverDown(() -> {
            GridActivity again = (GridActivity) AppRun.start(gridIntent);
            // shown in onCreate, before any answer could arrive
            assertEquals(4, again.getItemGridDataList().size());
            DetailActivity detailAgain = (DetailActivity) AppRun.start(detailIntent);
            assertEquals("Spinach Omelette", ((TextView) detailAgain.findViewById(R.id.recipenameTextview)).getText().toString());
            // After pumping, the failed refresh has neither changed the stored entries nor raised
            // a dialog.
            AppRun.pump(1500);
            assertEquals(4, again.getItemGridDataList().size());
            assertNull(ShadowDialog.getLatestDialog());
        });
    }

    /** Job 2: a card opens the recipe; its fields, enlarged image, nutrition, unit chart, share and tags. */
    @Test
    public void detailFromCardShowsTheRecipeAndItsActions() {
        // Goes from Home to the breakfast grid and taps the card, so the detail gets the same
        // extras a real tap gives it.
        DetailActivity detail = openCard(grid("breakfast"), "Tomato Egg Scramble");
        List<String> texts = AppRun.texts(detail.findViewById(R.id.detailcontentRelativelayout));
        // Each string must equal a whole entry of the shown texts, so a count and its label such
        // as "4\nItems" are matched as one text.
        for (String shown : new String[] {"Tomato Egg Scramble", "10 mins", "280", "1", "4\nItems", "3 eggs", "salt and pepper",
                "2\nSteps", "Fry the tomatoes in the oil.\n\nAdd the beaten eggs and stir gently.", "Jane Doe", "#quick", "#breakfast"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // Exactly two captions start with "Photo by" and a line break.
        assertEquals(2, texts.stream().filter(t -> t.startsWith("Photo by\n")).count());

        detail.findViewById(R.id.recipeImageview).performClick();
        Dialog enlarged = ShadowDialog.getLatestDialog();
        assertTrue(enlarged.isShowing());
        assertTrue(AppRun.showsPhoto(enlarged));

        detail.findViewById(R.id.nutrifactsLinearlayout).performClick();
        Dialog nutrition = ShadowDialog.getLatestDialog();
        // The nutrition dialog is the latest dialog; its rows are read by their view ids.
        assertEquals("18 g", ((TextView) nutrition.findViewById(R.id.titem1)).getText().toString());
        assertEquals("14 g", ((TextView) nutrition.findViewById(R.id.titem8)).getText().toString());

        detail.findViewById(R.id.unitchartLinearlayout).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        detail.findViewById(R.id.sharerecipeLinearlayout).performClick();
        Intent chooser = AppRun.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT; its text starts with the recipe
        // name and three line breaks, and each ingredient is followed by a blank line.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tomato Egg Scramble\n\n\n"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("3 eggs\n\n"));

        // Tags are chips inside tag_group; a tag opens a grid built from the tag request, and that
        // grid hides its sort button.
        click(withText(detail.findViewById(R.id.tag_group), "#quick"));
        Intent tagIntent = AppRun.nextStarted();
        assertEquals("https://203.0.113.10/~recipes/recipes/commoncodes/taggrid.php?category=quick&lang=en", tagIntent.getStringExtra("url"));
        GridActivity tagGrid = (GridActivity) AppRun.start(tagIntent);
        // At least seven entries must arrive; the tag grid may hold more.
        assertTrue(AppRun.pumpUntil(() -> tagGrid.getItemGridDataList().size() >= 7));
        assertEquals(View.GONE, tagGrid.findViewById(R.id.sortbtn).getVisibility());
    }

    /**
     * Job 3 and the premium gate: print in the recipe and in a favourite asks free users to
     * purchase; premium users get a print job made from the recipe's HTML.
     */
    @Test
    @Config(shadows = {PrintRecorder.class})
    public void printAsksFreeUsersToPurchaseAndPrintsForPremiumUsers() {
        // jobs is static and outlives each test, so it is emptied before this test counts jobs.
        PrintRecorder.jobs.clear();
        DetailActivity detail = openCard(grid("breakfast"), "Spinach Omelette");
        // The heart makes the recipe a favourite, so the favourites list can open it as the second
        // free screen.
        detail.findViewById(R.id.favoriteImageview).performClick();
        FavoritesActivity favourites = (FavoritesActivity) AppRun.start(new Intent(AppRun.app(), FavoritesActivity.class));
        layout(favourites);
        click(withText(favourites.findViewById(R.id.favoritelist), "Spinach Omelette"));
        // The favourite may be started after pumped work, so the test waits until an intent has
        // been recorded.
        assertTrue(AppRun.pumpUntil(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null));
        Intent favourite = AppRun.nextStarted();
        Activity favouriteFree = AppRun.start(favourite);
        // With premiumuser still 0, print on both screens shows the purchase toast, starts the
        // purchase screen and records no print job.
        for (Activity free : new Activity[] {detail, favouriteFree}) {
            free.findViewById(R.id.printLinearlayout).performClick();
            assertEquals(free.getString(R.string.purchase_to_use), ShadowToast.getTextOfLatestToast());
            assertEquals(PurchaseActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        }
        assertTrue(PrintRecorder.jobs.isEmpty());

        // The screens are started again after premiumuser becomes 1, so they are built for a
        // premium user.
        AppRun.app().getSharedPreferences("pref", 0).edit().putInt("premiumuser", 1).commit();
        DetailActivity premium = (DetailActivity) AppRun.start(detail.getIntent());
        AppRun.pumpUntil(() -> premium.findViewById(R.id.detailcontentRelativelayout).getVisibility() == View.VISIBLE);
        FavoriteDetailActivity favouritePremium = (FavoriteDetailActivity) AppRun.start(favourite);
        // With the server down and no kept copy of the image, both pages print without it.
        printed(printWithoutImage(premium, premium::getMWebView));
        printed(printWithoutImage(favouritePremium, favouritePremium::getMWebView));
        premium.findViewById(R.id.printLinearlayout).performClick();
        assertTrue(AppRun.pumpUntil(() -> premium.getMWebView() != null));
        printed(premium.getMWebView());
        favouritePremium.findViewById(R.id.printLinearlayout).performClick();
        assertTrue(AppRun.pumpUntil(() -> favouritePremium.getMWebView() != null));
        printed(favouritePremium.getMWebView());
        assertEquals(4, PrintRecorder.jobs.size());
        for (String job : PrintRecorder.jobs) {
            // Job names are "15 Minute Recipes_", a 13-digit number and ".pdf".
            assertTrue(job, job.matches("15 Minute Recipes_\\d{13}\\.pdf"));
        }
    }

    /** Clicks print with the server down and Glide's copies dropped; gives the page loaded for printing. */
    static android.webkit.WebView printWithoutImage(Activity screen, java.util.function.Supplier<android.webkit.WebView> page) {
        // Both Glide caches are emptied so the image could come only from the network, which
        // serverDown then blocks; clearDiskCache runs on its own thread because Glide requires a
        // background thread for it, and join waits for it to finish.
        Glide.get(AppRun.app()).clearMemory();
        Thread clear = new Thread(() -> Glide.get(AppRun.app()).clearDiskCache());
        clear.start();
        try {
            clear.join();
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception, so the helper keeps a plain signature.
            throw new IllegalStateException(e);
        }
        AppRun.serverDown(() -> {
            screen.findViewById(R.id.printLinearlayout).performClick();
            assertTrue(AppRun.pumpUntil(() -> page.get() != null));
        });
        // With no copy of the image at hand, the HTML loaded for printing must hold no img tag.
        assertFalse(shadowOf(page.get()).getLastLoadDataWithBaseURL().data.contains("<img"));
        return page.get();
    }

    /** Checks the recipe page loaded for printing and tells its client the page has loaded, as the WebView does. */
    static void printed(android.webkit.WebView webView) {
        // Reads the HTML last passed to loadDataWithBaseURL and checks it holds the name, an
        // ingredient and a step of Spinach Omelette; onPageFinished is called by hand because the
        // Robolectric WebView does not load pages itself, and calling it is what lets a print job
        // reach PrintRecorder, as the count of four shows.
        ShadowWebView web = shadowOf(webView);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Spinach Omelette") && html.contains("1 handful spinach") && html.contains("Fold when set."));
        web.getWebViewClient().onPageFinished(webView, "about:blank");
    }

    /**
     * Job 4 and the favourite toggle: the heart adds the recipe to the local favourites and tells the
     * server, a second tap removes it; the rate prompt comes on the third add; the favourites list
     * is newest first and opens a favourite offline, whose heart removes it.
     */
    @Test
    public void heartTogglesFavouriteAndFavouritesOpenOffline() {
        // A new ANDROID_ID on each run makes the userid in favoriteadd unique, so the log check
        // cannot match an earlier run's request.
        String phone = "phone" + System.nanoTime();
        android.provider.Settings.Secure.putString(AppRun.app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, phone);
        GridActivity grid = grid("breakfast");
        DetailActivity detail = openCard(grid, "Banana Pancakes");
        DatabaseHandler db = new DatabaseHandler(AppRun.app());
        // Before any add, the favourites screen shows tv1 and tv2 and an adapter with no items.
        FavoritesActivity none = (FavoritesActivity) AppRun.start(new Intent(AppRun.app(), FavoritesActivity.class));
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv1).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv2).getVisibility());
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.favoritelist)).getAdapter().getItemCount());

        // The server's count is read before the add, so the checks below expect one more after the
        // add and the same value after the removal.
        int favBefore = serverFavourites("100105");
        int mark = logMark();
        ImageView heart = detail.findViewById(R.id.favoriteImageview);
        heart.performClick();
        // The local add is immediate; only the server request is awaited through the log.
        assertEquals(1, db.getFavoriteCount(100105));
        assertEquals(R.drawable.favrg, shadowOf(heart.getDrawable()).getCreatedFromResId());
        click(snackbarView(detail, detail.getString(R.string.favviewall)));
        assertEquals(FavoritesActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertTrue(AppRun.pumpUntil(() -> logSince(mark).stream().anyMatch(l -> l.contains("/favoriteadd.php?userid=" + phone + "&recipeid=100105 200"))));
        assertEquals(favBefore + 1, serverFavourites("100105"));

        heart.performClick();
        assertEquals(0, db.getFavoriteCount(100105));
        assertEquals(R.drawable.favr, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertNotNull(snackbarView(detail, detail.getString(R.string.favoriteremoved)));
        assertTrue(AppRun.pumpUntil(() -> logSince(mark).stream().anyMatch(l -> l.contains("/favoriteminus.php?recipeid=100105 200"))));
        assertEquals(favBefore, serverFavourites("100105"));

        // The taps so far were add then remove; these two add and remove again, so only two adds
        // have happened and no rate dialog is shown.
        heart.performClick();
        heart.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // This fifth tap is the third add, which brings the rate dialog and leaves the recipe a
        // favourite with count 1.
        heart.performClick();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.love_using), shadowOf(rate).getTitle().toString());
        assertEquals(1, db.getFavoriteCount(100105));

        // A second favourite makes the order checkable: the later add must be listed first.
        DetailActivity second = openCard(grid, "Spinach Omelette");
        second.findViewById(R.id.favoriteImageview).performClick();

        FavoritesActivity favourites = (FavoritesActivity) AppRun.start(new Intent(AppRun.app(), FavoritesActivity.class));
        RecyclerView favlist = favourites.findViewById(R.id.favoritelist);
        layout(favourites);
        assertEquals(View.GONE, favourites.findViewById(R.id.tv1).getVisibility());
        assertEquals(List.of("Spinach Omelette", "Banana Pancakes"), AppRun.texts(favlist));
        click(withText(favlist, "Banana Pancakes"));
        assertTrue(AppRun.pumpUntil(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null));
        Intent open = AppRun.nextStarted();
        // The favourite opens with the server down, so its content must come from what was stored
        // locally.
        AppRun.serverDown(() -> {
            FavoriteDetailActivity offline = (FavoriteDetailActivity) AppRun.start(open);
            List<String> texts = AppRun.texts(offline.findViewById(R.id.detailcontentRelativelayout));
            assertTrue(texts.toString(), texts.containsAll(List.of("Banana Pancakes", "13 mins", "310", "4\nItems", "2 bananas", "3\nSteps")));
            // The heart on this screen removes the favourite and closes the screen.
            offline.findViewById(R.id.favoriteImageview).performClick();
            assertTrue(offline.isFinishing());
        });
        // Only 100105 is gone; the other favourite, 100104, stays.
        assertEquals(0, db.getFavoriteCount(100105));
        assertEquals(1, db.getFavoriteCount(100104));
    }

    /** Job 5: tapping an ingredient row puts it on the shopping list (tick, snackbar to the list); again removes it. */
    @Test
    public void ingredientRowTogglesTheShoppingList() {
        DetailActivity detail = openCard(grid("breakfast"), "Spinach Omelette");
        DatabaseHandler db = new DatabaseHandler(AppRun.app());
        // The tick image is a sibling of the text, so it is found through the row's parent.
        TextView row = withText(detail.findViewById(R.id.ingredientlist), "1 handful spinach");
        ImageView tick = ((View) row.getParent()).findViewById(R.id.ingredientImageview);
        click(row);
        // Entries are counted by recipe id and ingredient text, so a second tap on the same row
        // must bring the count back to 0.
        assertEquals(1, db.ingredientCount("100104", "1 handful spinach"));
        assertEquals("Spinach Omelette", db.getIngredientTitles().get(0).getRecipename());
        // The row's image switches between tick and add to show whether the ingredient is on the
        // list.
        assertEquals(R.drawable.tick, shadowOf(tick.getDrawable()).getCreatedFromResId());
        assertNotNull(snackbarView(detail, "1 handful spinach " + detail.getString(R.string.itemadded)));
        click(snackbarView(detail, detail.getString(R.string.itemview)));
        assertEquals(ShoppinglistActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());

        click(row);
        assertEquals(0, db.ingredientCount("100104", "1 handful spinach"));
        assertEquals(R.drawable.add, shadowOf(tick.getDrawable()).getCreatedFromResId());
        assertNotNull(snackbarView(detail, detail.getString(R.string.itemremoved)));
    }

    /** Job 6: report a recipe problem (sent to reportbug.php), report a user photo, view a photo enlarged. */
    @Test
    public void reportsAndPhotoPreview() {
        DetailActivity detail = openCard(grid("breakfast"), "Tomato Egg Scramble");
        int mark = logMark();
        detail.findViewById(R.id.reportproblemText).performClick();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) report.findViewById(R.id.feedback)).setText("too salty");
        // The positive button sends; the logged msg holds "Wrong ingredients" ahead of the typed
        // feedback, with spaces encoded as +.
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.pump(100);
        assertEquals("Details reported, we will look in to the issue soon. Thank you.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.pumpUntil(() -> logSince(mark).contains(
                "GET https://203.0.113.10/~recipes/hbrecipes/reportbug.php?id=100102&msg=Wrong+ingredients+too+salty 200")));

        RecyclerView photos = detail.findViewById(R.id.imagelist);
        // getChildAt(0) is the first laid-out photo card; it exists only because openCard laid the
        // screen out.
        View photo = photos.getChildAt(0);
        assertEquals("Photo by\nChef Anna", ((TextView) photo.findViewById(R.id.nameTextview)).getText().toString());
        photo.findViewById(R.id.reportImageview).performClick();
        AlertDialog reportPhoto = ShadowAlertDialog.getLatestAlertDialog();
        reportPhoto.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.pump(100);
        assertEquals(detail.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());

        photo.findViewById(R.id.photocard).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        assertTrue(AppRun.showsPhoto(preview));
    }

    /**
     * Job 7: signed out, the upload asks to sign in; signed in (auth stand-in), it asks the
     * permissions, takes the picked image, uploads it and records it; a failed record says so.
     */
    @Test
    public void uploadDishPhotoNeedsSignInThenUploadsAndRecords() throws IOException {
        // Signing out first makes the first upload tap go to the account screen, whatever an
        // earlier test left signed in.
        FirebaseAuth.getInstance().signOut();
        DetailActivity detail = openCard(grid("breakfast"), "Spinach Omelette");
        detail.findViewById(R.id.uploadimage).performClick();
        assertEquals(detail.getString(R.string.please_sign_in), ShadowToast.getTextOfLatestToast());
        Intent profile = AppRun.nextStarted();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // A nanoTime-based email keeps the account new; signIn falls back to signing in if
        // creating it fails.
        signIn(profile, "uploader" + System.nanoTime() + "@example.com", "Dish Uploader");

        ShadowActivity shadow = shadowOf(detail);
        detail.findViewById(R.id.uploadimage).performClick();
        // The first signed-in tap only asks permissions; CAMERA at index 2 means the request lists
        // at least three.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[2]);
        // Once the three permissions are granted, the next tap starts the image chooser for a
        // result.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        detail.findViewById(R.id.uploadimage).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Intent pickIntent = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());

        // A real PNG in the cache dir is handed back as the picked image's file URI.
        Intent picked = new Intent().setData(Uri.fromFile(pngFile()));
        int mark = logMark();
        // Delivers the pick to the activity as if the chooser had returned RESULT_OK with that
        // data.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertTrue(AppRun.pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(AppRun.screenTexts(detail).contains(detail.getString(R.string.image_up_success)));
        // The upload is recorded through a request carrying the recipe id, a file image URL and
        // the display name with its space encoded as %20.
        assertTrue(AppRun.pumpUntil(() -> logSince(mark).stream().anyMatch(l -> l.startsWith(
                "GET https://203.0.113.10/~recipes/hbrecipesvideos/userrecipeimage2.php?id=100104&imageurl=file")
                && l.contains("username=Dish%20Uploader") && l.endsWith(" 200"))));
        assertEquals(View.GONE, detail.findViewById(R.id.progressBar).getVisibility());

        // The success dialog is dismissed; sending the same result again with the server down must
        // end in the something_went_wrong toast.
        ShadowDialog.getLatestDialog().dismiss();
        AppRun.serverDown(() -> {
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, picked);
            assertTrue(AppRun.pumpUntil(() -> detail.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast())));
        });
    }

    /** The grid parser's last-element rule and the ad rows: every eighth place for free users, none for premium. */
    @Test
    public void gridParserLeavesOutTheLastElementAndPlacesAdsForFreeUsersOnly() {
        // Builds nine recipe objects with ids 1 to 9 followed by an empty object; the parser drops
        // that last element.
        StringBuilder page = new StringBuilder("{\"data\":[");
        for (int i = 1; i <= 9; i++) {
            page.append("{\"id\":\"").append(i).append("\",\"source\":\"s\",\"qsource\":\"n").append(i)
                    .append("\",\"duration\":\"5 mins\",\"calories\":\"1\",\"favcount\":\"0\"},");
        }
        String nine = page.append("{}]}").toString();
        String one = "{\"data\":[{\"id\":\"10\",\"source\":\"s\",\"qsource\":\"n10\",\"duration\":\"5 mins\",\"calories\":\"1\",\"favcount\":\"0\"},{}]}";
        Intent intent = new Intent(AppRun.app(), GridActivity.class).putExtra("url", GRID + "none&lang=en&region=").putExtra("sortable", "no");
        // With the server down, the screens' own fetches add nothing, so only jsonProcess fills
        // their lists.
        AppRun.serverDown(() -> {
            GridActivity free = (GridActivity) AppRun.start(intent);
            free.jsonProcess(nine);
            // A free user gets an ad row at index 0 and again at index 8, after seven recipes:
            // every eighth place counting from 0.
            assertEquals(List.of("-", "1", "2", "3", "4", "5", "6", "7", "-", "8", "9"), ids(free.getItemGridDataList()));
            free.jsonProcess(one);
            // The next page continues the count: rows 0 to 10 are taken, so recipe 10 lands at
            // index 11.
            assertEquals("10", ids(free.getItemGridDataList()).get(11));
            // premiumuser 1 is stored before the second screen starts; its list has no ad rows,
            // and the empty last element is still dropped on both pages.
            AppRun.app().getSharedPreferences("pref", 0).edit().putInt("premiumuser", 1).commit();
            GridActivity premium = (GridActivity) AppRun.start(intent);
            premium.jsonProcess(nine);
            premium.jsonProcess(one);
            assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), ids(premium.getItemGridDataList()));
        });
    }

    // ---- helpers

    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Names passed to PrintManager.print while this shadow is active; being static, it
         * collects jobs from every instance.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            // No PrintJob is made; the code under test receives null.
            return null;
        }
    }

    static Activity home() {
        // English and welcome_done are stored before launch, so the last screen launched is
        // expected to be Home.
        AppRun.app().getSharedPreferences("pref", 0).edit().putString("lang", "en").putInt("welcome_done", 1).commit();
        List<Activity> screens = AppRun.launch();
        Activity home = screens.get(screens.size() - 1);
        assertEquals(HomeActivity.class, home.getClass());
        // Waits for Home's adapter, then lays out so the list's rows exist for text searches.
        assertTrue(AppRun.pumpUntil(() -> ((RecyclerView) home.findViewById(R.id.homelist)).getAdapter() != null));
        layout(home);
        return home;
    }

    static List<String> ids(List<ItemGridData> items) {
        List<String> out = new ArrayList<>();
        for (ItemGridData item : items) {
            out.add(item.getId());
        }
        return out;
    }

    /** The favourite count the server holds for a recipe (the "fav" of its detail). */
    static int serverFavourites(String id) {
        try {
            // Fetches the detail request directly with java.net.URL, outside the app, and reads
            // fav from data[0]; any failure becomes an IllegalStateException, so callers need no
            // checked exception.
            String body = new String(new java.net.URL("https://203.0.113.10/~recipes/recipes/commoncodes/searchdetails3.php?id=" + id + "&lang=en")
                    .openStream().readAllBytes(), StandardCharsets.UTF_8);
            return new org.json.JSONObject(body).getJSONArray("data").getJSONObject(0).getInt("fav");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in through the auth stand-in and lets the account screen (the given intent) store the user. */
    static void signIn(Intent profile, String email, String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Creating the user fails when the email already exists, and then signing in with the same
        // password must succeed; each result is read at once.
        if (!auth.createUserWithEmailAndPassword(email, AccountJobsTest.PASSWORD).isSuccessful()) {
            assertTrue(auth.signInWithEmailAndPassword(email, AccountJobsTest.PASSWORD).isSuccessful());
        }
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        // Starting the account screen is what stores the display name in pref, checked next.
        AppRun.start(profile);
        assertEquals(name, AppRun.app().getSharedPreferences("pref", 0).getString("displayname", ""));
    }

    static File pngFile() throws IOException {
        File file = new File(AppRun.app().getCacheDir(), "picked.png");
        // An 8x8 bitmap filled with one opaque color is enough for a decodable image; PNG is
        // lossless, so the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc3300);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The shown snackbar's view with the text (message or action), after letting it appear. */
    static TextView snackbarView(Activity activity, String text) {
        // The pump lets the snackbar appear and the layout gives it bounds before the search for
        // visible text.
        AppRun.pump(100);
        layout(activity);
        return withText(activity.getWindow().getDecorView(), text);
    }

    static GridActivity grid(String category) {
        Activity home = home();
        RecyclerView homelist = home.findViewById(R.id.homelist);
        // The card is the first homeitemcard with a text that, lower-cased, starts with the
        // category, e.g. "breakfast" matches a text beginning "Breakfast".
        View card = find(homelist, v -> v.getId() == R.id.homeitemcard && AppRun.texts(v).stream().anyMatch(t -> t.toLowerCase().startsWith(category)));
        click(card);
        GridActivity grid = (GridActivity) AppRun.start(AppRun.nextStarted());
        RecyclerView list = grid.findViewById(R.id.gridlist);
        assertTrue(AppRun.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        layout(grid);
        return grid;
    }

    /** Taps the recipe's card in the grid and starts the detail it opens. */
    static DetailActivity openCard(GridActivity grid, String recipe) {
        layout(grid);
        click(withText(grid.findViewById(R.id.gridlist), recipe));
        // The tap may start the detail after pumped work, so the test waits for the intent before
        // starting it.
        assertTrue(AppRun.pumpUntil(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null));
        DetailActivity detail = (DetailActivity) AppRun.start(AppRun.nextStarted());
        assertTrue(AppRun.pumpUntil(() -> detail.findViewById(R.id.detailcontentRelativelayout).getVisibility() == View.VISIBLE));
        // Extra pumping lets work the detail posts after showing its content finish before the
        // layout pass.
        AppRun.pump(300);
        layout(detail);
        return detail;
    }

    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measures the decor view at its current size, or 480x800 while it has none, then lays it
        // out so RecyclerViews create their rows; without this the lists have no children to
        // search or click.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() > 0 ? decor.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight() > 0 ? decor.getHeight() : 800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        AppRun.pump(50);
    }

    /**
     * Depth-first, pre-order search: the root is tested first, then each child in index order,
     * giving the first match or null.
     */
    static View find(View root, Predicate<View> p) {
        if (p.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), p);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static TextView withText(View root, String text) {
        // Only visible TextViews match, and the shown text is trimmed before comparing, so spaces
        // or line breaks at the ends do not matter; a miss fails with all texts found under the
        // root.
        TextView v = (TextView) find(root, x -> x instanceof TextView && x.getVisibility() == View.VISIBLE
                && text.equals(((TextView) x).getText().toString().trim()));
        assertNotNull("no view shows " + text + " in " + AppRun.texts(root), v);
        return v;
    }

    /** Clicks the view or its nearest clickable ancestor, as a finger on it would. */
    static void click(View v) {
        View c = v;
        // Climbs parents until one is clickable or the parent is no longer a View; performClick
        // must report a handled click, or the assertion fails.
        while (!c.isClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        assertTrue(c.performClick());
    }

    static int logMark() {
        return log().size();
    }

    static List<String> logSince(int mark) {
        List<String> all = log();
        // Math.min keeps a mark past the file's current length from throwing and gives an empty
        // list; the copy holds only the lines after the mark.
        return new ArrayList<>(all.subList(Math.min(mark, all.size()), all.size()));
    }

    /** Waits until the app has asked the server for the script over https since the mark. */
    static boolean sentOverHttps(int mark, String script) {
        return AppRun.pumpUntil(() -> logSince(mark).stream().anyMatch(l -> l.startsWith("GET https://203.0.113.10/") && l.contains("/" + script + "?")));
    }

    static List<String> log() {
        try {
            // Reads the whole file on each call, so polling through logSince sees lines written
            // since the last read.
            return Files.readAllLines(Paths.get("target/standin.log"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
