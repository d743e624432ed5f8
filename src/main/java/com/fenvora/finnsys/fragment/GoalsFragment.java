/*
 * Shows a goals home screen for the selected investor or group: a greeting, the portfolio's
 * current value, its XIRR, a goal count and tiles that open goal planning screens. Each value is
 * read first from keys stored through SessionUtil. When a key is empty, the fragment asks the
 * server through RestClient and writes the answer back, so later displays reuse it.
 * Pull-to-refresh requests value and XIRR again. onFragmentVisible reads the stored values again
 * and also calls the "home" service, which updates goal and cart counts, the switch and sell
 * flags, the account flag and the risk profile.
 */
package com.fenvora.finnsys.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvora.finnsys.BuildConfig;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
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

public class GoalsFragment extends Fragment implements View.OnClickListener, IFragmentVisibleListener {

    /**
     * Looked up once in init and reused by the network callbacks, which may run after the view has
     * been recreated or destroyed.
     */
    private TextView tvAdvisorName, tvGoalCount, tvCurrentValue, tvXIRR;
    private SwipeRefreshLayout swipeToRefresh;

    /**
     * Takes no arguments; all state the fragment shows comes from session storage and server
     * calls, not from a Bundle.
     */
    public static GoalsFragment newInstance() {
        return new GoalsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom layout is used only when both flags are false; if either is true, the common
        // layout is used. Both layouts must hold every view ID that init and setInitialState look
        // up, or findViewById returns null and the later calls fail.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_goals, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_goals, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // init runs here rather than in onCreateView because it reaches views through getView(),
        // which is only set once onCreateView has returned.
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Binds views, wires the goal tiles to onClick and fills each value from storage, falling back
     * to a server request only for values not yet stored.
     */
    private void init() {
        swipeToRefresh = getView().findViewById(R.id.goals_fragment);
        tvAdvisorName = getView().findViewById(R.id.tvAdvisorName);
        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));
        getView().findViewById(R.id.rlCrorepati).setOnClickListener(this);
        getView().findViewById(R.id.rlRetirement).setOnClickListener(this);
        getView().findViewById(R.id.rlEducationPlan).setOnClickListener(this);
        getView().findViewById(R.id.rlMarriagePlan).setOnClickListener(this);
        getView().findViewById(R.id.rlMiscellaneous).setOnClickListener(this);
        getView().findViewById(R.id.cvGoals).setOnClickListener(this);
        tvGoalCount = getView().findViewById(R.id.tvGoalCount);
        String count = SessionUtil.getValueForKey(getActivity(), "goalCount");
        // The goals card is shown only for a count that is non-empty and not "0"; nothing here
        // hides it, so it keeps the layout's own visibility otherwise.
        if (!TextUtils.isEmpty(count) && !count.equalsIgnoreCase("0")) {
            getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);
            tvGoalCount.setText(count);
        }

        TextView investorName = getView().findViewById(R.id.tvInvestorName);
        investorName.setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));

        tvCurrentValue = getView().findViewById(R.id.tvCurrentValue);
        tvXIRR = getView().findViewById(R.id.tvXIRR);

        // A stored value such as "3500.5" is parsed back to a double and formatted with a rupee
        // sign, and the header is switched into its value-showing state; only an empty key
        // triggers a request.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            tvCurrentValue.setText("\u20B9" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            setInitialState();
        } else {
            getCurrentValue();
        }

        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "xirr"))) {
            // The stored XIRR is shown as given with " P.A" appended, for example "12.4" becomes
            // "12.4 P.A".
            tvXIRR.setText(SessionUtil.getValueForKey(getActivity(), "xirr") + " P.A");
        } else {
            fetchXIRR();
        }

        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; getCurrentValue shows its own progress
                // dialog while the request runs.
                swipeToRefresh.setRefreshing(false);
                getCurrentValue();
                fetchXIRR();
                // The goal count is re-read from storage, not fetched, so it only changes if
                // callHomeService has saved a newer value since.
                String count = SessionUtil.getValueForKey(getActivity(), "goalCount");
                if (!TextUtils.isEmpty(count) && !count.equalsIgnoreCase("0")) {
                    getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);
                    tvGoalCount.setText(count);
                }
            }
        });
    }

    /**
     * Requests the "pandl" service and sums the current value of every returned holding. It shows
     * a progress dialog that each of the three callbacks dismisses.
     */
    private void getCurrentValue() {
        Map<String, Object> map = new HashMap<>();

        // Login fields are added only when stored, so the request goes out without them if the
        // session lacks those keys.
        if (SessionUtil.hasKey(getActivity(), "username")) {
            map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }

        map.put("svc", "pandl");
        map.put("tojson", 1);
        map.put("retperc", 0);

        // Individual view sends the current investor's ID; otherwise the stored group ID is sent,
        // so exactly one of the two is present.
        if (Utility.isIndividualPorfolioView(getActivity())) {
            map.put("invid", Utility.getCurrentInvestorId(getActivity()));
        } else {
            map.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }

        Utility.showProgressDialog(getActivity());

        RestClient.callService(getActivity(), map, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // getView() is checked because the response can arrive after the fragment's view
                // is gone, and the code below writes to views.
                if (getView() != null && response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        int code = jsonObject.getInt("code");
                        // Any code other than 1 leaves the shown and stored value unchanged.
                        if (code != 1) {
                            return;
                        }
                        // Total current value is the sum over all holdings
                        double totalValue = 0;
                        JSONArray jsonArray = jsonObject.getJSONArray("results");
                        for (int i = 0, l = jsonArray.length(); i < l; i++) {
                            JSONObject resultJO = jsonArray.getJSONObject(i);
                            String currValue = resultJO.getString("currval");
                            // Commas are stripped before parsing, so holdings "1,000" and
                            // "2,500.5" add to 3500.5; an empty results array gives 0.
                            totalValue = totalValue + Double.parseDouble(currValue.replaceAll(",", ""));
                        }
                        // The header is switched before the text is set, so the value block
                        // becomes visible on the first successful load.
                        setInitialState();
                        tvCurrentValue.setText("\u20B9" + Utility.currencyFormat(totalValue));
                        // Saved as plain double text, for example "3500.5", which is the form init
                        // and onFragmentVisible parse back.
                        SessionUtil.saveValueForKey(getActivity(), "current_value", "" + totalValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }
        }));
    }

    /**
     * Requests the "xirr" service for the same investor or group choice as getCurrentValue,
     * without a progress dialog; failures and error responses are silently ignored.
     */
    private void fetchXIRR() {
        Map<String, Object> param = new HashMap<>();

        if (SessionUtil.hasKey(getActivity(), "username")) {
            param.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            param.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }

        param.put("svc", "xirr");
        param.put("constyp", "1");
        if (Utility.isIndividualPorfolioView(getActivity())) {
            param.put("invid", Utility.getCurrentInvestorId(getActivity()));
        } else {
            param.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }

        RestClient.callService(getActivity(), param, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (getActivity() != null && response.body() != null) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response.body().toString());
                        int code = jsonObject.getInt("code");
                        // A reply of "0" is not shown or stored, so the next visibility check asks
                        // again. optString gives "" for a missing field, which passes this test
                        // and is stored as empty, which also leads to a new request next time.
                        if (code == 1 && !jsonObject.optString("xirr").equalsIgnoreCase("0")) {
                            tvXIRR.setText(jsonObject.optString("xirr") + " P.A");
                            SessionUtil.saveValueForKey(getActivity(), "xirr", jsonObject.optString("xirr"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }

            @Override
            public void onResponseError() {

            }
        }));
    }

    @Override
    public void onClick(View v) {
        // Every tile opens GoalsActivity. goalType is 1 for education, 2 for marriage, 3 for
        // retirement and 4 for both crorepati and miscellaneous. Only crorepati adds the "goal"
        // extra, and the goals card passes no extras at all.
        switch (v.getId()) {
            case R.id.rlCrorepati:
                Intent intent = new Intent(getActivity(), GoalsActivity.class);
                intent.putExtra("goalType", 4);
                intent.putExtra("goal", "crorepati");
                startActivity(intent);
                break;
            case R.id.rlRetirement:
                intent = new Intent(getActivity(), GoalsActivity.class);
                intent.putExtra("goalType", 3);
                startActivity(intent);
                break;
            case R.id.rlEducationPlan:
                intent = new Intent(getActivity(), GoalsActivity.class);
                intent.putExtra("goalType", 1);
                startActivity(intent);
                break;
            case R.id.rlMarriagePlan:
                intent = new Intent(getActivity(), GoalsActivity.class);
                intent.putExtra("goalType", 2);
                startActivity(intent);
                break;
            case R.id.rlMiscellaneous:
                intent = new Intent(getActivity(), GoalsActivity.class);
                intent.putExtra("goalType", 4);
                startActivity(intent);
                break;
            case R.id.cvGoals:
                intent = new Intent(getActivity(), GoalsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Reveals the value block and proceed row, hides the one-stop text and makes the header open
     * the asset allocation screen. It runs each time a value is shown, and setting the listener
     * again replaces the previous one. Until then, this class gives the header no click action.
     */
    private void setInitialState() {
        getView().findViewById(R.id.llCurrentValue).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.tvOneStopSolution).setVisibility(View.GONE);

        getView().findViewById(R.id.cvHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AssetAllocationActivity.class);
                // The investor name is read at click time, so it reflects whichever user is
                // selected then rather than when the listener was set.
                intent.putExtra("investorName", SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onFragmentVisible() {
        TextView investorName = getView().findViewById(R.id.tvInvestorName);
        investorName.setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            tvCurrentValue.setText("\u20B9" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            setInitialState();
        } else {
            getCurrentValue();
        }

        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "xirr"))) {
            tvXIRR.setText(SessionUtil.getValueForKey(getActivity(), "xirr") + " P.A");
        } else {
            fetchXIRR();
        }

        // Runs after the value and XIRR steps, so goal count changes from this call appear only
        // when its response arrives.
        callHomeService();
    }


    /**
     * Does nothing when offline. Otherwise it sends the app version name and code and the Firebase
     * token with the "home" request and stores the flags and counts from a code 1 reply.
     */
    private void callHomeService() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> param = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                param.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                param.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            param.put("svc", "home");
            param.put("dtyp", "A");
            param.put("dver", BuildConfig.VERSION_NAME);
            param.put("dbn", BuildConfig.VERSION_CODE);
            param.put("did", Utility.getFirebaseToken(getActivity()));

            RestClient.callService(getActivity(), param, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (getActivity() != null && response.body() != null) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response.body());
                            if (jsonObject.getInt("code") == 1) {
                                // A missing or empty "allowswitch" defaults to "true". Otherwise
                                // only a case-insensitive "true" stores "true", so "TRUE" gives
                                // true and "no" gives false.
                                if (jsonObject.has("allowswitch") && !jsonObject.getString("allowswitch").equalsIgnoreCase("")) {
                                    if (jsonObject.getString("allowswitch").equalsIgnoreCase("true")) {
                                        SessionUtil.saveValueForKey(getActivity(), "allow_switch", "true");
                                    } else {
                                        SessionUtil.saveValueForKey(getActivity(), "allow_switch", "false");
                                    }
                                } else {
                                    SessionUtil.saveValueForKey(getActivity(), "allow_switch", "true");
                                }

                                // Same rule as allowswitch: missing or empty means allowed, any
                                // value other than "true" stores "false".
                                if (jsonObject.has("allowsell") && !jsonObject.getString("allowsell").equalsIgnoreCase("")) {
                                    if (jsonObject.getString("allowsell").equalsIgnoreCase("true")) {
                                        SessionUtil.saveValueForKey(getActivity(), "allow_sell", "true");
                                    } else {
                                        SessionUtil.saveValueForKey(getActivity(), "allow_sell", "false");
                                    }
                                } else {
                                    SessionUtil.saveValueForKey(getActivity(), "allow_sell", "true");
                                }

                                // The stored gateway name picks which list counts as an added
                                // account: "inv_iin_list" for NSE, "inv_code_list" for any other
                                // name. The flag is only ever set to "true" here; an empty list
                                // leaves the earlier stored value untouched.
                                if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "GWNAME"))) {
                                    if (jsonObject.has("inv_iin_list") && jsonObject.optJSONArray("inv_iin_list") != null && jsonObject.optJSONArray("inv_iin_list").length() > 0) {
                                        SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                    }
                                } else {
                                    if (jsonObject.has("inv_code_list") && jsonObject.optJSONArray("inv_code_list") != null && jsonObject.getJSONArray("inv_code_list").length() > 0) {
                                        SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                    }
                                }

                                // getString throws if "goal" or "cart" is missing, which jumps to
                                // the catch and skips the risk fields saved below.
                                SessionUtil.saveValueForKey(getActivity(), "goalCount", jsonObject.getString("goal"));
                                SessionUtil.saveValueForKey(getActivity(), "cartCount", jsonObject.getString("cart"));
                                // The card is shown for a non-zero goal count but never hidden, so
                                // a drop to "0" leaves any earlier count visible.
                                if (getView() != null && !jsonObject.getString("goal").equalsIgnoreCase("0")) {
                                    getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);
                                    tvGoalCount.setText(jsonObject.getString("goal"));
                                }
                                // Missing risk fields are stored as empty strings rather than left
                                // at their old values.
                                SessionUtil.saveValueForKey(getActivity(), "risk_name", jsonObject.optString("risk_name", ""));
                                SessionUtil.saveValueForKey(getActivity(), "risk_id", jsonObject.optString("risk_id", ""));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }

                @Override
                public void onResponseError() {

                }
            }));
        }
    }
}
