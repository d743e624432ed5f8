/*
 * The app server's address, a setting in the resources (base_url), ending in "/finnsys/app/".
 */
package com.fenvora.finnsys.common;

import android.content.Context;

import com.fenvora.finnsys.R;

public class URLConstants {

    public static String getBaseUrl(Context context) {
        return context.getString(R.string.base_url);
    }
}
