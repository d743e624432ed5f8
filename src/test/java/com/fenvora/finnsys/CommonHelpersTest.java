/*
 * Calls the app's shared helpers directly, without the test server: currency formatting, PAN and
 * text rules, session flags and their defaults, logout, error-body parsing, date conversion and
 * the shared dialogs. Each test runs under Robolectric with the application as its context and
 * checks exact strings, so any change to a helper's wording or format shows up here. The dialog
 * test builds a bare AppCompatActivity to host the dialogs, then idles the main looper so that the
 * finish queued by the error dialog's button takes effect.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.activity.SplashActivity;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class CommonHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void amountsAreFormattedWithLakhAndCroreSuffixes() {
        assertEquals("1,500.50", Utility.currencyFormat(1500.5));
        // A null amount formats as a plain 0, not 0.00.
        assertEquals("0", Utility.currencyFormat((Double) null));
        // Below one lakh the full figure is kept with commas and two decimals; 250000 is 2.5 lakh,
        // shown as 2.50 Lacs, and 35000000 is 3.5 crore, shown as 3.50 Crores.
        assertEquals("99,999.00", Utility.currencySuffixFormat(99999d));
        assertEquals("2.50 Lacs", Utility.currencySuffixFormat(250000d));
        assertEquals("3.50 Crores", Utility.currencySuffixFormat(35000000d));
    }

    @Test
    public void textHelpersFollowTheirRules() throws Exception {
        assertTrue(Utility.isValidPanNumber("ABCDE1234F"));
        // Lower-case letters are refused, so the PAN check is case-sensitive.
        assertFalse(Utility.isValidPanNumber("abcde1234f"));
        // 11 takes th even though it ends in 1, while 21, 22 and 23 take st, nd and rd.
        assertEquals("th st nd rd", Utility.getDayNumberSuffix(11) + " " + Utility.getDayNumberSuffix(21) + " "
                + Utility.getDayNumberSuffix(22) + " " + Utility.getDayNumberSuffix(23));
        // A letter after an apostrophe or a dot is also capitalised, and the rest of each word is
        // lowered.
        assertEquals("O'Neil Mr.Smith", Utility.capitalizeString("o'NEIL mr.SMITH"));
        JSONObject advisor = new JSONObject().put("Address", "12 Main St").put("City", "Pune").put("State", "").put("PINcode", "411001");
        // The empty State is dropped together with its separator.
        assertEquals("12 Main St, Pune - 411001", Utility.formatAdvisorAddress(advisor));
        // A four-digit PIN code is left out along with its dash.
        assertEquals("12 Main St, Pune", Utility.formatAdvisorAddress(advisor.put("PINcode", "4110")));
        assertEquals("#F94D20", Utility.getSelectedColor(context, 7));
        // An index of -1 gives #0C4FDC rather than failing.
        assertEquals("#0C4FDC", Utility.getSelectedColor(context, -1));
        Bitmap resized = Utility.getResizedBitmap(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888), 1000);
        // Packs width and height into one number so both are compared at once: 4000x3000 with its
        // longer side brought to 1000 keeps the 4:3 ratio and gives 1000x750.
        assertEquals(1000 * 10000 + 750, resized.getWidth() * 10000 + resized.getHeight());
    }

    @Test
    public void sessionFlagsDefaultAsDocumented() {
        // With no token saved, the helper answers the literal NOT_FOUND.
        assertEquals("NOT_FOUND", Utility.getFirebaseToken(context));
        // Switching is allowed when nothing is saved, and selling turns off once allow_sell is
        // saved as FALSE.
        assertTrue(Utility.allowSwitch(context));
        SessionUtil.saveValueForKey(context, "allow_sell", "FALSE");
        assertFalse(Utility.allowSell(context));
        assertFalse(Utility.isIndividualPorfolioView(context));
        // No ARN is saved in this test, so this is what Config gives without one.
        assertEquals("65124", Config.getArn(context));
    }

    @Test
    public void logoutKeepsTheTokenAndRestartsAtSplash() {
        SessionUtil.saveValueForKey(context, "firebase_token", "token-1");
        SessionUtil.saveValueForKey(context, "investorId", "1001");
        // Logout clears the session but keeps the push token and marks onboarding done, then
        // restarts at Splash with the task cleared so back cannot return to the old screens.
        Utility.logout(context);
        assertFalse(SessionUtil.hasKey(context, "investorId"));
        assertEquals("token-1", SessionUtil.getValueForKey(context, "firebase_token"));
        assertEquals("1", SessionUtil.getValueForKey(context, "on_boarding_completed"));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aServerErrorBecomesDisplayText() {
        String errors = "{\"errors\":[{\"errors\":[{\"message\":\"A\"},{\"message\":\"B\"}]}]}";
        // The nested messages are joined, each followed by a newline, which gives A\nB\n.
        assertEquals("A\nB\n", Utility.getErrorMessage(Response.error(400, ResponseBody.create(MediaType.parse("application/json"), errors.getBytes()))));
        // A body that is not JSON is returned as its raw text, and this holds with no media type
        // as well.
        assertEquals("down", Utility.getErrorMessage(Response.error(503, ResponseBody.create(MediaType.parse("text/plain"), "down"))));
        assertEquals("bad request", Utility.getErrorMessage(Response.error(400, ResponseBody.create(null, "bad request"))));
    }

    @Test
    public void datesAreConvertedBetweenPatterns() {
        assertEquals("05-Mar-2024", DateUtils.changeDateFormat("05/03/2024", "dd/MM/yyyy", "dd-MMM-yyyy"));
        // Empty or unparseable input gives an empty string instead of throwing.
        assertEquals("", DateUtils.changeDateFormat("", "dd/MM/yyyy", "dd-MMM-yyyy"));
        assertEquals("", DateUtils.changeDateFormat("5 March", "dd/MM/yyyy", "dd-MMM-yyyy"));
        assertEquals("", DateUtils.getDate("dd/MM/yyyy", 0));
        // Month 0 is January, so day 32 rolls over to 1 February, and the time is set to midnight.
        Calendar rolled = DateUtils.getDate(2024, 0, 32);
        assertEquals(Calendar.FEBRUARY, rolled.get(Calendar.MONTH));
        assertEquals(0, rolled.get(Calendar.HOUR_OF_DAY));
        assertFalse(DateUtils.isValidDate("someday", "dd/MM/yyyy"));
    }

    @Test
    public void dialogsReportAndCloseAsDocumented() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Lumpsum and SIP are allowed (the lower-case y counts, so case is ignored), while
        // redemption and switch are not.
        JSONObject scheme = new JSONObject().put("PURCHASE_ALLOWED", "Y").put("SIP_ALLOWED", "y").put("REDEMPTION_ALLOWED", "N")
                .put("SWITCH_ALLOWED", "N").put("SCHEME_NAME", "Balanced Fund");
        DialogUtil.showCartActionNotAllowedDialog(activity, scheme, "S");
        AlertDialog notAllowed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SIP Purchase not allowed", shadowOf(notAllowed).getTitle().toString());
        // The message lists the allowed actions, joined by commas, before the scheme name.
        assertEquals("Only Lumpsum Purchase,SIP Purchase is allowed for scheme : \nBalanced Fund", shadowOf(notAllowed).getMessage().toString());

        String[] answer = new String[2];
        DialogUtil.dialogTakePhoto(activity, "pan", (option, value) -> { answer[0] = option; answer[1] = value; });
        // Item 1 is Gallery, and the callback receives that option together with the tag passed
        // in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Gallery pan", answer[0] + " " + answer[1]);

        DialogUtil.showErrorDialog(activity, "Error", "Failed");
        assertEquals("Failed", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work queued by the OK click run, and that work finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
