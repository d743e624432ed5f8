/*
 * Hands a Retrofit answer on: a 2xx answer to onResponse, any other code to onResponseError and a
 * failed call to onFailure.
 */
package com.fenvora.finnsys.api;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GenericCallBackWrapper<T> implements Callback<T> {

    private final GenericResponseInterface<T> responseInterface;

    public GenericCallBackWrapper(Context context, GenericResponseInterface<T> responseInterface) {
        this.responseInterface = responseInterface;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            responseInterface.onResponse(call, response);
        } else {
            responseInterface.onResponseError();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        responseInterface.onFailure(call, t);
    }
}
