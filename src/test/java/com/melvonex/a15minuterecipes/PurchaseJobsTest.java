/*
 * Robolectric tests that open the purchase screen the way a user would, by clicking the settings
 * screen's premium row, then check its prices, plan cards, restore, links and close button. Both
 * tests read and write the shared "pref" preferences through StartJobsTest.pref, so each sets the
 * language before building the screen. The second test puts a purchase into the billing client's
 * static list by reflection and clears it in a finally block, so later tests see no purchases.
 */
package com.melvonex.a15minuterecipes;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static com.melvonex.a15minuterecipes.StartJobsTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The purchase screen, opened from Settings' premium row, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    /**
     * Builds the settings screen, clicks its premium row and starts the intent that click
     * produced; the cast fails if the started activity is not a PurchaseActivity.
     */
    static PurchaseActivity purchase() {
        SettingsActivity settings = SettingsJobsTest.settings();
        return (PurchaseActivity) AppRun.start(SettingsJobsTest.click(settings.premiumlin));
    }

    /**
     * Reads the text of the view with the given id; a view that is not a TextView makes the cast
     * throw.
     */
    static String text(PurchaseActivity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void purchaseScreenShowsPricesAndTheStoreAnswersUnpaid() {
        // English is stored before the screen is built, so the shown text can match the English
        // strings below.
        pref().edit().putString("lang", "en").commit();
        PurchaseActivity screen = purchase();
        assertEquals("$1.99 / month", text(screen, R.id.monthlyrate));
        assertEquals("$9.99 / year", text(screen, R.id.yearlyrate));
        assertEquals("$19.99", text(screen, R.id.onetimerate));
        assertEquals(View.GONE, screen.freetrialmsg.getVisibility());

        // each card starts the store's flow, which the user leaves unpaid
        for (View card : new View[]{screen.monthlycard, screen.yearlycard, screen.onetimecard}) {
            ShadowToast.reset();
            // The click helper gives no intent and no toast appears, so a card starts no further
            // screen and premiumuser stays 0.
            assertNull(SettingsJobsTest.click(card));
            assertNull(ShadowToast.getTextOfLatestToast());
            assertEquals(0, pref().getInt("premiumuser", 0));
        }

        // premiumuser is forced to 1 so the restore that finds no records is seen resetting it;
        // the default of 1 in the later read keeps a missing key from passing as 0.
        pref().edit().putInt("premiumuser", 1).commit();
        screen.findViewById(R.id.button_restore).performClick();
        // The restore answers asynchronously, so the looper is pumped before the toast is read.
        AppRun.pump(50);
        assertEquals(screen.getString(R.string.sub_no_records), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pref().getInt("premiumuser", 1));

        Intent manage = SettingsJobsTest.click(screen.managesubscriptionbtn);
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", manage.getDataString());
        Intent terms = SettingsJobsTest.click(screen.findViewById(R.id.termsofuse));
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://app-vendor.example/terms.php", terms.getDataString());

        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void restoreWithAPurchaseInTheStoreMakesAPremiumUser() throws Exception {
        pref().edit().putString("lang", "en").commit();
        PurchaseActivity screen = purchase();
        // Field.get(null) works only because the field is static; whatever is added to it is what
        // the restore's query returns.
        Field field = BillingClient.class.getDeclaredField("purchases");
        field.setAccessible(true);
        List<Purchase> purchases = (List<Purchase>) field.get(null);
        // purchaseState 1 with acknowledged false describes a bought item that is not yet
        // acknowledged; the empty second argument is the signature.
        purchases.add(new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"t\",\"acknowledged\":false}", ""));
        try {
            Intent home = SettingsJobsTest.click(screen.findViewById(R.id.button_restore));
            assertEquals(1, pref().getInt("premiumuser", 0));
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            // Masks the flags so only NEW_TASK and CLEAR_TASK are compared; any other flag on the
            // intent does not affect the check.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } finally {
            purchases.clear();
        }
    }
}
