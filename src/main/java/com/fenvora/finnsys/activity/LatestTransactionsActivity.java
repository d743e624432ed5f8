/*
 * Shows a list of transactions fetched from the server for either one investor or a whole group,
 * with an optional date-range filter. onCreate picks a layout and fills the header. It reads from
 * the session whether a single investor is being viewed, then calls init to wire the filter panel
 * and getLatestTransactions to load data. The date pickers store the chosen days in fromDate and
 * toDate and write them into the start and end text views, and Apply validates them before
 * reloading. getLatestTransactions builds the request from those text views and stores the
 * returned array in results, which the inner adapter reads row by row.
 */
package com.fenvora.finnsys.activity;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LatestTransactionsActivity extends AppCompatActivity {

    /**
     * True when the session marks a single-investor view; the request then filters by
     * currentInvestorId instead of the session group id.
     */
    private boolean individualPortfolioView;
    /**
     * Set only when individualPortfolioView is true; otherwise it stays null and is never sent.
     */
    private Long currentInvestorId;
    /**
     * Pattern of the dates shown in tvStartDate and tvEndDate. getLatestTransactions parses that
     * text back with this same pattern, so the display and the request stay in step.
     */
    private String dateFormat = "dd/MM/yyyy";
    /**
     * Latest array returned by the server. The adapter reads it on every count and bind, so it is
     * replaced only together with a new adapter.
     */
    private JSONArray results;
    private RecyclerView rvLatestTransactions;
    private RelativeLayout rlFilter;
    private LinearLayout llStartDate, llEndDate;
    private TextView tvAdvisor, tvApply,tvCancel;
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvStartDateLabel, tvStartDate, tvEndDateLabel, tvEndDate;
    /**
     * Filled only by the start picker; Apply compares it with toDate in milliseconds.
     */
    private Calendar fromDate;
    private Calendar toDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either flag selects the common layout, otherwise the custom one is used; both layouts
        // must define every id looked up below.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_latest_transactions);
        else
            setContentView(R.layout.custom_activity_latest_transactions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("Latest Transactions");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = findViewById(R.id.tvAdvisor);

        rvLatestTransactions = findViewById(R.id.rvLatestTransactions);

        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail,tvAdvisor);

        // Boolean.parseBoolean gives false for null or for any value other than "true" (ignoring
        // case), so a missing key means group view.
        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(this, "individualPortfolioView"));
        // Whenever the flag is true, the stored id must be a decimal number, since Long.parseLong
        // throws NumberFormatException otherwise.
        if (individualPortfolioView)
            currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(this, "currentInvestorId"));


        // init must run first, because getLatestTransactions reads tvStartDate and tvEndDate,
        // which init looks up. When both are empty, no date range is sent.
        init();
        getLatestTransactions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Toggles the filter panel, then returns the superclass result rather than true.
            case R.id.action_filter:
                if(rlFilter.getVisibility()==View.VISIBLE){
                   rlFilter.setVisibility(View.GONE);
                }else{
                    rlFilter.setVisibility(View.VISIBLE);
                }

                return super.onOptionsItemSelected(item);
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void init(){
        rlFilter=findViewById(R.id.rlFilter);
        llStartDate= findViewById(R.id.llStartDate);
        llEndDate= findViewById(R.id.llEndDate);

        tvStartDateLabel= findViewById(R.id.tvStartDateLabel);
        tvStartDate=findViewById(R.id.tvStartDate);

        tvEndDateLabel= findViewById(R.id.tvEndDateLabel);
        tvEndDate=findViewById(R.id.tvEndDate);
        tvApply=findViewById(R.id.tvApply);
        tvCancel=findViewById(R.id.tvCancel);

        // Both pickers open on today's date, and setMaxDate blocks any day after the moment each
        // picker is built.
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        final DatePickerDialog  startDatePickerDialog = new DatePickerDialog(LatestTransactionsActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based, as in Calendar, and is passed to
                // DateUtils.getDate unchanged.
                fromDate = DateUtils.getDate(year, monthOfYear, dayOfMonth);
                // This text is what the request later reads, so the text view, not fromDate,
                // decides whether a start date is sent.
                tvStartDate.setText(DateUtils.getFormattedDate(fromDate.getTimeInMillis(),dateFormat));
                // The green box and white text mark the start date as chosen.
                llStartDate.setBackgroundDrawable( ContextCompat.getDrawable(LatestTransactionsActivity.this,R.drawable.bg_btn_green_rouded_corners) );
                tvStartDateLabel.setTextColor(Color.WHITE);
                tvStartDate.setTextColor(Color.WHITE);
            }
        }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
        startDatePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        llStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDatePickerDialog.show();
            }
        });

        // Mirrors the start picker but writes toDate and the end text view.
        final DatePickerDialog  endDatePickerDialog = new DatePickerDialog(LatestTransactionsActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                toDate = DateUtils.getDate(year, monthOfYear, dayOfMonth);
                tvEndDate.setText(DateUtils.getFormattedDate(toDate.getTimeInMillis(),dateFormat));
                llEndDate.setBackgroundDrawable( ContextCompat.getDrawable(LatestTransactionsActivity.this,R.drawable.bg_btn_green_rouded_corners) );
                tvEndDateLabel.setTextColor(Color.WHITE);
                tvEndDate.setTextColor(Color.WHITE);
            }
        }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
        endDatePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        llEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDatePickerDialog.show();
            }
        });

        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: start text, then end text, then range. Example: a start one
                // day after the end gives fromDate a larger millisecond value, so the range toast
                // shows and nothing reloads.
                if(TextUtils.isEmpty(tvStartDate.getText().toString())){
                        Toast.makeText(LatestTransactionsActivity.this,"Please select Start Date",Toast.LENGTH_LONG).show();
                }else if(TextUtils.isEmpty(tvEndDate.getText().toString())){
                    Toast.makeText(LatestTransactionsActivity.this,"Please select End Date",Toast.LENGTH_LONG).show();
                }else if(fromDate.getTimeInMillis()>toDate.getTimeInMillis()){
                    Toast.makeText(LatestTransactionsActivity.this,"Start date can not be greater than end date",Toast.LENGTH_LONG).show();
                }else{
                    // Reloads with the range read from the text views, then hides the panel at
                    // once, before the response arrives.
                    getLatestTransactions();
                    rlFilter.setVisibility(View.GONE);
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the panel; the chosen dates stay in the text views and are
                // still there when the panel reopens.
                rlFilter.setVisibility(View.GONE);
            }
        });
    }

    private void getLatestTransactions() {
        // Without a connection, only a short toast is shown and the current list stays as it is.
        if (NetworkUtil.isConnectedToInternet(this)) {
            // The progress dialog is dismissed in each of the three callbacks below.
            Utility.showProgressDialog(this);
            Map<String, Object> hashMap = new HashMap<>();
            // Credentials come from the session and are sent only when present under these keys.
            if (SessionUtil.hasKey(this, "username")) {
                hashMap.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                hashMap.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }

            hashMap.put("svc", "gettxns");
            hashMap.put("tojson", "1");
            // A range is sent only when both fields hold text. Each value is parsed with
            // dateFormat and rewritten as dd-MMM-yyyy: a day, a three-letter month and a year
            // joined by hyphens.
            if(!TextUtils.isEmpty(tvStartDate.getText().toString())&& !TextUtils.isEmpty(tvEndDate.getText().toString()))  {
                hashMap.put("frdate", DateUtils.changeDateFormat(tvStartDate.getText().toString(),dateFormat,"dd-MMM-yyyy"));
               hashMap.put("todate", DateUtils.changeDateFormat(tvEndDate.getText().toString(),dateFormat,"dd-MMM-yyyy"));
           }
            // A single investor is filtered by invid; otherwise the whole group is filtered by the
            // session group id.
            if (individualPortfolioView)
                hashMap.put("invid", currentInvestorId);
            else
                hashMap.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
            RestClient.callService(this, hashMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    // A null body leaves the screen unchanged once the dialog is dismissed.
                    if(response.body() != null){
                        try {
                            String strResponse = response.body().toString();
                            JSONObject responseObject = new JSONObject(strResponse);

                            // Only code 1 counts as success. Any other code shows the generic
                            // error toast and keeps the previous list on screen.
                            if (responseObject.getInt("code") == 1) {
                                // results is replaced before the adapter is built, so the fresh
                                // adapter reads the new array.
                                results = responseObject.getJSONArray("results");
                                // A non-empty array gets a new layout manager and adapter each
                                // time, and the no_sip empty-state view is hidden.
                                if (results.length() > 0) {
                                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(LatestTransactionsActivity.this);
                                    rvLatestTransactions.setLayoutManager(linearLayoutManager);
                                    rvLatestTransactions.setAdapter(new LatestTransactionsActivity.LatestTransactionsAdapter());
                                    findViewById(R.id.no_sip).setVisibility(View.GONE);
                                } else {
                                    // An empty array clears the list by removing the adapter and
                                    // shows the empty-state view.
                                    rvLatestTransactions.setAdapter(null);
                                    findViewById(R.id.no_sip).setVisibility(View.VISIBLE);
                                }
                            } else {
                                Toast.makeText(LatestTransactionsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON, or a missing code or results key, ends up here.
                            Toast.makeText(LatestTransactionsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
                    Toast.makeText(LatestTransactionsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Binds each element of results to one row. It keeps no copy of the array, so it reads
     * whatever the field holds at bind time.
     */
    private class LatestTransactionsAdapter extends RecyclerView.Adapter<LatestTransactionsAdapter.LatestTransactionViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // All rows share one view type, so any recycled holder can serve any position.
            return 0;
        }

        @Override
        public int getItemCount() {
            // Reached only after results has been set, because the adapter is attached only in the
            // non-empty success branch.
            return results.length();
        }

        @Override
        public LatestTransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = null;
            // The row layout follows the same flags as the activity layout; both row layouts must
            // provide the ids the view holder looks up.
            if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_latest_transaction, parent, false);
            else
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_latest_transaction, parent, false);

            return new LatestTransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LatestTransactionViewHolder holder, int position) {
            try {
                JSONObject currentObject = results.getJSONObject(position);
                holder.tvTargetScheme.setText(currentObject.optString("schemename"));
                holder.tvFolioNumber.setText(currentObject.optString("folio"));
                holder.tvTime.setText(currentObject.optString("txndate"));
                // getDouble throws for a missing or non-numeric amount or rate, and the catch
                // below then skips the rest of this row's fields.
                holder.tvAmount.setText("Rs " + Utility.currencyFormat(currentObject.getDouble("amount")));
                holder.tvTransactionType.setText(currentObject.optString("txntype"));
                holder.tvUnitPrice.setText("Rs " + Utility.currencyFormat(currentObject.getDouble("rate")));

                // The date header is considered only for txndate values that parse as dd-MMM-yyyy.
                if(DateUtils.isValidDate(currentObject.optString("txndate"), "dd-MMM-yyyy")) {
                    // Visibility is set on every path because recycled holders may still carry a
                    // shown or hidden header from an earlier row.
                    holder.tvDate.setVisibility(View.VISIBLE);
                    // A header appears on the first row and wherever txndate differs from the
                    // previous row (ignoring case), so rows group only when equal dates are
                    // adjacent. Example: dates A, A, B give headers on rows 0 and 2 and none on
                    // row 1.
                    if (position==0) {
                        holder.tvDate.setText(DateUtils.changeDateFormat(currentObject.optString("txndate"), "dd-MMM-yyyy", "E dd MMM yyyy"));
                    } else if (!currentObject.optString("txndate").equalsIgnoreCase(results.getJSONObject(position - 1).optString("txndate"))) {
                        holder.tvDate.setText(DateUtils.changeDateFormat(currentObject.optString("txndate"), "dd-MMM-yyyy", "E dd MMM yyyy"));
                    }else{
                        holder.tvDate.setVisibility(View.GONE);
                    }
                } else {
                    holder.tvDate.setVisibility(View.GONE);
                }
                // Only a txnnature of PURCHASE (ignoring case) gets the profit icon; any other
                // value, including empty or missing, gets the loss icon.
                if(!TextUtils.isEmpty(currentObject.optString("txnnature",""))&& currentObject.optString("txnnature","").equalsIgnoreCase("PURCHASE")){
                    holder.imgView.setImageDrawable( ContextCompat.getDrawable(LatestTransactionsActivity.this,R.drawable.ic_profit_latest_transaction));
                }
                else{
                    holder.imgView.setImageDrawable( ContextCompat.getDrawable(LatestTransactionsActivity.this,R.drawable.ic_loss_latest_transaction));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private class LatestTransactionViewHolder extends RecyclerView.ViewHolder {

            private TextView tvTargetScheme, tvFolioNumber, tvTime, tvAmount, tvTransactionType, tvUnitPrice,tvDate;
            private ImageView imgView;

            /**
             * Looks up each row view once, so binding does no repeated searches.
             */
            private LatestTransactionViewHolder(View itemView) {
                super(itemView);

                tvTargetScheme = itemView.findViewById(R.id.target_scheme);
                tvFolioNumber = itemView.findViewById(R.id.tvFolioNumber);
                tvAmount = itemView.findViewById(R.id.tvAmount);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvTransactionType = itemView.findViewById(R.id.tvTransactionType);
                tvUnitPrice = itemView.findViewById(R.id.tvUnitPrice);
                tvDate = itemView.findViewById(R.id.tvDate);
                imgView=itemView.findViewById(R.id.imgView);
            }
        }
    }
}
