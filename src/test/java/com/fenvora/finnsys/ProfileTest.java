/*
 * Exercises the profile form. In the login flow it loads the investor's stored data and locks PAN,
 * then on saving it updates the server, fills session values and moves to PAN details. Outside
 * that flow, saving goes to Home. Each missing or malformed field is reported in a fixed order,
 * one per click. profileInLoginFlow walks through the OTP steps, so the screen carries the
 * login-flow origin that changes where saving leads.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.OTPActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.ProfileActivity;
import com.fenvora.finnsys.common.SessionUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileTest extends AppTest {

    /**
     * Reaches the screen as a user would, by requesting and then entering the stored OTP, so the
     * activity starts with the login-flow extra instead of being built directly.
     */
    private ProfileActivity profileInLoginFlow(String mobile) {
        OTPActivity otp = requestOtp(mobile);
        enterOtp(otp, server.store.otps.get(mobile));
        return next(ProfileActivity.class);
    }

    @Test
    public void savingInTheLoginFlowUpdatesTheInvestorAndOpensPanDetails() {
        ProfileActivity profile = profileInLoginFlow("9876543210");
        // The form fills in asynchronously, and the group id appearing in the session marks the
        // load as finished, so the field checks wait for it.
        waitFor("the group", () -> SessionUtil.hasKey(profile, "groupId"));
        assertEquals("Asha Mehta", ((EditText) profile.findViewById(R.id.name_field)).getText().toString());
        assertEquals("ABCPM1234K", ((EditText) profile.findViewById(R.id.etPan)).getText().toString());
        // A PAN already held for this investor is shown but must not be editable.
        assertFalse(profile.findViewById(R.id.etPan).isEnabled());
        type(profile, R.id.email_field, "asha@home.example");
        click(profile, R.id.rlProceed);
        PanDetailsActivity pan = next(PanDetailsActivity.class);
        assertTrue(pan.getIntent().getBooleanExtra("is_login_flow", false));
        // The email is read back from the server store rather than the screen, which proves an
        // update was sent for investor 1001.
        assertEquals("asha@home.example", server.store.investor("1001").get("invemail").getAsString());
        assertEquals("NSE", SessionUtil.getValueForKey(pan, "GWNAME"));
        assertEquals("true", SessionUtil.getValueForKey(pan, "is_account_added"));
        // The rest of the group is stored in the session as a JSON array of id, name, email and
        // PAN, without the logged-in investor.
        assertEquals("[{\"invid\":\"1002\",\"invname\":\"Rohan Mehta\",\"invemail\":\"rohan.mehta@mail.example\",\"invpan\":\"BCDPM2345L\"}]",
                SessionUtil.getValueForKey(pan, "secondaryInvestors"));
    }

    @Test
    public void savingOutsideTheLoginFlowOpensHome() {
        login("9876543210");
        // Built directly after login, without the login-flow extra, so the same Proceed click must
        // take the branch that opens Home.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        click(profile, R.id.rlProceed);
        next(HomeActivity.class);
    }

    @Test
    public void eachInvalidFieldShowsItsMessage() {
        ProfileActivity profile = profileInLoginFlow("9000000001");
        // Each step fills at most one more field, given as resource name and value, then expects
        // the message for the next field still invalid. The array follows the order in which the
        // screen validates, so reordering it changes which toast is expected.
        String[][] steps = {
                {"", "Name is required."},
                {"name_field:Kiran Shah", "Email is required."},
                {"email_field:kiran@", "Please enter a valid email address."},
                {"email_field:kiran@mail.example", "Date of Birth is required."},
                {"dob_field:01-Jan-1990", "PAN Number is required."},
                {"etPan:ABCD1234", "Please enter a valid PAN Number."},
                {"etMobile:98765", "Mobile Number is required."}};
        for (String[] step : steps) {
            if (!step[0].isEmpty()) {
                String[] field = step[0].split(":");
                // The view id is looked up by resource name at run time, so a step's name must
                // match a layout id exactly, and its value must hold no colon, or split would cut
                // it short.
                type(profile, profile.getResources().getIdentifier(field[0], "id", profile.getPackageName()), field[1]);
            }
            click(profile, R.id.rlProceed);
            waitForToast(step[1]);
        }
    }
}
