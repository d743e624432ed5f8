/*
 * Shows a portfolio summary made of a header with totals and one row per asset type with its value
 * and XIRR. onCreate reads from the session whether to show one investor or the whole group, then
 * getProfitAndLossDetails requests "pandl". On response code 1 it fires the "xirr" request and
 * calls setData, which adds folio fields into the totals and rebuilds assetList grouped by asset
 * type. The XIRR callback writes rates into beans with matching names or appends new rows, and
 * both paths refresh AssetAdapter, where row 0 is the header and the remaining rows map to
 * assetList.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.AssetBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AssetAllocationActivity extends AppCompatActivity {
    private List<AssetBean> assetList;
    private RecyclerView mRecyclerView;
    private AssetAdapter adapter;
    /**
     * Running totals for the header: setData only adds to them and nothing shown resets them, so
     * each call to setData accumulates onto the previous sums.
     */
    private double purchaseCost = 0.00, divReinv = 0.00, divPaid = 0.00, pandl = 0.00, currentValue = 0.00;
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;
    private boolean individualPortfolioView;
    private long currentInvestorId;
    private Map<String, String> assetXirrMap;
    /**
     * cagr shows "-" until the pandl response supplies it; consXirr stays null until the xirr
     * response sets it, and while it is null the header's XIRR text is never filled in.
     */
    private String cagr = "-", consXirr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config flags choose between the common and custom layouts, and the adapter repeats the
        // same choice for header and rows, so both layout sets must declare the view ids looked up
        // here.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_asset_allocation);
        else
            setContentView(R.layout.custom_activity_asset_allocation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Portfolio Summary");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = findViewById(R.id.tvAdvisor);

        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // Session values are strings, and parseBoolean gives false for null or anything other than
        // "true", which selects the group view.
        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(this, "individualPortfolioView"));

        // Long.parseLong throws NumberFormatException when the stored value is null or not
        // numeric, so the session must hold this key before the screen opens.
        currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(this, "currentInvestorId"));
        mRecyclerView = findViewById(R.id.asset_recycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        assetList = new ArrayList<>();
        assetXirrMap = new HashMap<>();
        // The adapter is attached while the list is empty, so only the header row (item count 1)
        // exists until data arrives.
        adapter = new AssetAdapter();
        mRecyclerView.setAdapter(adapter);
        getProfitAndLossDetails();
        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AssetAllocationActivity.this, MyInvestmentsActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the request: credentials from the session when present, service "pandl", tojson 1,
     * retperc 0, and the scope key. When offline only a toast is shown and the progress bar stays
     * visible.
     */
    private void getProfitAndLossDetails() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> hashMap = new HashMap<>();
            if (SessionUtil.hasKey(this, "username"))
                hashMap.put("log", SessionUtil.getValueForKey(this, "username"));
            if (SessionUtil.hasKey(this, "password"))
                hashMap.put("pwd", SessionUtil.getValueForKey(this, "password"));
            hashMap.put("svc", "pandl");
            hashMap.put("tojson", 1);
            hashMap.put("retperc", 0);
            // A single-investor view sends invid; the group view sends group_id, and fetchXirr
            // uses the same rule so both requests cover the same scope.
            if (individualPortfolioView)
                hashMap.put("invid", currentInvestorId);
            else
                hashMap.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
            RestClient.callService(this, hashMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject responseObj = new JSONObject(response.body());
                            // Code 0 swaps the progress bar for the empty-state container, code 1
                            // loads data, and any other code leaves the progress bar showing.
                            if (responseObj.getInt("code") == 0) {
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                findViewById(R.id.no_investments_container).setVisibility(View.VISIBLE);
                            } else if (responseObj.getInt("code") == 1) {
                                // The XIRR request is issued before setData rebuilds assetList;
                                // its callback matches rates to beans by asset name, so it updates
                                // whatever list the field holds when the response is handled.
                                fetchXirr();
                                setData(responseObj);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(AssetAllocationActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(AssetAllocationActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponseError() {

                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests service "xirr" with constyp "2" for the same investor or group scope. When offline
     * or on failure nothing is shown, and rows without an XIRR keep their spinner.
     */
    private void fetchXirr() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> hashMap = new HashMap<>();
            if (SessionUtil.hasKey(this, "username"))
                hashMap.put("log", SessionUtil.getValueForKey(this, "username"));
            if (SessionUtil.hasKey(this, "password"))
                hashMap.put("pwd", SessionUtil.getValueForKey(this, "password"));
            hashMap.put("svc", "xirr");
            hashMap.put("constyp", "2");
            if (individualPortfolioView)
                hashMap.put("invid", currentInvestorId);
            else
                hashMap.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
            RestClient.callService(this, hashMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject responseObj = new JSONObject(response.body());
                            if (responseObj.getInt("code") == 1) {
                                // getString throws JSONException when "xirr" is missing, which
                                // skips the per-asset loop and the refresh, and the catch below
                                // only logs it.
                                consXirr = responseObj.getString("xirr");
                                JSONObject assets = responseObj.getJSONObject("assets");
                                // assets maps an asset-type name to its XIRR text, and keys whose
                                // value is an empty string are skipped, so those rows keep their
                                // spinner.
                                for (Iterator<String> iter = assets.keys(); iter.hasNext(); ) {
                                    String key = iter.next();
                                    if (!"".equals(assets.getString(key))) {
                                        boolean isEntryExists = false;
                                        // Linear search by name. For example, key "Equity" with an
                                        // existing Equity bean sets that bean's xirr, while a key
                                        // with no matching bean is added as a new row with value 0
                                        // and that rate.
                                        for (AssetBean assetBean : assetList) {
                                            if (key.equals(assetBean.getAssetName())) {
                                                assetBean.setXirr(assets.getString(key));
                                                isEntryExists = true;
                                                break;
                                            }
                                        }
                                        if (!isEntryExists)
                                            assetList.add(new AssetBean(key, 0D, assets.getString(key)));
                                    }
                                }
                            }
                            // Refreshes for any response code, so the header rebinds and picks up
                            // consXirr when it was set.
                            adapter.notifyDataSetChanged();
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

    /**
     * Adds up every folio in "results" and groups current value by asset type. For example, two
     * "Debt" folios with currval "1,200.50" and "300" give Debt = 1500.50, and currentValue grows
     * by the same 1500.50.
     */
    private void setData(JSONObject jsonObject) {
        try {
            Map<String, Double> assets = new HashMap<>();
            JSONArray folios = jsonObject.getJSONArray("results");
            for (int i = 0; i < folios.length(); i++) {
                JSONObject folio = folios.getJSONObject(i);
                // Commas are stripped because amounts arrive as formatted text; any other
                // non-numeric text makes parseDouble throw NumberFormatException, which this catch
                // block does not handle.
                double currval = Double.parseDouble(folio.getString("currval").replaceAll(",", ""));

                String assetName = folio.getString("assettype");
                // A type not yet seen starts from 0.0, so its first folio's value becomes the
                // starting total.
                double value = 0.0;
                if (assets.containsKey(assetName))
                    value = assets.get(assetName);
                assets.put(assetName, value + currval);
                currentValue += currval;
                purchaseCost += Double.parseDouble(folio.getString("purcost").replaceAll(",", ""));
                divReinv += Double.parseDouble(folio.getString("divreinv").replaceAll(",", ""));
                divPaid += Double.parseDouble(folio.getString("divpaid").replaceAll(",", ""));
                pandl += Double.parseDouble(folio.getString("pl").replaceAll(",", ""));

            }
            // Assigns a new list instead of clearing the old one, so any beans already in the old
            // list are dropped; the adapter reads the field on every call and sees the new list.
            assetList = new ArrayList<>();
            for (Map.Entry<String, Double> entry : assets.entrySet()) {
                // The xirr is left null here, and the adapter shows a spinner for a row until the
                // XIRR callback fills in its rate.
                assetList.add(new AssetBean(entry.getKey(), entry.getValue(), null));
            }
            // The order comes from AssetBean's own compareTo.
            Collections.sort(assetList);
            // optString falls back to "-" when the response has no cagr.
            cagr = jsonObject.optString("cagr", "-");

            // Hides the loader and reveals the list and the proceed button only after parsing
            // succeeds; a JSONException leaves the loader showing behind the error toast.
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
            findViewById(R.id.asset_recycler).setVisibility(View.VISIBLE);

            mRecyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Toast.makeText(AssetAllocationActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    private class AssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;

        @Override
        public int getItemCount() {
            // The header row is always present, so an empty asset list still gives a count of 1.
            return assetList.size() + 1; // +1 for header view
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType comes from getItemViewType, where only position 0 is the header.
            if (viewType == HEADER_VIEW) {
                View v;
                if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.header_asset_list, parent, false);
                else
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.custom_header_asset_list, parent, false);
                return new HeaderViewHolder(v);
            }
            View view;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_asset, parent, false);
            }
            return new AssetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AssetViewHolder) {

                AssetViewHolder vh = (AssetViewHolder) holder;
                // Adapter position 1 maps to assetList index 0, and so on for each later row.
                AssetBean assetBean = assetList.get(position - 1); // -1 as first is header view
                vh.assetName.setText(assetBean.getAssetName());
                // The amount is prefixed with the rupee sign and formatted by
                // Utility.currencyFormat.
                vh.assetValue.setText("\u20B9" + Utility.currencyFormat(assetBean.getValue()));
                // A null xirr means no rate has been matched to this asset yet, so the progress
                // spinner is shown in its place.
                if (assetBean.getXirr() != null) {
                    vh.xirr.setText("XIRR : " + assetBean.getXirr() + " P.A.");
                    vh.xirr.setVisibility(View.VISIBLE);
                    vh.xirrProgress.setVisibility(View.GONE);
                } else {
                    vh.xirr.setVisibility(View.GONE);
                    vh.xirrProgress.setVisibility(View.VISIBLE);
                }
            } else {
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                // The header binds from the activity's running totals, so notifyDataSetChanged
                // after setData or fetchXirr refreshes these figures.
                vh.tvCurrentValue.setText("\u20B9" + Utility.currencyFormat(currentValue));
                vh.tvCost.setText("\u20B9" + Utility.currencyFormat(purchaseCost));
                vh.tvBonus.setText("\u20B9" + Utility.currencyFormat(divReinv));
                vh.tvDividend.setText("\u20B9" + Utility.currencyFormat(divPaid));
                // A P&L of exactly zero counts as a gain and gets the gain icon, label and colour.
                if (pandl >= 0) {
                    vh.imgProfitLoss.setImageResource(R.drawable.ic_profit);
                    vh.tvProfitLoss.setText("Net Gain in the Portfolio");
                    vh.tvProfitLossAmount.setTextColor(ContextCompat.getColor(AssetAllocationActivity.this, R.color.color_23BC26));
                } else {
                    vh.imgProfitLoss.setImageResource(R.drawable.ic_loss_new);
                    vh.tvProfitLoss.setText("Net Loss in the Portfolio");
                    vh.tvProfitLossAmount.setTextColor(ContextCompat.getColor(AssetAllocationActivity.this, R.color.app_red));
                }
                vh.tvProfitLossAmount.setText("\u20B9" + Utility.currencyFormat(pandl));
                vh.tvCagr.setText("CAGR : " + cagr + " P.A.");
                // There is no else branch, so until consXirr is set the header keeps whatever
                // visibility its layout gives tvXIRR and pbXirr.
                if (consXirr != null) {
                    vh.tvXIRR.setText("XIRR : " + consXirr + " P.A.");
                    vh.tvXIRR.setVisibility(View.VISIBLE);
                    vh.pbXirr.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return HEADER_VIEW;
            else
                return ITEM_VIEW;
        }

        /**
         * Caches the header's views once per inflation, so binding does not repeat findViewById
         * lookups.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView tvCurrentValue, tvXIRR, tvCost, tvBonus, tvDividend, tvProfitLoss, tvProfitLossAmount, tvCagr;

            private ImageView imgProfitLoss;
            private ProgressBar pbXirr;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvCurrentValue = itemView.findViewById(R.id.tvCurrentValue);
                tvXIRR = itemView.findViewById(R.id.tvXIRR);
                tvCost = itemView.findViewById(R.id.tvCost);
                tvBonus = itemView.findViewById(R.id.tvBonus);
                tvDividend = itemView.findViewById(R.id.tvDividend);
                tvProfitLoss = itemView.findViewById(R.id.tvProfitLoss);
                tvProfitLossAmount = itemView.findViewById(R.id.tvProfitLossAmount);
                tvCagr = itemView.findViewById(R.id.tvCagr);
                imgProfitLoss = itemView.findViewById(R.id.imgProfitLoss);
                pbXirr = itemView.findViewById(R.id.pbXirr);
            }
        }

        /**
         * Holds one asset row's name, value, XIRR text and its progress spinner, where the XIRR
         * text and the spinner are shown one at a time.
         */
        public class AssetViewHolder extends RecyclerView.ViewHolder {
            protected TextView assetName;
            protected TextView assetValue;
            protected TextView xirr;
            protected ProgressBar xirrProgress;

            public AssetViewHolder(View v) {
                super(v);
                assetName = v.findViewById(R.id.asset_name);
                assetValue = v.findViewById(R.id.asset_value);
                xirr = v.findViewById(R.id.xirr);
                xirrProgress = v.findViewById(R.id.xirr_progress);
            }
        }
    }

}
