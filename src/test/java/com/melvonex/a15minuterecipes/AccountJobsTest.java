/*
 * Robolectric tests that reach the account screen the way a user does: the app is launched, the
 * settings item is picked from Home's menu, and the account row is tapped. Helpers open the e-mail
 * sign-in and sign-up dialogs, type into their fields, click, and return the toast that follows,
 * so each check compares a toast against a string resource. The tests share the "pref" preferences
 * and the FirebaseAuth current user: @Before signs out and @After deletes any user left signed in.
 * Some checks call the recipe server directly with plain GETs to confirm that account deletion
 * removes the user's data.
 */
package com.melvonex.a15minuterecipes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account (UserProfileActivity) from Home → Settings → account, with the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Every sign-up and sign-in helper uses this value, so an account created by signUpAndIn can
     * be signed in again by signInAs.
     */
    static final String PASSWORD = "secret-pass-1";

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut(); // the auth stand-in outlives each test's app
    }

    /**
     * Deleting the user left signed in means the next test starts with no current user, as
     * assertSignedOut expects.
     */
    @After
    public void leaveNoSignedInAccount() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            user.delete();
        }
    }

    /**
     * This is the same "pref" file HomeActivity reads in onCreate; mode 0 is MODE_PRIVATE.
     */
    static SharedPreferences prefs() {
        return AppRun.app().getSharedPreferences("pref", 0);
    }

    static String uniqueEmail(String name) {
        // The nanoTime suffix makes each call a new address, e.g. "zoe" followed by the current
        // nanoTime and "@example.com", so a sign-up meets already_registered only when a test
        // reuses an address on purpose.
        return name + System.nanoTime() + "@example.com";
    }

    /** Home → Settings (menu) → account. */
    static Activity account() {
        // Written before launch so the first activities read these values in their onCreate;
        // launch follows each started intent, and the last screen must be HomeActivity.
        prefs().edit().putString("lang", "en").putInt("welcome_done", 1).commit();
        List<Activity> screens = AppRun.launch();
        Activity home = screens.get(screens.size() - 1);
        assertEquals(HomeActivity.class, home.getClass());
        // clickMenuItem goes through onOptionsItemSelected, which starts the settings screen;
        // nextStarted takes that intent, and start creates and resumes it.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Activity settings = AppRun.start(AppRun.nextStarted());
        settings.findViewById(R.id.accountLinearlayout).performClick();
        return AppRun.start(AppRun.nextStarted());
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static String toastAfter(Runnable click) {
        // Clearing the last toast makes pumpUntil wait for one caused by this click; without it, a
        // toast from an earlier step would end the wait at once. If no toast appears within ten
        // seconds, null is returned.
        ShadowToast.reset();
        click.run();
        AppRun.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static boolean shown(Activity activity, int id) {
        // Only the view's own visibility is compared, not that of its parents.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The e-mail sign-in dialog, opened from the account screen. */
    static Dialog signInDialog(Activity profile) {
        profile.findViewById(R.id.emailSignin).performClick();
        // getLatestDialog returns the dialog created last, so the result must be taken before
        // anything opens another dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** The sign-up dialog, reached through the sign-in dialog's "no account" link. */
    static Dialog signUpDialog(Activity profile) {
        // The link opens the sign-up dialog from inside the sign-in dialog, so the latest dialog
        // afterwards is the sign-up one.
        signInDialog(profile).findViewById(R.id.dontHaveAccount).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static String signUp(Dialog dialog, String name, String email, String pass1, String pass2) {
        type(dialog, R.id.username, name);
        type(dialog, R.id.useremail, email);
        type(dialog, R.id.userpass1, pass1);
        type(dialog, R.id.userpass2, pass2);
        return toastAfter(() -> dialog.findViewById(R.id.sign_up_button).performClick());
    }

    static String signIn(Dialog dialog, String email, String pass) {
        type(dialog, R.id.usersigninemail, email);
        type(dialog, R.id.usersigninpass, pass);
        return toastAfter(() -> dialog.findViewById(R.id.sign_in_button).performClick());
    }

    /** Signs up (or finds the e-mail already registered) and signs in through the account screen's dialogs. */
    static void signUpAndIn(Activity profile, String name, String email) {
        // The sign-up toast is ignored, so an address that is already registered still goes on to
        // sign-in. The wait for the sign-in entry to show marks the signed-out state that follows
        // a sign-up.
        signUp(signUpDialog(profile), name, email, PASSWORD, PASSWORD);
        AppRun.pumpUntil(() -> shown(profile, R.id.emailSignin));
        signInAs(profile, email);
    }

    static void signInAs(Activity profile, String email) {
        Dialog dialog = signInDialog(profile);
        type(dialog, R.id.usersigninemail, email);
        type(dialog, R.id.usersigninpass, PASSWORD);
        dialog.findViewById(R.id.sign_in_button).performClick();
        // Success is judged by the stored "email" preference matching, polled for up to ten
        // seconds, and a closed dialog.
        assertTrue("signed in as " + email, AppRun.pumpUntil(() -> email.equals(prefs().getString("email", ""))));
        assertFalse(dialog.isShowing());
    }

    /** The account screen from the app's start, signed in as a new (or known) user. */
    static Activity signedIn(String name, String email) {
        Activity profile = account();
        signUpAndIn(profile, name, email);
        return profile;
    }

    static String get(String url) throws Exception {
        // try-with-resources closes the stream, and the whole body is decoded as UTF-8.
        try (java.io.InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void assertSignedOut(Activity profile) {
        assertTrue(AppRun.pumpUntil(() -> shown(profile, R.id.emailSignin)));
        assertFalse(shown(profile, R.id.sign_out_button));
        assertFalse(shown(profile, R.id.profilerel));
        // The default "x" makes a missing key fail the check, so each key must be present and hold
        // an empty string.
        assertEquals("", prefs().getString("email", "x"));
        assertEquals("", prefs().getString("displayname", "x"));
        assertEquals("", prefs().getString("photourl", "x"));
    }

    @Test
    public void signUpThenSignInOpensTilesAndSignOutClearsPrefs() {
        Activity profile = account();
        assertSignedOut(profile);
        String email = uniqueEmail("zoe");

        String toast = signUp(signUpDialog(profile), "zoe", email, PASSWORD, PASSWORD);
        // A successful sign-up toasts the welcome text plus the name, shows an alert naming the
        // address, and leaves the screen signed out.
        assertEquals(profile.getString(R.string.welcome) + " zoe", toast);
        AlertDialog verification = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(verification).getMessage().toString().contains(email));
        assertSignedOut(profile);

        // Signed in, unverified: name, verify strip, prefs with the letter photo
        signInAs(profile, email);
        assertTrue(shown(profile, R.id.sign_out_button));
        assertEquals("zoe", ((TextView) profile.findViewById(R.id.title_text)).getText().toString());
        assertTrue(shown(profile, R.id.profilerel));
        assertTrue(shown(profile, R.id.verifyemaillin));
        assertTrue(shown(profile, R.id.deleteAccount));
        assertFalse(shown(profile, R.id.emailSignin));
        assertEquals(email, prefs().getString("email", ""));
        assertEquals("zoe", prefs().getString("displayname", ""));
        // For the name "zoe", the stored photo address ends in Z.png.
        assertEquals("http://203.0.113.10/~devstudio/images/profileicons/Z.png", prefs().getString("photourl", ""));
        // The icon is loaded off the main thread, so the test polls until a drawable is set.
        assertTrue(AppRun.pumpUntil(() -> ((ImageView) profile.findViewById(R.id.google_icon)).getDrawable() != null));

        // The three tiles open their screens
        profile.findViewById(R.id.uploadrecipe).performClick();
        // Each nextStarted call consumes one started intent, so each tile's intent is checked
        // before the next tile is clicked.
        assertEquals(MyRecipesGridActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        profile.findViewById(R.id.communitybtn).performClick();
        Intent community = AppRun.nextStarted();
        assertEquals(CommentsActivity.class.getName(), community.getComponent().getClassName());
        assertEquals("community", community.getStringExtra("frompage"));
        profile.findViewById(R.id.recipeimages).performClick();
        assertEquals(MyRecipeImagesActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());

        // Resend verification: message, then signed out
        profile.findViewById(R.id.verifyEmailButton).performClick();
        // The pause lets the resend finish before the latest alert is read; the alert names the
        // address, and the screen is then signed out.
        AppRun.pump(100);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(email));
        assertSignedOut(profile);

        // Forgot password, then sign in and sign out
        Dialog dialog = signInDialog(profile);
        type(dialog, R.id.usersigninemail, email);
        assertEquals(profile.getString(R.string.password_reset_mail_sent),
                toastAfter(() -> dialog.findViewById(R.id.forgotPassword).performClick()));
        signInAs(profile, email);
        profile.findViewById(R.id.sign_out_button).performClick();
        assertSignedOut(profile);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Terms and privacy links
        CharSequence links = ((TextView) profile.findViewById(R.id.termsnprivacy)).getText();
        // The text carries exactly two URLSpans; clicking each starts an intent whose data is the
        // terms or privacy address.
        URLSpan[] spans = ((Spanned) links).getSpans(0, links.length(), URLSpan.class);
        assertEquals(2, spans.length);
        spans[0].onClick(profile.findViewById(R.id.termsnprivacy));
        assertEquals("http://www.foodapp.example/terms.php", AppRun.nextStarted().getDataString());
        spans[1].onClick(profile.findViewById(R.id.termsnprivacy));
        assertEquals("http://www.foodapp.example/privacy.php", AppRun.nextStarted().getDataString());
    }

    @Test
    public void signInAndSignUpChecksMapErrorsAndSignedOutTilesAskToSignIn() {
        Activity profile = account();

        // Signed out: the tiles ask to sign in and open nothing
        for (int tile : new int[]{R.id.uploadrecipe, R.id.communitybtn, R.id.recipeimages}) {
            assertEquals(profile.getString(R.string.please_sign_in), toastAfter(() -> profile.findViewById(tile).performClick()));
            assertNull(AppRun.nextStarted());
        }

        // Sign-up field checks, then a known e-mail
        Dialog up = signUpDialog(profile);
        String email = uniqueEmail("amy");
        // Each call changes one field of an otherwise valid set, so the toast names that field's
        // check; the dialog stays open and no user is created.
        assertEquals(profile.getString(R.string.fill_the_fields), signUp(up, "", email, PASSWORD, PASSWORD));
        assertEquals(profile.getString(R.string.enter_valid_email), signUp(up, "amy", "amy@example", PASSWORD, PASSWORD));
        assertEquals(profile.getString(R.string.weak_password), signUp(up, "amy", email, "seven77", "seven77"));
        assertEquals(profile.getString(R.string.passwords_not_match), signUp(up, "amy", email, PASSWORD, PASSWORD + "x"));
        assertTrue(up.isShowing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The valid sign-up registers the address, and a second sign-up with it toasts
        // already_registered.
        signUp(up, "amy", email, PASSWORD, PASSWORD);
        assertSignedOut(profile);
        assertEquals(profile.getString(R.string.already_registered), signUp(signUpDialog(profile), "amy", email, PASSWORD, PASSWORD));

        // Sign-in field checks and the stand-in's errors
        Dialog in = signInDialog(profile);
        // An empty password, a malformed address, a short password, a wrong password and an
        // unknown address each map to a different string resource.
        assertEquals(profile.getString(R.string.enter_email_password), signIn(in, email, ""));
        assertEquals(profile.getString(R.string.enter_valid_email), signIn(in, "amy.example.com", PASSWORD));
        assertEquals(profile.getString(R.string.wrong_password), signIn(in, email, "short"));
        assertEquals(profile.getString(R.string.incorrect_password), signIn(in, email, PASSWORD + "x"));
        assertEquals(profile.getString(R.string.account_not_found), signIn(in, uniqueEmail("nobody"), PASSWORD));
        assertTrue(in.isShowing());
        assertSignedOut(profile);

        // Forgot password checks
        type(in, R.id.usersigninemail, "");
        assertEquals(profile.getString(R.string.enter_email), toastAfter(() -> in.findViewById(R.id.forgotPassword).performClick()));
        type(in, R.id.usersigninemail, "amy-at-example");
        assertEquals(profile.getString(R.string.enter_valid_email), toastAfter(() -> in.findViewById(R.id.forgotPassword).performClick()));
        type(in, R.id.usersigninemail, uniqueEmail("nobody"));
        assertEquals(profile.getString(R.string.something_went_wrong), toastAfter(() -> in.findViewById(R.id.forgotPassword).performClick()));

        // Google sign-in: no Google account answers here, the screen stays signed out
        ((ViewGroup) profile.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        Intent google = AppRun.nextStarted();
        shadowOf(profile).receiveResult(google, Activity.RESULT_CANCELED, null);
        AppRun.pump(200);
        assertFalse(profile.isFinishing());
        assertSignedOut(profile);
    }

    @Test
    public void deleteAccountSignsOutAndDeleteWithDataRemovesServerData() throws Exception {
        // Delete account only
        String email = uniqueEmail("dan");
        Activity profile = signedIn("dan", email);
        profile.findViewById(R.id.deleteAccount).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button deletes only the account: afterwards the screen is signed out, and
        // signing in with the old address gives account_not_found.
        assertEquals(profile.getString(R.string.account_deleted),
                toastAfter(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertSignedOut(profile);
        assertEquals(profile.getString(R.string.account_not_found), signIn(signInDialog(profile), email, PASSWORD));

        // Delete account and data: the user's recipes go from the server too
        String email2 = uniqueEmail("eve");
        Activity profile2 = signedIn("eve", email2);
        String myrecipes = "https://203.0.113.10/~appuser/hbrecipes/commoncodes/myrecipes2.php?email=" + email2;
        get("https://203.0.113.10/~cookbook/hbrecipes/commoncodes/addrecipe.php?email=" + email2 + "&recipename=Eve%20Soup");
        // A recipe is added for the second user through a direct GET, and it must appear in that
        // user's list before deletion.
        assertTrue(get(myrecipes).contains("Eve Soup"));
        profile2.findViewById(R.id.deleteAccount).performClick();
        AlertDialog confirm2 = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile2.getString(R.string.account_deleted),
                toastAfter(() -> confirm2.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()));
        assertSignedOut(profile2);
        assertFalse(get(myrecipes).contains("Eve Soup"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
