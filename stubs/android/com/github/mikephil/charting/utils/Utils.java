/*
 * Stand-in for the chart library's Utils (not served by any registry reached here): only the
 * member that the app calls, a dp to pixel conversion at the screen's density.
 */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public class Utils {

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
