package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;

import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.LoginActivity;
import com.fenvora.finnsys.common.SessionUtil;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void splashLoadsTheAdvisorAndOpensLogin() {
        LoginActivity login = start(LoginActivity.class);
        assertEquals("MHC Group Investments", SessionUtil.getValueForKey(login, "advisor_name"));
        assertEquals("12, Marine Lines, Mumbai, Maharashtra - 400002", SessionUtil.getValueForKey(login, "advisor_address"));
    }

    @Test
    public void aLoggedInInvestorStartsAtHome() {
        login("9876543210");
        start(HomeActivity.class);
    }
}
