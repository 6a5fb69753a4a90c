package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search and its suggestions, from Home's toolbar (issue 6, jobs 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /** Home as the app's start brings it up with a stored language; the search action opens the search screen. */
    private static SearchActivity openSearchFromHome() {
        AppRun.app().getSharedPreferences("pref", 0).edit().putString("lang", "en").putInt("welcome_done", 1).commit();
        List<Activity> screens = AppRun.launch();
        HomeActivity home = (HomeActivity) screens.get(screens.size() - 1);
        shadowOf(home).clickMenuItem(R.id.action_search);
        Intent intent = AppRun.nextStarted();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return (SearchActivity) AppRun.start(intent);
    }

    /** Runs the looper and lets the screen draw a frame (layout passes ask for the next pages). */
    private static void settle() {
        AppRun.pump(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        AppRun.pump(50);
    }

    private static List<String> recipeIds(SearchActivity search) {
        List<String> ids = new ArrayList<>();
        for (ItemGridData item : search.getItemGridDataList()) {
            if (!item.getId().equals("top") && !item.getId().equals("-")) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    /** The view holder at the adapter position, scrolled into view. */
    private static RecyclerView.ViewHolder holderAt(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        settle();
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /** Scrolls down until the condition holds, as a user scrolls to see more. */
    private static boolean scrollUntil(RecyclerView recycler, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            recycler.scrollBy(0, 2000);
            AppRun.pump(150);
            settle();
        }
        return condition.getAsBoolean();
    }

    /** Scrolls back to the top and waits for any page in flight, so that scrolling down asks for the next page. */
    private static void backToTop(SearchActivity search, RecyclerView grid) {
        grid.scrollToPosition(0);
        settle();
        assertTrue(AppRun.pumpUntil(() -> !search.getLoading()));
    }

    @Test
    public void searchFromHomeShowsVideosAndRecipesPagesAndOpensThem() {
        SearchActivity search = openSearchFromHome();
        RecyclerView grid = search.getRecyclersearch();
        search.getSearchView().setQuery("quick", true);

        // "quick" is in eight recipes: page 1 holds six, the scroll asks &pageno=2 for the rest.
        assertTrue(AppRun.pumpUntil(() -> !search.getItemVideoDataList().isEmpty() && recipeIds(search).size() >= 6));
        assertTrue(scrollUntil(grid, () -> recipeIds(search).size() == 8));
        DatabaseHandler db = new DatabaseHandler(search);
        assertEquals(1, db.responseCountOfflinestore(search.getUrlString0() + "&pageno=2"));
        assertEquals("quick", db.getSearchqueries("").get(0).getSearch());
        assertEquals(8, new java.util.HashSet<>(recipeIds(search)).size());

        // A free user gets an ad card at position 8.
        assertEquals("-", search.getItemGridDataList().get(8).getId());
        assertTrue(AppRun.texts(holderAt(grid, 8).itemView).contains("Ad"));

        // The header: the video matching "quick", its card opens the preview, "More" the video search.
        RecyclerView.ViewHolder top = holderAt(grid, 0);
        List<String> header = AppRun.texts(top.itemView);
        assertTrue(header.toString(), header.contains("Perfect Scrambled Eggs"));
        RecyclerView videos = top.itemView.findViewById(R.id.videorecommendRecyclerview);
        videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.videocard).performClick();
        Intent preview = AppRun.nextStarted();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=fbo15eggs003", preview.getStringExtra("storyurl"));
        top.itemView.findViewById(R.id.recommendmoreTextview).performClick();
        Intent more = AppRun.nextStarted();
        assertEquals(VideoSearchActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("quick", more.getStringExtra("search"));

        // The first recipe card (most favourites) opens its detail page, after the interstitial if one shows.
        RecyclerView.ViewHolder first = holderAt(grid, 1);
        assertTrue(AppRun.texts(first.itemView).contains("Tomato Egg Scramble"));
        first.itemView.findViewById(R.id.griditemcard).performClick();
        assertTrue(AppRun.pumpUntil(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null));
        Intent detail = AppRun.nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("100102", detail.getStringExtra("id"));

        // Closing the search view (the first tap clears the text, the second closes) ends the screen.
        View close = search.getSearchView().findViewById(search.getResources().getIdentifier("search_close_btn", "id", "android"));
        close.performClick();
        assertFalse(search.isFinishing());
        close.performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void secondQueryPagesFromItsFirstPageEvenAfterFailedPageOfFirst() {
        SearchActivity search = openSearchFromHome();
        RecyclerView grid = search.getRecyclersearch();
        search.getSearchView().setQuery("quick", true);
        assertTrue(AppRun.pumpUntil(() -> recipeIds(search).size() >= 6));
        assertTrue(scrollUntil(grid, () -> recipeIds(search).size() == 8));

        // With the server down, scrolling on asks for a further page and fails; the page is given
        // back, so with the server back, scrolling up and down again asks for it.
        backToTop(search, grid);
        Runnable restore = AppRun.serverDown();
        try {
            assertTrue(scrollUntil(grid, () -> ShadowToast.getTextOfLatestToast() != null));
            assertEquals(search.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        } finally {
            restore.run();
        }
        assertTrue(AppRun.pumpUntil(() -> !search.getLoading()));
        String next = search.getUrlString0() + "&pageno=" + (search.getPageno() + 1);
        backToTop(search, grid);
        assertTrue(scrollUntil(grid, () -> new DatabaseHandler(search).responseCountOfflinestore(next) == 1));

        // A further page of "quick" that fails once "salt" is searched gives no page back to "salt".
        backToTop(search, grid);
        restore = AppRun.serverDown();
        grid.scrollBy(0, 2000);
        assertTrue(search.getLoading());
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        restore.run();

        // "salt" is in seven recipes: six on its first page, the seventh on its own &pageno=2.
        search.getSearchView().setQuery("salt", true);
        assertTrue(AppRun.pumpUntil(() -> recipeIds(search).size() >= 6));
        assertTrue(recipeIds(search).toString(), scrollUntil(grid, () -> recipeIds(search).size() == 7));
        assertEquals(1, new DatabaseHandler(search).responseCountOfflinestore(search.getUrlString0() + "&pageno=2"));
    }

    @Test
    public void searchSendsTheWholeQueryAndAFailedVideoSearchIsNotKept() {
        SearchActivity search = openSearchFromHome();
        AppRun.serverDown(() -> {
            search.getSearchView().setQuery("Pasta & Peas", true);
            assertTrue(AppRun.pumpUntil(() -> search.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast())));
        });

        // Searched again with the server back, the dish name with "&" finds that recipe and the
        // one video naming it, not all of "pasta".
        search.getSearchView().setQuery("Pasta & Peas", true);
        assertTrue(AppRun.pumpUntil(() -> recipeIds(search).equals(List.of("100101")) && search.getItemVideoDataList().size() == 1));
        AppRun.pump(300);
        assertEquals(List.of("100101"), recipeIds(search));
        assertEquals("15 Minute Pasta", search.getItemVideoDataList().get(0).getStorytitle());
    }

    @Test
    public void suggestionsShowFiveNewestOrPrefixMatchesAndATapRunsThatSearch() {
        SearchActivity search = openSearchFromHome();
        DatabaseHandler db = new DatabaseHandler(search);
        for (String query : new String[] {"pasta", "spinach", "pasta peas", "rice", "salt", "pancakes"}) {
            db.addSearch(query);
        }
        RecyclerView suggestions = search.getSuggestionsrecycler();

        search.getSearchView().setQuery("", false);
        settle();
        assertEquals(List.of("pancakes", "salt", "rice", "pasta peas", "spinach"), AppRun.texts(suggestions));
        search.getSearchView().setQuery("p", false);
        settle();
        assertEquals(List.of("pancakes", "pasta", "pasta peas"), AppRun.texts(suggestions));
        search.getSearchView().setQuery("sa", false);
        settle();
        assertEquals(List.of("salt"), AppRun.texts(suggestions));
        search.getSearchView().setQuery("x", false);
        settle();
        assertEquals(List.of(), AppRun.texts(suggestions));

        search.getSearchView().setQuery("pasta ", false);
        settle();
        suggestions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.searchSuggestionTextview).performClick();
        assertEquals("pasta peas", search.getSearchView().getQuery().toString());
        assertEquals(View.GONE, suggestions.getVisibility());
        assertTrue(AppRun.pumpUntil(() -> recipeIds(search).contains("100101")));
        assertEquals(List.of("100101"), recipeIds(search));
        assertEquals(1, db.getSearchCount("pasta peas"));
    }
}
