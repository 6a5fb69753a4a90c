/*
 * Robolectric tests drive the shopping list, the recipe finder and the bottom navigation by
 * clicks, starting from Home. The helpers share one flow. navigate taps an item, checks the intent
 * AppRun recorded and starts that activity, while settle pumps the main looper so posted work and
 * layouts finish. holderAt scrolls before asking for a view holder. Assertions read both
 * DatabaseHandler rows and on-screen text. Several actions finish the screen and start a fresh
 * one, so the test must take that recorded intent before checking the refreshed list.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shopping list, recipe finder and bottom navigation, from Home (issue 6, jobs 3 to 5). */
@RunWith(RobolectricTestRunner.class)
public class ShoppingFinderJobsTest {

    private static HomeActivity home() {
        // commit() writes synchronously, so the language and welcome flag are stored before the
        // launch chain reads them; with both set, the chain is expected to end on Home, which is
        // why the last screen is cast to HomeActivity.
        AppRun.app().getSharedPreferences("pref", 0).edit().putString("lang", "en").putInt("welcome_done", 1).commit();
        List<Activity> screens = AppRun.launch();
        return (HomeActivity) screens.get(screens.size() - 1);
    }

    /** Taps the bottom navigation item and starts the screen it asks for. */
    private static Activity navigate(Activity from, int item, Class<? extends Activity> expected) {
        // The click only records a start request; the intent is checked against the expected class
        // before AppRun.start creates that activity, so a wrong route fails here rather than as a
        // ClassCastException later.
        from.findViewById(item).performClick();
        Intent intent = AppRun.nextStarted();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return AppRun.start(intent);
    }

