/*
 * Decides where the app starts. With a connection it starts the version-update service and asks
 * the app server's "arndetails" service for the advisor behind the configured ARN, saving the
 * name, formatted address, email, website and mobile in the session; without one it shows the
 * no-internet dialog and goes no further. Whatever the call's outcome, whether a 2xx answer,
 * another status code or a failure, openNextScreen runs: it opens Login when no investorId is
 * saved and Home otherwise, then closes this screen.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.service.VersionUpdateService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (NetworkUtil.isConnectedToInternet(this)) {
            VersionUpdateService.startService(this);
            loadAdvisorDetails();
        } else {
            DialogUtil.showNoInternetConnectionDialog(this);
        }
    }

    private void loadAdvisorDetails() {
        // The form fields: the service name and the ARN taken from Config.
        Map<String, Object> params = new HashMap<>();
        params.put("svc", "arndetails");
        params.put("arn", Config.getArn(this));

        RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    try {
                        JSONObject json = new JSONObject(response.body());
                        // Only code 1 saves the advisor; any other code skips saving and still
                        // moves on below.
                        if (json.getInt("code") == 1) {
                            // Only the first result is used; a missing field throws JSONException
                            // after the earlier keys were saved, so the session can hold only part
                            // of the advisor's details.
                            JSONObject advisor = json.getJSONArray("results").getJSONObject(0);
                            SessionUtil.saveValueForKey(SplashActivity.this, "advisor_name", advisor.getString("Name"));
                            SessionUtil.saveValueForKey(SplashActivity.this, "advisor_address", Utility.formatAdvisorAddress(advisor));
                            SessionUtil.saveValueForKey(SplashActivity.this, "advisor_email", advisor.getString("Email"));
                            SessionUtil.saveValueForKey(SplashActivity.this, "advisor_website", advisor.getString("Website"));
                            SessionUtil.saveValueForKey(SplashActivity.this, "advisor_mobile", advisor.getString("Mobile"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                openNextScreen();
            }

            @Override
            public void onResponseError() {
                openNextScreen();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                openNextScreen();
            }
        }));
    }

    private void openNextScreen() {
        // An empty or missing "investorId" counts as not logged in.
        if (TextUtils.isEmpty(SessionUtil.getValueForKey(this, "investorId"))) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            Utility.goToHome(this);
        }
        // Finishing here keeps the back button on the next screen from returning to the splash.
        finish();
    }
}
