/*
 * Covers the OTP screen reached through requestOtp. The right code leads to the profile screen or
 * to a chooser, depending on how many investors the number has. A wrong code leads to a toast.
 * Resend does nothing until a timer has run on Robolectric's paused main looper. Each test reads
 * the expected code from the server store rather than using a fixed value, so the server's choice
 * of code never matters.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.ChooseUserActivity;
import com.fenvora.finnsys.activity.OTPActivity;
import com.fenvora.finnsys.activity.ProfileActivity;
import com.fenvora.finnsys.common.SessionUtil;

import org.junit.Test;

import java.time.Duration;

public class OtpTest extends AppTest {

    @Test
    public void theRightOtpOpensProfileForOneInvestor() {
        OTPActivity otp = requestOtp("9876543210");
        enterOtp(otp, server.store.otps.get("9876543210"));
        ProfileActivity profile = next(ProfileActivity.class);
        // The FROM extra marks the profile screen as opened during login, and ProfileTest expects
        // PAN details after saving in that case.
        assertEquals("LOGIN_FLOW", profile.getIntent().getStringExtra("FROM"));
        assertEquals("1001", SessionUtil.getValueForKey(profile, "investorId"));
        assertEquals("Asha Mehta (Group Head)", SessionUtil.getValueForKey(profile, "current_selected_user"));
    }

    @Test
    public void theRightOtpOpensChooseUserForSeveralInvestors() {
        OTPActivity otp = requestOtp("9123456780");
        enterOtp(otp, server.store.otps.get("9123456780"));
        ChooseUserActivity choose = next(ChooseUserActivity.class);
        // One row is shown for each of the two investors stored for this number.
        assertEquals(2, ((RecyclerView) choose.findViewById(R.id.userList)).getAdapter().getItemCount());
    }

    @Test
    public void aWrongOtpShowsItsToast() {
        OTPActivity otp = requestOtp("9876543210");
        // Chooses whichever of two codes differs from the stored one, so the test can never enter
        // the right OTP by chance.
        String wrong = server.store.otps.get("9876543210").equals("0000") ? "1111" : "0000";
        enterOtp(otp, wrong);
        waitForToast("The OTP you have entered is incorrect. Please enter the correct OTP and try again.");
    }

    @Test
    public void resendAfterTheTimerSendsANewOtp() {
        OTPActivity otp = requestOtp("9876543210");
        // A marker replaces the stored OTP, so a resend that reaches the server would show up as
        // the marker being overwritten.
        server.store.otps.put("9876543210", "sent before");
        click(otp, R.id.tvResend);
        // Running queued main-looper work without moving the clock shows that the early click
        // sends nothing while the timer is still counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sent before", server.store.otps.get("9876543210"));
        // Moving the paused clock on by thirty seconds lets the resend timer expire, which means
        // the screen's wait must not be longer than this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        click(otp, R.id.tvResend);
        waitForToast("OTP is resent successfully.");
        // The freshly stored code must be accepted, which proves that the resend replaced the
        // marker.
        enterOtp(otp, server.store.otps.get("9876543210"));
        next(ProfileActivity.class);
    }
}