    private static void settle() {
        // The second pump picks up work that was posted by callbacks which ran during the 50 ms
        // idle, such as adapter updates that were triggered by delayed tasks.
        AppRun.pump(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        AppRun.pump(50);
    }

    private static RecyclerView.ViewHolder holderAt(RecyclerView recycler, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list scrolls and settles first; callers then dereference the holder directly.
        recycler.scrollToPosition(position);
        settle();
        return recycler.findViewHolderForAdapterPosition(position);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the entry with the title in the popup menu shown last. */
    private static void popupClick(Activity activity, String title) {
        settle();
        // Popup menus are added as separate windows through the WindowManager, not into the
        // activity's view tree, so the newest window view is searched for the menu's ListView.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        ListView menu = find(views.get(views.size() - 1), ListView.class);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Rows are matched by their visible text; performItemClick gets the row view, position
            // and id, as a real tap would deliver them to the menu's listener.
            if (AppRun.texts(menu.getChildAt(i)).contains(title)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        // Reaching this point means no row showed the title, and the message lists every text the
        // menu did show, to make the mismatch readable.
        throw new AssertionError("no " + title + " in " + AppRun.texts(menu));
    }

    /**
     * A depth-first, pre-order search returns the first view of the given type, checking the view
     * itself before its children, and gives null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


    // ---- Shopping list

    private static View ingredientRow(ShoppinglistActivity screen, int card, int row) {
        // The outer list holds one card per recipe id, and each card nests its own ingredient
        // list; the inner holder is looked up without scrolling, so it relies on the card's rows
        // already being laid out.
        View cardView = holderAt(screen.getShoppinglist(), card).itemView;
        RecyclerView ingredients = cardView.findViewById(R.id.ingredientlist);
        return ingredients.findViewHolderForAdapterPosition(row).itemView;
    }

    private static boolean crossedOut(View row) {
        TextView text = row.findViewById(R.id.ingredientTextview);
        // The strike-through paint flag on the ingredient text is the on-screen sign of a
        // purchased item, tested bitwise because other paint flags may also be set.
        return (text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private static void addPersonalItem(ShoppinglistActivity screen, String text) {
        // Each item goes through the floating button's dialog: the text is typed into its field
        // and the positive button confirms, then settle lets the list refresh.
        screen.findViewById(R.id.shoppinglistButtonFloat).performClick();
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.ingredient)).setText(text);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void shoppingListAddsPersonalItemsCrossesOutUndoesAndDeletes() {
        ShoppinglistActivity screen = (ShoppinglistActivity) navigate(home(), R.id.shopping_list, ShoppinglistActivity.class);
        DatabaseHandler db = new DatabaseHandler(screen);
        assertEquals(View.VISIBLE, screen.getTv1().getVisibility());
        assertTrue(AppRun.screenTexts(screen).contains("Your shopping list is empty"));

        // An empty entry must add no database row and must leave the empty-list message visible.
        addPersonalItem(screen, "");
        assertTrue(db.getIngredientTitles().isEmpty());
        assertEquals(View.VISIBLE, screen.getTv1().getVisibility());

        addPersonalItem(screen, "milk");
        addPersonalItem(screen, "bread");
        assertEquals(View.GONE, screen.getTv1().getVisibility());
        // Both personal items land on a single card titled "Personal Shopping List", listed in the
        // order they were added: milk, then bread.
        View card = holderAt(screen.getShoppinglist(), 0).itemView;
        assertEquals(List.of("Personal Shopping List", "milk", "bread"), AppRun.texts(card));

        // A tap crosses "milk" out, in the DB and on screen; a tap on it then offers delete or undo.
        ingredientRow(screen, 0, 0).performClick();
        settle();
        // countCrosstext counts the crossed-out records for an ingredient, so 1 after one tap and
        // 0 after undo show the purchase is stored and then removed.
        assertEquals(1, db.countCrosstext("milk"));
        assertTrue(crossedOut(ingredientRow(screen, 0, 0)));
        assertFalse(crossedOut(ingredientRow(screen, 0, 1)));
        // A tap on a row that is already crossed out no longer toggles it; it opens a dialog whose
        // negative button undoes the purchase and whose positive button deletes the row.
        ingredientRow(screen, 0, 0).performClick();
        assertEquals("Undo purchase", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0, db.countCrosstext("milk"));
        assertFalse(crossedOut(ingredientRow(screen, 0, 0)));
        // Undo only clears the crossed-out mark; both ingredient rows stay stored under list id
        // "1".
        assertEquals(2, db.getIngredients("1").size());

        // The first tap crosses milk out again, so the second tap reaches the delete/undo dialog,
        // and the positive button removes milk.
        ingredientRow(screen, 0, 0).performClick();
        settle();
        ingredientRow(screen, 0, 0).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, db.getIngredients("1").size());
        assertEquals("bread", db.getIngredients("1").get(0).getIngredient());
        // Deleting finishes the screen and requests a new one, which the test starts from the
        // recorded intent to see the list rebuilt without milk.
        assertTrue(screen.isFinishing());
        ShoppinglistActivity again = (ShoppinglistActivity) AppRun.start(AppRun.nextStarted());
        assertEquals(List.of("Personal Shopping List", "bread"), AppRun.texts(holderAt(again.getShoppinglist(), 0).itemView));
    }

    @Test
    public void shoppingListCardsNewestFirstAndMenuViewRoutesByIdSharesAndDeletes() {
        // Only the language is stored here, because ShoppinglistActivity is started directly and
        // does not pass through the launch chain.
        AppRun.app().getSharedPreferences("pref", 0).edit().putString("lang", "en").commit();
        DatabaseHandler db = new DatabaseHandler(AppRun.app());
        // Rows are inserted in the order server recipe "100101", own recipe "12", personal list
        // "1"; the screen shows the cards in reverse, newest first.
        db.addIngredient("100101", "Pasta & Peas", "200 g pasta");
        db.addIngredient("100101", "Pasta & Peas", "1 cup peas");
        db.addIngredient("12", "My Soup", "2 carrots");
        db.addIngredient("1", "Personal Shopping List", "milk");
        ShoppinglistActivity screen = (ShoppinglistActivity) AppRun.start(new Intent(AppRun.app(), ShoppinglistActivity.class));
        RecyclerView cards = screen.getShoppinglist();
        List<String> titles = new ArrayList<>();
        // Each of the three cards is scrolled into view before its title is read, because an
        // off-screen holder would be null.
        for (int i = 0; i < 3; i++) {
            titles.add(((TextView) holderAt(cards, i).itemView.findViewById(R.id.recipetitle)).getText().toString());
        }
        assertEquals(List.of("Personal Shopping List", "My Soup", "Pasta & Peas"), titles);

        // View: the personal list opens nothing, an own recipe its page from "home", a server recipe its detail.
        holderAt(cards, 0).itemView.findViewById(R.id.popupmenu).performClick();
        popupClick(screen, "View");
        // View on the personal list card requests no activity, so nextStarted returns null.
        assertNull(AppRun.nextStarted());
        holderAt(cards, 1).itemView.findViewById(R.id.popupmenu).performClick();
        popupClick(screen, "View");
        Intent own = AppRun.nextStarted();
        assertEquals(MyRecipeDetailActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("12", own.getStringExtra("id"));
        assertEquals("home", own.getStringExtra("frompage"));
        // The own recipe's page is addressed by its id alone, and unlike the server recipe below,
        // no language parameter is added.
        assertTrue(own.getStringExtra("url").endsWith("/commoncodes/myrecipedetail2.php?id=12"));
        holderAt(cards, 2).itemView.findViewById(R.id.popupmenu).performClick();
        popupClick(screen, "View");
        Intent server = AppRun.nextStarted();
        assertEquals(DetailActivity.class.getName(), server.getComponent().getClassName());
        assertEquals("100101", server.getStringExtra("id"));
        // The server recipe's detail URL carries lang=en, taken from the stored language.
        assertTrue(server.getStringExtra("url").endsWith("/commoncodes/searchdetails3.php?id=100101&lang=en"));

        // Share: a chooser over the card's title and ingredients.
        holderAt(cards, 2).itemView.findViewById(R.id.popupmenu).performClick();
        popupClick(screen, "Share");
        Intent chooser = AppRun.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, an underscore rule and a blank line, then each ingredient
        // followed by a blank line; only the start is asserted, so text after the ingredients is
        // not fixed by the test.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Pasta & Peas\n_________\n\n200 g pasta\n\n1 cup peas\n\n"));

        // Delete: the card's rows leave the DB, the screen comes back without it.
        holderAt(cards, 1).itemView.findViewById(R.id.popupmenu).performClick();
        popupClick(screen, "Delete");
        // Delete removes only the rows of the chosen card's id; the two "100101" rows stay.
        assertTrue(db.getIngredients("12").isEmpty());
        assertEquals(2, db.getIngredients("100101").size());
        assertTrue(screen.isFinishing());
        ShoppinglistActivity again = (ShoppinglistActivity) AppRun.start(AppRun.nextStarted());
        // With the "12" card gone, the restarted screen shows two cards: the personal list and
        // Pasta & Peas.
        assertEquals(2, again.getShoppinglist().getAdapter().getItemCount());
    }

    // ---- Recipe finder: positions 0, 3, 6, 9, 12 are the section titles (two items each).

    private static void pick(RecipeStoreActivity finder, int position) {
        // The click has to hit the inner itemcard view, since that child, not the row itself,
        // carries the tap handler the tests exercise.
        holderAt(finder.getList(), position).itemView.findViewById(R.id.itemcard).performClick();
        settle();
    }

    private static List<String> chosen(RecipeStoreActivity finder) {
        List<String> ings = new ArrayList<>();
        // The chosen list holds lower-case ingredient keys such as "tomato", while the rows show
        // capitalised names.
        for (ItemKitchenStoreData item : finder.getChoosenitemKitchenStoreDataList()) {
            ings.add(item.getIng());
        }
        return ings;
    }

    @Test
    public void recipeFinderShowsSectionsAndOpensTheGridOfPickedIngredients() {
        RecipeStoreActivity finder = (RecipeStoreActivity) navigate(home(), R.id.recipe_finder, RecipeStoreActivity.class);
        // The finder's adapter is set only after its data has loaded, so the test waits for it
        // before reading any row.
        assertTrue(AppRun.pumpUntil(() -> finder.getList().getAdapter() != null));
        List<String> titles = new ArrayList<>();
        // Each section takes three positions, a title and two items, so titles sit at 0, 3, 6, 9
        // and 12, and position 1 is the first vegetable.
        for (int position : new int[] {0, 3, 6, 9, 12}) {
            titles.addAll(AppRun.texts(holderAt(finder.getList(), position).itemView));
        }
        assertEquals(List.of("Vegetables", "Fruits", "Meat and Seafood", "Other", "Preferences"), titles);
        assertEquals(List.of("Tomato"), AppRun.texts(holderAt(finder.getList(), 1).itemView));

        // Positions 1 and 4 are the first items of Vegetables and Fruits, Tomato and Lemon;
        // picking any item shows the bottom strip.
        pick(finder, 1);
        pick(finder, 4);
        assertEquals(View.VISIBLE, finder.getBottomReyclerviewholder().getVisibility());
        assertEquals(List.of("Tomato", "Lemon"), AppRun.texts(finder.getBottomlist()));
        finder.getFind_recipe().performClick();
        Intent grid = AppRun.nextStarted();
        assertEquals(GridActivity.class.getName(), grid.getComponent().getClassName());
        // The picked keys are joined with a trailing "|" after each, so tomato and lemon become
        // obj=tomato|lemon|.
        assertTrue(grid.getStringExtra("url").contains("/commoncodes/fridgeprocess2.php?obj=tomato|lemon|&lang=en"));
        GridActivity recipes = (GridActivity) AppRun.start(grid);
        // Tomato or lemon: Pasta & Peas, Tomato Egg Scramble, Lemon Chicken Rice, Garlic Tomato Pasta, Lemon Rice, the smoothie.
        List<String> ids = new ArrayList<>();
        // The grid's items arrive asynchronously, so the test waits until the list is non-empty.
        assertTrue(AppRun.pumpUntil(() -> !recipes.getItemGridDataList().isEmpty()));
        for (ItemGridData item : recipes.getItemGridDataList()) {
            ids.add(item.getId());
        }
        assertTrue(ids.toString(), ids.containsAll(List.of("100101", "100102", "100103", "100107", "100108", "100109")));
        // Entries with id "-" are left out of the count, so exactly the six ids listed above must
        // be present among the real recipes.
        assertEquals(ids.toString(), 6, ids.stream().filter(id -> !id.equals("-")).count());
        assertTrue(AppRun.screenTexts(recipes).contains("Tomato Egg Scramble"));

        // A long press opens the grid for that one ingredient.
        holderAt(finder.getList(), 2).itemView.findViewById(R.id.itemcard).performLongClick();
        Intent one = AppRun.nextStarted();
        assertEquals(GridActivity.class.getName(), one.getComponent().getClassName());
        assertTrue(one.getStringExtra("url").contains("/commoncodes/fridgeprocess2.php?obj=spinach|&lang=en"));
        assertEquals(List.of("tomato", "lemon"), chosen(finder));
    }

    @Test
    public void recipeFinderRefusesRepeatsAndASixthTapRemovesAndServerDownShowsError() {
        // serverDown returns a Runnable that restores the server, and the finally block runs it so
        // the rest of this test sees a reachable server even if an assertion fails.
        Runnable restore = AppRun.serverDown();
        try {
            RecipeStoreActivity down = (RecipeStoreActivity) AppRun.start(new Intent(AppRun.app(), RecipeStoreActivity.class));
            // The error dialog appears only after the failed request completes, so the test waits
            // for it to be showing.
            assertTrue(AppRun.pumpUntil(() -> dialog() != null && dialog().isShowing()));
            assertTrue(AppRun.screenTexts(down).contains(down.getString(R.string.connection_error)));
            assertEquals("Retry", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        } finally {
            restore.run();
        }

        RecipeStoreActivity finder = (RecipeStoreActivity) AppRun.start(new Intent(AppRun.app(), RecipeStoreActivity.class));
        assertTrue(AppRun.pumpUntil(() -> finder.getList().getAdapter() != null));
        pick(finder, 1);
        // A second pick of the same item brings the already_added toast and adds no duplicate.
        pick(finder, 1);
        assertEquals(finder.getString(R.string.already_added), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("tomato"), chosen(finder));
        // Positions 2, 4, 5 and 7 add spinach, lemon, banana and chicken, making five picks in
        // all.
        for (int position : new int[] {2, 4, 5, 7}) {
            pick(finder, position);
        }
        // Toasts are cleared so that the next assertion sees only the toast from the sixth pick.
        ShadowToast.reset();
        // Position 8 (egg) is refused at five picks, and the list stays unchanged.
        pick(finder, 8);
        assertEquals(finder.getString(R.string.cannot_add_more), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("tomato", "spinach", "lemon", "banana", "chicken"), chosen(finder));

        // A tap on a chosen one removes it; then a new one fits again; with none left the strip hides.
        holderAt(finder.getBottomlist(), 1).itemView.findViewById(R.id.itemcard).performClick();
        settle();
        assertEquals(List.of("tomato", "lemon", "banana", "chicken"), chosen(finder));
        pick(finder, 8);
        assertEquals(List.of("tomato", "lemon", "banana", "chicken", "egg"), chosen(finder));
        // Each removal shifts the strip left, so tapping position 0 five times removes every pick
        // in turn.
        for (int i = 0; i < 5; i++) {
            holderAt(finder.getBottomlist(), 0).itemView.findViewById(R.id.itemcard).performClick();
            settle();
        }
        assertTrue(chosen(finder).isEmpty());
        assertEquals(View.GONE, finder.getBottomReyclerviewholder().getVisibility());
        assertEquals(View.GONE, finder.getFind_recipe().getVisibility());
    }

    // ---- Bottom navigation

    private static int checked(Activity screen) {
        // The selected item of nav_view shows which screen the navigation marks as current.
        return ((BottomNavigationView) screen.findViewById(R.id.nav_view)).getSelectedItemId();
    }

    @Test
    public void bottomNavigationOpensEachScreenKeepsCurrentCheckedAndBringsHomeBack() {
        HomeActivity home = home();
        int[] items = {R.id.favorites, R.id.recipe_finder, R.id.shopping_list, R.id.videos};
        List<Class<? extends Activity>> screens = List.of(FavoritesActivity.class, RecipeStoreActivity.class,
                ShoppinglistActivity.class, VideosActivity.class);
        for (int i = 0; i < items.length; i++) {
            Activity screen = navigate(home, items[i], screens.get(i));
            assertEquals(items[i], checked(screen));
            // Another item opens its screen; coming back, this screen's item is checked again.
            int other = (i + 1) % items.length;
            navigate(screen, items[other], screens.get(other));
            // Pausing and resuming the screen stands in for coming back to it; its own item must
            // be selected again after resume.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
            assertEquals(items[i], checked(screen));
            // Home comes back to the front and this screen closes.
            screen.findViewById(R.id.home).performClick();
            Intent back = AppRun.nextStarted();
            assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            assertTrue(screen.isFinishing());
            // Once resumed, Home must show its own item as checked, even though the other screens
            // changed the selection.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
            assertEquals(R.id.home, checked(home));
        }
    }
}
