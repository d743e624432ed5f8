/*
 * Checks with the server for an app update in the background and opens the update screen when the
 * reply calls for it. startService queues the work, and onHandleIntent calls
 * checkForVersionUpdate. That method sends the version request through RestClient with a callback.
 * The callback reads the JSON reply and starts AppUpdateActivity with an is_force_update flag.
 */
package com.fenvora.finnsys.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvora.finnsys.BuildConfig;
import com.fenvora.finnsys.activity.AppUpdateActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * check version update background service
 */
public class VersionUpdateService extends IntentService {

    public static void startService(Context context) {
        context.startService(new Intent(context, VersionUpdateService.class));
    }

    public VersionUpdateService() {
        // IntentService uses this string to name its worker thread.
        super("appVersionUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        checkForVersionUpdate();
    }

    private void checkForVersionUpdate(){

        Map<String, Object> params = new HashMap<>();

        params.put("arn", Config.CUSTOM_ARN);
        params.put("todo", "GET");
        params.put("ptype", "A");
        // dbn sends the installed build's version code.
        params.put("dbn", BuildConfig.VERSION_CODE);

        RestClient.checkVersion(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (null != response.body()) {
                    try {

                        JSONObject jsonObject = new JSONObject(response.body());

                        // getInt throws JSONException when code is missing or not numeric, so the
                        // reply is dropped and no screen opens.
                        if (jsonObject.getInt("code") == 1) {
                            Bundle bundle = new Bundle();
                            // The screen opens only when force_update is present. A value other
                            // than "1" or "0", such as "2", leaves is_force_update out of the
                            // bundle, but the activity still starts.
                            if (jsonObject.has("force_update")) {
                                if (jsonObject.getString("force_update").equals("1")) {
                                    bundle.putBoolean("is_force_update", true);
                                } else if (jsonObject.getString("force_update").equals("0")) {
                                    bundle.putBoolean("is_force_update", false);
                                }
                                AppUpdateActivity.start(VersionUpdateService.this, bundle);
                            }
                        }
                    } catch (JSONException ignore) {}
                }
            }

            // An error response or a network failure ends the check with no update screen and no
            // retry.
            @Override
            public void onResponseError() {

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        }));
    }
}
