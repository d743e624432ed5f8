/*
 * Holds app-wide settings as mutable static fields. getArn chooses where the ARN comes from: the
 * session store when IS_COMMON is set, otherwise the fixed CUSTOM_ARN.
 */
package com.fenvora.finnsys.common;

import android.content.Context;

public class Config {

    public static String CUSTOM_ARN = "65124";
    /**
     * Defaults to false, so getArn returns CUSTOM_ARN until this is set to true.
     */
    public static boolean IS_COMMON;
    public static boolean IS_CUSTOM_WITH_COMMON_UI = true;
    public static boolean IS_ADMIN = false;
    public static int MY_INVESTMENT_SECTION_COUNT = 4;
    public static String SESSION_PREFERENCE_NAME = "mhcgroup_session_pref";
    public static int NO_OF_TUTORIAL_PAGES = 4;

    public static String getArn(Context context) {
        if (IS_COMMON) {
            return SessionUtil.getValueForKey(context, "arn");
        } else {
            return CUSTOM_ARN;
        }
    }
}
