/*
 * Drives the login screen under Robolectric against the server held in the inherited server field.
 * A ten-digit number must reach the OTP screen with a four-digit code stored for it, empty, short
 * or unknown numbers must raise the matching toast or error dialog, and the privacy link must open
 * the policy page in a WebView.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fenvora.finnsys.activity.LoginActivity;
import com.fenvora.finnsys.activity.OTPActivity;
import com.fenvora.finnsys.activity.WebViewActivity;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void aTenDigitMobileRequestsAnOtpAndOpensTheOtpScreen() {
        OTPActivity otp = requestOtp("9876543210");
        assertEquals("9876543210", otp.getIntent().getStringExtra("phoneNumber"));
        // The server store keeps the latest OTP for each mobile number, so a four-digit entry here
        // shows the request reached the server.
        assertTrue(server.store.otps.get("9876543210").matches("\\d{4}"));
    }

    @Test
    public void anEmptyOrShortNumberShowsItsToast() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.rlProceed);
        waitForToast("Mobile number is required.");
        // Five digits pass the empty check but fail the length check, so the second toast differs
        // from the first.
        type(login, R.id.phone_num, "98765");
        click(login, R.id.rlProceed);
        waitForToast("Please enter a valid mobile number.");
    }

    @Test
    public void anUnknownNumberShowsTheErrorDialog() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.phone_num, "9999999999");
        click(login, R.id.rlProceed);
        // Appending the int 0 turns it into its text, so the expected message is the generic error
        // string followed directly by "0".
        waitFor("the error dialog", () -> dialogMessage().equals(login.getString(R.string.error_generic_with_error_code) + 0));
    }

    @Test
    public void thePrivacyLinkOpensThePolicyPage() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tvPrivacy);
        WebViewActivity page = next(WebViewActivity.class);
        assertEquals("Privacy Policy", page.getSupportActionBar().getTitle());
        // The shadow records the last URL given to the WebView, so the policy address is checked
        // without any page being fetched.
        assertEquals("http://127.0.0.1:8765/finnsys/app/privacy.php", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
