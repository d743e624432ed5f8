/*
 * Lists the current investor's transaction accounts for the configured gateway, and lets the user
 * either pick one for checkout or go on to creating an account. onCreate picks a layout, sets the
 * toolbar and header, and wires the bottom proceed button. It then calls
 * fetchPlatformInvestorInfo, whose reply stores gateway credentials in the session, fills iinList
 * and attaches InvestorAdapter. When an NSE card is expanded and its holding is still unknown,
 * fetchIinDetails runs; its XML reply is parsed by parseIinDetails and handed to the bean, and the
 * row is redrawn. Both proceed paths count joint holders by splitting tags on the word joint, then
 * lead to checkKYCStatus or CheckoutActivity.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.InvestorIinBean;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.nse.IinDetailsRequest;
import com.fenvora.finnsys.model.response.CheckKycResponse;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectInvestorActivity extends AppCompatActivity {
    /**
     * Accounts shown by the adapter. It stays null until a gateway reply carries a non-empty list
     * string, and the adapter is only created after that.
     */
    private List<InvestorIinBean> iinList;
    /**
     * Gateway name from the last gateway reply. The adapter and the click handlers read the GWNAME
     * session value instead of this field.
     */
    private String gwName;
    private InvestorAdapter investorAdapter;
    /**
     * Taken from the viewOnly extra. When true, cards get no per-card proceed, and a loaded list
     * shows the bottom proceed instead of the select-account prompt.
     */
    private boolean viewOnly = false;
    /**
     * Lets only the first bind of position 0 auto-expand, so later rebinds keep whatever expand
     * state the user chose.
     */
    private boolean openFirstTime = false;
    private String selectedIin;
    private String selectedIinName;
    private TextView tvGroupHeadName;
    private TextView tvGroupHeadEmail;
    private TextView tvAdvisor;
    /**
     * Cart joint-holder names from the joint_names extra, compared by count in the card proceed
     * handler. getStringExtra gives null when the extra is absent, which TextUtils.isEmpty treats
     * as empty.
     */
    private String jointNames = "";
    /**
     * Set by the bottom proceed handler when any listed account has fewer than two joint segments,
     * then passed on to CreateClientActivity.
     */
    private boolean singleUserPresent = false;
    /**
     * Cleared in onCreate when the viewed investor is not the logged-in one, so the gateway reply
     * cannot show the bottom proceed again.
     */
    private boolean showProceedButton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Custom layouts are used unless one of the two common-UI flags is set. The adapter
        // applies the same test to its rows.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.custom_activity_select_investor);
        } else {
            setContentView(R.layout.activity_select_investor);
        }

        viewOnly = getIntent().getBooleanExtra("viewOnly", false);
        String toolbarTitle = "Transaction Accounts";
        // Selecting mode gets a different title from view-only browsing.
        if (!viewOnly) toolbarTitle = "Select Transaction Account";

        getSupportActionBar().setTitle(toolbarTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = findViewById(R.id.tvAdvisor);

        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Utility.getGwName returns empty, the user goes to PAN entry and the KYC
                // check is skipped.
                if (TextUtils.isEmpty(Utility.getGwName(SelectInvestorActivity.this))) {
                    Intent intent = new Intent(SelectInvestorActivity.this, PanDetailsActivity.class);
                    startActivity(intent);
                }
                else
                {
                    // With no accounts loaded, the KYC check runs straight away and
                    // singleUserPresent keeps its current value.
                    if(iinList==null || iinList.size()==0){
                        checkKYCStatus();
                    }
                    else {
                        // Looks for any account with a single holder and stops at the first one
                        // found.
                        for (InvestorIinBean iinBean : iinList) {
                            int jointCount = 0;
                            if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(SelectInvestorActivity.this, "GWNAME"))) {
                                if (iinBean.getIinTag() != null) {
                                    // Example: tag "a joint b" lowercases and splits into "a " and
                                    // " b", giving a count of 2. Tag "a" gives 1. String.split
                                    // drops trailing empty pieces, so "a joint" also gives 1. A
                                    // null tag leaves 0, which also counts as single.
                                    jointCount = iinBean.getIinTag().toLowerCase().split("joint").length;
                                }
                            } else {
                                if (iinBean.getCodeTag() != null) {
                                    jointCount = iinBean.getCodeTag().toLowerCase().split("joint").length;
                                }
                            }

                            if (jointCount < 2) {
                                singleUserPresent = true;
                                break;
                            }
                        }
                        // Runs whether or not a single-holder account was found; only the flag
                        // passed on later differs.
                        checkKYCStatus();
                    }
                }
            }
        });

        // Starts the gateway lookup. The list, the no-account card and the bottom proceed
        // visibility are all decided in its reply.
        fetchPlatformInvestorInfo();

        if (getIntent() != null) {
            jointNames = getIntent().getStringExtra("joint_names");
        }

        // When the current investor id differs from the logged-in investor id (ignoring case), the
        // bottom proceed is hidden.
        if (!Utility.getCurrentInvestorId(this).equalsIgnoreCase(Utility.getInvestorId(this))) {
            showProceedButton = false;
            findViewById(R.id.rlProceed).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the system back action.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks the platform for the investor's transaction gateway using svc gettxngw and the
     * currentInvestorId session value. Stored login credentials are added only if the session has
     * them. Reply code 0 means no gateway is configured. Code 1 carries results whose first
     * entry's GWNAME decides which credential keys are saved and which key holds the account list.
     * Any other code only dismisses the progress dialog.
     */
    private void fetchPlatformInvestorInfo() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> paramsMap = new HashMap<>();
            if (SessionUtil.hasKey(this, "username")) {
                paramsMap.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                paramsMap.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }

            paramsMap.put("svc", "gettxngw");
            paramsMap.put("invid",SessionUtil.getValueForKey(SelectInvestorActivity.this, "currentInvestorId"));

            // Every callback below dismisses this dialog first, so it is closed on success, on an
            // error response and on failure.
            Utility.showProgressDialog(this);
            RestClient.callService(this, paramsMap, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    // A null body just leaves the screen empty once the dialog is gone.
                    if (response.body() != null) {
                        try {
                            String responseString = response.body();
                            JSONObject responseJson = new JSONObject(responseString);

                            if (responseJson.getInt("code") == 0) {
                                DialogUtil.showErrorDialog(SelectInvestorActivity.this, "Transaction Gateway Not Found", "Transaction Gateway is not configured for your MFD. Please contact your MFD to resolve this issue.");
                            } else if (responseJson.getInt("code") == 1) {
                                // Only the first entry of results is read.
                                JSONObject serviceResponseObject = responseJson.getJSONArray("results").getJSONObject(0);

                                gwName = serviceResponseObject.getString("GWNAME");
                                if("NSE".equalsIgnoreCase(gwName)) {
                                    // These NSE_* values are read back from the session by
                                    // fetchIinDetails when card details are requested.
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "NSE_BROK_CODE", serviceResponseObject.getString("NSE_BROK_CODE"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "NSE_APPL_ID", serviceResponseObject.getString("NSE_APPL_ID"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "NSE_PWD", serviceResponseObject.getString("NSE_PWD"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "NSE_EUIN", serviceResponseObject.getString("NSE_EUIN"));
                                    // getString returns the array's text, and the empty check
                                    // skips conversion for a blank value. A missing key throws
                                    // JSONException, which ends in the error dialog below.
                                    if(!TextUtils.isEmpty(serviceResponseObject.getString("INV_IIN_LIST"))) {
                                        iinList = ConversionHelper.convertToInvestorIinList(gwName, serviceResponseObject.getJSONArray("INV_IIN_LIST"));
                                    }
                                } else {
                                    // Any gateway other than NSE is handled as the BSE shape, with
                                    // its own credential keys and the INV_CODE_LIST account key.
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "BSE_USER_ID", serviceResponseObject.getString("BSE_USER_ID"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "BSE_MEMBER_ID", serviceResponseObject.getString("BSE_MEMBER_ID"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "BSE_PWD", serviceResponseObject.getString("BSE_PWD"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "BSE_EUIN", serviceResponseObject.getString("BSE_EUIN"));
                                    if(!TextUtils.isEmpty(serviceResponseObject.getString("INV_CODE_LIST"))) {
                                        iinList = ConversionHelper.convertToInvestorIinList(gwName, serviceResponseObject.getJSONArray("INV_CODE_LIST"));
                                    }
                                }

                                // The adapter is only built for a non-empty list, so getItemCount
                                // never sees a null iinList.
                                if (iinList != null && iinList.size() > 0) {
                                    RecyclerView mRecyclerView = findViewById(R.id.investor_recycler);
                                    mRecyclerView.setHasFixedSize(true);
                                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(SelectInvestorActivity.this);
                                    mRecyclerView.setLayoutManager(mLayoutManager);
                                    investorAdapter = new InvestorAdapter();
                                    mRecyclerView.setAdapter(investorAdapter);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    // View-only screens with proceed allowed show the bottom
                                    // button. Every other case shows the select-account prompt
                                    // instead.
                                    if (viewOnly && showProceedButton) {
                                        findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                                    } else {
                                        findViewById(R.id.tvSelectAccount).setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // An empty or absent list hides the prompt and shows the
                                    // no-account card.
                                    findViewById(R.id.tvSelectAccount).setVisibility(View.GONE);
                                    findViewById(R.id.cvNoAccount).setVisibility(View.VISIBLE);
                                }

                            }

                        } catch (JSONException e) {
                            // Any missing or mistyped field reports the JSON parser's message
                            // after the generic error text.
                            String errorMessage = SelectInvestorActivity.this.getString(R.string.error_generic_with_error_code) + e.getMessage();
                            DialogUtil.showErrorDialog(SelectInvestorActivity.this, SelectInvestorActivity.this.getString(R.string.dialog_title_error), errorMessage);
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
                    // A throwable with no message appends the text null to the error string.
                    String errorMessage = SelectInvestorActivity.this.getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showErrorDialog(SelectInvestorActivity.this, SelectInvestorActivity.this.getString(R.string.dialog_title_error), errorMessage);
                }
            }));
        } else {
            DialogUtil.showNoInternetConnectionDialog(this);
        }
    }

    /**
     * Renders iinList as expandable cards and reads the outer activity's flags and session values
     * directly. Expanding a card shows its details, or loads them first on NSE.
     */
    private class InvestorAdapter extends RecyclerView.Adapter<InvestorAdapter.InvestorViewHolder> {
        @Override
        public int getItemCount() {
            return iinList.size();
        }

        @Override
        public InvestorViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
            View mItemView;
            // Same layout test as onCreate, so rows match the screen style.
            if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
                mItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_item_investor, viewGroup, false);
            } else {
                mItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_investor, viewGroup, false);
            }
            return new InvestorViewHolder(mItemView);
        }

        @Override
        public void onBindViewHolder(final InvestorViewHolder holder, final int position) {
            final InvestorIinBean iinBean = iinList.get(position);
            final String iin = iinBean.getIin();
            iinBean.getInvestorName();

            // The first card starts expanded, once per activity instance.
            if (position == 0 && !openFirstTime) {
                openFirstTime = true;
                iinBean.setExpanded(true);
            }

            if("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(SelectInvestorActivity.this, "GWNAME"))) {
                // Shows the tag with each lowercase "joint" replaced by "+", so "a joint b"
                // becomes "a + b". This replace is case-sensitive, while the joint counts
                // lowercase the tag first.
                holder.investorName.setText(iinBean.getIinTag().replace("joint", "+"));
            } else {
                holder.investorName.setText(iinBean.getCodeTag().replace("joint", "+"));
            }

            holder.investorIin.setText("Transaction Id - " + iin);

            // Flips the bean's flag and redraws only this holder, using the position captured at
            // bind time.
            holder.rlTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iinBean.setExpanded(!iinBean.isExpanded());
                    displayExpanded(holder, position);
                }
            });

            // Runs on every bind because holders are recycled and may still show another account's
            // expand state.
            displayExpanded(holder, position);

            // The per-card proceed appears only when selecting, not viewing, and only for an
            // active account.
            if (!viewOnly && iinBean.isIinActive()) {
                holder.rlProceed.setVisibility(View.VISIBLE);
                holder.rlProceed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedIin = iin;
                        selectedIinName = iinBean.getInvestorName();
                        if (TextUtils.isEmpty(selectedIin)) {
                            Toast.makeText(SelectInvestorActivity.this, "Please select an account.", Toast.LENGTH_LONG).show();
                        } else {
                            int selectedJointCount = 0;
                            int iinJointCount = 0;
                            // With no cart joint names, selectedJointCount stays 0, and the check
                            // below lets any account through.
                            if (!TextUtils.isEmpty(jointNames))
                                selectedJointCount = jointNames.toLowerCase().split("joint").length;

                            if("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(SelectInvestorActivity.this, "GWNAME"))) {
                                if (!TextUtils.isEmpty(iinBean.getIinTag()))
                                    iinJointCount = iinBean.getIinTag().toLowerCase().split("joint").length;
                            } else {
                                if (!TextUtils.isEmpty(iinBean.getCodeTag()))
                                    iinJointCount = iinBean.getCodeTag().toLowerCase().split("joint").length;
                            }

                            // Example: cart "a joint b" gives 2 and an account tagged "a" gives 1,
                            // so the mismatch dialog shows. An empty cart gives 0 and proceeds
                            // whatever the account's count.
                            if (iinJointCount != selectedJointCount && selectedJointCount != 0) {
                                DialogUtil.showDialog(SelectInvestorActivity.this, "", "The transaction account selected has joint holders that "
                                        + "not matches to joint holders in schemes in cart.");
                            } else {
                                // Chosen account plus the cart extras this activity received are
                                // forwarded unchanged to checkout.
                                Intent intent = new Intent(SelectInvestorActivity.this, CheckoutActivity.class);
                                intent.putExtra("iin", selectedIin);
                                intent.putExtra("iinName", selectedIinName);
                                intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                                intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));

                                startActivity(intent);
                            }
                        }
                    }
                });
            } else {
                // A recycled holder may still carry an earlier proceed listener, so hiding
                // rlProceed keeps that listener out of reach.
                holder.rlProceed.setVisibility(View.GONE);
                holder.container.setOnClickListener(null);
            }
        }

        /**
         * Reads GWNAME from the session on each call. NSE cards show full details once holding is
         * known; otherwise they show a spinner and request the details. Other gateways show only
         * PAN and bank account and hide llTop.
         */
        private void displayExpanded(final InvestorViewHolder holder, int position) {
            String gwName = SessionUtil.getValueForKey(SelectInvestorActivity.this, "GWNAME");
            final InvestorIinBean iinBean = iinList.get(position);
            if (iinBean.isExpanded()) {
                if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
                    holder.accordianIcon.setImageResource(R.drawable.ic_up);
                } else {
                    holder.accordianIcon.setImageResource(R.drawable.ic_up);
                }
                holder.iinDetailsContainer.setVisibility(View.VISIBLE);

                if("NSE".equalsIgnoreCase(gwName)) {
                    // A null holding marks details as not loaded. Once fetchIinDetails stores its
                    // reply and notifies this row, the bind runs this method again.
                    if (iinBean.getHolding() != null) {
                        holder.holding.setText(iinBean.getHolding());
                        holder.pan.setText(iinBean.getPan());
                        holder.taxStatus.setText(iinBean.getTaxStatus().toUpperCase());
                        // Keeps only the last four characters: "123456789" is shown as "xxxx6789".
                        // Values shorter than four, or empty, are shown as they are.
                        if(!TextUtils.isEmpty(iinBean.getBankAccount()) && iinBean.getBankAccount().length() >= 4) {
                            holder.bankAccount.setText("xxxx" + iinBean.getBankAccount().substring(iinBean.getBankAccount().length() - 4));
                        } else {
                            holder.bankAccount.setText(iinBean.getBankAccount());
                        }
                        holder.nominee.setText(iinBean.getNominee());
                        holder.progress.setVisibility(View.GONE);
                        holder.iinDetail.setVisibility(View.VISIBLE);
                    } else {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.iinDetail.setVisibility(View.GONE);
                        fetchIinDetails(position);
                    }
                } else {
                    holder.iinDetail.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.GONE);
                    // An empty PAN is shown as "-".
                    holder.pan.setText(TextUtils.isEmpty(iinBean.getPan()) ? "-" : iinBean.getPan());
                    holder.bankAccount.setText(iinBean.getBankAccount());
                    holder.llTop.setVisibility(View.GONE);
                }
            } else {
                holder.accordianIcon.setImageResource(R.drawable.ic_down);
                holder.iinDetailsContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Looks up every child view once per inflated row. Both row layouts are read with the same
         * ids.
         */
        public class InvestorViewHolder extends RecyclerView.ViewHolder {
            protected CardView container;
            protected TextView investorName;
            protected TextView investorIin;
            protected ImageView accordianIcon;
            protected RelativeLayout iinDetailsContainer;
            protected ProgressBar progress;
            protected RelativeLayout iinDetail;
            protected TextView holding;
            protected TextView pan;
            protected TextView taxStatus;
            protected TextView bankAccount;
            protected TextView nominee;
            public RelativeLayout rlProceed;
            public LinearLayout llTop;
            public LinearLayout llBottom;
            public RelativeLayout rlTop;

            public InvestorViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.card_view);
                investorName = itemView.findViewById(R.id.investor_name);
                investorIin = itemView.findViewById(R.id.investor_iin);

                accordianIcon = itemView.findViewById(R.id.ic_accordian);

                iinDetailsContainer = itemView.findViewById(R.id.iin_detail_container);
                progress = itemView.findViewById(R.id.progress_bar);
                iinDetail = itemView.findViewById(R.id.iin_detail);

                holding = itemView.findViewById(R.id.holding);
                pan = itemView.findViewById(R.id.pan);
                taxStatus = itemView.findViewById(R.id.tax_status);
                bankAccount = itemView.findViewById(R.id.bank_account);
                nominee = itemView.findViewById(R.id.nominee);
                rlProceed = itemView.findViewById(R.id.rlProceed);
                llTop = itemView.findViewById(R.id.llTop);
                llBottom = itemView.findViewById(R.id.llBottom);
                rlTop = itemView.findViewById(R.id.rlTop);
            }
        }
    }

    /**
     * Builds an IIN details request from the NSE credentials saved by the gateway reply and the
     * IIN at the given position. It sends the request with the platform login and a trimmed,
     * URL-encoded base URL under apiName IIN_DETAILS. Only a parsed reply with code "0" updates
     * the bean and redraws that row. Error responses and failures leave the row as it was.
     */
    private void fetchIinDetails(final int position) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            String brokerCode = SessionUtil.getValueForKey(this, "NSE_BROK_CODE");
            String applicationId = SessionUtil.getValueForKey(this, "NSE_APPL_ID");
            String password = SessionUtil.getValueForKey(this, "NSE_PWD");
            IinDetailsRequest iinDetailsRequest = new IinDetailsRequest();
            iinDetailsRequest.setApplicationId(applicationId);
            iinDetailsRequest.setBrokerCode(brokerCode);
            iinDetailsRequest.setPassword(password);
            iinDetailsRequest.setIin(iinList.get(position).getIin());
            // Removes the "/finnsys/app/" segment from the base URL, then URL-encodes it so ':'
            // and '/' become %3A and %2F inside a parameter.
            String baseUrl = URLConstants.getBaseUrl(this).replace("/finnsys/app/", "");
            try {
                // UTF-8 is a charset every Java platform must support, so this exception is not
                // expected here.
                baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("userName", SessionUtil.getValueForKey(SelectInvestorActivity.this, "username"));
            paramsMap.put("password", SessionUtil.getValueForKey(SelectInvestorActivity.this, "password"));
            paramsMap.put("baseUrl", baseUrl);
            paramsMap.put("apiName", "IIN_DETAILS");
            RestClient.callIinDetails(iinDetailsRequest, paramsMap, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Map<String, Object> serviceResponse = parseIinDetails(response.body());
                    // The code is compared as text because the parser stores element text, not
                    // numbers.
                    if (serviceResponse != null && "0".equals(serviceResponse.get("code"))) {
                        // The serviceResponse entry is the name-to-text map built by
                        // readIinDetailsResponse, hence this cast.
                        iinList.get(position).setAdditionalData((Map<String, Object>) serviceResponse.get("serviceResponse"));
                        investorAdapter.notifyItemChanged(position);
                    }
                }

                @Override
                public void onResponseError() {

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the XML reply of the details call into a map, or returns null if the XML cannot be
     * read. Namespace processing is off, so tags are matched by the names as written.
     */
    protected Map<String, Object> parseIinDetails(String data) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(data));
            // Moves to the first start tag. The reader then requires that tag to be DataSet and
            // throws otherwise.
            parser.nextTag();
            return readIinDetailsResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks every event up to the end of the document. The text of service_return_code is stored
     * under "code", and each child of service_response is stored as a name-to-text pair under
     * "serviceResponse". For example, <service_return_code>0</service_return_code> yields code
     * "0".
     */
    private Map<String, Object> readIinDetailsResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> iinDetailsResponse = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String xmlParamName = parser.getName();
            if ("service_return_code".equals(xmlParamName)) {
                // Steps onto the element's text, reads it, then steps onto its end tag. For an
                // empty element the parser is already on the end tag, and getText gives null.
                parser.next();
                iinDetailsResponse.put("code", parser.getText());
                parser.next();
            } else if ("service_response".equals(xmlParamName) && parser.getEventType() == XmlPullParser.START_TAG) {
                Map<String, Object> responseMap = new HashMap<>();
                // Each pass reads one child: its name at the start tag, its text on the next
                // event, then its end tag. The loop stops at the end tag of service_response.
                while (parser.next() != XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    parser.next();
                    String value = parser.getText();
                    // For an empty child such as <X/>, the parser already sits on its end tag, so
                    // skipping here lets the loop's next call move straight to the following
                    // child.
                    if (value == null) continue;
                    responseMap.put(name, value);
                    parser.next(); // END_TAG
                }
                iinDetailsResponse.put("serviceResponse", responseMap);
            }
        }
        return iinDetailsResponse;
    }

    /**
     * Checks the investor's KYC status using the ARN, investorId and pan, then routes accordingly.
     * Accepted or pending statuses lead to account creation, and not-compliant statuses lead to a
     * dialog for admins or to PAN entry for others. A reply that is not a success shows the
     * server's message.
     */
    private void checkKYCStatus() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);
            RestClient.checkKYCStatus(Config.getArn(this), SessionUtil.getValueForKey(this, "investorId"),
                    SessionUtil.getValueForKey(SelectInvestorActivity.this, "pan"), new Callback<CheckKycResponse>() {
                        @Override
                        public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                            // An HTTP error status has no body: it is reported as a failed call.
                            if (response.body() == null) {
                                // onFailure does not read the throwable, so passing null just
                                // dismisses the dialog and shows the generic error toast.
                                onFailure(call, null);
                                return;
                            }
                            Utility.dismissProgressDialog();

                            CheckKycResponse checkKycResponse = response.body();
                            if (checkKycResponse.isSuccess()) {
                                String kycStatus = checkKycResponse.getData().getKycStatus();
                                // A server status of UNKNOWN still leads to account creation when
                                // the session's kyc_stat is SUBMITTED, OK or ACCEPTED, or when
                                // is_account_added is "true". All comparisons ignore case.
                                if (kycStatus.equalsIgnoreCase(KycStatusEnum.UNKNOWN.name()) && (SessionUtil.getValueForKey(SelectInvestorActivity.this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.SUBMITTED.name())
                                        || SessionUtil.getValueForKey(SelectInvestorActivity.this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.OK.name())
                                        || SessionUtil.getValueForKey(SelectInvestorActivity.this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.ACCEPTED.name())
                                        || SessionUtil.getValueForKey(SelectInvestorActivity.this, "is_account_added").equalsIgnoreCase("true"))) {
                                    Intent intent = new Intent(SelectInvestorActivity.this, CreateClientActivity.class);
                                    intent.putExtra("isKycFlow", false);
                                    intent.putExtra("single_user_present", singleUserPresent);
                                    startActivity(intent);
                                } else if (kycStatus.equalsIgnoreCase(KycStatusEnum.UNKNOWN.name())) {
                                    if (Config.IS_ADMIN) {
                                        // Display a dialog to Check records.
                                        DialogUtil.showDialog(SelectInvestorActivity.this, "KYC not done!", "As per our records, your client is not KYC compliant. Please ask your client to complete KYC before creating transaction account.");
                                    } else {
                                        Intent intent = new Intent(SelectInvestorActivity.this, PanDetailsActivity.class);
                                        startActivity(intent);
                                    }
                                } else if (kycStatus.equalsIgnoreCase(KycStatusEnum.FAILED.name())
                                        || kycStatus.equalsIgnoreCase(KycStatusEnum.REJECTED.name())) {
                                    if (Config.IS_ADMIN) {
                                        DialogUtil.showDialog(SelectInvestorActivity.this, "KYC not done!", "As per our records, your client is not KYC compliant. Please ask your client to complete KYC before creating transaction account.");
                                    } else {
                                        Intent intent = new Intent(SelectInvestorActivity.this, PanDetailsActivity.class);
                                        startActivity(intent);
                                    }
                                } else {
                                    // Every remaining status, such as any accepted state, goes to
                                    // account creation with the same extras as the first branch.
                                    Intent intent = new Intent(SelectInvestorActivity.this, CreateClientActivity.class);
                                    intent.putExtra("isKycFlow", false);
                                    intent.putExtra("single_user_present", singleUserPresent);
                                    startActivity(intent);
                                }

                            } else {
                                // On an unsuccessful reply the server's own message is shown. The
                                // progress dialog was already dismissed above.
                                Toast.makeText(SelectInvestorActivity.this, checkKycResponse.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<CheckKycResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            Toast.makeText(SelectInvestorActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            // Offline, the check is not started and no progress dialog appears.
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
