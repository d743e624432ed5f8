/*
 * Login screen that shows the advisor details saved in the session, takes a mobile number and asks
 * the server to send an OTP to it. Proceed runs requestOTP, which first calls isValidPhone to read
 * the number into the phoneNumber field and check it. It then posts the number with device details
 * through RestClient.callLogin. A success code opens OTPActivity with the same number; other
 * outcomes show an error dialog or toast. The privacy link opens WebViewActivity on a policy page.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.BuildConfig;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {
    /**
     * Set by isValidPhone on each Proceed tap; requestOTP sends this value and passes it to
     * OTPActivity, so it is valid only after validation has run.
     */
    private String phoneNumber;
    private TextView tvAdvisorName, tvAddress, tvEmail, tvWebsite, tvMobile;
    private EditText phone_num;
    private ImageView imgCross;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either flag selects the common layout; both layouts must provide every id looked up
        // below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_login);
        else
            setContentView(R.layout.custom_activity_login);

        tvAdvisorName = findViewById(R.id.tvAdvisorName);
        tvAddress = findViewById(R.id.tvAddress);
        tvEmail = findViewById(R.id.tvEmail);
        tvWebsite = findViewById(R.id.tvWebsite);
        tvMobile = findViewById(R.id.tvMobile);
        imgCross = findViewById(R.id.imgCross);
        phone_num = findViewById(R.id.phone_num);

        // Advisor details come straight from session keys, so whatever was saved there earlier is
        // shown as is.
        tvAdvisorName.setText(SessionUtil.getValueForKey(this, "advisor_name"));
        tvAddress.setText(SessionUtil.getValueForKey(this, "advisor_address"));
        tvEmail.setText(SessionUtil.getValueForKey(this, "advisor_email"));
        tvWebsite.setText(SessionUtil.getValueForKey(this, "advisor_website"));
        tvMobile.setText(SessionUtil.getValueForKey(this, "advisor_mobile"));

        findViewById(R.id.imgBack).setOnClickListener(view -> onBackPressed());

        phone_num.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the clear icon for any non-empty text, including text pasted or set in
                // code.
                if(phone_num.getText().toString().length()>0){
                    imgCross.setVisibility(View.VISIBLE);
                }else {
                    imgCross.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        imgCross.setOnClickListener(view -> {
            // Setting empty text fires the watcher, which hides the icon too; hiding it here as
            // well keeps it hidden either way.
            phone_num.setText("");
            imgCross.setVisibility(View.GONE);
        });

        findViewById(R.id.tvPrivacy).setOnClickListener(view -> openPrivacyPolicy());

        findViewById(R.id.rlProceed).setOnClickListener(view -> requestOTP());
    }

    private void openPrivacyPolicy() {
        // Defaults to privacy.php under the configured base URL; the common build replaces it with
        // a fixed page.
        String privacyPolicyUrl = URLConstants.getBaseUrl(this) + "privacy.php";
        if(Config.IS_COMMON)
            privacyPolicyUrl = "https://vendor.example/app/disclaimer.html";


        Intent privacyIntent = new Intent(this, WebViewActivity.class);
        // WebViewActivity is handed the screen title and the page through these two extras.
        privacyIntent.putExtra("activity_title", "Privacy Policy");
        privacyIntent.putExtra("web_view_url", privacyPolicyUrl);

        startActivity(privacyIntent);
    }

    private void requestOTP() {
        // Validation runs before the network check, so an invalid number never reaches the server.
        if (isValidPhone()) {
            if (NetworkUtil.isConnectedToInternet(this)) {
                Utility.showProgressDialog(this);
                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("mob", phoneNumber);
                // Besides the number, the request carries a fixed device type, the app version
                // name and code, and the token from Utility.getFirebaseToken.
                hashMap.put("dtyp", "A");
                hashMap.put("dver", BuildConfig.VERSION_NAME);
                hashMap.put("dbn", BuildConfig.VERSION_CODE);
                hashMap.put("did", Utility.getFirebaseToken(this));
                // A plain Retrofit Callback is used, so only a response or a failure reaches this
                // screen.
                RestClient.callLogin(this, hashMap, new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Utility.dismissProgressDialog();
                        // A null body, as Retrofit gives for a non-2xx reply, only dismisses the
                        // progress dialog.
                        if (response.body() != null) {
                            try {
                                String strResponse = response.body();
                                JSONObject respObj = new JSONObject(strResponse);
                                int code = respObj.getInt("code");
                                // Code 1 means the request was accepted, and the entered number
                                // goes to OTPActivity as an extra.
                                if (code == 1) {
                                    Intent otpIntent = new Intent(LoginActivity.this, OTPActivity.class);
                                    otpIntent.putExtra("phoneNumber", phoneNumber);
                                    startActivity(otpIntent);
                                } else {
                                    // Any other code is appended to the generic message; for
                                    // example, code 0 shows that message followed by 0.
                                    String errorMessage = getString(R.string.error_generic_with_error_code) + respObj.getInt("code");
                                    DialogUtil.showDialog(LoginActivity.this, getString(R.string.dialog_title_error), errorMessage);
                                }
                            } catch (JSONException e) {
                                DialogUtil.showDialog(LoginActivity.this, getString(R.string.dialog_title_error), getString(R.string.generic_error));
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Utility.dismissProgressDialog();
                        // The throwable's message is appended the same way; a null message appears
                        // as the text null.
                        String errorMessage = getString(R.string.error_generic_with_error_code) + t.getMessage();
                        DialogUtil.showDialog(LoginActivity.this, getString(R.string.dialog_title_error), errorMessage);
                    }
                });
            } else {
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isValidPhone() {
        // Looks the field up again by id instead of using phone_num; both refer to the same view.
        phoneNumber = ((EditText) findViewById(R.id.phone_num)).getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, "Mobile number is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (phoneNumber.length() != 10) {
            Toast.makeText(this, "Please enter a valid mobile number.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
