/*
 * The app's Application: it keeps itself at hand for the server calls that are made without a
 * Context, whose addresses are settings in the resources too.
 */
package com.fenvora.finnsys;

import android.app.Application;
import android.content.Context;

public class FinnsysApplication extends Application {

    private static FinnsysApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
