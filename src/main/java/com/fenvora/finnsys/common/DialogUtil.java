/*
 * Builds the app's alert dialogs: error and info messages, an OK dialog that reports back through
 * IDialogCallback, a custom "not enabled" view, a no-connection notice, a cart restriction
 * explanation and a camera-or-gallery chooser. Both the androidx and the platform AlertDialog
 * builders are used. Several dialogs are non-cancelable, so their single button is the only way
 * out. Some buttons end the screen by calling finish() or onBackPressed() on the Activity passed
 * in, so callers choose a method by what should happen after the user closes it.
 */
package com.fenvora.finnsys.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtil {


    public static void showErrorDialog(final Activity activity, String title, String message) {
        // Showing a dialog on a finishing Activity fails with a bad window token, so nothing is
        // shown in that case.
        if (activity == null || activity.isFinishing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Non-cancelable, so back or an outside tap can't skip Close, and Close always finishes
        // the Activity.
        builder.setCancelable(false);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                }).show();
    }

    /**
     * Same as showErrorDialog, but Close runs the Activity's back handling instead of finishing
     * it. There is no null or finishing check here.
     */
    public static void showErrorDialogAndPressBack(final Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.onBackPressed();
                    }
                }).show();
    }

    public static void showDialog(final Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    /**
     * context is cast to Activity, so it must be one. The callback gets an empty first argument
     * and the message as the second argument, once the user presses OK.
     */
    public static void dialogOKWithCallback(final Context context, final String title, final String message,
                                            final IDialogCallback dialogCallback) {

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        // The title is applied only when there is a message to show.
        if (!TextUtils.isEmpty(message)) {
            alertDialogBuilder.setTitle(title);
        }
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Dismissing before the callback means the dialog is already gone if the
                        // callback starts another screen.
                        dialogCallback.dialogResponse("", message);
                    }
                });
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        // The dialog is skipped entirely for a finishing Activity; the callback then never fires.
        if (!((Activity) context).isFinishing()) {
            alertDialog.show();
            // Dialog buttons exist only after show(), so the colors are applied afterwards.
            alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
    }

    /**
     * Builds a dialog around the not_enabled_dialog_view layout. The layout's close_dialog view
     * dismisses it. It stays cancelable, so back also closes it.
     */
    public static void showFeatureNotEnabledDialog(Context context) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The dialog is created first, so the click listener can capture it and dismiss it.
        final View dialogLayout = LayoutInflater.from(context).inflate(R.layout.not_enabled_dialog_view, null);
        dialogLayout.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogLayout);
        alertDialog.show();
    }

    /**
     * This dialog is cancelable, so back dismisses it without finishing the Activity; only Close
     * finishes it.
     */
    public static void showNoInternetConnectionDialog(final Activity activity) {
        new AlertDialog.Builder(activity).setTitle("No internet connection!!")
                .setMessage("This application requires internet access. Please connect to the internet and try again.")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                }).show();
    }

    /**
     * Explains why an operation on a scheme was refused by listing the operations the scheme does
     * allow. getString throws JSONException if any flag or SCHEME_NAME is missing.
     */
    public static void showCartActionNotAllowedDialog(final Activity activity, JSONObject schemeToSell, String operation) throws JSONException {

        List<String> allowedOperations = new ArrayList<>();

        // Only "Y" (any case) counts as allowed; every other value leaves the operation out.
        if ("Y".equalsIgnoreCase(schemeToSell.getString("PURCHASE_ALLOWED"))) {
            allowedOperations.add("Lumpsum Purchase");
        }
        if ("Y".equalsIgnoreCase(schemeToSell.getString("SIP_ALLOWED"))) {
            allowedOperations.add("SIP Purchase");
        }
        if ("Y".equalsIgnoreCase(schemeToSell.getString("REDEMPTION_ALLOWED"))) {
            allowedOperations.add("Redemption");
        }
        if ("Y".equalsIgnoreCase(schemeToSell.getString("SWITCH_ALLOWED"))) {
            allowedOperations.add("Switch");
        }
        // The operation code picks the title: S, R and W map to SIP, Redemption and Switch. Any
        // other code, including null, falls back to the lumpsum title.
        String title = "Lumpsum Purchase not allowed";
        if ("S".equalsIgnoreCase(operation)) {
            title = "SIP Purchase not allowed";
        } else if ("R".equalsIgnoreCase(operation)) {
            title = "Redemption not allowed";
        } else if ("W".equalsIgnoreCase(operation)) {
            title = "Switch not allowed";
        }
        String message = "No Operations allowed on scheme : \n";
        // Example: PURCHASE_ALLOWED and SIP_ALLOWED are "Y" and the rest are "N". The message is
        // then "Only Lumpsum Purchase,SIP Purchase is allowed for scheme :", a newline and the
        // scheme name.
        if (!allowedOperations.isEmpty()) {
            message = "Only " + TextUtils.join(",", allowedOperations) + " is allowed for scheme : \n";
        }

        message = message + schemeToSell.getString("SCHEME_NAME");

        // Closing this dialog finishes the Activity.
        new android.app.AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                }).show();
    }

    /**
     * tag is passed back unchanged, so one callback can tell apart several photo requests.
     */
    public static void dialogTakePhoto(Context context, final String tag, final IDialogCallback callback) {
        final CharSequence[] options = {"Camera", "Gallery"};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("Select an option");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The item index follows the options array: 0 is Camera and 1 is Gallery. A list
                // item click also dismisses the dialog.
                switch (item) {
                    case 0:
                        callback.dialogResponse("Camera", tag);
                        break;
                    case 1:
                        callback.dialogResponse("Gallery", tag);
                        break;
                    default:

                }
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

}
