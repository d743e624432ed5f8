package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.KYCHomeFragment;
import com.fenvora.finnsys.fragment.POIFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoKycTest extends AppTest {

    private VideoKYCActivity kyc;

    /** Logs in as Asha Mehta (1001); the login flow ends at PAN details, which starts the KYC. */
    private PanDetailsActivity openKyc() {
        PanDetailsActivity pan = Robolectric.buildActivity(PanDetailsActivity.class, login("9876543210")).setup().get();
        assertEquals("ABCPM1234K", ((TextView) pan.findViewById(R.id.tvPan)).getText().toString());
        click(pan, R.id.rlProceed);
        kyc = next(VideoKYCActivity.class);
        shadowOf(kyc.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return pan;
    }

    private Fragment top() {
        return kyc.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static void tap(Fragment fragment, int id) {
        view(fragment, id).performClick();
    }

    private static String input(Fragment fragment, int id) {
        return ((TextInputLayout) view(fragment, id)).getEditText().getText().toString();
    }

    private void setCountry(String code, String name) {
        JsonObject geo = server.store.data.getAsJsonObject("geo");
        geo.addProperty("country", code);
        geo.addProperty("countryName", name);
    }

    @Test
    public void panDetailsStartTheKycAndProceedChecksTheCountry() {
        setCountry("AE", "United Arab Emirates");
        PanDetailsActivity pan = openKyc();
        click(pan, R.id.rlHome);
        assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());

        Fragment home = top();
        assertTrue(home instanceof KYCHomeFragment);
        assertEquals("Hi Asha Mehta", ((TextView) view(home, R.id.tvInvestorName)).getText().toString());
        tap(home, R.id.rlProceed);
        waitFor("the country dialog", () -> dialogMessage().startsWith("You are executing KYC from United Arab Emirates however"));
        assertFalse(SessionUtil.hasKey(kyc, "authorization_token"));

        setCountry("IN", "India");
        tap(home, R.id.rlProceed);
        waitFor("the PAN step", () -> top() instanceof POIFragment);
        assertEquals(server.store.first("kyc_merchants", "invid", "1001").get("merchantId").getAsString(), SessionUtil.getValueForKey(kyc, "merchantId"));
        assertEquals("Step 1 of 4", ((TextView) kyc.findViewById(R.id.stateProgressBar)).getText().toString());
    }
}
