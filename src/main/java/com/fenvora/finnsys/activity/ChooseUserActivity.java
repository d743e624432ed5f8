/*
 * Shows the advisor's contact details from session storage and a list of investors passed in as
 * JSON through the intent, lets the user tick one, and then sends a login request for that
 * investor. onCreate parses the "results" array into userArray, which the adapter reads for both
 * its row count and its row content. The adapter and the proceed button share selectedRadioIndex,
 * where -1 means nothing is chosen. selectUser builds the request from the intent's phone number
 * and OTP plus device details, and on a success code it stores the returned investor fields in
 * session storage and opens ProfileActivity.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.BuildConfig;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ChooseUserActivity extends AppCompatActivity {

    private TextView tvAdvisorName, tvAddress, tvEmail, tvWebsite, tvMobile;
    /**
     * The parsed "results" array from the "userData" extra; it stays null if parsing fails, and
     * the adapter then reports zero rows.
     */
    private JSONArray userArray;

    /**
     * The adapter position of the ticked row; it stays -1 until a row is tapped, and the proceed
     * handler treats -1 as no choice.
     */
    private int selectedRadioIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same two flags pick the row layout in onCreateViewHolder, and both screen layouts
        // must contain the view ids looked up below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_choose_user);
        } else {
            setContentView(R.layout.custom_activity_choose_user);
        }

        tvAdvisorName = findViewById(R.id.tvAdvisorName);
        tvAddress = findViewById(R.id.tvAddress);
        tvEmail = findViewById(R.id.tvEmail);
        tvWebsite = findViewById(R.id.tvWebsite);
        tvMobile = findViewById(R.id.tvMobile);

        // Each field shows whatever string session storage holds under its key.
        tvAdvisorName.setText(SessionUtil.getValueForKey(this, "advisor_name"));
        tvAddress.setText(SessionUtil.getValueForKey(this, "advisor_address"));
        tvEmail.setText(SessionUtil.getValueForKey(this, "advisor_email"));
        tvWebsite.setText(SessionUtil.getValueForKey(this, "advisor_website"));
        tvMobile.setText(SessionUtil.getValueForKey(this, "advisor_mobile"));

        JSONObject jsonObject = null;
        try {
            // Malformed JSON throws JSONException and leaves jsonObject null, so neither the list
            // nor the proceed button is set up. If the object parses but has no "results" array,
            // jsonObject is non-null while userArray stays null, and the list shows no rows.
            jsonObject = new JSONObject(getIntent().getStringExtra("userData"));
            userArray = jsonObject.getJSONArray("results");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {

            RecyclerView userList = findViewById(R.id.userList);
            userList.setHasFixedSize(true);
            userList.setLayoutManager(new LinearLayoutManager(this));
            userList.setAdapter(new UsersAdapter());

            findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For example, tapping the third row sets the index to 2, and proceed sends
                    // the "invid" of userArray element 2.
                    if (selectedRadioIndex != -1) {
                        try {
                            String selectedInvId = userArray.getJSONObject(selectedRadioIndex).getString("invid");
                            selectUser(selectedInvId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(ChooseUserActivity.this, "Please select at least one user to proceed", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

    }

    private class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;

        @Override
        public int getItemCount() {
            // The null guard covers the case where "results" could not be read.
            return userArray == null ? 0 : userArray.length();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position returns ITEM_VIEW and onCreateViewHolder ignores viewType, so each
            // holder is a UserViewHolder and the instanceof check in onBindViewHolder passes.
            return ITEM_VIEW;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_user_list, viewGroup, false);
            } else {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.custom_item_user_list, viewGroup, false);
            }
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

            if (viewHolder instanceof UserViewHolder) {
                UserViewHolder userViewHolder = (UserViewHolder) viewHolder;

                try {
                    JSONObject userJsonObject = userArray.getJSONObject(position);

                    userViewHolder.userName.setText(userJsonObject.getString("invname"));

                    // Only the row matching selectedRadioIndex shows the tick, which gives single
                    // selection across the list.
                    if (selectedRadioIndex == position) {
                        userViewHolder.imgTick.setVisibility(View.VISIBLE);
                    } else {
                        userViewHolder.imgTick.setVisibility(View.GONE);
                    }

                    userViewHolder.rlMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener captures the position it was bound with.
                            // notifyDataSetChanged then rebinds every row, so the old tick hides.
                            // For example, ticking row 1 and then row 4 leaves the index at 4, and
                            // the rebind hides row 1's tick.
                            selectedRadioIndex = position;
                            notifyDataSetChanged();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class UserViewHolder extends RecyclerView.ViewHolder {
            private TextView userName;
            private RelativeLayout rlMain;
            private ImageView imgTick;

            public UserViewHolder(View itemView) {
                super(itemView);
                // These ids must exist in both item_user_list and custom_item_user_list.
                userName = itemView.findViewById(R.id.userName);
                rlMain = itemView.findViewById(R.id.rlMain);
                imgTick = itemView.findViewById(R.id.imgTick);
            }
        }
    }

    private void selectUser(String selectedInvId) {
        // This check returns before the progress dialog is shown, so there is no dialog to dismiss
        // when the device is offline.
        if (!NetworkUtil.isConnectedToInternet(this)) {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        Utility.showProgressDialog(this);
        Map<String, Object> requestMap = new HashMap<>();
        // The phone number, OTP and later the stored "mobile" are all read from the same intent
        // extras that launched this screen.
        requestMap.put("mob", getIntent().getStringExtra("phoneNumber"));
        requestMap.put("otp", getIntent().getStringExtra("otp"));
        requestMap.put("dtyp", "A");
        requestMap.put("dver", BuildConfig.VERSION_NAME);
        requestMap.put("dbn", BuildConfig.VERSION_CODE);
        // The device id sent is the token returned by Utility.getFirebaseToken.
        requestMap.put("did", Utility.getFirebaseToken(this));
        requestMap.put("invid", selectedInvId);

        // The three callback methods below each dismiss the progress dialog shown above.
        RestClient.callLogin(this, requestMap, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (response.body() != null) {
                    try {
                        String responseString = response.body().toString();
                        JSONObject jsonObject = new JSONObject(responseString);
                        // Only code 1 moves on. Any other code just dismisses the dialog and keeps
                        // this screen open for another choice.
                        if (jsonObject.getInt("code") == 1) {
                            // Only the first element of the returned "results" array is used.
                            JSONObject object = jsonObject.getJSONArray("results").getJSONObject(0);

                            SessionUtil.saveValueForKey(ChooseUserActivity.this, "individualPortfolioView", Boolean.toString(true));
                            SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorId", object.getString("invid"));
                            SessionUtil.saveValueForKey(ChooseUserActivity.this, "username", object.getString("usr"));
                            SessionUtil.saveValueForKey(ChooseUserActivity.this, "password", object.getString("pwd"));
                            SessionUtil.saveValueForKey(ChooseUserActivity.this, "kyc_stat", object.getString("kycstat"));
                            // A value of "-" is skipped, case-insensitively, so nothing is written
                            // under these keys for it.
                            if (!"-".equalsIgnoreCase(object.getString("invname"))) {
                                String invName = object.getString("invname");
                                SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorName", invName);
                                // The stored label adds a suffix, so for example "Name" is saved
                                // as "Name (Group Head)".
                                SessionUtil.saveValueForKey(ChooseUserActivity.this, "current_selected_user", invName + " (Group Head)");
                            }
                            if (!"-".equalsIgnoreCase(object.getString("invemail"))) {
                                String invEmail = object.getString("invemail");
                                SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorEmail", invEmail);
                            }
                            // getString throws JSONException when "invdob" is absent, which jumps
                            // to the generic error toast. A blank date of birth is not stored.
                            if (!TextUtils.isEmpty(object.getString("invdob").trim())) {
                                String dob = object.getString("invdob");
                                SessionUtil.saveValueForKey(ChooseUserActivity.this, "investorDob", dob);
                            }
                            // "invpan" is optional because optString defaults to an empty string.
                            // The value is saved only when it is present, not blank and not "-".
                            if (!TextUtils.isEmpty(object.optString("invpan", "").trim())) {
                                if (!object.optString("invpan", "").equalsIgnoreCase("-")) {
                                    SessionUtil.saveValueForKey(ChooseUserActivity.this, "pan", object.getString("invpan"));
                                }
                            }

                            SessionUtil.saveValueForKey(ChooseUserActivity.this, "mobile", getIntent().getStringExtra("phoneNumber"));
                            Intent intent = new Intent(ChooseUserActivity.this, ProfileActivity.class);
                            // The "FROM" extra tells ProfileActivity it was reached from login.
                            // finish() removes this screen from the back stack.
                            intent.putExtra("FROM", "LOGIN_FLOW");
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        // Any values already saved in session storage before the failing field
                        // stay in place.
                        Toast.makeText(ChooseUserActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
                // This runs on every path through onResponse, including a null body and a
                // non-success code.
                Utility.dismissProgressDialog();
            }

            @Override
            public void onResponseError() {
                // A response error only clears the dialog and shows no message here.
                Utility.dismissProgressDialog();

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A failed call shows the generic error and clears the dialog, leaving the
                // selection in place so the user can tap proceed again.
                Toast.makeText(ChooseUserActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                Utility.dismissProgressDialog();

            }
        }));
    }
}
