/*
 * Drives the video screens under Robolectric on a 360x640dp screen and checks what their lists
 * show, which intents their cards and buttons start, and what they store. A test clicks, reads the
 * started intent with startedOf, and then starts that intent itself with AppRun.start to move on,
 * so the clicks and startedOf calls must follow the order in which the app starts screens. Fetched
 * responses are checked in DatabaseHandler's offline store, keyed by the full request URL.
 * AppRun.serverDown runs a block with the server unreachable to show that the stored copies stand
 * in for the network. The "pref" preferences carry lang, region and welcome_done for the screens
 * started.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: videos home, recommended grid, video search, preview and bookmarks, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class VideoJobsTest {
    /**
     * Base URL of the main videos grid. Each page is stored under this URL plus "&page=N", which
     * is what cached() looks up.
     */
    static final String GRID = "https://203.0.113.10/~example/hbrecipesvideos/videosgrid.php?lang=en";
    /**
     * Base URL of the recommended feed. VideoGridActivity pages it the same way, so "&page=1" and
     * "&page=2" are stored separately.
     */
    static final String RECOMMENDED = "https://203.0.113.10/~appuser/recipes/commoncodes/videofeed.php?lang=en&appvideos=recipes";

    @Test
    public void videosHomeShowsCarouselAndPagedGridOpensItsScreensAndShowsCacheOffline() {
        // launchHome stores language, region and welcome_done first, so the launch ends on Home
        // and not on the language or intro screens.
        Activity home = launchHome();
        // The click only starts an intent; startedOf checks that it targets VideosActivity, and
        // AppRun.start then brings that screen up.
        home.findViewById(R.id.videos).performClick();
        Activity videos = AppRun.start(startedOf(VideosActivity.class));
        RecyclerView grid = videos.findViewById(R.id.recyclervideos);
        // carousel row + 4 videos of the first page + the 2 of page=1 (page=2 is empty)
        assertTrue(AppRun.pumpUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 7));
        // the pages are asked as &page=1, then &page=2 on scrolling (each response is stored under its URL)
        assertTrue(AppRun.pumpUntil(() -> cached(GRID + "&page=1")));
        // Checked right after page 1 is stored, this shows that page 2 is not asked for until the
        // grid is scrolled.
        assertFalse(cached(GRID + "&page=2"));
        // 3000px is far past the 7 rows on a 640dp screen, so the grid reaches its end and asks
        // for the next page.
        grid.scrollBy(0, 3000);
        assertTrue(AppRun.pumpUntil(() -> cached(GRID + "&page=2")));

        // scrolled down and back, each card shows the channel image exactly when the video has one
        assertTrue(AppRun.texts(grid).contains("Spicy Chicken Wrap"));
        // The data list is indexed by adapter position, carousel row included, so the helper can
        // pair each attached card with its item.
        assertAvatarsFollowAuthorImage(grid, ((VideosActivity) videos).getItemVideoDataList());
        // Scrolling back rebinds recycled card views, so the avatar check is repeated to catch a
        // visibility left over from another video.
        grid.scrollBy(0, -3000);
        AppRun.pump(200);
        assertAvatarsFollowAuthorImage(grid, ((VideosActivity) videos).getItemVideoDataList());

        // Adapter position 0 is the carousel row, which holds its own nested RecyclerView.
        View carouselRow = grid.findViewHolderForAdapterPosition(0).itemView;
        RecyclerView carousel = carouselRow.findViewById(R.id.videorecommendRecyclerview);
        // 4 is the first page of the recommended feed; the carousel does not page further.
        assertEquals(4, carousel.getAdapter().getItemCount());
        carousel.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.videocard).performClick();
        assertEquals("15 Minute Pasta", startedOf(VideoPreviewActivity.class).getStringExtra("storytitle"));

        // Position 1 is the first grid video after the carousel row, so position 2 is the second
        // video; the extras below are what a card hands to the preview.
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.videocard).performClick();
        Intent card = startedOf(VideoPreviewActivity.class);
        assertEquals("https://www.youtube.com/watch?v=lemonrice02x", card.getStringExtra("storyurl"));
        assertEquals("http://203.0.113.10/~recipes/images/videos/lemonrice02x.jpg", card.getStringExtra("storyimgurl"));
        assertEquals("Kitchen Kate", card.getStringExtra("auther"));
        assertEquals("http://203.0.113.10/~recipes/images/authors/kate.jpg", card.getStringExtra("autherimg"));
        assertEquals("Lemon Rice in 10 Minutes", card.getStringExtra("storytitle"));

        // The carousel's "More" opens the full recommended grid.
        carouselRow.findViewById(R.id.recommendmoreTextview).performClick();
        startedOf(VideoGridActivity.class);
        videos.findViewById(R.id.bookmarktabCarview).performClick();
        startedOf(VideosBookmarkedActivity.class);
        // Home starts HomeActivity and also finishes this screen, as isFinishing shows.
        videos.findViewById(R.id.home).performClick();
        startedOf(HomeActivity.class);
        assertTrue(videos.isFinishing());

        // server down: the cached feed, grid and pages show, with no connection error
        AppRun.serverDown(() -> {
            // A fresh intent is built here because no click has started one.
            Activity again = AppRun.start(new Intent(AppRun.app(), VideosActivity.class));
            RecyclerView cached = again.findViewById(R.id.recyclervideos);
            assertTrue(AppRun.pumpUntil(() -> cached.getAdapter() != null && cached.getAdapter().getItemCount() == 7));
            assertTrue(AppRun.screenTexts(again).contains("Lemon Rice in 10 Minutes"));
            // Robolectric keeps the latest dialog for the whole test, so null means no dialog was
            // shown at any point, offline or not.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        });
    }

    @Test
    public void recommendedGridRetriesAfterConnectionErrorPagesAllRecommendedAndShowsCacheOffline() {
        // The preferences are stored directly because the grid is started without going through
        // the splash.
        AppRun.app().getSharedPreferences("pref", 0).edit().putString("lang", "en").putString("region", "EU").commit();
        AppRun.serverDown(() -> {
            // With the server down and nothing stored yet, the grid has no data and shows the
            // connection-error dialog.
            Activity failed = AppRun.start(new Intent(AppRun.app(), VideoGridActivity.class));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(AppRun.screenTexts(failed).contains(failed.getString(R.string.connection_error)));
            // The positive button finishes the failed screen, and the startedOf below reads the
            // VideoGridActivity it starts again, which is the retry.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.pump(100);
            assertTrue(failed.isFinishing());
        });
        Activity grid = AppRun.start(startedOf(VideoGridActivity.class));
        RecyclerView list = grid.findViewById(R.id.recyclervideos);
        // the 5 recommended videos: 4 on the first page, 1 on page=1
        assertTrue(AppRun.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5));
        List<String> texts = AppRun.texts(list);
        assertTrue(texts.contains("Banana Smoothie Bowl"));
        // This title is in the main grid but not in the recommended feed, so it shows that the
        // grid reads only the recommended URL.
        assertFalse(texts.contains("Spicy Chicken Wrap"));
        // Both pages end up stored, which the offline start below needs in order to rebuild all 5
        // items.
        assertTrue(AppRun.pumpUntil(() -> cached(RECOMMENDED + "&page=1") && cached(RECOMMENDED + "&page=2")));

        AppRun.serverDown(() -> {
            Activity cached = AppRun.start(new Intent(AppRun.app(), VideoGridActivity.class));
            RecyclerView cachedList = cached.findViewById(R.id.recyclervideos);
            assertTrue(AppRun.pumpUntil(() -> cachedList.getAdapter() != null && cachedList.getAdapter().getItemCount() == 5));
            // The dialog dismissed in the first block is still the latest one. isShowing rather
            // than assertNull shows that no new dialog appeared, because a new one would be the
            // latest and showing.
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        });
    }

    @Test
    public void videoSearchShowsYoutubeResultsFromSearchHeaderAndCachesThem() {
        // moreVideos waits until the search header lists this video before tapping its "More", and
        // returns the VideoSearchActivity intent.
        Intent toVideoSearch = moreVideos("pasta", "Easy Tomato Pasta Sauce");
        Activity videos = AppRun.start(toVideoSearch);
        RecyclerView grid = videos.findViewById(R.id.recyclervideos);
        assertTrue(AppRun.pumpUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2));
        List<String> texts = AppRun.texts(grid);
        assertTrue(texts.contains("15 Minute Pasta") && texts.contains("Easy Tomato Pasta Sauce"));
        // A video without the term stays out of the search results.
        assertFalse(texts.contains("Lemon Rice in 10 Minutes"));
        // The search grid has no carousel row, so position 1 is the second result.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.videocard).performClick();
        Intent card = startedOf(VideoPreviewActivity.class);
        assertEquals("https://www.youtube.com/watch?v=pastasauce04", card.getStringExtra("storyurl"));
        // Search results carry YouTube's own thumbnail URL, not the server's image path used by
        // the grid.
        assertEquals("https://i.ytimg.com/vi/pastasauce04/hqdefault.jpg", card.getStringExtra("storyimgurl"));

        AppRun.serverDown(() -> {
            Activity cached = AppRun.start(toVideoSearch);
            RecyclerView cachedGrid = cached.findViewById(R.id.recyclervideos);
            // This is asserted without pumping, so the stored results must already be in the
            // adapter when the offline screen starts.
            assertEquals(2, cachedGrid.getAdapter().getItemCount());
        });
    }

    @Test
    public void videoSearchSendsTheWholeTermAndAFailedRefreshKeepsItsCopy() {
        // The term has an ampersand and a space, which would split or change a query string if
        // sent unencoded; only one video matches the whole term.
        Intent toVideoSearch = moreVideos("Pasta & Peas", "15 Minute Pasta");
        // The one video with the whole term.
        Activity videos = AppRun.start(toVideoSearch);
        RecyclerView grid = videos.findViewById(R.id.recyclervideos);
        assertTrue(AppRun.pumpUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1));
        // Pumping again and recounting shows that no later response widens the results past the
        // one match.
        AppRun.pump(300);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(AppRun.texts(grid).contains("15 Minute Pasta"));

        // A refresh that fails keeps the stored copy for the next visit.
        AppRun.serverDown(() -> {
            Activity offline = AppRun.start(toVideoSearch);
            // The progress bar going away marks that the failed refresh has finished, so anything
            // it overwrote would show in the next step.
            assertTrue(AppRun.pumpUntil(() -> offline.findViewById(R.id.progressBar).getVisibility() == View.GONE));
            AppRun.pump(300);
        });
        // The server is back up, but the count is read without pumping, so it comes from the
        // stored copy that the failed refresh left in place.
        RecyclerView again = AppRun.start(toVideoSearch).findViewById(R.id.recyclervideos);
        assertEquals(1, again.getAdapter().getItemCount());
    }

    @Test
    public void previewFromHomeStoryCuesIdTogglesBookmarkSharesAndListsOriginalsWithSubscribe() {
        Activity home = launchHome();
        RecyclerView stories = home.findViewById(R.id.storieslist);
        // The stories list on Home fills in asynchronously, so the test polls until the card with
        // this title is attached.
        assertTrue(AppRun.pumpUntil(() -> cardWithText(stories, "Lemon Rice in 10 Minutes") != null));
        cardWithText(stories, "Lemon Rice in 10 Minutes").performClick();
        Activity preview = AppRun.start(startedOf(VideoPreviewActivity.class));
        List<String> texts = AppRun.screenTexts(preview);
        assertEquals("lemonrice02x", texts.get(1)); // the player's cued id
        assertTrue(texts.contains("Lemon Rice in 10 Minutes") && texts.contains("Kitchen Kate"));
        // A server video with an author image shows the channel image and hides Subscribe.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.channelimg).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.subscribe).getVisibility());

        // A separate database handle reads the bookmark table the preview writes to.
        DatabaseHandler db = new DatabaseHandler(preview);
        preview.findViewById(R.id.storybookmark).performClick();
        AppRun.pump(100);
        // The bookmark is counted by the bare id taken from the storyurl, not by the full watch
        // URL.
        assertEquals(1, db.getVideoBookmarksCount("lemonrice02x"));
        assertTrue(AppRun.screenTexts(preview).contains(preview.getString(R.string.video_bookmarked)));
        // The "view all" text shown after bookmarking opens the bookmarks screen.
        AppRun.withText(preview.getWindow().getDecorView(), preview.getString(R.string.favviewall)).performClick();
        startedOf(VideosBookmarkedActivity.class);
        preview.findViewById(R.id.storybookmark).performClick();
        AppRun.pump(100);
        // A second click on the same control removes the bookmark, so the count drops back to 0.
        assertEquals(0, db.getVideoBookmarksCount("lemonrice02x"));
        db.close();
        assertTrue(AppRun.screenTexts(preview).contains(preview.getString(R.string.removed_bookmark)));

        preview.findViewById(R.id.storyshare).performClick();
        Intent chooser = AppRun.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // endsWith allows text placed before the link in the shared message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.youtube.com/watch?v=lemonrice02x"));

        RecyclerView originals = preview.findViewById(R.id.recyclervideos);
        // The preview loads its own list of 2 further videos.
        assertTrue(AppRun.pumpUntil(() -> originals.getAdapter() != null && originals.getAdapter().getItemCount() == 2));
        originals.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.videocard).performClick();
        Activity original = AppRun.start(startedOf(VideoPreviewActivity.class));
        assertEquals("fbo15pasta01", AppRun.screenTexts(original).get(1));
        // For these videos the preview shows Subscribe and hides the list of further videos, the
        // opposite of a server video's preview.
        assertEquals(View.VISIBLE, original.findViewById(R.id.subscribe).getVisibility());
        assertEquals(View.GONE, original.findViewById(R.id.recyclervideos).getVisibility());
        original.findViewById(R.id.subscribe).performClick();
        Intent app = AppRun.nextStarted();
        // Subscribe first targets the YouTube app package with the channel URL.
        assertEquals("com.google.android.youtube", app.getPackage());
        assertEquals("https://www.youtube.com/channel/UCexamplechannel0000000", app.getDataString());

        // without the YouTube app, the channel opens on the web
        shadowOf(AppRun.app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getDataString()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(AppRun.app().getPackageManager()).addResolveInfoForIntent(web, browser);
        original.findViewById(R.id.subscribe).performClick();
        Intent fallback = AppRun.nextStarted();
        // The fallback has no package, so any browser may open the same channel URL.
        assertNull(fallback.getPackage());
        assertEquals(app.getDataString(), fallback.getDataString());
    }

    @Test
    public void bookmarksListNewestFirstRefreshOnReturnOpenPreviewByIdAndGoBack() {
        AppRun.app().getSharedPreferences("pref", 0).edit().putString("lang", "en").putString("region", "EU").commit();
        // A controller is used instead of AppRun.start so the test can pause and resume the screen
        // as if the user left it and came back.
        ActivityController<VideosBookmarkedActivity> controller =
                Robolectric.buildActivity(VideosBookmarkedActivity.class, new Intent(AppRun.app(), VideosBookmarkedActivity.class)).setup();
        VideosBookmarkedActivity bookmarks = controller.get();
        RecyclerView list = bookmarks.findViewById(R.id.recyclervideos);
        // With no bookmarks, the list is empty and both tv1 and tv2 are shown.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.tv1).getVisibility());
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.tv2).getVisibility());

        // bookmark two videos in their previews, then come back
        controller.pause();
        bookmarkIn(preview("smoothie0005", "Banana Smoothie Bowl", "Kitchen Kate", "http://203.0.113.10/~recipes/images/authors/kate.jpg"));
        // An empty author image is stored along with the bookmark and later hides the channel
        // image.
        bookmarkIn(preview("pastasauce04", "Easy Tomato Pasta Sauce", "Marco Cooks", ""));
        // Resuming makes the screen reload from the database; it shows nothing new without this.
        controller.resume();
        AppRun.pump(200);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, bookmarks.findViewById(R.id.tv1).getVisibility());
        List<String> texts = AppRun.texts(list);
        // The pasta video was bookmarked last and is listed first, so the list is newest first.
        assertTrue(texts.indexOf("Easy Tomato Pasta Sauce") < texts.indexOf("Banana Smoothie Bowl"));

        // the stored card opens the preview with the bare id, which still cues, shares and un-bookmarks that video
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.videocard).performClick();
        // The pause is needed so that the resume after un-bookmarking runs the reload again.
        controller.pause();
        Activity preview = AppRun.start(startedOf(VideoPreviewActivity.class));
        assertEquals("pastasauce04", AppRun.screenTexts(preview).get(1));
        assertEquals(View.GONE, preview.findViewById(R.id.channelimg).getVisibility());
        preview.findViewById(R.id.storyshare).performClick();
        Intent share = AppRun.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.youtube.com/watch?v=pastasauce04"));
        preview.findViewById(R.id.storybookmark).performClick();
        controller.resume();
        AppRun.pump(200);
        // After the reload, only the other bookmark is left.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Banana Smoothie Bowl", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.storytitleTextview)).getText().toString());

        // The videos tab finishes the bookmarks screen rather than only starting another one.
        bookmarks.findViewById(R.id.videotabCardview).performClick();
        assertTrue(bookmarks.isFinishing());
    }

    // ---- helpers

    static Activity launchHome() {
        // welcome_done set to 1, together with lang and region, lets the launch go past the
        // first-run screens to Home.
        AppRun.app().getSharedPreferences("pref", 0).edit().putString("lang", "en").putString("region", "EU").putInt("welcome_done", 1).commit();
        List<Activity> screens = AppRun.launch();
        // The last activity started is the one on screen.
        Activity home = screens.get(screens.size() - 1);
        assertEquals(HomeActivity.class, home.getClass());
        return home;
    }

    /**
     * Checks only the cards attached at the moment, pairing each with shown.get(adapter position),
     * so the list has to be aligned with adapter positions.
     */
    static void assertAvatarsFollowAuthorImage(RecyclerView grid, List<ItemVideoData> shown) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            int position = grid.getChildAdapterPosition(card);
            // position > 0 skips the carousel row at 0 and any child that is detached or being
            // removed, which reports NO_POSITION (-1).
            if (position > 0) {
                // An empty string means no channel image. For example, a card whose item has an
                // empty author image must have its channel image GONE.
                boolean hasImage = !shown.get(position).getAutherimg().isEmpty();
                // The title is the failure message, so a failing card names its video.
                assertEquals(shown.get(position).getStorytitle(), hasImage ? View.VISIBLE : View.GONE,
                        card.findViewById(R.id.channelimageCardview).getVisibility());
            }
        }
    }

    static boolean cached(String url) {
        DatabaseHandler db = new DatabaseHandler(AppRun.app());
        try {
            // Exactly one stored row is required, so a response stored twice under the same URL
            // also counts as not cached.
            return db.responseCountOfflinestore(url) == 1;
        } finally {
            // The handle is closed in finally, so it is closed even if the count throws.
            db.close();
        }
    }

    /** From Home, searches the query and taps its videos' "More", once the header shows the video; gives the video search intent. */
    static Intent moreVideos(String query, String video) {
        Activity home = launchHome();
        // Taps the search action in Home's menu, which starts SearchActivity.
        shadowOf(home).clickMenuItem(R.id.action_search);
        SearchActivity search = (SearchActivity) AppRun.start(startedOf(SearchActivity.class));
        // true submits the query, as if the user pressed search.
        search.getSearchView().setQuery(query, true);
        RecyclerView results = search.findViewById(R.id.recyclersearch);
        // This waits for both an attached first row and the video's title, since the header can be
        // attached before its videos are loaded.
        assertTrue(AppRun.pumpUntil(() -> results.findViewHolderForAdapterPosition(0) != null
                && AppRun.texts(results).contains(video)));
        // The first result row is the videos header, and its "More" opens the video search.
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recommendmoreTextview).performClick();
        Intent toVideoSearch = startedOf(VideoSearchActivity.class);
        // The search screen gets the query unchanged, including any ampersand or spaces.
        assertEquals(query, toVideoSearch.getStringExtra("search"));
        return toVideoSearch;
    }

    /** The intent the app started last, checked to open the given screen. */
    static Intent startedOf(Class<? extends Activity> screen) {
        Intent intent = AppRun.nextStarted();
        // The intent must name the screen's class as its component; an action-only intent does not
        // pass.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A preview opened the way the video cards open it, with the server's storyurl. */
    static Activity preview(String id, String title, String author, String authorImage) {
        // Same extras as a grid card passes, so the preview derives the id from the watch URL.
        Intent intent = new Intent(AppRun.app(), VideoPreviewActivity.class)
                .putExtra("storyurl", "https://www.youtube.com/watch?v=" + id)
                .putExtra("storyimgurl", "http://203.0.113.10/~recipes/images/videos/" + id + ".jpg")
                .putExtra("auther", author).putExtra("autherimg", authorImage).putExtra("storytitle", title);
        return AppRun.start(intent);
    }

    static void bookmarkIn(Activity preview) {
        preview.findViewById(R.id.storybookmark).performClick();
        // Finishing each preview leaves the bookmarks screen as the one that returns on resume.
        preview.finish();
    }

    /**
     * Only attached children are searched, so null just means not loaded or not on screen yet;
     * callers poll with pumpUntil.
     */
    static View cardWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i).findViewById(R.id.videocard);
            }
        }
        return null;
    }
}
