/*
 * The app's server calls. Each server address is a setting in the resources; one Retrofit client
 * is kept per address. String bodies go through the scalars converter, model bodies through Gson.
 * Callbacks run on the main thread, as Retrofit does on a device.
 */
package com.fenvora.finnsys.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvora.finnsys.FinnsysApplication;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.model.response.CheckKycResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class RestClient {

    private static final Map<String, Retrofit> clients = new HashMap<>();

    interface AppService {
        @FormUrlEncoded
        @POST("login.php")
        Call<String> login(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("service.php")
        Call<String> service(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("version.php")
        Call<String> version(@FieldMap Map<String, Object> params);
    }

    interface KycStatusService {
        @GET("status")
        Call<CheckKycResponse> status(@Query("arn") String arn, @Query("investorId") String investorId, @Query("pan") String pan);
    }

    static synchronized <S> S create(String baseUrl, Class<S> serviceClass) {
        Retrofit retrofit = clients.get(baseUrl);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            clients.put(baseUrl, retrofit);
        }
        return retrofit.create(serviceClass);
    }

    private static AppService appService(Context context) {
        return create(URLConstants.getBaseUrl(context), AppService.class);
    }

    public static void callLogin(Context context, Map<String, Object> params, Callback<String> callback) {
        appService(context).login(params).enqueue(callback);
    }

    public static void callService(Context context, Map<String, Object> params, Callback<String> callback) {
        appService(context).service(params).enqueue(callback);
    }

    public static void checkVersion(Context context, Map<String, Object> params, Callback<String> callback) {
        appService(context).version(params).enqueue(callback);
    }

    public static void checkKYCStatus(String arn, String investorId, String pan, Callback<CheckKycResponse> callback) {
        create(FinnsysApplication.getContext().getString(R.string.kyc_status_url), KycStatusService.class)
                .status(arn, investorId, pan).enqueue(callback);
    }
}
