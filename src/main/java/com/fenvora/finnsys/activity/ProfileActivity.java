/*
 * Shows and edits the investor's profile (name, email, date of birth, mobile, PAN), prefilled from
 * session values, next to the advisor's contact details. On proceed, isValidProfileData copies the
 * fields into the five String fields, updateProfile sends them to the "updateinvestor" service,
 * and on success saves them to the session and calls callHomeService, which stores home-screen
 * flags and counts and then leaves the screen. When the intent's FROM extra is LOGIN_FLOW,
 * onCreate also fetches family details, and the home step opens PanDetailsActivity instead of
 * going home. The String fields are state shared between validation and the asynchronous success
 * callbacks, so they must be filled before a request is sent.
 */
package com.fenvora.finnsys.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.BuildConfig;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Proceed button whose click runs updateProfile; onCreate makes it visible only outside the
     * login flow.
     */
    private RelativeLayout rlProceed;
    /**
     * Built once in onCreate and opened by tapping the date-of-birth field; its picker cannot go
     * past the moment the screen was created.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Each cross icon clears its paired field once wired by enableCross.
     */
    private ImageView imgCrossName, imgCrossEmail, imgCrossDate, imgCrossMobile, imgCrossPan;
    private EditText etName, etEmail, etMobile, etPan;
    private TextView tvAdvisorName, tvAddress, tvMobile, tvEmail, tvWebsite;
    /**
     * Filled by isValidProfileData and then read both by the update request and by its success
     * callback, which saves these exact values to the session.
     */
    private String name, email, dob, mobile, pan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must define every view id looked up below, because the lookups are shared
        // by either branch.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_profile);
        else
            setContentView(R.layout.custom_activity_profile);

        tvAdvisorName = findViewById(R.id.tvAdvisorName);
        tvAddress = findViewById(R.id.tvAddress);
        tvEmail = findViewById(R.id.tvEmail);
        tvWebsite = findViewById(R.id.tvWebsite);
        tvMobile = findViewById(R.id.tvMobile);
        rlProceed = findViewById(R.id.rlProceed);

        imgCrossName = findViewById(R.id.imgCrossName);
        imgCrossEmail = findViewById(R.id.imgCrossEmail);
        imgCrossMobile = findViewById(R.id.imgCrossMobile);
        imgCrossPan = findViewById(R.id.imgCrossPan);
        imgCrossDate = findViewById(R.id.imgCrossDate);
        etName = findViewById(R.id.name_field);
        etEmail = findViewById(R.id.email_field);
        etMobile = findViewById(R.id.etMobile);
        etPan = findViewById(R.id.etPan);

        // Typed PAN letters become upper case, which the PAN pattern in isValidProfileData needs
        // because it accepts only A-Z.
        etPan.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        tvAdvisorName.setText(SessionUtil.getValueForKey(this, "advisor_name"));
        tvAddress.setText(SessionUtil.getValueForKey(this, "advisor_address"));
        tvEmail.setText(SessionUtil.getValueForKey(this, "advisor_email"));
        tvWebsite.setText(SessionUtil.getValueForKey(this, "advisor_website"));
        tvMobile.setText(SessionUtil.getValueForKey(this, "advisor_mobile"));

        // The same FROM check is repeated in callHomeService to pick where the screen goes after a
        // successful update.
        if(getIntent().hasExtra("FROM") && "LOGIN_FLOW".equals(getIntent().getStringExtra("FROM"))) {
            getFamilyDetails();
        } else {
            rlProceed.setVisibility(View.VISIBLE);
        }

        // The date cross is wired before the stored date of birth is set, so setting that text
        // below fires the watcher and shows the cross.
        enableCross(imgCrossDate, (EditText) findViewById(R.id.dob_field));
        // A stored name locks the field and leaves its cross unwired, so the name cannot be
        // changed on this screen.
        if (SessionUtil.hasKey(this, "investorName")) {
            ((EditText) findViewById(R.id.name_field)).setText(SessionUtil.getValueForKey(this, "investorName"));
            findViewById(R.id.name_field).setEnabled(false);
        } else {
            enableCross(imgCrossName, etName);
        }

        // The email cross is shown by hand because enableCross for email runs only later, after
        // this prefill, so its watcher never sees this text.
        if (SessionUtil.hasKey(this, "investorEmail")) {
            imgCrossEmail.setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.email_field)).setText(
                    SessionUtil.getValueForKey(this, "investorEmail"));
        }

        if (SessionUtil.hasKey(this, "investorDob")) {
            ((EditText) findViewById(R.id.dob_field)).setText(
                    SessionUtil.getValueForKey(this, "investorDob"));
        }

        // This local mobile shadows the field of the same name; only the field is sent by
        // updateProfile.
        if (SessionUtil.hasKey(this, "mobile")) {
            String mobile = SessionUtil.getValueForKey(this, "mobile");
            ((EditText) findViewById(R.id.etMobile)).setText(mobile);
            // Only a stored number of exactly 10 characters is locked; a shorter one such as
            // "98765" stays editable, but with no cross wired since enableCross runs only in the
            // else branch.
            if(mobile.length() == 10) {
                findViewById(R.id.etMobile).setEnabled(false);
            }
        } else {
            enableCross(imgCrossMobile, etMobile);
        }

        // A stored PAN is locked only when kyc_stat matches SUBMITTED, OK or ACCEPTED ignoring
        // case; otherwise it stays editable, again without a cross.
        if (SessionUtil.hasKey(this, "pan")) {
            ((EditText) findViewById(R.id.etPan)).setText(
                    SessionUtil.getValueForKey(this, "pan"));

            if(!TextUtils.isEmpty(SessionUtil.getValueForKey(this, "kyc_stat")) &&
                    (SessionUtil.getValueForKey(this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.SUBMITTED.name()) ||
                            SessionUtil.getValueForKey(this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.OK.name()) ||
                            SessionUtil.getValueForKey(this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.ACCEPTED.name()))) {
                findViewById(R.id.etPan).setEnabled(false);
            }
        } else {
            enableCross(imgCrossPan, etPan);
        }

        // DatePicker gives a zero-based month and Calendar.set takes the same, so no adjustment is
        // needed: year 1990, month 2, date 5 becomes "05-Mar-1990", the same format used to parse
        // the stored date below.
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int date) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, date);
                Date value = cal.getTime();
                DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                ((TextView)findViewById(R.id.dob_field)).setText(dateFormat.format(value));
            }
        };

        // The picker opens on today unless a stored date of birth parses.
        Calendar c = Calendar.getInstance();

        if (SessionUtil.hasKey(this, "investorDob")) {
            DateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            try {
                // On a ParseException the calendar keeps today's date and the picker still opens.
                c.setTime(df.parse(SessionUtil.getValueForKey(this, "investorDob")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        datePickerDialog = new DatePickerDialog(ProfileActivity.this, onDateSetListener,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        // Capping at now keeps future birth dates from being picked.
        datePickerDialog
                .getDatePicker()
                .setMaxDate(Calendar.getInstance().getTimeInMillis());

        (findViewById(R.id.dob_field)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateProfile();
            }
        });

        // Wired after the email prefill, so the prefill does not trigger this watcher; see the
        // manual visibility set earlier.
        enableCross(imgCrossEmail, etEmail);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.this.onBackPressed();
            }
        });
    }

    /**
     * The watcher shows the cross while the field has text and hides it when empty; tapping the
     * cross clears the field, which also fires the watcher. Only later edits are tracked, not text
     * already present when this runs.
     */
    private void enableCross(final ImageView imgCross, final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(editText.getText().toString().length() > 0) {
                    imgCross.setVisibility(View.VISIBLE);
                } else {
                    imgCross.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
                imgCross.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Validation runs first and fills the shared fields; an invalid form has already shown its own
     * toast, so nothing is sent. A progress dialog is shown before the request and dismissed in
     * every callback path.
     */
    private void updateProfile() {
        if(isValidProfileData()) {
            if(NetworkUtil.isConnectedToInternet(this)) {
                Utility.showProgressDialog(this);
                Map<String, Object> parameters = new HashMap<>();
                // Credentials are added only when stored; a missing key is simply left out of the
                // request.
                if (SessionUtil.hasKey(this, "username")) {
                    parameters.put("log", SessionUtil.getValueForKey(this, "username"));
                }
                if (SessionUtil.hasKey(this, "password")) {
                    parameters.put("pwd", SessionUtil.getValueForKey(this, "password"));
                }
                parameters.put("svc", "updateinvestor");
                parameters.put("invname", name);
                parameters.put("invemail", email);
                parameters.put("invdob", dob);
                parameters.put("invmobile", mobile);
                parameters.put("invpan", pan);

                // The response body is parsed as JSON and its "code" decides the outcome.
                RestClient.callService(this, parameters, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Utility.dismissProgressDialog();
                        if(response.body() != null) {
                            JSONObject jsonObj = null;
                            try {
                                jsonObj = new JSONObject(response.body().toString());
                                // Only code 1 counts as success; any other code just closes the
                                // dialog, saves nothing and shows no message.
                                if(jsonObj.getInt("code") == 1) {
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "investorName", name);
                                    // The selected-user label is the new name followed by " (Group
                                    // Head)".
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "current_selected_user", name + " (Group Head)");
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "investorEmail", email);
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "investorDob", dob);
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "mobile", mobile);
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "pan", pan);

                                    // callHomeService shows its own progress dialog, so the one
                                    // closed above is replaced rather than left open.
                                    callHomeService();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onResponseError() {
                        Utility.dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(ProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        Utility.dismissProgressDialog();
                    }
                }));
            } else {
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches home data, sending device type "A", the build version name and code, and the
     * Firebase token as "did". On code 1 it stores permission flags, the gateway name, an
     * account-added flag and goal and cart counts, then starts the next screen and finishes this
     * one.
     */
    private void callHomeService() {
        Utility.showProgressDialog(this);
        Map<String, Object> parameters = new HashMap<>();
        if (SessionUtil.hasKey(this, "username")) {
            parameters.put("log", SessionUtil.getValueForKey(this, "username"));
        }
        if (SessionUtil.hasKey(this, "password")) {
            parameters.put("pwd", SessionUtil.getValueForKey(this, "password"));
        }
        parameters.put("svc", "home");
        parameters.put("dtyp", "A");
        parameters.put("dver", BuildConfig.VERSION_NAME);
        parameters.put("dbn", BuildConfig.VERSION_CODE);

        parameters.put("did", Utility.getFirebaseToken(this));

        RestClient.callService(this, parameters, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if(response.body() != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response.body());
                        if(jsonObj.getInt("code") == 1) {

                            // allow_switch becomes "true" when the key is absent or empty, "true"
                            // when the value equals "true" ignoring case, and "false" otherwise:
                            // "FALSE" and "yes" give "false", "" gives "true".
                            if(jsonObj.has("allowswitch") && !jsonObj.getString("allowswitch").equalsIgnoreCase("")) {
                                if(jsonObj.getString("allowswitch").equalsIgnoreCase("true")) {
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "allow_switch", "true");
                                } else {
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "allow_switch", "false");
                                }
                            } else {
                                SessionUtil.saveValueForKey(ProfileActivity.this, "allow_switch", "true");
                            }

                            // Same rule as allow_switch, applied to allow_sell.
                            if(jsonObj.has("allowsell") && !jsonObj.getString("allowsell").equalsIgnoreCase("")) {
                                if(jsonObj.getString("allowsell").equalsIgnoreCase("true")) {
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "allow_sell", "true");
                                } else {
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "allow_sell", "false");
                                }
                            } else {
                                SessionUtil.saveValueForKey(ProfileActivity.this, "allow_sell", "true");
                            }

                            // The gateway name is taken from the response only when the session
                            // holds none; once saved, later responses do not change it. optString
                            // yields "" for a missing key.
                            String gwName = SessionUtil.getValueForKey(ProfileActivity.this, "GWNAME");
                            if(TextUtils.isEmpty(gwName)) {
                                gwName = jsonObj.optString("txn_gw_name");
                                SessionUtil.saveValueForKey(ProfileActivity.this, "GWNAME", gwName);
                            }

                            // NSE accounts are judged by inv_iin_list, all others by
                            // inv_code_list. The flag is only ever set to "true" here, never
                            // reset. A value that is not a JSON array makes getJSONArray throw,
                            // landing in the catch below.
                            if("NSE".equalsIgnoreCase(gwName)) {
                                if(jsonObj.has("inv_iin_list") && !"".equalsIgnoreCase(jsonObj.getString("inv_iin_list")) && jsonObj.getJSONArray("inv_iin_list").length() > 0) {
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "is_account_added", "true");
                                }
                            } else {
                                if(jsonObj.has("inv_code_list") && !"".equalsIgnoreCase(jsonObj.getString("inv_code_list")) && jsonObj.getJSONArray("inv_code_list").length() > 0) {
                                    SessionUtil.saveValueForKey(ProfileActivity.this, "is_account_added", "true");
                                }
                            }
                            // "goal" and "cart" must be present; either one missing throws, so the
                            // screen shows the error toast and does not navigate.
                            SessionUtil.saveValueForKey(ProfileActivity.this, "goalCount", jsonObj.getString("goal"));
                            SessionUtil.saveValueForKey(ProfileActivity.this, "cartCount", jsonObj.getString("cart"));

                            // The login flow continues to PAN details; the normal edit flow
                            // returns home.
                            if(getIntent().hasExtra("FROM") && "LOGIN_FLOW".equals(getIntent().getStringExtra("FROM"))) {
                                Intent intent = new Intent(ProfileActivity.this, PanDetailsActivity.class);
                                intent.putExtra("is_login_flow", true);
                                startActivity(intent);
                            } else {
                                Utility.goToHome(ProfileActivity.this);
                            }
                            // Finishing removes this screen so going back from the next one does
                            // not return here.
                            finish();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
                Toast.makeText(ProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                Utility.dismissProgressDialog();
            }
        }));
    }

    /**
     * Called only in the login flow. It saves the group id, the group name and a JSON string of
     * every family member except the current investor. Failures and bad JSON leave the session
     * unchanged and show no message; only a missing connection is reported.
     */
    private void getFamilyDetails() {
        if(NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> parameters = new HashMap<>();
            if (SessionUtil.hasKey(this, "username")) {
                parameters.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                parameters.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            parameters.put("svc", "family");

            Utility.showProgressDialog(this);

            RestClient.callService(this, parameters, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if(response.body() != null) {
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(response.body().toString());
                            if(jsonObj.getInt("code") == 1) {
                                JSONArray resultsArray = jsonObj.getJSONArray("results");

                                JSONArray secondaryInvestors = new JSONArray();

                                // investorId must be a numeric session value for Long.parseLong.
                                // Example: results with invid 101 and 102 and investorId 101 leave
                                // only the 102 entry in secondaryInvestors.
                                for(int index = 0; index < resultsArray.length(); index++) {
                                    if(resultsArray.getJSONObject(index).getLong("invid") != Long.parseLong(SessionUtil.getValueForKey(ProfileActivity.this, "investorId"))) {
                                        secondaryInvestors.put(resultsArray.getJSONObject(index));
                                    }
                                }

                                // Saved only after the whole loop, so a JSON error part-way
                                // through leaves the earlier group values untouched.
                                SessionUtil.saveValueForKey(ProfileActivity.this, "groupId", jsonObj.getString("group_id"));
                                SessionUtil.saveValueForKey(ProfileActivity.this, "groupName", jsonObj.getString("group_name"));
                                SessionUtil.saveValueForKey(ProfileActivity.this, "secondaryInvestors", secondaryInvestors.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies all five fields into the shared String fields, then checks them in order, stopping at
     * the first failure with a toast. Text is not trimmed, so a name made only of spaces passes.
     */
    private boolean isValidProfileData() {
        name = ((EditText) findViewById(R.id.name_field)).getText().toString();
        email = ((EditText) findViewById(R.id.email_field)).getText().toString();
        dob = ((EditText) findViewById(R.id.dob_field)).getText().toString();
        mobile = ((EditText) findViewById(R.id.etMobile)).getText().toString();
        pan = ((EditText) findViewById(R.id.etPan)).getText().toString();

        if(TextUtils.isEmpty(name)) {
            Toast.makeText(this, "Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(TextUtils.isEmpty(email)) {
            Toast.makeText(this, "Email is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern emailPatternObj = Pattern.compile(emailPattern);
        Matcher emailMatcher = emailPatternObj.matcher(email);

        if(!emailMatcher.matches()) {
            Toast.makeText(this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(TextUtils.isEmpty(dob)) {
            Toast.makeText(this, "Date of Birth is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Only a minimum length of 10 is enforced, so "98765" fails while longer input or
        // non-digit characters pass.
        if(TextUtils.isEmpty(mobile) || mobile.length() < 10) {
            Toast.makeText(this, "Mobile Number is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(TextUtils.isEmpty(pan)) {
            Toast.makeText(this, "PAN Number is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Five capital letters, four digits, one capital letter: "ABCDE1234F" passes, while
        // "ABCD1234F" and lower-case letters fail.
        String panPattern = "^[A-Z]{5}[0-9]{4}[A-Z]{1}$";
        Pattern panPatternObj = Pattern.compile(panPattern);
        Matcher panMatcher = panPatternObj.matcher(pan);

        if(!panMatcher.matches()) {
            Toast.makeText(this, "Please enter a valid PAN Number.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
