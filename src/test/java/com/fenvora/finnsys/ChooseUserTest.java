/*
 * Covers the screen for picking one of several investors who share a mobile number. Picking the
 * second row logs that investor in and opens Profile with their id, password and name in the
 * session. Proceeding with no row picked only shows a toast.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;

import com.fenvora.finnsys.activity.ChooseUserActivity;
import com.fenvora.finnsys.activity.OTPActivity;
import com.fenvora.finnsys.activity.ProfileActivity;
import com.fenvora.finnsys.common.SessionUtil;

import org.junit.Test;

public class ChooseUserTest extends AppTest {

    /**
     * Stops at Choose user instead of carrying on as login() does, because this number leads to
     * that screen.
     */
    private ChooseUserActivity chooseUser() {
        OTPActivity otp = requestOtp("9123456780");
        enterOtp(otp, server.store.otps.get("9123456780"));
        return next(ChooseUserActivity.class);
    }

    @Test
    public void pickingAnInvestorLogsInAndOpensProfile() {
        ChooseUserActivity choose = chooseUser();
        // Position 1 is the second row, and the session then holds investor 1004.
        pickUser(choose, 1);
        click(choose, R.id.rlProceed);
        ProfileActivity profile = next(ProfileActivity.class);
        assertEquals("1004", SessionUtil.getValueForKey(profile, "investorId"));
        assertEquals("mr-8834", SessionUtil.getValueForKey(profile, "password"));
        assertEquals("Meera Rao", SessionUtil.getValueForKey(profile, "investorName"));
    }

    @Test
    public void proceedWithNonePickedShowsItsToast() {
        ChooseUserActivity choose = chooseUser();
        click(choose, R.id.rlProceed);
        waitForToast("Please select at least one user to proceed");
    }
}
