/*
 * Maps color slots to color resource ids; PRIMARY_COLOR reuses the home app bar's resource.
 */
package com.fenvora.finnsys.common;

import com.fenvora.finnsys.R;

public class ColorConfig {
    public static int PRIMARY_COLOR = R.color.HOME_APP_BAR_BG_COLOR;
    public static int HOME_APP_BAR_BG_COLOR = R.color.HOME_APP_BAR_BG_COLOR;
    public static int DASHBOARD_APP_BAR_BG_COLOR = R.color.DASHBOARD_APP_BAR_BG_COLOR;
}
