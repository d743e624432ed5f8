/*
 * Displays one mutual fund scheme whose name, type, NAV, risk level, change and objective all
 * arrive as string intent extras, and shows chart pages for it in two WebViews. onCreate fills the
 * header and fixed fields, starts both chart loads and wires the listeners. The loaded flags, set
 * by each WebView's page-finished callback, decide whether a tab shows its chart or the shared
 * progress bar. The SIP inputs (amount, frequency, start and end dates) are held in fields or on
 * screen and reach the chart only when loadSipChart builds a new URL after a reload tap. Buying
 * passes the scheme id to AddToCartActivity with a lumpsum or SIP marker.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.ListDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one mutual fund scheme from intent extras, with three tabs: SIP Returns, Fund Performance
 * and Scheme Objective. The two chart tabs are WebViews first loaded in onCreate, and each is shown
 * only after its page has finished.
 */
public class SchemeDetailActivity extends AppCompatActivity {

    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;
    private WebView sipChartWebView, fundPerformanceChartWebView;
    /**
     * Each flag turns true only when its WebView's page has finished. The SIP flag is cleared
     * again before every SIP load. The tab listener and the show methods read both flags to choose
     * between the chart and the progress bar.
     */
    private boolean fundPerformanceLoaded = false, sipChartLoaded = false;
    private boolean individualPortfolioView;
    /**
     * Sent as amt in the SIP chart URL. It starts at 10000 so the first chart has a value, and it
     * changes only when a reload parses the amount shown on screen.
     */
    private long amount = 10000;
    /**
     * Sent as frdt and todt in the SIP chart URL. They start as the year ending now and are
     * replaced by the two date pickers.
     */
    private Date fromDate, toDate;
    /**
     * Holds one of d, w, f, m or q, set from the frequency dialog's position; the default is the
     * letter for Monthly, index 3 in that list.
     */
    private String frequency = "m"; // monthly
    private TabLayout tabLayout;
    private TextView reload_chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either layout must define every id looked up below, because the lookups are used without
        // null checks.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_scheme_detail);
        } else {
            setContentView(R.layout.custom_activity_scheme_detail);
        }
        getSupportActionBar().setTitle("Scheme Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = findViewById(R.id.tvAdvisor);
        reload_chart = findViewById(R.id.reload_chart);
        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // Boolean.parseBoolean gives true only for the text true, in any case. A missing or other
        // stored value leaves the buy button at its layout visibility.
        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(this, "individualPortfolioView"));
        if (individualPortfolioView) {
            findViewById(R.id.add_to_cart).setVisibility(View.VISIBLE);
        }

        // The tabs are added before the listener is registered further down, so the automatic
        // selection of the first tab fires no callback and the starting visibility of each section
        // comes from the layout.
        tabLayout = findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("SIP Returns"));
        tabLayout.addTab(tabLayout.newTab().setText("Fund Performance"));
        tabLayout.addTab(tabLayout.newTab().setText("Scheme Objective"));

        // toDate is now and fromDate is one calendar year earlier; both keep the current time of
        // day.
        Calendar calendar = Calendar.getInstance();
        toDate = calendar.getTime();
        calendar.add(Calendar.YEAR, -1);
        fromDate = calendar.getTime();

        // This is the same dd-MMM-yyyy shape the picker listeners write back, so the labels look
        // alike before and after an edit.
        DateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        ((TextView) findViewById(R.id.sip_start_date)).setText(format.format(fromDate));
        ((TextView) findViewById(R.id.sip_end_date)).setText(format.format(toDate));

        ((TextView) findViewById(R.id.scheme_name)).setText(getIntent().getStringExtra("schemeName"));
        ((TextView) findViewById(R.id.asset_type)).setText(
                getIntent().getStringExtra("assetType") + " | " + getIntent().getStringExtra("schemeType"));

        // When present, the change extra must parse as a double. For example -1.25 is shown as
        // -1.25 with the loss icon and the red colour, while zero or a positive value keeps the
        // layout's icon and colour.
        if (getIntent().hasExtra("change")) {
            double change = Double.parseDouble(getIntent().getStringExtra("change"));
            ((TextView) findViewById(R.id.profit_loss)).setText(change + "");
            if (change < 0) {
                ((ImageView) findViewById(R.id.profit_loss_icon)).setImageResource(R.drawable.ic_loss);
                ((TextView) findViewById(R.id.profit_loss)).setTextColor(getResources().getColor(R.color.F03233));
            }
        } else {
            // Without a change extra the whole change row is hidden rather than shown empty.
            findViewById(R.id.change_container).setVisibility(View.GONE);
        }

        // The logo is fetched only for a non-empty amcId; otherwise imgBank keeps its layout
        // image.
        if (getIntent().hasExtra("amcId") && !TextUtils.isEmpty(getIntent().getStringExtra("amcId"))) {
            Picasso.with(this)
                    .load(Utility.getImageUrl(getIntent().getStringExtra("amcId")))
                    .into((ImageView) findViewById(R.id.imgBank));
        }

        // navDate is parsed first as a timestamp with milliseconds and then as day, short month
        // name and year. If there is no extra or both parses fail, it stays null and the NAV line
        // keeps its layout text.
        Date navDate = null;
        DateFormat strFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        if (getIntent().hasExtra("navDate")) {
            try {
                navDate = strFormat.parse(getIntent().getStringExtra("navDate"));
            } catch (ParseException e) {
                strFormat = new SimpleDateFormat("dd-MMM-yyyy");
                try {
                    navDate = strFormat.parse(getIntent().getStringExtra("navDate"));
                } catch (ParseException ee) {
                    ee.printStackTrace();
                }
            }
        }
        // A parsed date is shown again as dd MMM, yyyy, followed by the raw nav extra.
        if (navDate != null) {
            strFormat = new SimpleDateFormat("dd MMM, yyyy");
            ((TextView) findViewById(R.id.nav_text)).setText(
                    "NAV (As on " + strFormat.format(navDate) + ") Rs. " + getIntent().getStringExtra("nav"));
        }

        String riskProfile = getIntent().getStringExtra("riskName");
        ((TextView) findViewById(R.id.risk_profile)).setText(riskProfile);
        // Calling equalsIgnoreCase on the constant means a null riskName does not throw. The five
        // known levels map in order to risk_profile1 to risk_profile5, and a null or unknown name
        // leaves the layout's image and colour.
        if ("low".equalsIgnoreCase(riskProfile)) {
            ((ImageView) findViewById(R.id.risk_image)).setImageResource(R.drawable.risk_profile1);
            ((TextView) findViewById(R.id.risk_profile)).setTextColor(getResources().getColor(R.color.color_008C45));
        } else if ("moderately low".equalsIgnoreCase(riskProfile)) {
            ((ImageView) findViewById(R.id.risk_image)).setImageResource(R.drawable.risk_profile2);
            ((TextView) findViewById(R.id.risk_profile)).setTextColor(getResources().getColor(R.color.ADBD1B));
        } else if ("moderate".equalsIgnoreCase(riskProfile)) {
            ((ImageView) findViewById(R.id.risk_image)).setImageResource(R.drawable.risk_profile3);
            ((TextView) findViewById(R.id.risk_profile)).setTextColor(getResources().getColor(R.color.F0C600));
        } else if ("moderately high".equalsIgnoreCase(riskProfile)) {
            ((ImageView) findViewById(R.id.risk_image)).setImageResource(R.drawable.risk_profile4);
            ((TextView) findViewById(R.id.risk_profile)).setTextColor(getResources().getColor(R.color.FF9600));
        } else if ("high".equalsIgnoreCase(riskProfile)) {
            ((ImageView) findViewById(R.id.risk_image)).setImageResource(R.drawable.risk_profile5);
            ((TextView) findViewById(R.id.risk_profile)).setTextColor(getResources().getColor(R.color.FF000B));
        }

        if (getIntent().hasExtra("schemeObjective")) {
            ((TextView) findViewById(R.id.fund_obj)).setText(getIntent().getStringExtra("schemeObjective"));
        }

        // The listener is attached even when the button stays hidden; the button can only be
        // reached when individualPortfolioView is true.
        findViewById(R.id.add_to_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SchemeDetailActivity.this);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                        SchemeDetailActivity.this, android.R.layout.simple_list_item_1);
                arrayAdapter.add("Buy Lumpsum");
                arrayAdapter.add("Buy SIP");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // which is the adapter position: 0 (Buy Lumpsum) sends sub_txn_type N and 1 (Buy
                // SIP) sends S. This screen stays open underneath the cart screen.
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent(SchemeDetailActivity.this, AddToCartActivity.class);
                        if (which == 0) {
                            intent.putExtra("sub_txn_type", "N"); // Lumpsum
                        } else if (which == 1) {
                            intent.putExtra("sub_txn_type", "S"); // SIP
                        }
                        // The sid extra is converted to an int, so it must hold whole-number text
                        // when this runs.
                        intent.putExtra("sid", Integer.parseInt(getIntent().getStringExtra("sid")));
                        startActivity(intent);
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
        });

        sipChartWebView = findViewById(R.id.sip_chart_webview);
        sipChartWebView.getSettings().setJavaScriptEnabled(true);
        // The client is set before loadSipChart is called, so onPageFinished also fires for the
        // very first load.
        sipChartWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                sipChartLoaded = true;
                // The page can finish while another tab is selected. In that case only the flag is
                // set, and showSipSection reveals the chart, and the tab listener reload, when its
                // tab is picked. Showing them here unconditionally would overlap the other tab's
                // content.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    reload_chart.setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    findViewById(R.id.sip_params).setVisibility(View.VISIBLE);
                    sipChartWebView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The first SIP chart uses the starting values: amount 10000, monthly, and the year ending
        // now.
        loadSipChart();

        fundPerformanceChartWebView = findViewById(R.id.fund_performance_chart_webview);
        fundPerformanceChartWebView.getSettings().setJavaScriptEnabled(true);
        fundPerformanceChartWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                fundPerformanceLoaded = true;
                // As with the SIP chart, the chart is revealed here only while tab 1 is selected;
                // otherwise showFundPerformanceSection reveals it when that tab is picked.
                if (tabLayout.getSelectedTabPosition() == 1) {
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    fundPerformanceChartWebView.setVisibility(View.VISIBLE);
                }
            }
        });
        String fundPerformanceUrl = "https://www.chart-tools.example/mftools/responsive/fund.performance.chart.asp";
        fundPerformanceUrl += "?sid=" + getIntent().getStringExtra("sid");
        // This page is loaded once, with only sid in the URL; it has no reload path and no inputs.
        fundPerformanceChartWebView.loadUrl(fundPerformanceUrl);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Everything, including the progress bar, is hidden first so each tab starts
                // blank. The chosen case then shows either its content or the progress bar.
                hideAllSections();
                switch (tab.getPosition()) {
                    case 0:
                        showSipSection();
                        // Reload appears only after the SIP page has finished, so it stays hidden
                        // while a load is still pending.
                        if (sipChartLoaded)
                            reload_chart.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        showFundPerformanceSection();
                        // Reload belongs to the SIP tab, so it is hidden while the fund
                        // performance chart is shown.
                        reload_chart.setVisibility(View.GONE);
                        break;
                    case 2:
                        findViewById(R.id.fund_objective_container).setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The dialog only copies its text into sip_amount. The amount field and the chart change
        // only when reload is tapped and that text is parsed.
        findViewById(R.id.llAmount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(SchemeDetailActivity.this).create();
                View dialogView = LayoutInflater.from(SchemeDetailActivity.this).inflate(R.layout.dialog_enter_amount, null);
                dialogView.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                final EditText etAmount = dialogView.findViewById(R.id.etAmount);
                dialogView.findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only emptiness is checked here; whether the text is a whole number is
                        // checked later by the reload handler.
                        if (!TextUtils.isEmpty(etAmount.getText().toString())) {
                            ((TextView) findViewById(R.id.sip_amount)).setText(etAmount.getText().toString());
                            alertDialog.dismiss();
                        } else {
                            Toast.makeText(SchemeDetailActivity.this, "Please enter amount", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertDialog.setView(dialogView);
                alertDialog.show();
            }
        });

        findViewById(R.id.llFrequency).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<String> list = new ArrayList<>();
                list.add("Daily");
                list.add("Weekly");
                list.add("Fortnightly");
                list.add("Monthly");
                list.add("Quarterly");
                ListDialogFragment listDialogFragment =
                        ListDialogFragment.newInstance("Frequency", "Please select Frequency", list);
                listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {

                    @Override
                    public void onItemSelected(int position) {
                        // position indexes the list built above. For example, position 2 sets
                        // frequency to f and the label to Fortnightly. The new frequency reaches
                        // the chart only on the next reload.
                        if (position == 0)
                            frequency = "d";
                        else if (position == 1)
                            frequency = "w";
                        else if (position == 2)
                            frequency = "f";
                        else if (position == 3)
                            frequency = "m";
                        else if (position == 4)
                            frequency = "q";
                        ((TextView) findViewById(R.id.sip_frequency)).setText(list.get(position));
                    }
                });
                listDialogFragment.show(getFragmentManager(), "ListDialog");
            }
        });

        // The picker's month is zero-based, like Calendar.MONTH, so it goes straight into set;
        // hour, minute and second stay at the current time. A new date reaches the chart only on
        // the next reload.
        DatePickerDialog.OnDateSetListener fromDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int mYear, int mMonth, int mDay) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(mYear, mMonth, mDay);
                fromDate = calendar.getTime();
                DateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
                ((TextView) findViewById(R.id.sip_start_date)).setText(format.format(fromDate));
            }
        };
        findViewById(R.id.llStartDate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The picker opens at the currently chosen start date rather than today.
                calendar.setTime(fromDate);
                DatePickerDialog dpd;
                dpd = new DatePickerDialog(SchemeDetailActivity.this, fromDateSetListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });

        // Mirrors the start-date listener, but writes toDate and sip_end_date.
        DatePickerDialog.OnDateSetListener toDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int mYear, int mMonth, int mDay) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(mYear, mMonth, mDay);
                toDate = calendar.getTime();
                DateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
                ((TextView) findViewById(R.id.sip_end_date)).setText(format.format(toDate));
            }
        };
        findViewById(R.id.llEndDate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(toDate);
                DatePickerDialog dpd;
                dpd = new DatePickerDialog(SchemeDetailActivity.this, toDateSetListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });

        reload_chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The amount comes from the on-screen text that the amount dialog filled in, not
                // from the dialog's own field.
                String amountStr = ((TextView) findViewById(R.id.sip_amount)).getText().toString();
                // Blank or whitespace-only input, or an amount that is no whole number within a
                // long, is refused with a toast. The chart and reload then stay as they are.
                if (TextUtils.isEmpty(amountStr.trim())) {
                    Toast.makeText(SchemeDetailActivity.this, "SIP amount must be greator than zero.", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // For example, "  5000 " trims to 5000, while "50.5" or "5,000" throws. In
                        // that case the toast is shown and amount keeps its previous value.
                        amount = Long.parseLong(amountStr.trim());
                    } catch (NumberFormatException e) {
                        Toast.makeText(SchemeDetailActivity.this, "SIP amount must be greator than zero.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The flag is cleared and reload hidden before loading, so reload cannot be
                    // tapped again until onPageFinished shows it again on tab 0. Showing only the
                    // progress bar matches what showSipSection does in the not-loaded state.
                    sipChartLoaded = false;
                    reload_chart.setVisibility(View.GONE);
                    hideAllSections();
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    loadSipChart();
                }
            }
        });
    }

    /**
     * The progress bar is shared by both chart tabs, so it is reset here along with the content.
     */
    private void hideAllSections() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.sip_params).setVisibility(View.GONE);
        sipChartWebView.setVisibility(View.GONE);
        fundPerformanceChartWebView.setVisibility(View.GONE);
        findViewById(R.id.fund_objective_container).setVisibility(View.GONE);
    }

    /**
     * Shows either the SIP inputs and chart together, or only the progress bar while the SIP page
     * is still loading.
     */
    private void showSipSection() {
        if (sipChartLoaded) {
            findViewById(R.id.sip_params).setVisibility(View.VISIBLE);
            sipChartWebView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same choice for the fund performance tab, which has no inputs to show.
     */
    private void showFundPerformanceSection() {
        if (fundPerformanceLoaded) {
            fundPerformanceChartWebView.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the URL from sid, amount, frequency and both dates, then starts the load. Completion
     * arrives through the SIP WebView's onPageFinished.
     */
    private void loadSipChart() {
        // Cleared here as well as in the reload handler, so the first load from onCreate also
        // starts in the not-loaded state.
        sipChartLoaded = false;
        DateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        String sipUrl = "https://www.chart-tools.example/mftools/responsive/sip.returns.chart.asp";
        sipUrl += "?sid=" + getIntent().getStringExtra("sid");
        // With the starting values, the URL carries amt=10000 and frq=m. sid is appended exactly
        // as the extra holds it.
        sipUrl += "&amt=" + amount;
        sipUrl += "&frq=" + frequency; // m- monthly
        // Both dates use the dd-MMM-yyyy shape shown on screen, with English month names
        // whatever the device's language, for the chart server.
        sipUrl += "&frdt=" + format.format(fromDate);
        sipUrl += "&todt=" + format.format(toDate);
        sipChartWebView.loadUrl(sipUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate acts like the back button, returning to whichever
        // screen opened this one.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
