/*
 * Groups static helpers used across screens: amount formatting with lakh and crore suffixes,
 * keyboard hiding on outside taps, bitmap scaling, one shared progress dialog, session-backed
 * flags and navigation, risk-profile colors, address joining and server error text. Many helpers
 * read or write the key-value store behind SessionUtil, so keys such as "investorId",
 * "selected_investor_color" and "firebase_token" are shared between them and the rest of the app.
 * The progress dialog lives in a single static field: showProgressDialog replaces any current one,
 * and dismissProgressDialog closes it only while its Activity is alive.
 */
package com.fenvora.finnsys.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.FinnsysApplication;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ARNActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.SplashActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class Utility {
    /**
     * One shared formatter always gives two decimal places with comma grouping, so 1500.5 becomes
     * "1,500.50".
     */
    private static DecimalFormat currencyFormat = new DecimalFormat( "##,##,##,##,##0.00" );
    /**
     * Thresholds for currencySuffixFormat: a crore is 10,000,000 and a lakh is 100,000.
     */
    public static double ONE_CRORE = 10000000d;
    public static double ONE_LAKH = 100000d;
    /**
     * The only progress dialog tracked. showProgressDialog overwrites it and dismissProgressDialog
     * reads it.
     */
    static Dialog pDialog;

    /**
     * A null amount gives the bare string "0" rather than "0.00".
     */
    public static String currencyFormat(Double amount) {
        if (amount != null)
            return currencyFormat.format( amount );
        else
            return "0";
    }

    public static String currencyFormat(int amount) {
        return currencyFormat.format( amount );
    }

    /**
     * Chooses the unit by size and divides before formatting. Examples: 99999 gives "99,999.00",
     * 250000 gives "2.50 Lacs" and 35000000 gives "3.50 Crores".
     */
    public static String currencySuffixFormat(Double amount) {
        if (amount < ONE_CRORE) {
            if (amount < ONE_LAKH) {
                return currencyFormat( amount );
            } else {
                return currencyFormat( amount / ONE_LAKH ) + " Lacs";
            }
        } else {
            return currencyFormat( amount / ONE_CRORE ) + " Crores";
        }
    }

    /**
     * Meant to be fed every touch of an Activity. On a finger lift outside the focused EditText it
     * hides the soft keyboard. context is cast to Activity.
     */
    public static void dispatchTouchEvent(Context context, MotionEvent ev) {
        Activity activity = (Activity) context;
        if (activity.getCurrentFocus() instanceof EditText) {
            View w = activity.getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen( scrcoords );
            // Converts screen coordinates into the parent's coordinate space. Example: the field
            // is at screen x 100 with left 20 and right 220, and the tap is at raw x 350. Then x
            // is 350+20-100=270, which is past right, so the tap counts as outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop()
                    || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService( Context.INPUT_METHOD_SERVICE );
                if (imm != null) {
                    imm.hideSoftInputFromWindow(
                            activity.getWindow().getCurrentFocus().getWindowToken(),
                            0 );
                }
            }
        }
    }

    /**
     * Before Android M, permissions are granted at install, so the answer there is always true.
     */
    public static Boolean hasPermission(final Context context, final String Permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission( context, Permission );
            if (result == PackageManager.PERMISSION_GRANTED)
                return true;
            return false;
        }
        return true;
    }

    /**
     * Scales so the longer side equals maxSize and keeps the aspect ratio. 4000x3000 with maxSize
     * 1000 gives 1000x750; 3000x4000 gives 750x1000. A square image takes the else branch.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap( image, width, height, true );
    }

    /**
     * Closes any previous dialog first, so at most one shared dialog is tracked. It is full screen
     * and non-cancelable, so only dismissProgressDialog removes it.
     */
    public static void showProgressDialog(Context context) {
        dismissProgressDialog();
        pDialog = new Dialog(context, R.style.CommonProgressDialog);
        pDialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        pDialog.setContentView( R.layout.dialog_progress );
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Dismisses only when the dialog is showing and its owning Activity is found and not
     * finishing. A finishing Activity's window is left to go with it.
     */
    public static void dismissProgressDialog() {
        Activity activity = getAssociatedActivity(pDialog);
        if (pDialog != null && pDialog.isShowing() && activity != null && !activity.isFinishing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Clears the session but carries "firebase_token" across the wipe and sets
     * "on_boarding_completed" to "1". It then restarts at ARNActivity when IS_COMMON is set,
     * otherwise at SplashActivity.
     */
    public static void logout(Context context) {
        // Read before clearSession, since the value is gone afterwards.
        String firebaseToken = SessionUtil.getValueForKey(context, "firebase_token");
        SessionUtil.clearSession(context);
        SessionUtil.saveValueForKey(context, "on_boarding_completed", "1");
        SessionUtil.saveValueForKey(context, "firebase_token", firebaseToken);
        Intent intent = null;
        if(Config.IS_COMMON){
            intent = new Intent(context, ARNActivity.class);
        } else {
            intent = new Intent(context, SplashActivity.class);
        }

        // NEW_TASK allows a non-Activity context, and CLEAR_TASK removes the old screens so back
        // can't return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 is 27.5, plus 0.5, truncated to 28.
     */
    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns null when the image can't be read.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap( context.getContentResolver(), uri );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requires exactly five uppercase letters, four digits and one uppercase letter, as in
     * "ABCDE1234F". Lowercase input does not match.
     */
    public static boolean isValidPanNumber(String pan) {
        String pattern = "^[A-Z]{5}[0-9]{4}[A-Z]{1}$";
        return Pattern.compile( pattern ).matcher( pan ).matches();
    }

    /**
     * 11 to 13 take "th" before the last-digit rule, so 11 gives "11th" while 21 gives "21st" and
     * 22 gives "22nd".
     */
    public static String getDayNumberSuffix(int day) {
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Lowercases everything, then uppercases the first letter after start, whitespace, a period or
     * an apostrophe. Example: "o'NEIL mr.SMITH" becomes "O'Neil Mr.Smith". Null or empty is
     * returned as given.
     */
    public static String capitalizeString(String str) {
        if(!TextUtils.isEmpty(str)) {
            char[] chars = str.toLowerCase().toCharArray();
            boolean found = false;
            for (int i = 0; i < chars.length; i++) {
                if (!found && Character.isLetter( chars[i] )) {
                    chars[i] = Character.toUpperCase( chars[i] );
                    found = true;
                } else if (Character.isWhitespace( chars[i] ) || chars[i] == '.' || chars[i] == '\'') {
                    found = false;
                }
            }
            return String.valueOf( chars );
        }
        return str;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case; a missing value gives false.
     */
    public static boolean isIndividualPorfolioView(Context context) {
        return Boolean.parseBoolean(SessionUtil.getValueForKey(context, "individualPortfolioView"));
    }

    public static String getCurrentInvestorId(Context context) {
        return SessionUtil.getValueForKey(context, "currentInvestorId");
    }

    public static String getInvestorId(Context context) {
        return SessionUtil.getValueForKey(context, "investorId");
    }

    /**
     * Admin builds always allow it. Otherwise only a stored "false" (any case) denies, so a
     * missing value allows. allowSell follows the same rule with "allow_sell".
     */
    public static boolean allowSwitch(Context context) {
        if(Config.IS_ADMIN){
            return true;
        }

        String allowSwitch = SessionUtil.getValueForKey(context, "allow_switch");
        if("false".equalsIgnoreCase(allowSwitch)){
            return false;
        } else {
            return true;
        }
    }

    public static boolean allowSell(Context context) {
        if(Config.IS_ADMIN){
            return true;
        }
        String allowSell = SessionUtil.getValueForKey(context, "allow_sell");
        if("false".equalsIgnoreCase(allowSell)){
            return false;
        } else {
            return true;
        }
    }

    /**
     * An empty token becomes "NOT_FOUND". A null value is returned as is, since
     * "".equalsIgnoreCase(null) is false.
     */
    public static String getFirebaseToken(Context context) {
        String firebaseToken = SessionUtil.getValueForKey(context, "firebase_token");
        if("".equalsIgnoreCase(firebaseToken)) {
            return "NOT_FOUND";
        }
        return firebaseToken;
    }

    /**
     * The AMC id is appended to the logo path with a ".jpg" extension; for example, "1234" ends
     * the URL with "/1234.jpg".
     */
    public static String getImageUrl(String amcId){
       return FinnsysApplication.getContext().getString(R.string.logo_url) + amcId + ".jpg";
    }

    public static void goToHome(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Same task-clearing start as goToHome, plus a "home_selected_screen" extra telling
     * HomeActivity which screen to show.
     */
    public static void goToHome(Context context, String selectedScreen) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("home_selected_screen", selectedScreen);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Cycles through five colors by size modulo 5, so 7 takes the case-2 color. A negative size
     * gives a negative remainder and lands on the default.
     */
    public static String getSelectedColor(final Context context, int portfolioSize) {
        switch (portfolioSize % 5) {
            case 0:
                return "#20AD08";
            case 1:
                return "#7B880D";
            case 2:
                return "#F94D20";
            case 3:
                return "#3E00FF";
            default:
                return "#0C4FDC";
        }
    }

    /**
     * Matches the scheme risk label in any case; any other label, including null, gets black.
     */
    public static int getRiskColor(final Context context, String riskProfile) {
        if ("Low".equalsIgnoreCase( riskProfile )) {
            return context.getResources().getColor( R.color.color_008C45);
        } else if ("Moderately Low".equalsIgnoreCase( riskProfile )) {
            return context.getResources().getColor( R.color.ADBD1B);
        } else if ("Moderate".equalsIgnoreCase( riskProfile )) {
            return context.getResources().getColor( R.color.F0C600);
        } else if ("Moderately High".equalsIgnoreCase( riskProfile )) {
            return context.getResources().getColor( R.color.FF9600);
        } else if ("High".equalsIgnoreCase( riskProfile )) {
            return context.getResources().getColor( R.color.FF000B);
        } else {
            return context.getResources().getColor( R.color.black);
        }
    }

    /**
     * Fills the header views from the session. The name color comes from "selected_investor_color"
     * and the risk line is colored by getUserRiskProfileColor. Nothing happens when userName is
     * null.
     */
    public static void setHeader(final Context context, TextView userName, TextView email, TextView riskProfile) {
        if (userName != null) {
            String selectedInvestorColor = SessionUtil.getValueForKey(context, "selected_investor_color");
            // The default color is used when the logged-in investor is viewing their own
            // individual portfolio, or when no color has been saved.
            if ((isIndividualPorfolioView(context) && TextUtils.equals(getCurrentInvestorId(context), SessionUtil.getValueForKey(context, "investorId")))
                    || TextUtils.isEmpty(selectedInvestorColor)) {
                selectedInvestorColor = "#0C4FDC";
            }
            if (TextUtils.isEmpty(selectedInvestorColor)) {
                selectedInvestorColor = "#0C4FDC";
            }

            // The resolved color is written back, so later reads of the key see the same value.
            SessionUtil.saveValueForKey(context, "selected_investor_color", selectedInvestorColor);

            userName.setTextColor(Color.parseColor(selectedInvestorColor) );
            userName.setText(SessionUtil.getValueForKey(context, "current_selected_user"));
            email.setText(SessionUtil.getValueForKey(context, "investorEmail"));


            String profile = SessionUtil.getValueForKey(context, "risk_name");
            String fulltext = "Risk Profile: " + profile;
            SpannableStringBuilder builder = new SpannableStringBuilder(fulltext);

            // Colors the "Risk Profile: " label black; the profile part that follows gets its own
            // color.
            builder.setSpan(new ForegroundColorSpan( ContextCompat.getColor(
                    context, R.color.black)), builder.toString().indexOf( "Risk Profile: " ), builder.toString().indexOf( "Risk Profile: " ) + "Risk Profile: ".length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // With no stored profile, "Not Computed" is appended. It matches no case in
            // getUserRiskProfileColor, so it is shown in black.
            if(TextUtils.isEmpty(profile)) {
                builder.append("Not Computed");
                builder.setSpan(new ForegroundColorSpan(getUserRiskProfileColor(context, "Not Computed")), builder.toString().indexOf("Not Computed"), builder.toString().indexOf("Not Computed") + "Not Computed".length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }else {
                builder.setSpan(new ForegroundColorSpan(getUserRiskProfileColor(context, profile)), builder.toString().indexOf(profile), builder.toString().indexOf(profile) + profile.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            riskProfile.setText(builder);
            riskProfile.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    /**
     * Uses a different label set from getRiskColor: investor profiles such as "Very Aggressive" or
     * "Conservative", matched after uppercasing. Anything else gets black.
     */
    public static int getUserRiskProfileColor(Context context, String userRiskProfile) {
        switch (userRiskProfile.toUpperCase()) {
            case "VERY AGGRESSIVE":
                return Color.parseColor("#E83224");
            case "AGGRESSIVE":
                return Color.parseColor("#E07557");
            case "MODERATE":
                return Color.parseColor("#F1B069");
            case "CONSERVATIVE":
                return Color.parseColor("#55B134");
            default:
                return context.getResources().getColor(R.color.black);
        }
    }

    /**
     * Finds the Activity behind a dialog so dismissProgressDialog can check that it is alive. It
     * tries the owner first, then the dialog's context.
     */
    private static Activity getAssociatedActivity(Dialog dialog) {
        if (dialog == null) {
            return null;
        }
        Activity activity = dialog.getOwnerActivity();
        Context context = dialog.getContext();
        // The dialog context may be a wrapper around the Activity, so base contexts are unwrapped
        // until an Activity is found or the chain ends with null.
        while (activity == null && context != null) {
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                context = null;
            }
        }
        return activity;
    }

    public static String getGwName(Context applicationContext) {
        return SessionUtil.getValueForKey( applicationContext, "GWNAME" );
    }

    /**
     * Joins the non-empty Address, City and State with ", ", then adds PINcode after " - ".
     * Example: "12 Main St", "Pune", "" and "411001" give "12 Main St, Pune - 411001". A missing
     * key throws JSONException.
     */
    public static String formatAdvisorAddress(JSONObject responseObj) throws JSONException {
        String address = "";
        if(!TextUtils.isEmpty(responseObj.getString("Address"))) {
            address = address + responseObj.getString("Address");
        }
        if(!TextUtils.isEmpty(responseObj.getString("City"))) {
            if(!TextUtils.isEmpty(address)) {
                address = address + ", ";
            }
            address = address + responseObj.getString("City");

        }
        if(!TextUtils.isEmpty(responseObj.getString("State"))) {
            if(!TextUtils.isEmpty(address)) {
                address = address + ", ";
            }
            address = address + responseObj.getString("State");

        }
        // A PINcode shorter than five characters is left out.
        if(!TextUtils.isEmpty(responseObj.getString("PINcode")) && responseObj.getString("PINcode").length()>=5) {
            if(!TextUtils.isEmpty(address)) {
                address = address + " - ";
            }
            address = address + responseObj.getString("PINcode");

        }
        return address;
    }

    /**
     * Turns a failed Retrofit response into display text, and gives "Failed" if the body can't be
     * read or parsed.
     */
    public static String getErrorMessage(Response response) {
        String strMessage = "Failed";
        try {
            // Only a 400 whose content type is exactly "application/json" is parsed. Any other
            // error returns the raw body text.
            if(response.code()==400 && "application/json".equals(String.valueOf(response.errorBody().contentType()))) {
                String err = response.errorBody().string();
                JSONObject jObjError = new JSONObject(err);

                String msgToDisplay = "";
                if (jObjError.has("errors")) {
                    // Collects every message from the nested errors arrays, one per line. Example:
                    // {"errors":[{"errors":[{"message":"A"},{"message":"B"}]}]} gives "A\nB\n".
                    for (int i = 0; i < jObjError.getJSONArray("errors").length(); i++) {
                        JSONObject jObjDetails = jObjError.getJSONArray("errors").getJSONObject(i);
                        if (jObjDetails.has("errors")) {
                            for (int j = 0; j < jObjDetails.getJSONArray("errors").length(); j++) {
                                msgToDisplay = msgToDisplay + jObjDetails.getJSONArray("errors").getJSONObject(j).getString("message") + "\n";
                            }
                        }
                    }
                }
                // When no nested messages were found, the raw JSON body is returned instead.
                if(!"".equals(msgToDisplay)) {
                    return msgToDisplay;
                }
                return err;
            } else {
                // The body is read here for the first time; error bodies can be read only once.
                return response.errorBody().string();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when reading or parsing threw.
        return strMessage;
    }
}
