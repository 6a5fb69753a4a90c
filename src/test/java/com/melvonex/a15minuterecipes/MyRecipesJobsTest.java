/*
 * Robolectric tests for the signed-in user's own screens reached from the account screen: the
 * my-recipes grid, the add/edit recipe form, my recipe detail and my recipe photos. Each step
 * clicks a view, takes the intent the app starts via startedAfter and starts it with AppRun.start,
 * then pumps until a progress bar hides or content shows. Results are checked three ways: on
 * screen, in the request log through logMark and sentOverHttps, and by reading the server directly
 * with get. The Before and After hooks keep auth state from leaking between tests. Each
 * server-down step restores the server in a finally block, so later steps see it running.
 */
package com.melvonex.a15minuterecipes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.melvonex.a15minuterecipes.AccountJobsTest.get;
import static com.melvonex.a15minuterecipes.AccountJobsTest.shown;
import static com.melvonex.a15minuterecipes.AccountJobsTest.signedIn;
import static com.melvonex.a15minuterecipes.AccountJobsTest.toastAfter;
import static com.melvonex.a15minuterecipes.AccountJobsTest.uniqueEmail;
import static com.melvonex.a15minuterecipes.RecipeJobsTest.logMark;
import static com.melvonex.a15minuterecipes.RecipeJobsTest.sentOverHttps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My recipes, the recipe form, my recipe detail and my recipe images, from Settings → account. */
@RunWith(RobolectricTestRunner.class)
public class MyRecipesJobsTest {
    /**
     * Base path for the direct server reads in these tests. Endpoint names and query strings are
     * appended to it.
     */
    static final String SERVER = "https://203.0.113.10/~cookbook/hbrecipes/commoncodes/";

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut(); // the auth stand-in outlives each test's app
    }

    @After
    public void leaveNoSignedInAccount() {
        // Deletes whichever account a test left signed in, so the next test does not start with
        // it. When nobody is signed in there is nothing to delete.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            user.delete();
        }
    }

    /** The rows of a RecyclerView after a layout pass. */
    static List<View> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Measures and lays out at an exact 1080 by 6000 pixels, so the RecyclerView creates child
        // views for its rows. Only laid-out children are returned, so rows beyond that height
        // would be missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i));
        }
        return out;
    }

    /**
     * Returns the first laid-out row whose texts include text, and fails with all the screen's
     * texts if none does.
     */
    static View row(Activity activity, int listId, String text) {
        for (View row : rows(activity, listId)) {
            if (AppRun.texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppRun.screenTexts(activity));
    }

    /** The intent the app starts after the click (interstitials close on their own). */
    static Intent startedAfter(Runnable click) {
        click.run();
        // A one-element array lets the lambda store the intent, since a lambda cannot assign a
        // local variable. The assignment sits inside the condition so the last polled value is
        // kept.
        Intent[] started = new Intent[1];
        // The boolean from pumpUntil is ignored, and the assertNotNull below reports the failure
        // instead.
        AppRun.pumpUntil(() -> (started[0] = AppRun.nextStarted()) != null);
        assertNotNull("nothing started", started[0]);
        return started[0];
    }

    /** Waits for the screen's connection-error dialog and returns the intent its Retry starts. */
    static Intent retryAfterConnectionError(Activity down) {
        // Waits until the latest alert dialog's message equals the connection_error string.
        // String.valueOf turns the CharSequence, or a null message, into a comparable String.
        AppRun.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && down.getString(R.string.connection_error).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return startedAfter(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    static Activity open(Activity profile, int tile) {
        // Clicks the account tile, starts the screen it opens, then waits until its progress bar
        // is hidden, so the loaded content is present on return.
        Activity screen = AppRun.start(startedAfter(() -> profile.findViewById(tile).performClick()));
        assertTrue(AppRun.pumpUntil(() -> !shown(screen, R.id.progressBar)));
        return screen;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The eight nutrition field ids in order. The order must match the server's "<br>"-joined
     * nutrition string and the values list in the form test.
     */
    static final int[] NUTRITION = {R.id.titem1, R.id.titem2, R.id.titem3, R.id.titem4, R.id.titem5, R.id.titem6, R.id.titem7, R.id.titem8};

    /**
     * Reads the dialog's eight values in NUTRITION order, as shown text, with empty fields as
     * empty strings.
     */
    static List<String> nutrition(Dialog dialog) {
        List<String> values = new ArrayList<>();
        for (int id : NUTRITION) {
            values.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        return values;
    }

    @Test
    public void myRecipesGridListsTheUsersRecipesCardOpensDetailFabOpensForm() {
        // A fresh unique account has no recipes, so the grid shows tv1 and tv2 and lays out no
        // rows.
        Activity profile = signedIn("nia", uniqueEmail("nia"));
        Activity empty = open(profile, R.id.uploadrecipe);
        assertTrue(shown(empty, R.id.tv1));
        assertTrue(shown(empty, R.id.tv2));
        assertEquals(0, rows(empty, R.id.myrecipeslist).size());
        Intent form = startedAfter(() -> empty.findViewById(R.id.buttonFloat).performClick());
        assertEquals(AddMyRecipeActivity.class.getName(), form.getComponent().getClassName());

        // Signs out, then in as an account whose recipes already exist on the server, so the grid
        // has cards.
        profile.findViewById(R.id.sign_out_button).performClick();
        AppRun.pumpUntil(() -> shown(profile, R.id.emailSignin));
        AccountJobsTest.signUpAndIn(profile, "Test User", "tester@example.com");
        Activity grid = open(profile, R.id.uploadrecipe);
        assertFalse(shown(grid, R.id.tv1));
        View soup = row(grid, R.id.myrecipeslist, "Grandma's Tomato Soup");
        row(grid, R.id.myrecipeslist, "Quick Toast");
        // The card's intent carries the recipe id, its name as the page title, and a detail URL
        // ending in that id.
        Intent detail = startedAfter(soup::performClick);
        assertEquals(MyRecipeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("id"));
        assertEquals("Grandma's Tomato Soup", detail.getStringExtra("pageTitle"));
        assertTrue(detail.getStringExtra("url").endsWith("/myrecipedetail2.php?id=2"));
    }

    @Test
    public void addRecipeNeedsEveryFieldUploadsImageStoresNutritionAndEditUpdatesIt() throws Exception {
        Activity profile = signedIn("cole", uniqueEmail("cole"));
        Activity grid = open(profile, R.id.uploadrecipe);
        Activity form = AppRun.start(startedAfter(() -> grid.findViewById(R.id.buttonFloat).performClick()));

        // Every field but the directions: fill_fields, nothing sent
        type(form, R.id.erecipename, "Lemon Rice");
        type(form, R.id.eservings, "2");
        type(form, R.id.eduration, "15 min");
        type(form, R.id.eingredients, "1 cup rice\n1 lemon");
        type(form, R.id.englishtags, "quick");
        type(form, R.id.calories, "250");
        assertEquals(form.getString(R.string.fill_fields), toastAfter(() -> form.findViewById(R.id.create).performClick()));
        // For each of the four fields in turn: fill the directions, blank only that field, expect
        // the refusal, then restore both. Each field is thus shown to be required on its own.
        for (int id : new int[]{R.id.erecipename, R.id.eservings, R.id.eduration, R.id.eingredients}) {
            String kept = text(form, id);
            type(form, R.id.edirections, "Cook the rice.");
            type(form, id, "");
            assertEquals(form.getString(R.string.fill_fields), toastAfter(() -> form.findViewById(R.id.create).performClick()));
            type(form, id, kept);
            type(form, R.id.edirections, "");
        }
        // No refusal above started any activity.
        assertEquals(null, AppRun.nextStarted());

        // Image: asks permission first, then takes the picked image and uploads it
        form.findViewById(R.id.btnimg).performClick();
        // The first click only asks for storage permission, which Robolectric records as an
        // ACTION_REQUEST_PERMISSIONS start.
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, AppRun.nextStarted().getAction());
        // After the grant, the same button starts a chooser whose wrapped intent is ACTION_PICK.
        shadowOf(AppRun.app()).grantPermissions(asked.requestedPermissions);
        form.findViewById(R.id.btnimg).performClick();
        Intent chooser = AppRun.nextStarted();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Writes a real 40×30 PNG in the cache dir, so the form has an actual image to read from
        // the returned Uri.
        File picked = new File(AppRun.app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the pick result for the chooser intent, as if the user had chosen the file.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppRun.pumpUntil(() -> shown(form, R.id.recipeimg));
        String imageurl = ((AddMyRecipeActivity) form).getImageurl();
        // The picked image is copied to a non-empty local file under recipeimages/, and its file:
        // URI becomes the image URL. The eurl field stays hidden.
        assertTrue(imageurl, imageurl.startsWith("file:") && imageurl.contains("recipeimages/"));
        assertTrue(new File(Uri.parse(imageurl).getPath()).length() > 0);
        assertFalse(shown(form, R.id.eurl));

        // Nutrition: the eight values are kept for the recipe
        form.findViewById(R.id.nutrifacts).performClick();
        Dialog facts = ShadowDialog.getLatestDialog();
        // Two of the values are left empty. The server later stores them as "-" (see the last
        // check in this test).
        List<String> values = Arrays.asList("7 g", "1 g", "", "300 mg", "40 g", "2 g", "", "5 g");
        for (int i = 0; i < 8; i++) {
            ((EditText) facts.findViewById(NUTRITION[i])).setText(values.get(i));
        }
        // Dismissing the dialog keeps the typed values, and the short pump lets the dismiss
        // handling run.
        facts.dismiss();
        AppRun.pump(100);

        // Create: recipe_added, back to the grid, where it shows
        type(form, R.id.edirections, "Cook the rice.\nAdd the lemon.");
        // The same mark also serves the later updaterecipe.php check, because sentOverHttps looks
        // at every request since it.
        int mark = logMark();
        String toast = toastAfter(() -> form.findViewById(R.id.create).performClick());
        assertEquals(form.getString(R.string.recipe_added), toast);
        assertTrue(sentOverHttps(mark, "addrecipe.php"));
        // Creating finishes the form and starts the grid again, where the new card must appear.
        assertTrue(form.isFinishing());
        Activity grid2 = AppRun.start(AppRun.nextStarted());
        AppRun.pumpUntil(() -> !shown(grid2, R.id.progressBar));
        View card = row(grid2, R.id.myrecipeslist, "Lemon Rice");

        // Edit: the form is filled from the server, saving sends the update
        Activity detail = AppRun.start(startedAfter(card::performClick));
        // The recipe id is assigned by the server and read back from the detail intent.
        String id = detail.getIntent().getStringExtra("id");
        // The wait for the detail content runs inside the click runnable, so the edit button is
        // clicked only once the content is shown.
        Intent editIntent = startedAfter(() -> {
            AppRun.pumpUntil(() -> shown(detail, R.id.detailcontentRelativelayout));
            detail.findViewById(R.id.recipeedit).performClick();
        });
        assertEquals(id, editIntent.getStringExtra("id"));
        Activity edit = AppRun.start(editIntent);
        // The edit form loads its fields from the server asynchronously, so the test waits until
        // the name is filled in.
        assertTrue(AppRun.pumpUntil(() -> text(edit, R.id.erecipename).equals("Lemon Rice")));
        assertEquals("2", text(edit, R.id.eservings));
        assertEquals("15 min", text(edit, R.id.eduration));
        assertEquals("1 cup rice\n1 lemon", text(edit, R.id.eingredients));
        assertEquals("Cook the rice.\nAdd the lemon.", text(edit, R.id.edirections));
        assertEquals("quick", text(edit, R.id.englishtags));
        assertEquals("250", text(edit, R.id.calories));
        assertTrue(shown(edit, R.id.recipeimg));
        assertEquals(imageurl, ((AddMyRecipeActivity) edit).getImageurl());
        edit.findViewById(R.id.nutrifacts).performClick();
        // The dialog shows the values exactly as typed, with the blanks stored as "-" shown as
        // empty again.
        assertEquals(values, nutrition(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        type(edit, R.id.erecipename, "Lemon Rice Deluxe");
        type(edit, R.id.eservings, "3");
        // Saving an edit shows the same recipe_added toast as creating.
        assertEquals(edit.getString(R.string.recipe_added), toastAfter(() -> edit.findViewById(R.id.create).performClick()));
        assertTrue(sentOverHttps(mark, "updaterecipe.php"));
        Activity grid3 = AppRun.start(AppRun.nextStarted());
        AppRun.pumpUntil(() -> !shown(grid3, R.id.progressBar));
        row(grid3, R.id.myrecipeslist, "Lemon Rice Deluxe");
        String stored = get(SERVER + "myrecipedetail2.php?id=" + id);
        // Worked value: "7 g","1 g","","300 mg",… are stored as "7 g<br>1 g<br>-<br>300 mg…", so
        // the update kept the nutrition and changed servings to 3.
        assertTrue(stored, stored.contains("\"servings\":\"3\"") && stored.contains("\"nutritionalfacts\":\"7 g<br>1 g<br>-<br>300 mg<br>40 g<br>2 g<br>-<br>5 g\""));
    }

    @Test
    public void myRecipeDetailShowsCountsFavouritesSharesPrintsDeletesAndHomeRetryKeepsFrompage() throws Exception {
        String email = uniqueEmail("ivy");
        Activity profile = signedIn("ivy", email);
        get(SERVER + "addrecipe.php?email=" + email + "&displayname=ivy&recipename=Berry%20Bowl&imageurl=&servings=1"
                + "&duration=5%20min&ingredients=%0Aberries%0Ayogurt%3Cbr%3E&directions=%0AMix.%0AServe.%0AEnjoy.%3Cbr%3E"
                + "&lang=en&categories=breakfast&calories=210&nutritionalfacts=1%20g%3Cbr%3E2%20g%3Cbr%3E3%20mg%3Cbr%3E4%20mg"
                + "%3Cbr%3E5%20g%3Cbr%3E6%20g%3Cbr%3E7%20g%3Cbr%3E8%20g");
        Activity grid = open(profile, R.id.uploadrecipe);
        Intent opened = startedAfter(row(grid, R.id.myrecipeslist, "Berry Bowl")::performClick);
        String id = opened.getStringExtra("id");
        Activity detail = AppRun.start(opened);
        assertTrue(AppRun.pumpUntil(() -> shown(detail, R.id.detailcontentRelativelayout)));
        assertEquals("Berry Bowl", text(detail, R.id.recipenameTextview));
        assertEquals("5 min", text(detail, R.id.durationTextview));
        assertEquals("1", text(detail, R.id.sertext));
        assertEquals("210", text(detail, R.id.calorytext));
        // Worked counts: the two ingredient lines give "2\nItems" and the three direction lines
        // give "3\nSteps".
        assertEquals("2\nItems", text(detail, R.id.ingredientcount));
        assertEquals("3\nSteps", text(detail, R.id.directioncount));
        assertEquals("0 favourited", text(detail, R.id.recipefavoritesTextview));
        assertEquals("1 views", text(detail, R.id.recipeviewsTextview));
        assertTrue(shown(detail, R.id.recipedelete) && shown(detail, R.id.recipeedit));
        assertFalse(shown(detail, R.id.reportproblemText));

        // Favourite: local DB and the server's count, then back
        DatabaseHandler db = new DatabaseHandler(detail);
        detail.findViewById(R.id.favoriteImageview).performClick();
        AppRun.pump(300);
        assertEquals(1, db.getFavoriteCount(Integer.parseInt(id)));
        assertTrue(get(SERVER + "myrecipedetail2.php?id=" + id).contains("\"favcount\":\"1\""));
        detail.findViewById(R.id.favoriteImageview).performClick();
        AppRun.pump(300);
        assertEquals(0, db.getFavoriteCount(Integer.parseInt(id)));
        assertTrue(get(SERVER + "myrecipedetail2.php?id=" + id).contains("\"favcount\":\"0\""));
        db.close();

        // Share, nutrition, unit chart, print (free user → purchase)
        detail.findViewById(R.id.sharerecipeLinearlayout).performClick();
        // Sharing starts a chooser, and its wrapped intent's text carries the name, the
        // ingredients and the directions.
        String shared = ((Intent) AppRun.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Berry Bowl") && shared.contains("yogurt") && shared.contains("Enjoy."));
        detail.findViewById(R.id.nutrifactsLinearlayout).performClick();
        assertEquals(Arrays.asList("1 g", "2 g", "3 mg", "4 mg", "5 g", "6 g", "7 g", "8 g"), nutrition(ShadowDialog.getLatestDialog()));
        detail.findViewById(R.id.unitchartLinearlayout).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Without premium, print only shows purchase_to_use and starts the purchase screen.
        assertEquals(detail.getString(R.string.purchase_to_use), toastAfter(() -> detail.findViewById(R.id.printLinearlayout).performClick()));
        assertEquals(PurchaseActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());

        // Edit opens the form with the id
        Intent edit = startedAfter(() -> detail.findViewById(R.id.recipeedit).performClick());
        assertEquals(AddMyRecipeActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getStringExtra("id"));

        // Delete: recipe_deleted, back to the grid, gone there. First, a premium user prints,
        // with the server down: the page is made without the image.
        AppRun.app().getSharedPreferences("pref", 0).edit().putInt("premiumuser", 1).commit();
        Activity again = AppRun.start(opened);
        AppRun.pumpUntil(() -> shown(again, R.id.detailcontentRelativelayout));
        // printWithoutImage gets the screen's WebView by reflection on its private mWebView field,
        // and the loaded HTML must still contain the recipe name.
        android.webkit.WebView page = RecipeJobsTest.printWithoutImage(again, () -> ReflectionHelpers.getField(again, "mWebView"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Berry Bowl"));
        int mark = logMark();
        // Deleting shows recipe_deleted, sends deleterecipe.php and starts the grid again. The
        // grid then shows the empty-state views.
        assertEquals(again.getString(R.string.recipe_deleted), toastAfter(() -> again.findViewById(R.id.recipedelete).performClick()));
        assertTrue(sentOverHttps(mark, "deleterecipe.php"));
        Activity grid2 = AppRun.start(AppRun.nextStarted());
        AppRun.pumpUntil(() -> !shown(grid2, R.id.progressBar));
        assertFalse(AppRun.screenTexts(grid2).contains("Berry Bowl"));
        assertTrue(shown(grid2, R.id.tv1));

        // Opened from Home's shopping list: report a problem instead of delete and edit
        Intent fromHome = new Intent(AppRun.app(), MyRecipeDetailActivity.class)
                .putExtra("url", "https://203.0.113.10/~appuser/hbrecipes/commoncodes/myrecipedetail2.php?id=2")
                .putExtra("id", "2").putExtra("pageTitle", "Grandma's Tomato Soup").putExtra("frompage", "home");
        Activity home = AppRun.start(fromHome);
        AppRun.pumpUntil(() -> shown(home, R.id.detailcontentRelativelayout));
        assertTrue(shown(home, R.id.reportproblemText));
        // In this mode the owner controls and the status board are hidden.
        assertFalse(shown(home, R.id.recipedelete) || shown(home, R.id.recipeedit) || shown(home, R.id.statusboardLinearlayout));
        home.findViewById(R.id.reportproblemText).performClick();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // Only the start of the toast is checked.
        assertTrue(toastAfter(() -> report.getButton(DialogInterface.BUTTON_POSITIVE).performClick()).startsWith("Details reported"));

        // Server down: Retry reopens the detail as it was opened
        Runnable restore = AppRun.serverDown();
        try {
            Intent retry = retryAfterConnectionError(AppRun.start(fromHome));
            assertEquals(MyRecipeDetailActivity.class.getName(), retry.getComponent().getClassName());
            // Retry reopens the detail with the same extras: frompage, id and url.
            assertEquals("home", retry.getStringExtra("frompage"));
            assertEquals("2", retry.getStringExtra("id"));
            assertEquals(fromHome.getStringExtra("url"), retry.getStringExtra("url"));
        } finally {
            restore.run();
        }
    }

    /**
     * Maps a status code to its label string: "0" and "1" have their own labels, and any other
     * value, "2" included, gets rejected.
     */
    static String label(String status) {
        switch (status) {
            case "0": return AppRun.app().getString(R.string.pending_approve);
            case "1": return AppRun.app().getString(R.string.approve);
            default: return AppRun.app().getString(R.string.rejected);
        }
    }

    @Test
    public void myRecipeImagesShowStatusLabelsAndTheDialogOpensTheRecipeOrDeletesThePhoto() throws Exception {
        Activity profile = signedIn("Test User", "tester@example.com");
        // This mark covers both the recipeimages2.php load below and the imagedelete.php request
        // near the end.
        int mark = logMark();
        MyRecipeImagesActivity images = (MyRecipeImagesActivity) open(profile, R.id.recipeimages);
        assertTrue(sentOverHttps(mark, "recipeimages2.php"));
        assertFalse(shown(images, R.id.tv1));
        List<View> rows = rows(images, R.id.myrecipeimages);
        List<ItemMyRecipeImagesData> data = images.getItemMyRecipeImagesDataList();
        // One row per data item, so the labels can be compared by index.
        assertEquals(data.size(), rows.size());
        List<String> labels = new ArrayList<>();
        // Keeps the index of the last approved photo, which is used below to open its recipe.
        int approved = -1;
        for (int i = 0; i < rows.size(); i++) {
            String shownLabel = ((TextView) rows.get(i).findViewById(R.id.imagestatus)).getText().toString();
            assertEquals(label(data.get(i).getImagestatus()), shownLabel);
            labels.add(shownLabel);
            if (data.get(i).getImagestatus().equals("1")) {
                approved = i;
            }
        }
        // The photos must include all three states: pending, approved and rejected.
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList(label("0"), label("1"), label("2"))));

        // The photo's dialog opens its recipe
        View photo = rows.get(approved);
        photo.performClick();
        // Waits for the photo dialog, an appcompat AlertDialog, to be shown.
        AppRun.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.showsPhoto(dialog));
        Intent recipe = startedAfter(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(DetailActivity.class.getName(), recipe.getComponent().getClassName());
        String recipeid = data.get(approved).getRecipeid();
        assertEquals(recipeid, recipe.getStringExtra("id"));
        // The detail URL carries the photo's recipe id followed by "&", so a longer id cannot
        // match.
        assertTrue(recipe.getStringExtra("url").contains("searchdetails3.php?id=" + recipeid + "&"));

        // Server down: Retry reopens this screen, which shows the photos again once the server is back
        Runnable restore = AppRun.serverDown();
        Intent retry;
        try {
            retry = retryAfterConnectionError(AppRun.start(startedAfter(() -> profile.findViewById(R.id.recipeimages).performClick())));
        } finally {
            restore.run();
        }
        assertEquals(MyRecipeImagesActivity.class.getName(), retry.getComponent().getClassName());
        Activity again = AppRun.start(retry);
        assertTrue(AppRun.pumpUntil(() -> !shown(again, R.id.progressBar)));
        // With the server back, the retried screen lists as many photos as before.
        assertEquals(data.size(), rows(again, R.id.myrecipeimages).size());

        // Another user's only photo, on the dark theme: its preview shows; delete it, gone after the restart
        profile.findViewById(R.id.sign_out_button).performClick();
        AppRun.pumpUntil(() -> shown(profile, R.id.emailSignin));
        String email = uniqueEmail("pia");
        AccountJobsTest.signUpAndIn(profile, "pia", email);
        // Adds one photo for the new account by a direct GET. The reply must contain "success".
        assertTrue(get("https://203.0.113.10/~recipes/hbrecipesvideos/userrecipeimage2.php?id=100101&imageurl="
                + "http://203.0.113.10/~recipes/images/photos/pia.jpg&username=pia&usermail=" + email + "&userphoto=&lang=en").contains("success"));
        // The theme selection is stored before the screen opens, so the screen uses it when
        // created.
        AppRun.app().getSharedPreferences("pref", 0).edit().putInt("theme_selection", 2).commit();
        MyRecipeImagesActivity mine = (MyRecipeImagesActivity) open(profile, R.id.recipeimages);
        List<View> mineRows = rows(mine, R.id.myrecipeimages);
        assertEquals(1, mineRows.size());
        assertEquals(label("0"), ((TextView) mineRows.get(0).findViewById(R.id.imagestatus)).getText().toString());
        mineRows.get(0).performClick();
        // The earlier dialog is excluded, because it could still be the latest dialog before the
        // new one shows.
        AppRun.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog() != dialog);
        androidx.appcompat.app.AlertDialog delete = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.showsPhoto(delete));
        // The negative button deletes the photo, finishes this screen and starts it again.
        Intent restart = startedAfter(() -> delete.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        assertEquals(MyRecipeImagesActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(mine.isFinishing());
        assertTrue(sentOverHttps(mark, "imagedelete.php"));
        Activity after = AppRun.start(restart);
        AppRun.pumpUntil(() -> !shown(after, R.id.progressBar));
        // With the account's only photo gone, the restarted screen shows the empty-state views and
        // no rows.
        assertTrue(shown(after, R.id.tv1));
        assertTrue(shown(after, R.id.tv2));
        assertEquals(0, rows(after, R.id.myrecipeimages).size());
    }
}
