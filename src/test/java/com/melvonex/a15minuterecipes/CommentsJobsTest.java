/*
 * Robolectric tests for the comments screen, reached two ways: from a recipe's review button and
 * from the account screen's community button. Each step clicks a view, takes the intent the app
 * starts from AppRun.nextStarted and starts it with AppRun.start, then pumps the looper until the
 * server's reply fills the RecyclerView. Helpers from RecipeJobsTest open cards, sign in and read
 * a request log through logMark/logSince. The helpers here read bound rows and drive the report
 * dialog. Reports and blocks persist as the "blockedList" string in the "pref" shared preferences,
 * which is what a restarted screen reads back.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.melvonex.a15minuterecipes.RecipeJobsTest.find;
import static com.melvonex.a15minuterecipes.RecipeJobsTest.grid;
import static com.melvonex.a15minuterecipes.RecipeJobsTest.home;
import static com.melvonex.a15minuterecipes.RecipeJobsTest.layout;
import static com.melvonex.a15minuterecipes.RecipeJobsTest.logMark;
import static com.melvonex.a15minuterecipes.RecipeJobsTest.logSince;
import static com.melvonex.a15minuterecipes.RecipeJobsTest.openCard;
import static com.melvonex.a15minuterecipes.RecipeJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The h1200dp qualifier gives the activity a tall screen, so a layout pass can place more comment
 * rows as views for row() to search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CommentsJobsTest {

    /**
     * Job 8, reviews: signed out the recipe asks to sign in; signed in it opens the recipe's
     * reviews; an empty post is refused, a post is cleaned and its reply replaces the list (pending
     * mark), and the own comment can be deleted.
     */
    @Test
    public void reviewsNeedSignInThenListPostAndDeleteOwn() {
        // Starts signed out, because auth state can survive from an earlier test and the first
        // click below must take the signed-out path.
        FirebaseAuth.getInstance().signOut();
        DetailActivity detail = openCard(grid("breakfast"), "Tomato Egg Scramble");
        // Signed out, the review button does not open reviews. It shows a toast and starts the
        // profile screen, whose intent the next two lines check.
        detail.findViewById(R.id.writereview).performClick();
        assertEquals(detail.getString(R.string.sign_in_to_review), ShadowToast.getTextOfLatestToast());
        Intent profile = AppRun.nextStarted();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The nanoTime suffix gives each run a fresh email, so sign-in never meets an account left
        // by an earlier run.
        signIn(profile, "reviewer" + System.nanoTime() + "@example.com", "Kim Reviewer");

        // The same button, now signed in, starts the comments screen with frompage "reviews" and
        // the recipe's id as extras.
        detail.findViewById(R.id.writereview).performClick();
        Intent reviews = AppRun.nextStarted();
        assertEquals("reviews", reviews.getStringExtra("frompage"));
        assertEquals("100102", reviews.getStringExtra("recipeid"));
        CommentsActivity comments = (CommentsActivity) AppRun.start(reviews);
        RecyclerView list = comments.findViewById(R.id.commentslist);
        // pumpUntil returns whether the condition held before it gave up. At least two comments
        // must arrive from the server before rows are checked.
        assertTrue(AppRun.pumpUntil(() -> list.getAdapter().getItemCount() >= 2));
        // Lays the list out so its rows exist as child views for row() to find.
        layout(comments);
        // Another user's comment offers the flag but not the delete button.
        View other = row(list, "Tasty and really quick!");
        assertEquals(View.VISIBLE, other.findViewById(R.id.flagImageview).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.deleteImageview).getVisibility());
        assertEquals("Chef Anna", ((TextView) other.findViewById(R.id.nameTextview)).getText().toString());
        assertEquals(View.GONE, comments.findViewById(R.id.tv1).getVisibility());

        // Sending with an empty field only shows the type_something toast.
        comments.findViewById(R.id.send).performClick();
        assertEquals(comments.getString(R.string.type_something), ShadowToast.getTextOfLatestToast());

        EditText msg = comments.findViewById(R.id.msg);
        // The text mixes &, double quotes, @ and a newline so that every cleaning rule is
        // exercised in one post.
        msg.setText("Salt & \"pepper\" @home\nthen serve");
        // Marks the request log's current end, so logSince(mark) sees only requests made from here
        // on.
        int mark = logMark();
        comments.findViewById(R.id.send).performClick();
        assertEquals("", msg.getText().toString());
        // Worked example of the cleaning: "&" becomes "and", double quotes become single quotes,
        // "@" is dropped so "@home" becomes "athome", and the newline becomes "<br>".
        String cleaned = "Salt and 'pepper' athome<br>then serve";
        // The reply replaces the list, and the new post must come first, at index 0, with the
        // cleaned text.
        assertTrue(AppRun.pumpUntil(() -> comments.getItemCommentDataList().size() > 0 && cleaned.equals(comments.getItemCommentDataList().get(0).getMsg())));
        // The post goes out as a GET whose query carries the signed-in display name, with the
        // space encoded as %20.
        assertTrue(AppRun.pumpUntil(() -> logSince(mark).stream().anyMatch(l -> l.contains("GET https://203.0.113.10/~appserver/recipes/commoncodes/communitypost2.php?name=Kim%20Reviewer&photourl="))));
        layout(comments);
        // In the row the stored "<br>" is shown as a real line break again.
        View posted = row(list, "Salt and 'pepper' athome\nthen serve");
        assertEquals("Kim Reviewer", ((TextView) posted.findViewById(R.id.nameTextview)).getText().toString());
        assertEquals(View.VISIBLE, posted.findViewById(R.id.deleteImageview).getVisibility());
        assertEquals(View.GONE, posted.findViewById(R.id.flagImageview).getVisibility());
        // The own, just-posted comment shows the approval-status mark, and clicking it shows the
        // comment_pending toast.
        View mark0 = posted.findViewById(R.id.approvestatusImageview);
        assertEquals(View.VISIBLE, mark0.getVisibility());
        mark0.performClick();
        assertEquals(comments.getString(R.string.comment_pending), ShadowToast.getTextOfLatestToast());

        // The count is taken before the delete, so the check needs exactly one comment fewer, not
        // just some change.
        int count = comments.getItemCommentDataList().size();
        posted.findViewById(R.id.deleteImageview).performClick();
        assertTrue(AppRun.pumpUntil(() -> comments.getItemCommentDataList().size() == count - 1));
        layout(comments);
        assertFalse(AppRun.texts(list).contains("Salt and 'pepper' athome\nthen serve"));
    }

    /**
     * Job 8, community from the account screen: own pending and rejected marks; reporting another's
     * comment sends the report and hides that comment, blocking its author hides all of theirs.
     */
    @Test
    public void communityShowsMarksAndHidesReportedCommentsAndBlockedAuthors() {
        // Reaches the account screen the way a user does: Home menu, Settings, then the account
        // row.
        Activity home = home();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Activity settings = AppRun.start(AppRun.nextStarted());
        settings.findViewById(R.id.accountLinearlayout).performClick();
        Intent profile = AppRun.nextStarted();
        signIn(profile, "tester@example.com", "Test User");
        UserProfileActivity account = (UserProfileActivity) AppRun.start(profile);
        account.findViewById(R.id.communitybtn).performClick();
        Intent community = AppRun.nextStarted();
        assertEquals("community", community.getStringExtra("frompage"));

        CommentsActivity comments = (CommentsActivity) AppRun.start(community);
        RecyclerView list = comments.findViewById(R.id.commentslist);
        // The community list needs at least five comments, so the marked, unmarked and reportable
        // comments used below are all loaded.
        assertTrue(AppRun.pumpUntil(() -> list.getAdapter().getItemCount() >= 5));
        layout(comments);
        row(list, "Does anyone have a good pancake tip?").findViewById(R.id.approvestatusImageview).performClick();
        assertEquals(comments.getString(R.string.comment_pending), ShadowToast.getTextOfLatestToast());
        row(list, "Buy my cookbook now!").findViewById(R.id.approvestatusImageview).performClick();
        assertEquals(comments.getString(R.string.comment_rejected), ShadowToast.getTextOfLatestToast());
        // This comment shows no approval-status mark at all.
        assertEquals(View.GONE, row(list, "Hello everyone, happy to be here.").findViewById(R.id.approvestatusImageview).getVisibility());

        // Report this comment only (first reason).
        int mark = logMark();
        // The first reason reports only this comment.
        report(row(list, "The lemon rice is my favourite weeknight dinner."), R.id.radio1);
        // Reporting finishes the screen at once, before the server answers.
        assertTrue(comments.isFinishing());
        // The finished screen is gone before the answer comes; the answer is still shown.
        ((LifecycleRegistry) comments.getLifecycle()).setCurrentState(Lifecycle.State.DESTROYED);
        // The log line ends in the HTTP status 200. The query carries the email with "@" encoded
        // as %40, recipeid "-" for a community comment, and the comment's id.
        assertTrue(AppRun.pumpUntil(() -> logSince(mark).contains(
                "GET https://203.0.113.10/~appserver/recipes/commoncodes/communityreport2.php?email=tester%40example.com&recipeid=-&id=2 200")));
        assertEquals(comments.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
        // After the report the app starts a new comments screen, and the reported comment must be
        // missing from it.
        CommentsActivity again = (CommentsActivity) AppRun.start(AppRun.nextStarted());
        RecyclerView list2 = again.findViewById(R.id.commentslist);
        assertTrue(AppRun.pumpUntil(() -> list2.getAdapter().getItemCount() >= 5));
        layout(again);
        // shownMessages binds every item, so comments hidden by the block list drop out even if
        // they were never laid out.
        List<String> texts = shownMessages(list2);
        assertFalse(texts.contains("The lemon rice is my favourite weeknight dinner."));
        assertTrue(texts.contains("Welcome to the community!\nShare your quick recipes here."));

        // Block the author (second reason): all of the author's comments are hidden.
        report(row(list2, "Welcome to the community!\nShare your quick recipes here."), R.id.radio2);
        CommentsActivity blocked = (CommentsActivity) AppRun.start(AppRun.nextStarted());
        RecyclerView list3 = blocked.findViewById(R.id.commentslist);
        assertTrue(AppRun.pumpUntil(() -> list3.getAdapter().getItemCount() >= 5));
        texts = shownMessages(list3);
        // The shown texts serve as the failure message.
        assertFalse(texts.toString(), texts.contains("Welcome to the community!\nShare your quick recipes here."));
        assertTrue(texts.contains("Hello everyone, happy to be here."));
        // Worked value: the first report added ",-|2" (recipeid "-", "|", comment id 2), and the
        // block appended "," plus the author's email. Each entry is preceded by a comma.
        assertEquals(",-|2,chef@example.com", AppRun.app().getSharedPreferences("pref", 0).getString("blockedList", ""));
    }

    /** The blocked list holds whole keys: a blocked comment or author hides only that one, not others whose key it contains. */
    @Test
    public void blockedEntriesHideOnlyTheirOwnCommentOrAuthor() {
        // Seeds prefs directly instead of signing in. ",-|12" ends with the lemon rice comment's
        // id 2, and the stored email ends with the welcome comment's author's email, so a partial
        // match would wrongly hide both.
        AppRun.app().getSharedPreferences("pref", 0).edit().putString("lang", "en").putString("email", "tester@example.com")
                .putString("blockedList", ",-|12,annachef@example.com").commit();
        CommentsActivity comments = (CommentsActivity) AppRun.start(new Intent(AppRun.app(), CommentsActivity.class).putExtra("frompage", "community"));
        RecyclerView list = comments.findViewById(R.id.commentslist);
        assertTrue(AppRun.pumpUntil(() -> list.getAdapter().getItemCount() >= 5));
        List<String> shown = shownMessages(list);
        assertTrue(shown.toString(), shown.contains("Welcome to the community!\nShare your quick recipes here."));
        assertTrue(shown.contains("The lemon rice is my favourite weeknight dinner."));
    }

    // ---- helpers

    /** The messages of the comments the list's adapter shows (rows not hidden), bound one by one. */
    static List<String> shownMessages(RecyclerView list) {
        // Unchecked cast, so createViewHolder and bindViewHolder accept the adapter's own holder
        // type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position, independent of the
            // RecyclerView's layout, so off-screen items are covered too. The bind alone decides
            // visibility.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holder.itemView.getVisibility() == View.VISIBLE) {
                out.add(((TextView) holder.itemView.findViewById(R.id.msgTextview)).getText().toString());
            }
        }
        return out;
    }

    /** The shown comment row whose message reads msg. */
    static View row(RecyclerView list, String msg) {
        // Matches only visible item roots whose message equals msg exactly, so the list must be
        // laid out first.
        View row = find(list, v -> v.getId() == R.id.itemrelativelayout && v.getVisibility() == View.VISIBLE
                && msg.equals(((TextView) v.findViewById(R.id.msgTextview)).getText().toString()));
        assertNotNull("no comment " + msg + " in " + AppRun.texts(list), row);
        return row;
    }

    /** Flags the row's comment and reports it with the given reason. */
    static void report(View row, int reason) {
        row.findViewById(R.id.flagImageview).performClick();
        // The flag click opened the report dialog, which is the latest dialog here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(reason).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the positive button runs before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
