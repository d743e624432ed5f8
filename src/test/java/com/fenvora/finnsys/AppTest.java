/*
 * Base of the app's tests: each starts the server stand-in fresh on the app's port, drives the
 * screens as the app joins them, and waits on the main looper for the stand-in's answers.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.ChooseUserActivity;
import com.fenvora.finnsys.activity.LoginActivity;
import com.fenvora.finnsys.activity.OTPActivity;
import com.fenvora.finnsys.activity.ProfileActivity;
import com.fenvora.finnsys.activity.SplashActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.startFresh();
    }

    /** FileProvider keeps the folders it shares across tests, though each test has its own. */
    @Before
    public void forgetFileProviderFolders() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds; the stand-in answers on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen that the app starts next, waited for and then created as the system would. */
    protected static <T extends Activity> T next(Class<T> screen) {
        Intent intent = nextIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static Intent nextIntent() {
        Intent[] started = new Intent[1];
        waitFor("a screen to start", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Logs in from the app's start as the investor with this mobile number (the first, when the
     * number has several): Splash, Login, OTP read from the stand-in's SMS, Choose user, Profile
     * saved. The session then holds the investor; the screen after Profile is left unstarted and
     * its intent returned.
     */
    protected Intent login(String mobile) {
        OTPActivity otp = requestOtp(mobile);
        enterOtp(otp, server.store.otps.get(mobile));
        Intent intent = nextIntent();
        if (intent.getComponent().getClassName().equals(ChooseUserActivity.class.getName())) {
            ChooseUserActivity choose = Robolectric.buildActivity(ChooseUserActivity.class, intent).setup().get();
            pickUser(choose, 0);
            click(choose, R.id.rlProceed);
            intent = nextIntent();
        }
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitFor("the group", () -> SessionUtil.hasKey(profile, "groupId") || !server.store.investor(Utility.getInvestorId(profile)).has("group_id"));
        click(profile, R.id.rlProceed);
        return nextIntent();
    }

    /** From the app's start to the OTP screen, the OTP sent to this mobile number. */
    protected static OTPActivity requestOtp(String mobile) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.phone_num, mobile);
        click(login, R.id.rlProceed);
        return next(OTPActivity.class);
    }

    protected static void enterOtp(OTPActivity screen, String otp) {
        int[] boxes = {R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4};
        for (int i = 0; i < 4; i++) {
            type(screen, boxes[i], otp.substring(i, i + 1));
        }
        click(screen, R.id.rlProceed);
    }

    protected static void pickUser(ChooseUserActivity screen, int position) {
        RecyclerView users = screen.findViewById(R.id.userList);
        users.measure(0, 0);
        users.layout(0, 0, 1080, 1920);
        users.getChildAt(position).findViewById(R.id.rlMain).performClick();
    }

    /** Starts the app as the launcher does and returns the first screen that it opens. */
    protected static <T extends Activity> T start(Class<T> screen) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(screen);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** The message of the dialog shown last, platform or AppCompat ("" for none). */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
