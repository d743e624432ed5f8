/*
 * Checks three start-up paths against the server's store. A fresh start goes from the splash
 * screen to login, which shows the advisor's name and address. An investor already logged in lands
 * on home. A newer build marked forced in the store's app record leads to an update prompt that
 * has no cancel button.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenvora.finnsys.activity.AppUpdateActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.LoginActivity;
import com.fenvora.finnsys.activity.SplashActivity;
import com.fenvora.finnsys.service.VersionUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

    @Test
    public void splashLoadsTheAdvisorAndOpensLogin() {
        LoginActivity login = start(LoginActivity.class);
        assertEquals("MHC Group Investments", ((TextView) login.findViewById(R.id.tvAdvisorName)).getText().toString());
        assertEquals("12, Marine Lines, Mumbai, Maharashtra - 400002", ((TextView) login.findViewById(R.id.tvAddress)).getText().toString());
    }

    @Test
    public void aLoggedInInvestorStartsAtHome() {
        login("9876543210");
        start(HomeActivity.class);
    }

    @Test
    public void aNewerForcedBuildOpensTheUpdatePromptWithoutCancel() {
        // The store is changed before the splash screen and its service run, so the version check
        // sees build 10 and force_update "1" from the first request.
        server.store.data.getAsJsonObject("app").addProperty("build", 10);
        server.store.data.getAsJsonObject("app").addProperty("force_update", "1");
        // Only the splash screen is set up here; the service it starts is not run by Robolectric,
        // which just records its intent.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The recorded service intent is built and given a start command by hand, so the version
        // check actually runs.
        Robolectric.buildService(VersionUpdateService.class, service).create().startCommand(0, 1);
        Intent intent;
        // Other activities can be started before the update screen, so intents are taken one at a
        // time until one names AppUpdateActivity.
        do {
            intent = nextIntent();
        } while (!intent.getComponent().getClassName().equals(AppUpdateActivity.class.getName()));
        Robolectric.buildActivity(AppUpdateActivity.class, intent).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // For a forced update only the positive button stays visible; the negative one, the way to
        // cancel, is gone.
        assertEquals(View.VISIBLE, prompt.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
