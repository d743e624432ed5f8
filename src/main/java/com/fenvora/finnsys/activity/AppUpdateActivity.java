/*
 * Shows a dialog that cannot be dismissed, telling the user a newer version exists, and sends them
 * to the app's store listing. start() launches the activity with the caller's Bundle stored under
 * "appDetails", and onCreate reads its "is_force_update" flag. That flag decides whether a CANCEL
 * button is offered and whether the activity closes after UPDATE. gotoPlayStore tries three view
 * intents in turn, moving to the next only when no activity can handle the previous one.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.BuildConfig;

public class AppUpdateActivity extends AppCompatActivity {
    AlertDialog alert;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context, such as an application or service
     * context, start this activity.
     */
    public static void start(Context mContext, Bundle bundle) {
        Intent intent = new Intent(mContext, AppUpdateActivity.class);
        intent.putExtra("appDetails", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle details = getIntent().getBundleExtra("appDetails");
        // getBoolean returns false when the key is absent, so a bundle without the flag is treated
        // as an optional update.
        final boolean isForceUpdate = details.getBoolean("is_force_update");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        builder.setTitle("Newer Version available");
        // The listener is attached to the button after show(), because a builder listener always
        // dismisses the dialog; this keeps a forced-update dialog on screen after the store opens.
        builder.setPositiveButton("UPDATE", null);
        if (isForceUpdate)
            builder.setMessage("There is a newer version available for download. Please update the app");
        else {
            builder.setMessage("There is a newer version available for download. Please update the app");
            // Only optional updates get CANCEL, which closes this activity.
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        alert = builder.create();
        // Together with the next line, this stops back presses and outside taps from closing the
        // dialog, so the buttons are the only way out.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
        // getButton only returns the button once show() has built the dialog's views, so this call
        // must follow alert.show().
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPlayStore();
                // On a forced update the activity stays open, so returning from the store shows
                // the same dialog again.
                if (!isForceUpdate)
                    finish();
            }
        });
    }

    private void gotoPlayStore() {
        String appPackage = BuildConfig.APPLICATION_ID;
        String otherUri = "https://play.google.com/store/apps/details?id=" + appPackage;
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
        playStoreIntent.setData(Uri.parse(otherUri));
        // Pinning the intent to the store app's package means startActivity throws
        // ActivityNotFoundException when that app is not installed.
        playStoreIntent.setPackage("com.android.vending");
        try {
            startActivity(playStoreIntent);
        } catch (ActivityNotFoundException anfe) {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW);
            // Second attempt uses the market scheme with no package set, so any app registered for
            // that scheme can handle it.
            String marketUri = "market://details?id=" + appPackage;
            launchIntent.setData(Uri.parse(marketUri));
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException anf) {
                // Last resort is the plain web listing with no package, and an exception thrown
                // here is not caught.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://play.google.com/store/apps/details?id=" + appPackage));
                startActivity(intent);
            }
        }
    }

}
