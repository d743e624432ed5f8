/*
 * The three outcomes that GenericCallBackWrapper hands on: a 2xx answer, another status code, and
 * a failed call.
 */
package com.fenvora.finnsys.api;

import retrofit2.Call;
import retrofit2.Response;

public interface GenericResponseInterface<T> {
    void onResponse(Call<T> call, Response<T> response);

    void onResponseError();

    void onFailure(Call<T> call, Throwable t);
}
