/*
 * Collects a four-digit one-time code in four single-character boxes and posts it to the login
 * endpoint, together with the phone number from the launching intent. While the code is entered,
 * the screen also shows advisor contact details read from session storage. Two listener classes
 * share etOTPList and move focus between neighbouring boxes as characters are typed or deleted. A
 * 30-second CountDownTimer shows the wait on the resend label and attaches its click action only
 * when the countdown finishes. A successful resend restarts that same timer. A successful
 * verification either stores the single returned investor in session and opens the profile screen,
 * or hands the whole response to the user chooser, then closes the task's stacked activities.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenvora.finnsys.BuildConfig;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class OTPActivity extends AppCompatActivity {

    private TextView tvAdvisorName, tvAddress, tvEmail, tvWebsite, tvMobile;

    /**
     * Holds the concatenated digits. isValidOTP sets it before each verify request, and it is also
     * forwarded to ChooseUserActivity.
     */
    private String otp;

    /**
     * Order matters: the listeners find a box's neighbours by index, so index 0 is the first box
     * and index 3 the last.
     */
    private List<EditText> etOTPList;

    private TextView resendOtp;
    /**
     * One timer instance is shared by onCreate and the resend success path, so a resend restarts
     * the same countdown rather than creating a second one.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either layout must define every id looked up below, because the findViewById results are
        // used without null checks.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_otp);
        }
        else {
            setContentView(R.layout.custom_activity_otp);
        }

        tvAdvisorName = findViewById(R.id.tvAdvisorName);
        tvAddress = findViewById(R.id.tvAddress);
        tvEmail = findViewById(R.id.tvEmail);
        tvWebsite = findViewById(R.id.tvWebsite);
        tvMobile = findViewById(R.id.tvMobile);

        tvAdvisorName.setText(SessionUtil.getValueForKey(this, "advisor_name"));
        tvAddress.setText(SessionUtil.getValueForKey(this, "advisor_address"));
        tvEmail.setText(SessionUtil.getValueForKey(this, "advisor_email"));
        tvWebsite.setText(SessionUtil.getValueForKey(this, "advisor_website"));
        tvMobile.setText(SessionUtil.getValueForKey(this, "advisor_mobile"));

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyOTP();
            }
        });

        resendOtp = findViewById(R.id.tvResend);
        // Runs for 30000 ms and ticks every 100 ms, so the label is rewritten several times per
        // second with the same value. For example, 12345 ms remaining becomes 12345 / 1000 = 12 by
        // integer division and shows "RESEND (12)".
        timer = new CountDownTimer(30000, 100) {
            public void onTick(long millisUntilFinished) {
                resendOtp.setText("RESEND"+" ("+ millisUntilFinished / 1000+")");
            }

            // The click listener is attached only here. Until the first countdown ends, tapping
            // the resend label does nothing.
            public void onFinish() {
                resendOtp.setText("RESEND");
                resendOtp.setEnabled(true);
                resendOtp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestOTP();
                    }
                });
            }

        };

        etOTPList = new ArrayList<>();
        etOTPList.add((EditText) findViewById(R.id.etOTP1));
        etOTPList.add((EditText) findViewById(R.id.etOTP2));
        etOTPList.add((EditText) findViewById(R.id.etOTP3));
        etOTPList.add((EditText) findViewById(R.id.etOTP4));
        // Starts input in the first box so typing can advance through the others.
        etOTPList.get(0).requestFocus();

        for(int i=0; i < etOTPList.size(); i++) {
            // Each box gets its own index, which both listeners use to reach the previous or next
            // box in etOTPList.
            etOTPList.get(i).addTextChangedListener(new TextChangeListener(i, etOTPList.get(i)));
            etOTPList.get(i).setOnKeyListener(new KeyPressListener(i, etOTPList.get(i)));
        }

        // Started last, after resendOtp has been bound, because onTick writes to that view.
        timer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching views after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Handles the delete key for one box. It consumes only delete key-down events and passes every
     * other key through.
     */
    private class KeyPressListener implements View.OnKeyListener {

        private int position = 0;

        private EditText editText;

        public KeyPressListener(int position, EditText editText) {
            this.position = position;
            this.editText = editText;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {

                    // Deleting in an already empty box moves back one box and places the cursor
                    // after its character, so the next delete there clears it.
                    if(editText.getText().length() == 0 && position != 0) {
                        etOTPList.get(position-1).requestFocus();
                        if(!TextUtils.isEmpty(etOTPList.get(position-1).getText())) {
                            etOTPList.get(position - 1).setSelection(1);
                        }
                    }

                    // Clearing this box also fires its TextChangeListener, which moves focus back
                    // when the text length becomes 0. The requestFocus below then targets the same
                    // previous box again. For example, box 2 holding "7" and delete pressed: the
                    // text is cleared, box 1 is focused by the watcher and then again here.
                    if(editText.getText().length() != 0) {
                        etOTPList.get(position).setText("");

                        if(position != 0) {
                            etOTPList.get(position-1).requestFocus();
                            if(!TextUtils.isEmpty(etOTPList.get(position-1).getText())) {
                                etOTPList.get(position - 1).setSelection(1);
                            }
                        }

                    }

                    // Returning true consumes delete, so the EditText's own deletion does not run;
                    // the only clearing is the setText("") above.
                    return true;
                } else {
                    // Digit and other keys return false so the EditText inserts them normally and
                    // the TextWatcher reacts.
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Moves focus forward when a box gains a character and backward when it becomes empty.
     */
    private class TextChangeListener implements TextWatcher {

        private int position = 0;

        private EditText editText;

        public TextChangeListener(int position, EditText editText) {
            this.position = position;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            // For example, typing "5" in box 0 moves focus to box 1. The last box, index 3, keeps
            // focus because it has no next box.
            if(editText.getText().length() == 1 && position < etOTPList.size() - 1) {
                etOTPList.get(position + 1).requestFocus();
            }
            else if(editText.getText().length() == 0 && position != 0) {
                etOTPList.get(position-1).requestFocus();
                if(!TextUtils.isEmpty(etOTPList.get(position-1).getText())) {
                    etOTPList.get(position - 1).setSelection(1);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Posts the same device fields as verifyOTP but without an "otp" key, through the same
     * callLogin call. The progress dialog is dismissed on every path: response, response error and
     * failure.
     */
    private void requestOTP() {
        if (NetworkUtil.isConnectedToInternet(OTPActivity.this)) {
            Utility.showProgressDialog(OTPActivity.this);
            Map<String, Object> data = new HashMap<>();
            // Read from the launching intent's "phoneNumber" extra; it is null if the extra was
            // not supplied.
            data.put("mob", getIntent().getStringExtra("phoneNumber"));
            data.put("dtyp", "A");
            data.put("dver", BuildConfig.VERSION_NAME);
            data.put("dbn", BuildConfig.VERSION_CODE);
            data.put("did", Utility.getFirebaseToken(this));

            RestClient.callLogin(this, data, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject object = new JSONObject(response.body().toString());
                            // Only code 1 counts as success. Any other code only dismisses the
                            // dialog, with no message.
                            if(object.getInt("code") == 1){
                                // Removes the click action and disables the label again, so resend
                                // stays blocked until the restarted timer's onFinish reattaches
                                // it.
                                resendOtp.setOnClickListener(null);
                                resendOtp.setEnabled(false);
                                resendOtp.setText("RESEND (30)");
                                timer.start();
                                Toast.makeText(OTPActivity.this, "OTP is resent successfully.", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON, or lacks "code", is only logged; the
                            // dialog is still dismissed below.
                            e.printStackTrace();
                        }
                    }
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(OTPActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the entered code only after isValidOTP passes, which also fills the otp field.
     */
    private void verifyOTP() {

        if (isValidOTP()) {
            if (NetworkUtil.isConnectedToInternet(OTPActivity.this)) {
                Utility.showProgressDialog(OTPActivity.this);
                Map<String, Object> data = new HashMap<>();
                data.put("mob", getIntent().getStringExtra("phoneNumber"));
                data.put("otp", otp);
                data.put("dtyp", "A");
                data.put("dver", BuildConfig.VERSION_NAME);
                data.put("dbn", BuildConfig.VERSION_CODE);
                data.put("did", Utility.getFirebaseToken(this));

                RestClient.callLogin(this, data, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.body() != null) {
                            try {
                                String responseString = response.body().toString();
                                JSONObject json = new JSONObject(responseString);

                                if(json.getInt("code") == 1) {

                                    // Exactly one result is treated as a single investor. Zero or
                                    // several results go to ChooseUserActivity with the full JSON,
                                    // phone number and otp instead.
                                    if(json.getJSONArray("results").length() == 1) {

                                        JSONObject userData = json.getJSONArray("results").getJSONObject(0);

                                        // Each getString throws JSONException if its key is
                                        // missing. That aborts before any navigation, leaving
                                        // earlier keys already saved.
                                        SessionUtil.saveValueForKey(OTPActivity.this, "individualPortfolioView", Boolean.toString(true));
                                        SessionUtil.saveValueForKey(OTPActivity.this, "investorId", userData.getString("invid"));
                                        SessionUtil.saveValueForKey(OTPActivity.this, "username", userData.getString("usr"));
                                        SessionUtil.saveValueForKey(OTPActivity.this, "password", userData.getString("pwd"));
                                        SessionUtil.saveValueForKey(OTPActivity.this, "kyc_stat", userData.getString("kycstat"));

                                        // "-" marks an absent value (compared case-insensitively),
                                        // so the session key is left unset in that case.
                                        if (!"-".equalsIgnoreCase(userData.getString("invname"))) {
                                            String name = userData.getString("invname");
                                            SessionUtil.saveValueForKey(OTPActivity.this, "investorName", name);
                                            // Stores the display label for the selected user, e.g.
                                            // "Asha" becomes "Asha (Group Head)".
                                            SessionUtil.saveValueForKey(OTPActivity.this, "current_selected_user", name+" (Group Head)");
                                        }

                                        if (!"-".equalsIgnoreCase(userData.getString("invemail"))) {
                                            String email = userData.getString("invemail");
                                            SessionUtil.saveValueForKey(OTPActivity.this, "investorEmail", email);
                                        }

                                        // A date of birth that is blank after trimming is skipped;
                                        // unlike invpan, a missing key throws.
                                        if (!TextUtils.isEmpty(userData.getString("invdob").trim())) {
                                            String dob = userData.getString("invdob");
                                            SessionUtil.saveValueForKey(OTPActivity.this, "investorDob", dob);
                                        }

                                        // optString with a "" default means a missing invpan does
                                        // not throw. Both empty and "-" values are skipped.
                                        if (!TextUtils.isEmpty(userData.optString("invpan","").trim()) && !userData.optString("invpan","").equalsIgnoreCase("-")) {
                                            String pan = userData.getString("invpan");
                                            SessionUtil.saveValueForKey(OTPActivity.this, "pan", pan);
                                        }

                                        SessionUtil.saveValueForKey(OTPActivity.this, "mobile", getIntent().getStringExtra("phoneNumber"));

                                        Intent intent = new Intent(OTPActivity.this, ProfileActivity.class);
                                        intent.putExtra("FROM","LOGIN_FLOW");
                                        startActivity(intent);
                                    }
                                    else {
                                        Intent intent = new Intent(OTPActivity.this, ChooseUserActivity.class);
                                        intent.putExtra("userData", json.toString());
                                        intent.putExtra("phoneNumber", getIntent().getStringExtra("phoneNumber"));
                                        intent.putExtra("otp", otp);
                                        startActivity(intent);
                                    }

                                    // Runs after either startActivity call and finishes this
                                    // activity along with those below it in the task, so Back does
                                    // not return to the login screens.
                                    ActivityCompat.finishAffinity(OTPActivity.this);
                                }
                                else if(json.getInt("code") == 0) {
                                    Toast.makeText(OTPActivity.this, "The OTP you have entered is incorrect. Please enter the correct OTP and try again.", Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Utility.dismissProgressDialog();
                    }

                    @Override
                    public void onResponseError() {
                        Utility.dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(OTPActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        Utility.dismissProgressDialog();
                    }
                }));
            } else {
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Also assigns the otp field as a side effect, which verifyOTP then sends.
     */
    private boolean isValidOTP() {
        otp = getOTP();

        if (TextUtils.isEmpty(otp)) {
            Toast.makeText(this, "OTP is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (otp.length() != 4) {
            Toast.makeText(this, "Please enter a valid otp.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Concatenates box contents in list order and skips empty boxes, so gaps close up. For
     * example, boxes "1", "", "3", "4" give "134".
     */
    private String getOTP() {

        String otp = "";

        for (EditText editText : etOTPList) {
            if(!TextUtils.isEmpty(editText.getText()))
                otp += editText.getText();
        }

        return otp;
    }
}
