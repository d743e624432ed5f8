/*
 * Runs the last step of client creation: it collects Base64 JPEG images of up to three signatures
 * and a cancelled cheque, then registers the client with the gateway named in the session. Proceed
 * checks the images and, for the gateway NSE, chains createIin, saveNseIin and createAccount, each
 * started from the previous call's success callback; for any other gateway it chains
 * createBseAccount and saveBseClientCode. Applicant data comes from the fragment arguments and
 * credentials from SessionUtil, while results between calls (formatted birth date, IIN, scheme
 * row, folio) pass through fields. An image goes from an upload click through a camera-or-gallery
 * dialog, runtime permission requests and onActivityResult into setImage, which fills the slot
 * chosen by currentImage. After a successful account creation in the KYC flow, an invest panel
 * looks up a scheme and folio and hands one product to SelectInvestorActivity.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.nse.CreateCustomerRequest;
import com.fenvora.finnsys.model.request.AccountRequest;
import com.fenvora.finnsys.model.request.BseAccountRequest;
import com.fenvora.finnsys.model.response.AccountCreateResponse;
import com.fenvora.finnsys.model.response.BaseResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateClientSignatureUploadFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener, IDialogCallback {
    /**
     * Slot that the next picked image fills. UploadImageClickListener sets it before the photo
     * dialog opens and setImage reads it after the camera or gallery returns, so it must not
     * change in between; it starts as the first signature.
     */
    private CurrentImage currentImage = CurrentImage.FIRST_SIGNATURE;
    /**
     * Content URI of the camera output file, stored by startCameraActivity because the capture
     * result (request 100) carries no image, so onActivityResult reads the photo back from this
     * URI.
     */
    private Uri mImageUri;

    /**
     * Panel holding the invest buttons; createAccountCallBack shows it only in the KYC flow, once
     * the account exists.
     */
    private RelativeLayout rlTransact;

    /**
     * Each upload slot has the same five views: the card, hidden when the slot is not needed; the
     * empty placeholder and the preview container, which setViews swaps; the preview image; and
     * the change link. The placeholder and the change link both reopen the picker for their slot.
     */
    private CardView cvUploadFirstSignature;
    private LinearLayout llUploadFirstSignature;
    private RelativeLayout rlFirstSignature;
    private ImageView imgFirstSignature;
    private TextView tvChangeFirstSignature;

    private CardView cvUploadSecondSignature;
    private LinearLayout llUploadSecondSignature;
    private RelativeLayout rlSecondSignature;
    private ImageView imgSecondSignature;
    private TextView tvChangeSecondSignature;

    private CardView cvUploadThirdSignature;
    private LinearLayout llUploadThirdSignature;
    private RelativeLayout rlThirdSignature;
    private ImageView imgThirdSignature;
    private TextView tvChangeThirdSignature;

    private CardView cvUploadCancelledCheque;
    private LinearLayout llUploadCancelledCheque;
    private RelativeLayout rlCancelledCheque;
    private ImageView imgCancelledCheque;
    private TextView tvChangeCancelledCheque;

    private RelativeLayout rlProceed;
    private TextView tvProceed;

    /**
     * Base64 text of each slot's JPEG, null until an image is chosen. setViews and isValidForm
     * treat null and empty alike, and createBseAccount and createAccount send these strings as
     * they stand.
     */
    private String firstSignature;
    private String secondSignature;
    private String thirdSignature;
    private String cancelledCheque;
    /**
     * First scheme row returned by getPurseInfo. getAccountList reads AMC_ID from it and
     * startTransaction reads the codes and names, so it holds data only after getPurseInfo has
     * succeeded.
     */
    private JSONObject schemeMasterResult;
    /**
     * Folio found by getAccountList. It stays empty when the lookup returns no results, and
     * startTransaction sends it either way.
     */
    private String folio = "";
    /**
     * Gateway name read from the session in init. NSE, in any letter case, selects the IIN path
     * and hides the signature cards; any other value, including null, selects the BSE path.
     */
    private String gwName = "";
    /**
     * IIN recorded by saveNseIin and sent by createAccount as the client code.
     */
    private String nseClientCode = "";
    /**
     * Birth date in dd-MMM-yyyy form, written by createIin and reused by createAccount, so
     * createAccount depends on createIin having run earlier on the same instance.
     */
    private String nseFormattedDob;

    /**
     * The returned fragment has no arguments. createIin, saveNseIin and saveBseClientCode read the
     * argument Bundle without a null check, so a Bundle must be set with setArguments before
     * Proceed is used.
     */
    public static CreateClientSignatureUploadFragment newInstance() {
        return new CreateClientSignatureUploadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Either Config flag selects the common layout, otherwise the custom one; both layouts
        // must declare every view id that init looks up.
        View root;
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            root = inflater.inflate(R.layout.fragment_create_client_upload_signature, container, false);
        else
            root = inflater.inflate(R.layout.custom_fragment_create_client_upload_signature, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init calls getView, which only returns the inflated root after onCreateView, so the
        // binding runs here and not earlier.
        init();
    }

    /**
     * Binds the views, attaches the upload and action listeners, restores a signature kept in the
     * session and sets which cards show. setViews has to run after the session signature is loaded
     * so that the first slot starts in preview state.
     */
    private void init() {
        cvUploadFirstSignature = getView().findViewById(R.id.cvUploadFirstSignature);
        llUploadFirstSignature = getView().findViewById(R.id.llUploadFirstSignature);
        rlFirstSignature = getView().findViewById(R.id.rlFirstSignature);
        imgFirstSignature = getView().findViewById(R.id.imgFirstSignature);
        tvChangeFirstSignature = getView().findViewById(R.id.tvChangeFirstSignature);

        cvUploadSecondSignature = getView().findViewById(R.id.cvUploadSecondSignature);
        llUploadSecondSignature = getView().findViewById(R.id.llUploadSecondSignature);
        rlSecondSignature = getView().findViewById(R.id.rlSecondSignature);
        imgSecondSignature = getView().findViewById(R.id.imgSecondSignature);
        tvChangeSecondSignature = getView().findViewById(R.id.tvChangeSecondSignature);

        cvUploadThirdSignature = getView().findViewById(R.id.cvUploadThirdSignature);
        llUploadThirdSignature = getView().findViewById(R.id.llUploadThirdSignature);
        rlThirdSignature = getView().findViewById(R.id.rlThirdSignature);
        imgThirdSignature = getView().findViewById(R.id.imgThirdSignature);
        tvChangeThirdSignature = getView().findViewById(R.id.tvChangeThirdSignature);

        cvUploadCancelledCheque = getView().findViewById(R.id.cvUploadCancelledCheque);
        llUploadCancelledCheque = getView().findViewById(R.id.llUploadCancelledCheque);
        rlCancelledCheque = getView().findViewById(R.id.rlCancelledCheque);
        imgCancelledCheque = getView().findViewById(R.id.imgCancelledCheque);
        tvChangeCancelledCheque = getView().findViewById(R.id.tvChangeCancelledCheque);

        rlProceed = getView().findViewById(R.id.rlProceed);
        tvProceed = getView().findViewById(R.id.tvProceed);
        rlTransact = getView().findViewById(R.id.rlTransact);

        // Each slot gets two listeners that carry the same CurrentImage, so a tap on either the
        // placeholder or the change link targets that slot.
        llUploadFirstSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.FIRST_SIGNATURE));
        tvChangeFirstSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.FIRST_SIGNATURE));

        llUploadSecondSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.SECOND_SIGNATURE));
        tvChangeSecondSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.SECOND_SIGNATURE));

        llUploadThirdSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.THIRD_SIGNATURE));
        tvChangeThirdSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.THIRD_SIGNATURE));

        llUploadCancelledCheque.setOnClickListener(new UploadImageClickListener(CurrentImage.CANCELLED_CHEQUE));
        tvChangeCancelledCheque.setOnClickListener(new UploadImageClickListener(CurrentImage.CANCELLED_CHEQUE));

        // Read once here; isValidForm, the Proceed handler and the NSE card hiding below all use
        // this stored value, not a fresh session read.
        gwName = SessionUtil.getValueForKey(getActivity(), "GWNAME");

        // Proceed does nothing on an invalid form, because isValidForm has already shown a toast.
        // Without a connection it shows a toast; otherwise the gateway name chooses which
        // registration chain starts.
        rlProceed.setOnClickListener(view -> {
            if (isValidForm()) {
                if(NetworkUtil.isConnectedToInternet(getActivity())) {
                    if ("NSE".equalsIgnoreCase(gwName))
                        createIin();
                    else
                        createBseAccount();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Invest in fund starts the chain getPurseInfo, getAccountList, startTransaction, which
        // ends in SelectInvestorActivity; the other button goes straight home.
        getView().findViewById(R.id.rlInvestInFund).setOnClickListener(view -> getPurseInfo());
        getView().findViewById(R.id.rlInvestInOtherScheme).setOnClickListener(view -> Utility.goToHome(getActivity()));

        // A signature image kept in the session under signature_image fills the first slot, both
        // as a decoded preview and as the Base64 string sent later, so the user need not capture
        // it again.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "signature_image"))) {
            byte[] decodedString = Base64.decode(SessionUtil.getValueForKey(getActivity(), "signature_image"), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imgFirstSignature.setImageBitmap(decodedByte);
            firstSignature = SessionUtil.getValueForKey(getActivity(), "signature_image");
        }
        setViews();

        // The NSE path sends no signatures (createAccount carries only the cheque), so their cards
        // are hidden and isValidForm skips them. This runs after setViews, which only ever hides
        // cards and never shows one again, so these cards stay hidden.
        if ("NSE".equalsIgnoreCase(gwName)) {
            cvUploadFirstSignature.setVisibility(View.GONE);
            cvUploadSecondSignature.setVisibility(View.GONE);
            cvUploadThirdSignature.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the create-customer request from the argument Bundle and the gateway credentials kept
     * in the session, then sends it. The XML reply goes through parseCreateCustomer, and a success
     * code leads to saveNseIin with the IIN cut from the first message.
     */
    private void createIin() {
        String brokerCode = SessionUtil.getValueForKey(getActivity(), "NSE_BROK_CODE");
        String applicationId = SessionUtil.getValueForKey(getActivity(), "NSE_APPL_ID");
        String password = SessionUtil.getValueForKey(getActivity(), "NSE_PWD");

        CreateCustomerRequest requestBody = new CreateCustomerRequest();
        CreateCustomerRequest.ServiceRequest serviceRequest = new CreateCustomerRequest.ServiceRequest();
        serviceRequest.setApplicationId(applicationId);
        serviceRequest.setPassword(password);
        serviceRequest.setBrokerCode(brokerCode);
        serviceRequest.investorName = getArguments().getString("applicantName1");
        serviceRequest.pan = getArguments().getString("pan1");
        String dobStr = getArguments().getString("dob");
        // Converts the date of birth from the form's dd/MM/yyyy to dd-MMM-yyyy, using English
        // month names whatever the device's language, as the gateway expects. Example:
        // "05/03/1990" becomes "05-Mar-1990".
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        try {
            Date dob = sdf1.parse(dobStr);
            // The formatted date goes both into the request and into nseFormattedDob for
            // createAccount. On a parse failure only the stack trace is printed; dob stays unset
            // and nseFormattedDob keeps what it held, which is null on first use.
            serviceRequest.dob = nseFormattedDob = sdf2.format(dob);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        serviceRequest.holdingNature = getArguments().getString("holdingNature");
        serviceRequest.taxStatus = getArguments().getString("taxStatus");
        serviceRequest.occupation = getArguments().getString("occupation");
        serviceRequest.addr1 = getArguments().getString("address1");
        serviceRequest.addr2 = getArguments().getString("address2");
        serviceRequest.city = getArguments().getString("city");
        serviceRequest.state = getArguments().getString("state");
        serviceRequest.pincode = getArguments().getString("pin");
        serviceRequest.mobileNo = getArguments().getString("mobile");
        serviceRequest.email = getArguments().getString("email");
        // bankName takes the bankCode argument on this request, while createAccount and
        // createBseAccount send the bankName argument in their own bank name fields.
        serviceRequest.bankName = getArguments().getString("bankCode");
        serviceRequest.accNo = getArguments().getString("accountNum");
        serviceRequest.accountType = getArguments().getString("accountType");
        serviceRequest.ifscCode = getArguments().getString("ifscCode");
        serviceRequest.branchName = getArguments().getString("branchName");
        serviceRequest.branchAddr1 = getArguments().getString("branchName");
        // Holding natures JO, AS and ES carry joint holders; any other nature may carry one
        // nominee instead, so the two sets never go together. For these natures the first joint
        // holder is filled from the arguments, and the second only when applicantName3 is
        // non-empty.
        if ("JO".equalsIgnoreCase(serviceRequest.holdingNature) || "AS".equalsIgnoreCase(serviceRequest.holdingNature) || "ES".equalsIgnoreCase(serviceRequest.holdingNature)) {
            serviceRequest.jh1Name = getArguments().getString("applicantName2");
            serviceRequest.jh1Pan = getArguments().getString("pan2");
            // Valid PAN Y, exemption N and KYC Y are fixed for each joint holder sent; the form
            // gives no choice for them.
            serviceRequest.jh1ValidPan = "Y";
            serviceRequest.jh1Exemption = "N";
            serviceRequest.jh1Kyc = "Y";
            serviceRequest.jh1Email = getArguments().getString("email2");
            serviceRequest.jh1MobileNo = getArguments().getString("mobile2");
            serviceRequest.jh2Name = getArguments().getString("applicantName3");
            serviceRequest.jh2Pan = getArguments().getString("pan3");
            if (serviceRequest.jh2Name.length() > 0) {
                serviceRequest.jh2ValidPan = "Y";
                serviceRequest.jh2Exemption = "N";
                serviceRequest.jh2Kyc = "Y";
                serviceRequest.jh2Email = getArguments().getString("email3");
                serviceRequest.jh2MobileNo = getArguments().getString("mobile3");
            }
        } else {
            if (getArguments().getBoolean("nomineeRequired", false)) {
                // A single nominee gets the whole share, 100, with nominee type N.
                serviceRequest.noOfNominee = "1";
                serviceRequest.nominee1Type = "N";
                serviceRequest.nominee1Name = getArguments().getString("nomineeName");
                serviceRequest.nominee1Relation = getArguments().getString("nomineeRelation");
                serviceRequest.nominee1Percent = "100";
            }
        }
        // NRI details take precedence: guardian details are sent only when nriDetailsRequired is
        // false and minor is true, so a minor NRI gets no guardian fields.
        if (getArguments().getBoolean("nriDetailsRequired", false)) {
            serviceRequest.nriAddr1 = getArguments().getString("nriAddress1");
            serviceRequest.nriAddr2 = getArguments().getString("nriAddress2");
            serviceRequest.nriCity = getArguments().getString("nriCity");
            serviceRequest.nriPincode = getArguments().getString("nriPin");
            serviceRequest.nriState = getArguments().getString("nriState");
            serviceRequest.nriCountry = getArguments().getString("nriCountry");
        } else if (getArguments().getBoolean("minor", false)) {
            serviceRequest.guardianName = getArguments().getString("guardianName");
            serviceRequest.guardianPan = getArguments().getString("guardianPan");
            serviceRequest.guardianValidPan = "Y";
            serviceRequest.guardianExemption = "N";
            serviceRequest.guardianKyc = "Y";
        }
        requestBody.setRequest(serviceRequest);
        // The base URL loses its /finnsys/app/ suffix and is URL-encoded in UTF-8, so its colon
        // and slashes become %3A and %2F. createBseAccount and createAccount put the stripped URL
        // in their request body without this encoding.
        String baseUrl = URLConstants.getBaseUrl(getActivity());
        baseUrl = baseUrl.replace("/finnsys/app/", "");
        try {
            baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ArrayList<String> pathParams = new ArrayList<>();
        // The login credentials, encoded base URL and API name go as separate parameters beside
        // the request body.
        Map<String, Object> params = new HashMap<>();
        params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
        params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
        params.put("baseUrl", baseUrl);
        params.put("apiName", "CREATE_CUSTOMER");
        // Both callbacks dismiss this progress dialog first, before any outcome is shown.
        Utility.showProgressDialog(getActivity());
        RestClient.callCreateCustomer(requestBody, params, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // A null body skips parsing; a body that is malformed or whose root is not DataSet
                // also gives null from parseCreateCustomer, so both end in the status-code dialog
                // below.
                Map<String, Object> createCustomerResponse = response.body() == null ? null : parseCreateCustomer(response.body());
                // An HTTP error status (no body) or a body that is no DataSet is reported with the
                // status code, as the other gateway calls here report an answer without a body.
                if (createCustomerResponse == null) {
                    String errMessage = getString(R.string.error_generic_with_error_code) + response.code();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errMessage);
                    return;
                }
                // Code 0 means success on this reply, while the service calls in saveNseIin and
                // saveBseClientCode treat 1 as success. The IIN is the part between the first and
                // second colon of the first message, trimmed; a message "IIN : 123" gives "123". A
                // success reply without messages ends here with no dialog.
                if (("0").equals(createCustomerResponse.get("code"))) {
                    //Customer created
                    if (createCustomerResponse.containsKey("messages")) {
                        String iin = ((List<String>) createCustomerResponse.get("messages")).get(0);
                        saveNseIin(iin.split(":")[1].trim());
                    }
                } else {
                    // Any other code, including a reply with no return code element, lists every
                    // message in one dialog, each with a dash on its own line; a reply with no
                    // messages shows nothing.
                    if (createCustomerResponse.containsKey("messages")) {
                        StringBuffer message = new StringBuffer("");
                        for(String msg : (List<String>) createCustomerResponse.get("messages")) {
                            message.append("\n- " + msg + "\n");
                        }
                        new AlertDialog.Builder(getActivity()).setTitle("Request failed!").setMessage(message)
                                .setPositiveButton("Close", (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                }).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + t.getMessage();
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
            }
        });
    }

    /**
     * Records the IIN in nseClientCode before the call, so createAccount can send it, then stores
     * the IIN with the tax status, holding nature and holder names through the savenseiin service;
     * createAccount runs from its success reply.
     */
    private void saveNseIin(String iin) {
        nseClientCode = iin;
        Map<String, Object> params = new HashMap<>();
        // Credentials are added only when the session has them; otherwise the service is called
        // without log and pwd.
        if (SessionUtil.hasKey(getActivity(), "username"))
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password"))
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));

        params.put("svc", "savenseiin");
        params.put("iin", iin);
        params.put("tax_status", getArguments().getString("taxStatus"));
        params.put("holding_nature", getArguments().getString("holdingNature"));
        params.put("primary_name", getArguments().getString("applicantName1"));
        params.put("jh1_name", getArguments().getString("applicantName2"));
        params.put("jh2_name", getArguments().getString("applicantName3"));
        params.put("guardian_name", getArguments().getString("guardianName"));

        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // With no body only the progress dialog is dismissed and the chain stops without a
                // message.
                if(response.body() != null) {
                    try {
                        JSONObject res = new JSONObject(response.body());
                        // Only code 1 continues to account creation. Any other code, or a JSON
                        // error, is shown in an error dialog.
                        if(res.getInt("code") == 1)
                            createAccount();
                        else
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_generic_with_error_code) + res.getInt("code"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_generic_with_error_code) + e.getMessage());
                    }
                }
            }

            // This and onResponseError only dismiss or report here; neither continues to
            // createAccount.
            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + t.getMessage();
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
            }
        }));
    }

    /**
     * Callback for the request sent by createAccount. On success, the isKycFlow extra of the host
     * activity's intent decides: in the KYC flow the cheque card and Proceed hide, the invest
     * panel shows and the step bar hides; otherwise a non-cancelable dialog shows the server
     * message and its button goes home. A failure body also gets a non-cancelable dialog ending at
     * home; an error body or an empty reply gets a generic error with its detail or the HTTP code.
     */
    private Callback createAccountCallBack = new Callback<AccountCreateResponse>() {
        @Override
        public void onResponse(Call<AccountCreateResponse> call, Response<AccountCreateResponse> response) {
            Utility.dismissProgressDialog();
            if (response.body() != null) {
                if (response.body().isSuccess()) {
                    // getActivity is assumed non-null here; the reply must arrive while the
                    // fragment is still attached.
                    boolean isKycFlow = getActivity().getIntent().getBooleanExtra("isKycFlow", false);
                    if (isKycFlow) {
                        cvUploadCancelledCheque.setVisibility(View.GONE);
                        rlTransact.setVisibility(View.VISIBLE);
                        rlProceed.setVisibility(View.GONE);
                        ((CreateClientActivity) getActivity()).showHideState(false);
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setCancelable(false);
                        String message = response.body().getMessage();
                        alertDialog.setTitle("Success").setMessage(message)
                                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Utility.goToHome(getActivity());
                                    }
                                }).show();
                    }
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Error").setMessage(response.body().getMessage())
                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Utility.goToHome(getActivity());
                                }
                            }).show();
                }
            } else if (response.errorBody() != null) {
                // Utility.getErrorMessage turns the error body into the text shown after the
                // generic prefix.
                String errMessage = getString(R.string.error_generic_with_error_code) + Utility.getErrorMessage(response);
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errMessage);
            } else {
                String errMessage = getString(R.string.error_generic_with_error_code) + response.code();
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errMessage);
            }
        }

        @Override
        public void onFailure(Call<AccountCreateResponse> call, Throwable t) {
            Utility.dismissProgressDialog();
            String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + t.getMessage();
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
        }
    };

    /**
     * Reads the create-customer XML into a map with key code (the service_return_code text) and
     * key messages (a List of the return_msg texts in document order). Namespace processing is
     * off, so tags match by plain name. nextTag moves to the root start tag; a root other than
     * DataSet, malformed XML or a read error prints the trace and returns null.
     */
    protected Map<String, Object> parseCreateCustomer(String xml) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            return readCreateCustomerResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks the events up to the end of the document. On a service_return_code or return_msg tag
     * it steps onto the text, records it and steps again onto the closing tag, so the outer next
     * moves past the element. Tags match at any depth, and text events have no name, so they are
     * skipped.
     */
    private Map<String, Object> readCreateCustomerResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> map = new HashMap<>();

        // require throws XmlPullParserException when the current event is not a DataSet start tag,
        // and parseCreateCustomer turns that into a null result.
        parser.require(XmlPullParser.START_TAG, null, "DataSet");

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String tag = parser.getName();
            // A later service_return_code overwrites an earlier one, while messages add up. A
            // DataSet with return code 0 and two return_msg elements A and B gives code "0" and
            // messages [A, B].
            if ("service_return_code".equals(tag)) {
                parser.next();
                map.put("code", parser.getText());
                parser.next();
            } else if ("return_msg".equals(tag)) {
                List<String> messages = new ArrayList<>();
                // The list is created on the first message and reused after that, so the later put
                // only stores the same list again.
                if (map.containsKey("messages"))
                    messages = (List<String>) map.get("messages");
                parser.next();
                messages.add(parser.getText());
                parser.next();
                map.put("messages", messages);
            }
        }
        return map;
    }

    /**
     * Wraps an address at spaces into lines of at most 40 characters plus one trailing space;
     * createBseAccount uses them as its three address fields. Null or empty input gives an empty
     * list. Example: "Flat 12 Sunrise Apartments Near Central Bus Station" gives "Flat 12 Sunrise
     * Apartments Near Central " (40 characters) and "Bus Station ".
     */
    private ArrayList<String> getSplittedAddressLine(String addressFull) {
        ArrayList<String> addressLines = new ArrayList<>();
        if (!TextUtils.isEmpty(addressFull)) {
            String[] words = addressFull.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                // text is the line so far, which already ends in a space, plus the next word; the
                // while loop decides whether the word still fits.
                String text = line.toString() + word;
                while (text.length() > 40) {
                    // When the line is empty the text is a single word longer than 40, so it is
                    // cut into 40-character pieces; a 45-letter word gives its first 40 letters as
                    // a line and keeps the last 5 as text.
                    if (line.length() == 0) {
                        addressLines.add(text.substring(0, 40));
                        text = text.substring(40);
                    } else {
                        addressLines.add(line.toString());
                        line = new StringBuilder();
                        text = word;
                    }
                }
                // The fitting text becomes the new line with a separating space, which stays at
                // the end of each line that is added.
                line = new StringBuilder();
                line.append(text);
                line.append(" ");
            }
            // The last open line is always non-empty here once a word was seen, so it is added
            // with its trailing space.
            if (line.length() > 0)
                addressLines.add(line.toString());
        }
        return addressLines;
    }

    /**
     * Builds the BSE registration from the arguments, with an empty string for each key that is
     * absent, plus the four images, and posts it. A successful reply hands its message to
     * saveBseClientCode, which shows it at the end. The progress dialog opened here stays open on
     * success; saveBseClientCode shows one again and its callbacks dismiss it. With null arguments
     * nothing happens.
     */
    private void createBseAccount() {
        if (getArguments() != null) {
            Utility.showProgressDialog(getActivity());
            BseAccountRequest requestBody = new BseAccountRequest();
            requestBody.setUserName(SessionUtil.getValueForKey(getActivity(), "username"));
            requestBody.setPassword(SessionUtil.getValueForKey(getActivity(), "password"));
            String baseUrl = URLConstants.getBaseUrl(getActivity());
            baseUrl = baseUrl.replace("/finnsys/app/", "");
            // The stripped base URL is set as it stands, without the URL encoding that createIin
            // applies.
            requestBody.setBaseUrl(baseUrl);
            requestBody.setClientCode(getArguments().getString("clientCode", ""));
            requestBody.setApplicantFirstName(getArguments().getString("applicantFirstName", ""));
            requestBody.setApplicantLastName(getArguments().getString("applicantLastName", ""));
            requestBody.setTaxStatus(getArguments().getString("taxStatus", ""));
            requestBody.setApplicantGender(getArguments().getString("gender", ""));
            requestBody.setApplicantDob(getArguments().getString("dob", ""));
            requestBody.setOccupationCode(getArguments().getString("occupation", ""));
            requestBody.setHoldingNature(getArguments().getString("holdingNature", ""));
            requestBody.setSecondApplicantFirstName(getArguments().getString("secondApplicantFirstName", ""));
            requestBody.setSecondApplicantLastName(getArguments().getString("secondApplicantLastName", ""));
            requestBody.setThirdApplicantFirstName(getArguments().getString("thirdApplicantFirstName", ""));
            requestBody.setThirdApplicantLastName(getArguments().getString("thirdApplicantLastName", ""));
            requestBody.setSecondApplicantDob(getArguments().getString("secondApplicantDob", ""));
            requestBody.setThirdApplicantDob(getArguments().getString("thirdApplicantDob", ""));
            requestBody.setGuardianFirstName(getArguments().getString("guardianFirstName", ""));
            requestBody.setGuardianLastName(getArguments().getString("guardianLastName", ""));
            requestBody.setGuardianDob(getArguments().getString("guardianDob", ""));

            // The primary applicant always gets PAN exempt N. The other holders get PAN exempt N
            // and KYC type K only when their first name is present, so absent holders keep these
            // fields unset.
            requestBody.setApplicantPanExempt("N");
            if (!TextUtils.isEmpty(requestBody.getSecondApplicantFirstName())) {
                requestBody.setSecondApplicantPanExempt("N");
                requestBody.setSecondApplicantKycType("K");
            }
            if (!TextUtils.isEmpty(requestBody.getThirdApplicantFirstName())) {
                requestBody.setThirdApplicantPanExempt("N");
                requestBody.setThirdApplicantKycType("K");
            }
            if (!TextUtils.isEmpty(requestBody.getGuardianFirstName())) {
                requestBody.setGuardianPanExempt("N");
                requestBody.setGuardianKycType("K");
            }

            requestBody.setApplicantPan(getArguments().getString("pan1", ""));
            requestBody.setSecondApplicantPan(getArguments().getString("pan2", ""));
            requestBody.setThirdApplicantPan(getArguments().getString("pan3", ""));
            requestBody.setGuardianPan(getArguments().getString("guardianPan", ""));
            // Exempt categories are always empty, as no holder is marked PAN exempt above.
            requestBody.setApplicantPanExemptCategory("");
            requestBody.setSecondApplicantPanExemptCategory("");
            requestBody.setThirdApplicantPanExemptCategory("");
            requestBody.setGuardianPanExemptCategory("");

            // Client type, default bank flag and dividend pay mode are fixed; the single bank
            // account is flagged as default with Y.
            requestBody.setClientType("P");
            requestBody.setAccountType1(getArguments().getString("accountType", ""));
            requestBody.setAccountTypeText1(getArguments().getString("accountType_text", ""));
            requestBody.setAccountNo1(getArguments().getString("accountNum", ""));
            requestBody.setIfscCode1(getArguments().getString("ifscCode", ""));
            requestBody.setDefaultBankFlag1("Y");
            requestBody.setDivPayMode("02");

            // Only the first three wrapped lines are used: shorter addresses fill the rest with
            // empty strings, and wrapped text past the third line is not sent. In the example at
            // getSplittedAddressLine, the third line is empty.
            ArrayList<String> addressLines = getSplittedAddressLine(getArguments().getString("address1"));
            if (addressLines.size() > 0)
                requestBody.setApplicantAddLine1(addressLines.get(0));
            else requestBody.setApplicantAddLine1("");
            if (addressLines.size() > 1)
                requestBody.setApplicantAddLine2(addressLines.get(1));
            else requestBody.setApplicantAddLine2("");
            if (addressLines.size() > 2)
                requestBody.setApplicantAddLine3(addressLines.get(2));
            else requestBody.setApplicantAddLine3("");

            requestBody.setApplicantCity(getArguments().getString("city", ""));
            requestBody.setApplicantState(getArguments().getString("state", ""));
            requestBody.setApplicantStateText(getArguments().getString("state_text", ""));
            requestBody.setApplicantPinCode(getArguments().getString("pin", ""));
            requestBody.setApplicantEmail(getArguments().getString("email", ""));
            requestBody.setApplicantCommunicationMode("M");
            // NRI address fields are always sent empty on this path, whatever the arguments hold.
            requestBody.setNriAddLine1("");
            requestBody.setNriAddLine2("");
            requestBody.setNriAddLine3("");
            requestBody.setNriCity("");
            requestBody.setNriPinCode("");
            requestBody.setNriState("");
            requestBody.setNriCountry("");
            requestBody.setApplicantMobile(getArguments().getString("mobile", ""));

            requestBody.setNomineeName1(getArguments().getString("nomineeName", ""));
            requestBody.setNomineeRelation1(getArguments().getString("nomineeRelation", ""));
            // Nominee share 100 and minor flag N are set only when a nominee name exists; the
            // relation is sent either way.
            if (!TextUtils.isEmpty(requestBody.getNomineeName1())) {
                requestBody.setNomineePercent1("100");
                requestBody.setNomineeMinorFlag1("N");
            }

            // KYC type K and source of wealth 01 are fixed for the primary applicant.
            requestBody.setApplicantKycType("K");
            requestBody.setPlaceOfBirth(getArguments().getString("placeOfBirth", ""));
            requestBody.setCountryOfBirth(getArguments().getString("countryOfBirth", ""));
            requestBody.setSourceOfWealth("01");

            requestBody.setIncomeSlab(getArguments().getString("annualIncome", ""));
            // Occupation codes map to a type letter B, S or O; a code not listed, including an
            // empty one, keeps X. For example 43 gives B, 02 gives S and 10 gives X. createAccount
            // repeats the same table, so a change here must be made there too.
            String occupationTypeCode = "X";
            String occupationCode = getArguments().getString("occupation", "");

            //Map occupation code to occupation type
            switch (occupationCode) {
                case "01":
                    occupationTypeCode = "B";
                    break;
                case "02":
                    occupationTypeCode = "S";
                    break;
                case "03":
                    occupationTypeCode = "S";
                    break;
                case "04":
                    occupationTypeCode = "S";
                    break;
                case "05":
                    occupationTypeCode = "O";
                    break;
                case "06":
                    occupationTypeCode = "O";
                    break;
                case "07":
                    occupationTypeCode = "O";
                    break;
                case "08":
                    occupationTypeCode = "O";
                    break;
                case "09":
                    occupationTypeCode = "S";
                    break;
                case "41":
                    occupationTypeCode = "S";
                    break;
                case "42":
                    occupationTypeCode = "S";
                    break;
                case "43":
                    occupationTypeCode = "B";
                    break;
                case "44":
                    occupationTypeCode = "S";
                    break;
                case "99":
                    occupationTypeCode = "O";
                    break;
            }
            requestBody.setOccupationType(occupationTypeCode);
            requestBody.setBankName(getArguments().getString("bankName", ""));
            requestBody.setBankBranch(getArguments().getString("branchName", ""));
            // The images are the Base64 strings from setImage; second and third stay null when
            // those applicants are absent, since their cards were never shown.
            requestBody.setApplicantSignature(firstSignature);
            requestBody.setSecondApplicantSignature(secondSignature);
            requestBody.setThirdApplicantSignature(thirdSignature);
            requestBody.setCancelledChequeImage(cancelledCheque);

            RestClient.createBseAccount(requestBody, new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // No body means an HTTP error or an unreadable reply, so only the status code
                    // is shown.
                    if (response.body() == null) {
                        Utility.dismissProgressDialog();
                        String errMessage = getString(R.string.error_generic_with_error_code) + response.code();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errMessage);
                        return;
                    }
                    // On success the message is not shown yet; it is handed on so that the user
                    // sees it only after the client code has been saved.
                    if (response.body().isSuccess()) {
                        saveBseClientCode(response.body().getMessage());
                    } else {
                        Utility.dismissProgressDialog();
                        DialogUtil.showDialog(getActivity(), "Error", response.body().getMessage());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
                }
            });
        }
    }

    /**
     * Saves the client code (the clientCode argument) with names and bank details through the
     * savebsecode service. Each name is the first and last name joined by one space, so A and B
     * give "A B". Both outcomes end at home: code 1 shows the message passed in, any other code a
     * dialog saying the code was made but not linked. A JSON error only prints its trace and
     * leaves the user on this screen.
     */
    private void saveBseClientCode(String message) {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username"))
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password"))
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));

        params.put("svc", "savebsecode");
        params.put("bsecode", getArguments().getString("clientCode"));
        params.put("tax_status", getArguments().getString("taxStatus"));
        params.put("holding_nature", getArguments().getString("holdingNature"));
        // These use getString without a default, unlike createBseAccount, which passes an empty
        // default for these keys.
        params.put("primary_name", getArguments().getString("applicantFirstName") + " " + getArguments().getString("applicantLastName"));
        params.put("jh1_name", getArguments().getString("secondApplicantFirstName") + " " + getArguments().getString("secondApplicantLastName"));
        params.put("jh2_name", getArguments().getString("thirdApplicantFirstName") + " " + getArguments().getString("thirdApplicantLastName"));
        params.put("guardian_name", getArguments().getString("guardianFirstName") + " " + getArguments().getString("guardianLastName"));
        params.put("bank_ac_no", getArguments().getString("accountNum"));
        params.put("bank_ifsc", getArguments().getString("ifscCode"));
        params.put("bank_ac_type", getArguments().getString("accountType"));

        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if(response.body() != null) {
                    try {
                        JSONObject res = new JSONObject(response.body());
                        if(res.getInt("code") == 1)
                            DialogUtil.dialogOKWithCallback(getActivity(), "Success", message, ((dialog, which) -> {
                                Utility.goToHome(getActivity());
                            }));
                        else
                            DialogUtil.dialogOKWithCallback(getActivity(), "Error", "Your BSE code was created successfully however we failed to assign it to your investor account. Please contact your MFD to assign it manually.", ((dialog, which) -> {
                                Utility.goToHome(getActivity());
                            }));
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
                String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + t.getMessage();
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
            }
        }));
    }

    /**
     * Builds the account request from the arguments, with nseFormattedDob from createIin and
     * nseClientCode from saveNseIin, plus the cancelled cheque, and posts it with
     * createAccountCallBack. Several fields take the display texts (state_text,
     * holdingNature_text, accountType_text) instead of codes. With null arguments nothing happens.
     */
    private void createAccount() {
        if (getArguments() != null) {
            AccountRequest requestBody = new AccountRequest();
            requestBody.setUserName(SessionUtil.getValueForKey(getActivity(), "username"));
            requestBody.setPassword(SessionUtil.getValueForKey(getActivity(), "password"));
            String baseUrl = URLConstants.getBaseUrl(getActivity());
            baseUrl = baseUrl.replace("/finnsys/app/", "");
            requestBody.setBaseUrl(baseUrl);
            requestBody.setApplicantPan(getArguments().getString("pan1", ""));
            requestBody.setApplicantName(getArguments().getString("applicantName1", ""));
            // Uses the date converted in createIin, not the raw dob argument, so it has the
            // dd-MMM-yyyy form.
            requestBody.setApplicantDob(nseFormattedDob);
            requestBody.setApplicantAddressLine1(getArguments().getString("address1", ""));
            requestBody.setApplicantCity(getArguments().getString("city", ""));
            requestBody.setApplicantState(getArguments().getString("state_text", ""));
            requestBody.setApplicantPinCode(getArguments().getString("pin", ""));
            requestBody.setApplicantEmail(getArguments().getString("email", ""));
            requestBody.setApplicantMobile(getArguments().getString("mobile", ""));
            // taxStatus is set again further down from taxStatusDesc, so the request ends with the
            // description in taxStatus and the code in taxStatusCode.
            requestBody.setTaxStatus(getArguments().getString("taxStatus", ""));
            requestBody.setPlaceOfBirth(getArguments().getString("placeOfBirth", ""));
            requestBody.setCountryOfBirth(getArguments().getString("countryOfBirth", ""));
            requestBody.setSourceOfWealth("01");
            requestBody.setIncomeSlab(getArguments().getString("annualIncome", ""));

            String occupationTypeCode = "X";
            String occupationCode = getArguments().getString("occupation", "");
            //Map occupation code to occupation type
            switch (occupationCode) {
                case "01":
                    occupationTypeCode = "B";
                    break;
                case "02":
                    occupationTypeCode = "S";
                    break;
                case "03":
                    occupationTypeCode = "S";
                    break;
                case "04":
                    occupationTypeCode = "S";
                    break;
                case "05":
                    occupationTypeCode = "O";
                    break;
                case "06":
                    occupationTypeCode = "O";
                    break;
                case "07":
                    occupationTypeCode = "O";
                    break;
                case "08":
                    occupationTypeCode = "O";
                    break;
                case "09":
                    occupationTypeCode = "S";
                    break;
                case "41":
                    occupationTypeCode = "S";
                    break;
                case "42":
                    occupationTypeCode = "S";
                    break;
                case "43":
                    occupationTypeCode = "B";
                    break;
                case "44":
                    occupationTypeCode = "S";
                    break;
                case "99":
                    occupationTypeCode = "O";
                    break;
            }

            requestBody.setOccupationType(occupationTypeCode);
            requestBody.setOccupationCode(getArguments().getString("occupation", ""));
            requestBody.setHoldingNature(getArguments().getString("holdingNature_text", ""));
            requestBody.setSecondApplicantName(getArguments().getString("applicantName2", ""));
            requestBody.setSecondApplicantPan(getArguments().getString("pan2", ""));
            requestBody.setThirdApplicantName(getArguments().getString("applicantName3", ""));
            requestBody.setThirdApplicantPan(getArguments().getString("pan3", ""));
            requestBody.setBankName(getArguments().getString("bankName", ""));
            requestBody.setBankBranch(getArguments().getString("branchName", ""));
            requestBody.setBankAccNo(getArguments().getString("accountNum", ""));
            requestBody.setBankAccType(getArguments().getString("accountType_text", ""));
            requestBody.setBankIfscCode(getArguments().getString("ifscCode", ""));
            // Set by saveNseIin just before its service call, so it holds the IIN of the current
            // chain.
            requestBody.setClientCode(nseClientCode);
            requestBody.setNomineeName(getArguments().getString("nomineeName", ""));
            requestBody.setNomineeRelation(getArguments().getString("nomineeRelation", ""));
            requestBody.setTaxStatusCode(getArguments().getString("taxStatus", ""));
            requestBody.setTaxStatus(getArguments().getString("taxStatusDesc", ""));
            requestBody.setOccupation(getArguments().getString("occupationDesc", ""));
            requestBody.setSecondApplicantDob(getArguments().getString("secondApplicantDob", ""));
            requestBody.setThirdApplicantDob(getArguments().getString("thirdApplicantDob", ""));
            // Only the cheque image is sent on this path; the signature slots are hidden for NSE
            // in init.
            requestBody.setCancelledChequeImage(cancelledCheque);

            Utility.showProgressDialog(getActivity());
            // The endpoint is a fixed address given here, not one built from the session base URL
            // as in the other calls.
            RestClient.createTxnAccount("https://api.fundgateway.example:81/nse/v1/account", requestBody, createAccountCallBack);
        }
    }

    @Override
    public void dialogResponse(String selectedResponse, String value) {
        // Receives the choice from the photo dialog opened by UploadImageClickListener. Camera
        // starts at once when already granted; otherwise it asks with request code 15 and
        // onRequestPermissionsResult resumes. Any other answer does nothing.
        if (selectedResponse.equalsIgnoreCase("Camera")) {
            boolean permission = Utility.hasPermission(getActivity(), Manifest.permission.CAMERA);
            if (permission)
                startCameraActivity();
            else requestPermissions(new String[]{Manifest.permission.CAMERA}, 15);
        } else if (selectedResponse.equalsIgnoreCase("Gallery")) {
            // Gallery needs both storage permissions; the && stops at the first missing one, so
            // only one request is pending and its result continues the check.
            if (getReadPermission() && getWritePermission())
                openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 13:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getWritePermission())
                        openGallery();
                }
                break;
            case 14:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getReadPermission())
                        openGallery();
                }
                break;
            case 15:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCameraActivity();
                break;
        }
    }

    /**
     * Move to camera activity.
     */
    public void startCameraActivity() {
        // The camera writes the full photo to one fixed file in the app's external pictures
        // folder, replaced on each capture. The file is shared through the FileProvider authority
        // given here, which has to match a provider declared in the manifest. The result comes
        // back with request code 100.
        File path = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg");
        mImageUri = FileProvider.getUriForFile(getActivity(), "com.mhcgroup", path);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(cameraIntent, 100);
    }

    /**
     * Open gallery for choosing an image.
     */
    public void openGallery() {
        // The result comes back with request code 101, and the picked image's content URI is the
        // data of the returned intent.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"), 101);
    }

    /**
     * Returns true when read access is already granted; otherwise it starts the request with code
     * 13 and returns false, leaving the follow-up to onRequestPermissionsResult.
     */
    public Boolean getReadPermission() {
        boolean permission = Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission)
            return true;
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
        return false;
    }

    /**
     * Same as getReadPermission for write access, with request code 14.
     */
    public Boolean getWritePermission() {
        boolean permission = Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission)
            return true;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap myBitmap;
        // Only OK results are handled; a cancelled capture or pick leaves the slot as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // The camera intent returns no image data, so the photo is read from the URI
                    // stored by startCameraActivity.
                    myBitmap = Utility.getBitmapFromUri(getContext(), mImageUri);
                    // A null bitmap, whether unreadable or missing, is ignored and the slot keeps
                    // its previous image.
                    if (myBitmap != null)
                        setImage(myBitmap);
                    break;
                case 101:
                    if (data != null) {
                        Uri contentURI = data.getData();
                        myBitmap = Utility.getBitmapFromUri(getContext(), contentURI);
                        if (myBitmap != null)
                            setImage(myBitmap);
                    }
                    break;
            }
        }
    }

    //Store the selected image for the current upload slot
    private void setImage(Bitmap bitmap) {
        // The image goes through Utility.getResizedBitmap with 900, is compressed as JPEG at
        // quality 100 and is Base64-encoded with the DEFAULT flag, which adds line breaks. The
        // resized bitmap, not the original, becomes the preview, so the preview matches what is
        // sent.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap resizedBitmap = Utility.getResizedBitmap(bitmap, 900);
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArray = baos.toByteArray();

        // currentImage was set by the click that opened the picker, so the image lands in that
        // slot even if another slot already has one.
        switch (currentImage) {
            case FIRST_SIGNATURE:
                firstSignature = Base64.encodeToString(byteArray, Base64.DEFAULT);
                imgFirstSignature.setImageBitmap(resizedBitmap);
                break;
            case SECOND_SIGNATURE:
                secondSignature = Base64.encodeToString(byteArray, Base64.DEFAULT);
                imgSecondSignature.setImageBitmap(resizedBitmap);
                break;
            case THIRD_SIGNATURE:
                thirdSignature = Base64.encodeToString(byteArray, Base64.DEFAULT);
                imgThirdSignature.setImageBitmap(resizedBitmap);
                break;
            case CANCELLED_CHEQUE:
                cancelledCheque = Base64.encodeToString(byteArray, Base64.DEFAULT);
                imgCancelledCheque.setImageBitmap(resizedBitmap);
                break;
        }
        // setViews then swaps this slot's placeholder for its preview.
        setViews();
    }

    /**
     * Recomputes slot visibility from scratch: cards for an absent second or third applicant are
     * hidden, then each slot shows its placeholder unless its image string is non-empty, in which
     * case the preview shows. It never makes a card visible again, so the cards hidden for NSE in
     * init stay hidden.
     */
    private void setViews() {
        if (getArguments() != null) {
            if (TextUtils.isEmpty(getArguments().getString("applicantName2", "")))
                cvUploadSecondSignature.setVisibility(View.GONE);
            if (TextUtils.isEmpty(getArguments().getString("applicantName3", "")))
                cvUploadThirdSignature.setVisibility(View.GONE);
        }

        // Placeholders are reset to visible and previews to hidden before the checks below, so the
        // result depends only on the current image strings, not on earlier calls.
        llUploadFirstSignature.setVisibility(View.VISIBLE);
        llUploadSecondSignature.setVisibility(View.VISIBLE);
        llUploadThirdSignature.setVisibility(View.VISIBLE);
        llUploadCancelledCheque.setVisibility(View.VISIBLE);

        rlFirstSignature.setVisibility(View.GONE);
        rlSecondSignature.setVisibility(View.GONE);
        rlThirdSignature.setVisibility(View.GONE);
        rlCancelledCheque.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(firstSignature)) {
            llUploadFirstSignature.setVisibility(View.GONE);
            rlFirstSignature.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(secondSignature)) {
            llUploadSecondSignature.setVisibility(View.GONE);
            rlSecondSignature.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(thirdSignature)) {
            llUploadThirdSignature.setVisibility(View.GONE);
            rlThirdSignature.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(cancelledCheque)) {
            llUploadCancelledCheque.setVisibility(View.GONE);
            rlCancelledCheque.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The three signatures are required on every gateway but NSE, as Proceed then takes the BSE
     * path, and the second and third only when those applicants exist. The cancelled cheque is
     * required for every gateway.
     */
    private boolean isValidForm() {
        // The checks stop at the first missing image, so only one toast shows at a time.
        if (!"NSE".equalsIgnoreCase(gwName)) {
            if (TextUtils.isEmpty(firstSignature)) {
                Toast.makeText(getActivity(), "Please upload Signature Image", Toast.LENGTH_LONG).show();
                return false;
            }
            if (getArguments() != null) {
                if (!TextUtils.isEmpty(getArguments().getString("applicantName2", "")) && TextUtils.isEmpty(secondSignature)) {
                    Toast.makeText(getActivity(), "Please upload Second Applicant Signature Image", Toast.LENGTH_LONG).show();
                    return false;
                }
                if (!TextUtils.isEmpty(getArguments().getString("applicantName3", "")) && TextUtils.isEmpty(thirdSignature)) {
                    Toast.makeText(getActivity(), "Please upload Third Applicant Signature Image", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        // This check runs for every gateway, since both createBseAccount and createAccount send
        // the cheque.
        if (TextUtils.isEmpty(cancelledCheque)) {
            Toast.makeText(getActivity(), "Please upload Cancelled Cheque Image", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    public boolean backPressed() {
        return false;
    }

    /**
     * One value per upload slot. A new value also needs a case in setImage, views in init and a
     * check in setViews, or its image would not be stored or shown.
     */
    public enum CurrentImage {
        FIRST_SIGNATURE, SECOND_SIGNATURE, THIRD_SIGNATURE, CANCELLED_CHEQUE;
    }

    @Override
    public void onResume() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((CreateClientActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    /**
     * First step of the invest chain: fetches the scheme master row for the fixed scheme id and
     * the session's gateway. Code 0 with at least one row stores the first row in
     * schemeMasterResult and calls getAccountList with the progress dialog still open; an empty
     * result shows an error naming the id and the gateway.
     */
    private void getPurseInfo() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            params.put("sid", "15587");
            params.put("gwname", SessionUtil.getValueForKey(getActivity(), "GWNAME"));
            Utility.showProgressDialog(getActivity());
            RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Replies that arrive after the fragment has lost its activity are ignored,
                    // since the dialogs and session reads below need it.
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            try {
                                JSONObject schemeResultsParent = new JSONObject(response.body());
                                if (schemeResultsParent.getInt("code") == 0) {
                                    JSONArray schemeResultsChild = schemeResultsParent.getJSONArray("result");
                                    if (schemeResultsChild.length() > 0) {
                                        // Only the first row is used, whatever the result count.
                                        schemeMasterResult = schemeResultsChild.getJSONObject(0);
                                        getAccountList();
                                    } else {
                                        Utility.dismissProgressDialog();
                                        String errorMessageOnFailure = "Scheme with ID " + 15587 + "not found for " + SessionUtil.getValueForKey(getActivity(), "GWNAME");
                                        errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + errorMessageOnFailure;
                                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
                                    }
                                }
                            } catch (JSONException e) {
                                Utility.dismissProgressDialog();
                                String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + e.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
                            }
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
                    String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
                }
            }));
        } else {
            // The progress dialog is only dismissed here; no dialog was opened on this path, as
            // showProgressDialog runs only with a connection.
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the user's folio for the scheme's AMC through the mypursefoliomaster service. Codes
     * 1 and 0 both count as success; the first result's folio is kept, and startTransaction runs
     * even with no results, with folio left at its earlier value, empty by default. Any other
     * code, or a JSON error, dismisses the progress dialog and shows it.
     */
    private void getAccountList() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username"))
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            if (SessionUtil.hasKey(getActivity(), "password"))
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("svc", "mypursefoliomaster");
            // AMC_ID comes from the row stored by getPurseInfo, so this method must only run after
            // that call has succeeded; a missing column gives an empty id.
            params.put("amcid", schemeMasterResult.optString("AMC_ID", ""));
            params.put("tojson", "1");
            //Add investor ID for individual portfolio view
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                params.put("invid", Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId")));
            }
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response.body());
                            if (responseObject.getInt("code") == 1 || responseObject.getInt("code") == 0) {
                                if (responseObject.has("results")) {
                                    JSONArray results = responseObject.getJSONArray("results");
                                    // Only the first result's folio is used; optString gives an
                                    // empty string when that row has no folio.
                                    if (results != null && results.length() > 0) {
                                        folio = results.getJSONObject(0).optString("folio");
                                    }
                                }
                                startTransaction();
                            } else {
                                Utility.dismissProgressDialog();
                                String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + responseObject.getInt("code");
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
                            }
                        } catch (JSONException e) {
                            Utility.dismissProgressDialog();
                            String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + e.getMessage();
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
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
                    String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
                }
            }));
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a one-product list from the scheme row and folio, with fixed amount, sub-type and id
     * values, opens SelectInvestorActivity with it as a JSON string, then finishes the host
     * activity. A missing column raises JSONException, which is reported in a dialog.
     */
    private void startTransaction() {
        try {
            JSONArray productArray = new JSONArray();
            JSONObject productObj = new JSONObject();
            productObj.put("amc_code", schemeMasterResult.get("AMC_CODE"));
            productObj.put("amc_name", schemeMasterResult.get("AMC_NAME"));
            // The product code column depends on the session's gateway: NSE_SCHEME_CODE for NSE,
            // BSE_SCHEME_CODE otherwise.
            if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "GWNAME")))
                productObj.put("prod_code", schemeMasterResult.getString("NSE_SCHEME_CODE"));
            else
                productObj.put("prod_code", schemeMasterResult.getString("BSE_SCHEME_CODE"));
            productObj.put("prod_name", schemeMasterResult.get("SCHEME_NAME"));
            productObj.put("reinv_flag", schemeMasterResult.get("REINVEST_TAG"));
            productObj.put("folio", folio);
            productObj.put("txn_amount", "100");
            productObj.put("sub_txn_type", "N");
            productObj.put("id", "-1");
            productArray.put(productObj);
            // The progress dialog opened in getPurseInfo is not dismissed on this path before the
            // activity finishes.
            Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
            intent.putExtra("selectedProducts", productArray.toString());
            intent.putExtra("subTxnType", "N");
            startActivity(intent);
            getActivity().finish();
        } catch (JSONException e) {
            String errorMessageOnFailure = getString(R.string.error_generic_with_error_code) + e.getMessage();
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessageOnFailure);
        }
    }

    /**
     * Click listener bound to one slot: it records the slot in the fragment's currentImage, then
     * opens the take-photo dialog with this fragment as the IDialogCallback, whose dialogResponse
     * continues the flow.
     */
    private class UploadImageClickListener implements View.OnClickListener {
        private CurrentImage currentSelection;

        public UploadImageClickListener(CurrentImage currentSelection) {
            this.currentSelection = currentSelection;
        }

        @Override
        public void onClick(View view) {
            // The slot is stored on the fragment before the dialog opens, because setImage reads
            // currentImage later to know where the result goes.
            currentImage = currentSelection;
            DialogUtil.dialogTakePhoto(getActivity(), "Image", CreateClientSignatureUploadFragment.this);
        }
    }
}
