package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;

import com.fenvora.finnsys.activity.LoginActivity;
import com.fenvora.finnsys.activity.SplashActivity;
import com.fenvora.finnsys.common.SessionUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void splashLoadsTheAdvisorAndOpensLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = next(LoginActivity.class);
        assertEquals("MHC Group Investments", SessionUtil.getValueForKey(login, "advisor_name"));
        assertEquals("12, Marine Lines, Mumbai, Maharashtra - 400002", SessionUtil.getValueForKey(login, "advisor_address"));
    }
}
