/*
 * Collects the first step of a new client's details (tax status, holding nature, applicants,
 * guardian, nominee, birth and income data) and hands them to the contact details step. When its
 * view is created, it wires the date pickers and list dialogs and requests the investor's stored
 * profile to pre-fill fields. Based on the session's gateway name, it then loads four XML master
 * lists (tax status, holding nature, occupation, country), either from the BSE endpoints together
 * with a generated client code, or from the NSE service. The page and proceed button appear only
 * when every master reports return code 0; otherwise the host activity is finished. Choosing a tax
 * status or holding nature changes which sections are shown and what is required. On proceed, the
 * form is validated, the extra applicants' PANs are KYC-checked, and a shared counter decides when
 * all answers are in before the next fragment is added.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.google.android.material.textfield.TextInputLayout;
import com.kofigyan.stateprogressbar.StateProgressBar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the entered values in fields that isValidData fills from the views and
 * moveToContactDetails copies into a bundle. The host must be CreateClientActivity, since onResume
 * and onFragmentVisible cast to it.
 */
public class CreateClientInvestorDetailsFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {
    /**
     * Set only by generateClientCode on the BSE path, from the service's bsecode. It stays null on
     * the NSE path or when that call fails, and is passed on as it is.
     */
    private String clientCode;
    private EditText holding_nature;
    private EditText tax_status;
    /**
     * Holding nature code that is sent on. It is set from the dialog, forced to SI by some tax
     * statuses and by the profile load, and null while the user must still pick one.
     */
    private String holdingNature;
    /**
     * Code of the chosen tax status, taken from taxStatusCodeList at the dialog's row index, or 01
     * when the profile load fills the form.
     */
    private String taxStatus;
    /**
     * Return codes read from each master response's service_return_code element. They are not user
     * choices: the masters count as loaded only when all four equal 0.
     */
    private String taxStatusApiCode;
    private String holdingNatureApiCode;
    private EditText name_1;
    /**
     * Last value mapped by getGender. It keeps its previous value when no radio button is checked
     * or the checked label is neither Male nor Female.
     */
    private String gender;
    private String occupation;
    private String occupationApiCode;
    private String applicantName1;
    private String applicantName2 = "";
    private String applicantName3 = "";
    private String pan1 = "", pan2 = "", pan3 = "";
    /**
     * dob is read from its text field at validation time. dob2 and dob3 are set by their pickers
     * as dd/MM/yyyy and are never re-read from the views.
     */
    private String dob, dob2 = "", dob3 = "";
    private String email2 = "", mobile2 = "";
    private String email3 = "", mobile3 = "";
    private TextInputLayout inputPan, inputPlaceOfBirth;
    /**
     * Each code list is index-aligned with its description or name list. A parser adds to both
     * lists or to neither, and a dialog turns the tapped row index into a code by taking the same
     * position.
     */
    private List<String> taxStatusCodeList, taxStatusDescriptionList;
    private List<String> holdingNatureCodeList, holdingNatureDescriptionList;
    private List<String> occupationCodeList, occupationDescriptionList;
    private List<String> countryCodeList, countryNameList;
    private LinearLayout llApplicant2, llApplicant3, llGuardianDetails;
    private TextView tvNomineeLabel;
    /**
     * Starts true and is rewritten by updateScreenForTaxStatus and updateScreenForHoldingNature.
     * When true, validation demands a nominee name and relation.
     */
    private boolean nomineeRequired = true;
    /**
     * Set only by updateScreenForTaxStatus. When true, validation skips the applicant PAN and
     * requires guardian details instead.
     */
    private boolean minor = false;
    private JSONObject jsonObject;
    /**
     * Gateway name from the session. NSE and BSE switch the name fields, the masters source, the
     * country value form and the validation rules; any other value skips every gateway-specific
     * check.
     */
    private String gwName;
    private String applicantFirstName;
    private String applicantLastName;
    private String secondApplicantFirstName = "";
    private String secondApplicantLastName = "";
    private String thirdApplicantFirstName = "";
    private String thirdApplicantLastName = "";
    private String guardianFirstName = "";
    private String guardianLastName = "";
    private String guardianName = "";
    private String guardianPan = "";
    private String guardianDob = "";
    private String nomineeName = "";
    private String nomineeRelation = "";
    /**
     * Holds a country code on the NSE path (default IND) and a country name on the BSE path
     * (default India), matching what the country dialog stores for each gateway.
     */
    private String countryOfBirth;
    private String countryApiCode;
    /**
     * Income code from 31 to 36, set by the income dialog or taken unchanged from the profile.
     */
    private String annualIncome;
    private TextInputLayout inputAnnualIncome;
    private List<String> annualIncomeList;
    /**
     * Per-tap KYC results for applicants two and three. An applicant whose panel is hidden or
     * whose PAN is empty is marked valid without a check.
     */
    private boolean isSecondApplicantPanValid = false;
    private boolean isThirdApplicantPanValid = false;
    /**
     * Counts the two applicant answers of the current tap. Each answer is counted either at once
     * or when its KYC call ends.
     */
    private int panResponseCount = 0;

    /**
     * Takes no arguments; all input comes from the session and the views.
     */
    public static CreateClientInvestorDetailsFragment newInstance() {
        return new CreateClientInvestorDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom layout is used only when both Config flags are false. Both layouts must
        // contain every id that init and the validators look up, because those lookups are used
        // without null checks.
        int layoutId = R.layout.fragment_create_client_investor_details;
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            layoutId = R.layout.custom_fragment_create_client_investor_details;
        }
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init calls getView(), so it can only run here, after onCreateView has returned the
        // inflated view.
        init();
    }

    /**
     * Wires every picker, dialog and the proceed button, and starts the investor details request.
     * It then branches on the gateway name to choose the visible name fields, the country default
     * and which masters to fetch.
     */
    private void init() {
        inputPan = getView().findViewById(R.id.inputPAN);
        name_1 = getView().findViewById(R.id.name_1);
        holding_nature = getView().findViewById(R.id.holding_nature);
        tax_status = getView().findViewById(R.id.tax_status);
        llApplicant2 = getView().findViewById(R.id.llApplicant2);
        llApplicant3 = getView().findViewById(R.id.llApplicant3);
        llGuardianDetails = getView().findViewById(R.id.llGuardianDetails);
        tvNomineeLabel = getView().findViewById(R.id.tvNomineeLabel);
        inputPlaceOfBirth = getView().findViewById(R.id.inputPlaceOfBirth);
        inputAnnualIncome = getView().findViewById(R.id.inputAnnualIncome);
        gwName = SessionUtil.getValueForKey(getActivity(), "GWNAME");
        taxStatusCodeList = new ArrayList<>();
        taxStatusDescriptionList = new ArrayList<>();
        holdingNatureCodeList = new ArrayList<>();
        holdingNatureDescriptionList = new ArrayList<>();
        occupationCodeList = new ArrayList<>();
        occupationDescriptionList = new ArrayList<>();
        countryCodeList = new ArrayList<>();
        countryNameList = new ArrayList<>();
        // A PAN already in the session is shown and locked, so the primary applicant's PAN cannot
        // be edited on this form.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "pan"))) {
            inputPan.getEditText().setText(SessionUtil.getValueForKey(getActivity(), "pan"));
            inputPan.getEditText().setClickable(false);
            inputPan.getEditText().setFocusableInTouchMode(false);
            inputPan.getEditText().setFocusable(false);
        }
        // These fields act as buttons: tapping opens a list dialog filled from the master lists.
        getView().findViewById(R.id.tax_status).setOnClickListener(v -> {
            showTaxStatusDialog();
        });
        // This listener stays until updateScreenForTaxStatus removes it. Only that method's last
        // two branches add it back.
        holding_nature.setOnClickListener(v -> {
            showHoldingNatureDialog();
        });
        // Each date field has its own calendar, so every picker reopens at the last date chosen in
        // it. Only the first calendar is seeded from the session.
        final Calendar myCalendar = Calendar.getInstance();
        final Calendar myCalendar2 = Calendar.getInstance();
        final Calendar myCalendar3 = Calendar.getInstance();
        if (SessionUtil.hasKey(getActivity(), "investorDob")) {
            // The stored date is parsed as dd-MMM-yyyy. If parsing fails, the stack trace is
            // printed and the picker opens at today's date.
            DateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
            try {
                Date d = df.parse(SessionUtil.getValueForKey(getActivity(), "investorDob"));
                myCalendar.setTime(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // DatePicker months are zero-based like Calendar's, so they are passed to set unchanged.
        // For example, picking 5 March 1990 gives monthOfYear 2 and the text 05/03/1990. Only the
        // view is updated; the dob field is read from it at validation.
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                myCalendar.set(year, monthOfYear, dayOfMonth);
                Date date = c.getTime();
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                ((TextView) getView().findViewById(R.id.dob)).setText(dateFormat.format(date));
            }
        };
        // The picker opens at the date held in myCalendar, which each pick moves forward.
        getView().findViewById(R.id.dob).setOnClickListener(v -> {
            new DatePickerDialog(getActivity(), date, myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        // Works like the first listener, but also stores the formatted text in dob2, which
        // validation and the bundle use directly.
        DatePickerDialog.OnDateSetListener date2 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                myCalendar2.set(year, monthOfYear, dayOfMonth);
                Date date = c.getTime();
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                ((TextView) getView().findViewById(R.id.dob2)).setText(dateFormat.format(date));
                dob2 = dateFormat.format(date);
            }
        };
        getView().findViewById(R.id.dob2).setOnClickListener(v -> {
            new DatePickerDialog(getActivity(), date2, myCalendar2.get(Calendar.YEAR),
                    myCalendar2.get(Calendar.MONTH),
                    myCalendar2.get(Calendar.DAY_OF_MONTH)).show();
        });
        // Third applicant's picker; it stores the same dd/MM/yyyy text in dob3.
        DatePickerDialog.OnDateSetListener date3 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                myCalendar3.set(year, monthOfYear, dayOfMonth);
                Date date = c.getTime();
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                ((TextView) getView().findViewById(R.id.dob3)).setText(dateFormat.format(date));
                dob3 = dateFormat.format(date);
            }
        };
        getView().findViewById(R.id.dob3).setOnClickListener(v -> {
            new DatePickerDialog(getActivity(), date3, myCalendar3.get(Calendar.YEAR),
                    myCalendar3.get(Calendar.MONTH),
                    myCalendar3.get(Calendar.DAY_OF_MONTH)).show();
        });
        // The guardian calendar starts at today. The chosen date goes to guardianDob, which only
        // the BSE check for a minor requires.
        Calendar myCalendar4 = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth);
            myCalendar4.set(year, monthOfYear, dayOfMonth);
            Date time = c.getTime();
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            ((TextView) getView().findViewById(R.id.etGuardianDob)).setText(dateFormat.format(time));
            guardianDob = dateFormat.format(time);
        };
        getView().findViewById(R.id.etGuardianDob).setOnClickListener(view -> {
            new DatePickerDialog(getActivity(), dateSetListener, myCalendar4.get(Calendar.YEAR),
                    myCalendar4.get(Calendar.MONTH),
                    myCalendar4.get(Calendar.DAY_OF_MONTH)).show();
        });
        // Before the masters have loaded these lists are empty. The page itself becomes visible
        // only after loading succeeds.
        getView().findViewById(R.id.occupation).setOnClickListener(v -> {
            showOccupationDialog();
        });
        getView().findViewById(R.id.countryOfBirth).setOnClickListener(v -> {
            showCountryOfBirthDialog();
        });
        inputAnnualIncome.getEditText().setOnClickListener(v -> {
            showAnnualIncomeDialog();
        });
        // Acts only when isValidData passes; that call also refreshes pan2 and pan3 from the
        // views. The counter and both flags are reset for this tap. An applicant whose panel is
        // hidden or whose PAN is empty is counted at once as valid. An applicant with a PAN starts
        // an asynchronous KYC check under the progress dialog.
        getView().findViewById(R.id.rlProceed).setOnClickListener(v -> {
            if (isValidData()) {
                panResponseCount = 0;
                isSecondApplicantPanValid = false;
                isThirdApplicantPanValid = false;
                if (llApplicant2.getVisibility() == View.VISIBLE) {
                    if (!TextUtils.isEmpty(pan2)) {
                        // A badly formed PAN stops the tap before any request. arePanCardsValid
                        // checks both PANs, so it can stop here because of the third applicant's
                        // entry.
                        if (!arePanCardsValid()) {
                            return;
                        }
                        Utility.showProgressDialog(getActivity());
                        checkKYCStatus(2, pan2);
                    } else {
                        isSecondApplicantPanValid = true;
                        panResponseCount++;
                    }
                } else {
                    isSecondApplicantPanValid = true;
                    panResponseCount++;
                }
                if (llApplicant3.getVisibility() == View.VISIBLE) {
                    if (!TextUtils.isEmpty(pan3)) {
                        // This can stop the tap only when the second applicant's check was
                        // skipped, because an earlier call has already tested pan3 as well.
                        if (!arePanCardsValid()) {
                            return;
                        }
                        Utility.showProgressDialog(getActivity());
                        checkKYCStatus(3, pan3);
                    } else {
                        isThirdApplicantPanValid = true;
                        panResponseCount++;
                    }
                } else {
                    isThirdApplicantPanValid = true;
                    panResponseCount++;
                }
                // Handles the case where neither applicant needed a call. Both were counted above,
                // so the count is already two and the form moves on without a request.
                panCardsValidated();
            }
        });
        // Runs before the masters are fetched. The two requests proceed concurrently, and each
        // fills or reveals its part of the form when it completes.
        getInvestorDetails();
        // NSE uses a single full-name field per person, so the split first and last name inputs
        // and the guardian date are hidden.
        if ("NSE".equalsIgnoreCase(gwName)) {
            ((TextView) getView().findViewById(R.id.name_1)).setText(SessionUtil.getValueForKey(getActivity(),
                    "investorName"));
            getView().findViewById(R.id.tilApplicantFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilApplicantLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilSecondApplicantFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilSecondApplicantLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilThirdApplicantFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilThirdApplicantLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianDob).setVisibility(View.GONE);
            countryOfBirth = "IND";
            fetchNSEMasters();
        } else {
            // The stored name is split on single spaces. The first word becomes the first name,
            // and the remaining words, each with a leading space, become the last name, so A B C
            // gives A and " B C". A name made only of spaces splits to an empty array and leaves
            // both fields untouched.
            String[] nameArr = SessionUtil.getValueForKey(getActivity(), "investorName").split(" ");
            if (nameArr.length > 0) {
                ((TextView) getView().findViewById(R.id.etApplicantFirstName)).setText(nameArr[0]);
                String ln = "";
                for (int i = 1; i < nameArr.length; i++) {
                    ln += " " + nameArr[i];
                }
                ((TextView) getView().findViewById(R.id.etApplicantLastName)).setText(ln);
            }
            // BSE uses split names, so the full-name inputs and the extra applicants' email and
            // mobile inputs are hidden.
            getView().findViewById(R.id.tilApplicantName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilSecondApplicantName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilThirdApplicantName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianName).setVisibility(View.GONE);
            getView().findViewById(R.id.inputEmail2).setVisibility(View.GONE);
            getView().findViewById(R.id.inputEmail3).setVisibility(View.GONE);
            getView().findViewById(R.id.inputMobile2).setVisibility(View.GONE);
            getView().findViewById(R.id.inputMobile3).setVisibility(View.GONE);
            countryOfBirth = "India";
            // Only the BSE path requests a client code.
            generateClientCode();
            fetchBseMasters();
        }
    }

    /**
     * Checks the format of each non-empty extra PAN through Utility.isValidPanNumber; empty PANs
     * pass. The first failure shows a toast naming that applicant and returns false.
     */
    private boolean arePanCardsValid() {
        if (!TextUtils.isEmpty(pan2) && !Utility.isValidPanNumber(pan2)) {
            Toast.makeText(getActivity(), "2nd Applicant Pan is invalid", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!TextUtils.isEmpty(pan3) && !Utility.isValidPanNumber(pan3)) {
            Toast.makeText(getActivity(), "3rd Applicant Pan is invalid", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Asks the service for the KYC status of one extra applicant's PAN and records the result in
     * that applicant's flag. Each outcome handled here counts one answer and then calls
     * panCardsValidated: a response, a failure, or no connection. This lets the tap finish once
     * both applicants are counted.
     */
    private void checkKYCStatus(int applicant, String pan) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            RestClient.checkKYCStatus(Config.getArn(getActivity()),
                    SessionUtil.getValueForKey(getActivity(), "investorId"),
                    pan, new Callback<CheckKycResponse>() {
                        @Override
                        public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                            // An HTTP error status has no body: it counts as a failed call.
                            if (response.body() == null) {
                                onFailure(call, null);
                                return;
                            }
                            // The answer is counted before the body is examined, so an
                            // unsuccessful response still completes the count.
                            panResponseCount++;
                            CheckKycResponse kycResponse = response.body();
                            // When the body reports no success, neither flag is touched. The
                            // applicant keeps the false set at the start of the tap and is treated
                            // as not KYC compliant.
                            if (kycResponse.isSuccess()) {
                                String kycStatus = kycResponse.getData().getKycStatus();
                                // A status of UNKNOWN, FAILED or REJECTED, compared without regard
                                // to case, marks the applicant invalid. Any other status marks the
                                // applicant valid.
                                if (kycStatus.equalsIgnoreCase(KycStatusEnum.UNKNOWN.name()) ||
                                        kycStatus.equalsIgnoreCase(KycStatusEnum.FAILED.name()) ||
                                        kycStatus.equalsIgnoreCase(KycStatusEnum.REJECTED.name())) {
                                    if (applicant == 2) {
                                        isSecondApplicantPanValid = false;
                                    } else if (applicant == 3) {
                                        isThirdApplicantPanValid = false;
                                    }
                                } else {
                                    if (applicant == 2) {
                                        isSecondApplicantPanValid = true;
                                    } else if (applicant == 3) {
                                        isThirdApplicantPanValid = true;
                                    }
                                }
                            }
                            panCardsValidated();
                        }

                        @Override
                        public void onFailure(Call<CheckKycResponse> call, Throwable t) {
                            Toast.makeText(getActivity(), getString(R.string.generic_error),
                                    Toast.LENGTH_LONG).show();
                            // The flag stays false, so a failed call leads to the warning dialog
                            // instead of passing the applicant.
                            panResponseCount++;
                            panCardsValidated();
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error),
                    Toast.LENGTH_SHORT).show();
            // Counted synchronously. If this brings the count to two, panCardsValidated acts here
            // and moves the count past two, so the click handler's own later call does nothing.
            panResponseCount++;
            panCardsValidated();
        }
    }

    /**
     * Acts only when exactly two responses have been counted, and once per tap: it counts one
     * more, as both applicants can be counted before the click's own call. It dismisses the
     * progress dialog, then either continues or asks the user whether to continue anyway.
     */
    private void panCardsValidated() {
        if (panResponseCount == 2) {
            panResponseCount++;
            Utility.dismissProgressDialog();
            if (isSecondApplicantPanValid && isThirdApplicantPanValid) {
                moveToContactDetails();
            } else {
                showPanInvalidDialog();
            }
        }
    }

    /**
     * Chooses the message from which flags are false: both, only the third, or only the second.
     * Continue proceeds to the next step anyway, while Cancel leaves the user on this form to
     * change the PANs and tap again.
     */
    private void showPanInvalidDialog() {
        String message = "";
        if (!isSecondApplicantPanValid && !isThirdApplicantPanValid) {
            message = "2nd and 3rd applicants are not KYC complaint. KYC & FATCA of additional applicant are " +
                    "mandatory for account to be approved";
        } else if (!isThirdApplicantPanValid) {
            message = "3rd applicant is not KYC complaint. KYC & FATCA of additional applicant are " +
                    "mandatory for account to be approved";
        } else if (!isSecondApplicantPanValid) {
            message = "2nd applicant is not KYC complaint. KYC & FATCA of additional applicant are " +
                    "mandatory for account to be approved";
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        moveToContactDetails();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Copies every collected value into the arguments of a new contact details fragment. The
     * values come from fields that isValidData fills, so this should run only after a successful
     * validation. The display texts for holding nature, occupation and tax status are read from
     * the views as shown.
     */
    private void moveToContactDetails() {
        Bundle bundle = new Bundle();
        bundle.putString("clientCode", clientCode);
        bundle.putString("taxStatus", taxStatus);
        bundle.putString("holdingNature", holdingNature);
        bundle.putString("holdingNature_text", holding_nature.getText().toString());
        bundle.putString("gender", gender);
        bundle.putString("occupation", occupation);
        bundle.putString("applicantFirstName", applicantFirstName);
        bundle.putString("applicantLastName", applicantLastName);
        bundle.putString("applicantName1", applicantName1);
        bundle.putString("pan1", pan1);
        bundle.putString("dob", dob);
        bundle.putString("secondApplicantFirstName", secondApplicantFirstName);
        bundle.putString("secondApplicantLastName", secondApplicantLastName);
        bundle.putString("applicantName2", applicantName2);
        bundle.putString("pan2", pan2);
        bundle.putString("email2", email2);
        bundle.putString("mobile2", mobile2);
        bundle.putString("thirdApplicantFirstName", thirdApplicantFirstName);
        bundle.putString("thirdApplicantLastName", thirdApplicantLastName);
        bundle.putString("applicantName3", applicantName3);
        bundle.putString("pan3", pan3);
        bundle.putString("email3", email3);
        bundle.putString("mobile3", mobile3);
        bundle.putString("guardianFirstName", guardianFirstName);
        bundle.putString("guardianLastName", guardianLastName);
        bundle.putString("guardianName", guardianName);
        bundle.putString("guardianPan", guardianPan);
        bundle.putString("guardianDob", guardianDob);
        bundle.putString("nomineeName", nomineeName);
        bundle.putString("nomineeRelation", nomineeRelation);
        bundle.putBoolean("nomineeRequired", nomineeRequired);
        bundle.putBoolean("minor", minor);
        bundle.putString("placeOfBirth", inputPlaceOfBirth.getEditText().getText().toString());
        bundle.putString("countryOfBirth", countryOfBirth);
        bundle.putString("annualIncome", annualIncome);
        // jsonObject is assigned only when getInvestorDetails returns a result. The user info is
        // serialized to a string so it fits in the bundle; without a result none is passed, and
        // the contact details start empty.
        bundle.putString("userInfo", jsonObject != null ? jsonObject.toString() : null);
        bundle.putString("occupationDesc", ((TextView) getView().findViewById(R.id.occupation)).getText().toString());
        bundle.putString("taxStatusDesc", ((TextView) getView().findViewById(R.id.tax_status)).getText().toString());
        // The extra applicants' dates go under new key names, taken from the picker-set fields
        // rather than the views.
        bundle.putString("secondApplicantDob", dob2);
        bundle.putString("thirdApplicantDob", dob3);
        CreateClientContactDetailsFragment createClientContactDetailsFragment = CreateClientContactDetailsFragment.newInstance();
        createClientContactDetailsFragment.setArguments(bundle);
        // add keeps this fragment underneath instead of replacing it. The back stack entry lets a
        // back press remove the next step and show this form again with its inputs.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, createClientContactDetailsFragment)
                .addToBackStack(CreateClientContactDetailsFragment.class.getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * Fetches the signed-in investor's profile through the generic service and pre-fills the name,
     * date of birth, place of birth, income and gender. Fields that come back filled (the NSE name
     * and the date) are locked. Credentials are added only when the session holds them, and invid
     * only when the individual portfolio view flag is true.
     */
    private void getInvestorDetails() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> parameters = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                parameters.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                parameters.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            parameters.put("svc", "getinvestordetails");
            // The callback parses the body as a JSON object with a numeric code and a results
            // array.
            parameters.put("tojson", 1);
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                parameters.put("invid", Long.parseLong(SessionUtil.getValueForKey(getActivity(),
                        "currentInvestorId")));
            }
            // Each callback below dismisses this dialog, and a successful masters load dismisses
            // it as well.
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(),
                    parameters, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            Utility.dismissProgressDialog();
                            // An empty body, a code other than 1, or an empty results array leaves
                            // the form unchanged and jsonObject null.
                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body());
                                    if (jsonObject.getInt("code") == 1) {
                                        JSONArray results = jsonObject.getJSONArray("results");
                                        if (results.length() > 0) {
                                            // Only the first result is used, and it is kept for
                                            // the bundle even if the view is already gone.
                                            CreateClientInvestorDetailsFragment.this.jsonObject = results.getJSONObject(0);
                                            // The view can be destroyed before the answer arrives,
                                            // so fields are filled only while it exists.
                                            if (getView() != null) {
                                                if (!TextUtils.isEmpty(CreateClientInvestorDetailsFragment.this.jsonObject.optString("name"))) {
                                                    if ("NSE".equalsIgnoreCase(gwName)) {
                                                        ((EditText) getView().findViewById(R.id.name_1))
                                                                .setText(CreateClientInvestorDetailsFragment.this.jsonObject.optString("name"));
                                                        getView().findViewById(R.id.name_1).setClickable(false);
                                                        getView().findViewById(R.id.name_1).setFocusable(false);
                                                        getView().findViewById(R.id.name_1).setFocusableInTouchMode(false);
                                                    } else {
                                                        // Uses the same split as init, so a name in the
                                                        // profile replaces the one taken from the session.
                                                        String[] nameArr = CreateClientInvestorDetailsFragment.this
                                                                .jsonObject.optString("name").split(" ");
                                                        if (nameArr.length > 0) {
                                                            ((TextView) getView().findViewById(R.id.etApplicantFirstName)).setText(nameArr[0]);
                                                            String ln = "";
                                                            for (int i =1 ; i < nameArr.length; i++) {
                                                                ln += " " + nameArr[i];
                                                            }
                                                            ((TextView) getView().findViewById(R.id.etApplicantLastName)).setText(ln);
                                                        }
                                                    }
                                                }
                                                // The profile date arrives as dd-MMM-yyyy and is
                                                // shown as dd/MM/yyyy to match the picker output.
                                                // The field is then locked and its click listener
                                                // removed, so the picker can no longer change it.
                                                if (!TextUtils.isEmpty(CreateClientInvestorDetailsFragment.this.jsonObject.optString("dob"))) {
                                                    String date = DateUtils.changeDateFormat(CreateClientInvestorDetailsFragment
                                                            .this.jsonObject.optString("dob"), "dd-MMM-yyyy", "dd/MM/yyyy");
                                                    ((EditText) getView().findViewById(R.id.dob)).setText(date);
                                                    getView().findViewById(R.id.dob).setClickable(false);
                                                    getView().findViewById(R.id.dob).setFocusable(false);
                                                    getView().findViewById(R.id.dob).setFocusableInTouchMode(false);
                                                    getView().findViewById(R.id.dob).setOnClickListener(null);
                                                }
                                                if (!TextUtils.isEmpty(CreateClientInvestorDetailsFragment.this.jsonObject
                                                        .optString("birth_place"))) {
                                                    inputPlaceOfBirth.getEditText().setText(CreateClientInvestorDetailsFragment.this
                                                            .jsonObject.optString("birth_place"));
                                                }
                                                // The profile's income code is kept as it is and
                                                // shown with the labels the income dialog uses, from
                                                // 31 for Below 1 Lakh to 36 for Above 1 Crore. An
                                                // unknown code is still kept, but the field shows
                                                // empty text.
                                                if (!TextUtils.isEmpty(CreateClientInvestorDetailsFragment.this.jsonObject
                                                        .optString("income"))) {
                                                    annualIncome = CreateClientInvestorDetailsFragment.this.jsonObject
                                                            .optString("income");
                                                    String incomeName = "";
                                                    switch (CreateClientInvestorDetailsFragment.this.jsonObject.optString("income")) {
                                                        case "31":
                                                            incomeName = "Below 1 Lakh";
                                                            break;
                                                        case "32":
                                                            incomeName = "1 Lac to 5 Lacs";
                                                            break;
                                                        case "33":
                                                            incomeName = "5 Lacs to 10 Lacs";
                                                            break;
                                                        case "34":
                                                            incomeName = "10 Lacs to 25 Lacs";
                                                            break;
                                                        case "35":
                                                            incomeName = "25 Lacs to 1 Crore";
                                                            break;
                                                        case "36":
                                                            incomeName = "Above 1 Crore";
                                                            break;
                                                    }
                                                    inputAnnualIncome.getEditText().setText(incomeName);
                                                }
                                                ((EditText) getView().findViewById(R.id.countryOfBirth)).setText("India");
                                                tax_status.setText("Individual");
                                                taxStatus = "01";
                                                holdingNature = "SI";
                                                holding_nature.setText("Single");
                                                // Only M and F check a radio button; getGender reads
                                                // it back at validation. The buttons are found
                                                // through the activity's view tree.
                                                if (CreateClientInvestorDetailsFragment.this.jsonObject.has("gender")) {
                                                    switch (CreateClientInvestorDetailsFragment.this.jsonObject.optString("gender")) {
                                                        case "M":
                                                            ((RadioButton) getActivity()
                                                                    .findViewById(R.id.rdMale)).setChecked(true);
                                                            break;
                                                        case "F":
                                                            ((RadioButton) getActivity()
                                                                    .findViewById(R.id.rdFemale)).setChecked(true);
                                                            break;
                                                    }
                                                }
                                            }
                                        }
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
                            Toast.makeText(getActivity(), getString(R.string.generic_error),
                                    Toast.LENGTH_LONG).show();
                        }
                    }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the four BSE master documents and zips them, so parsing starts only after all four
     * have arrived, and a failure of any one goes to the error consumer. The host activity is
     * finished when there is no connection, when a request fails, or when any return code is not
     * 0, because the form cannot be completed without the lists.
     */
    private void fetchBseMasters() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            List<Observable<String>> observables = new ArrayList<>();
            // The order of these adds fixes the indices read in apply: 0 is tax, 1 holding nature,
            // 2 occupation and 3 country.
            observables.add(RestClient.getBseMaster("bse.tax.asp"));
            observables.add(RestClient.getBseMaster("bse.holding.asp"));
            observables.add(RestClient.getBseMaster("bse.occupation.asp"));
            observables.add(RestClient.getBseMaster("bse.country.asp"));
            // apply runs before observeOn, so the XML parsing and list filling happen off the main
            // thread. The dialogs read the lists later, on the main thread.
            Observable.zip(observables, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] objects) throws Exception {
                    parseTax((String) objects[0]);
                    parseHoldingNature((String) objects[1]);
                    parseOccupation((String) objects[2]);
                    parseCountry((String) objects[3]);
                    return new Object();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            // A parser that failed or found no return code leaves its field null,
                            // which fails this check just as a non-zero code does.
                            if (taxStatusApiCode != null && holdingNatureApiCode != null && occupationApiCode != null &&
                                    countryApiCode != null && "0".equals(taxStatusApiCode) && "0".equals(holdingNatureApiCode) &&
                                    "0".equals(occupationApiCode) && "0".equals(countryApiCode)) {
                                Utility.dismissProgressDialog();
                                getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.generic_error),
                                        Toast.LENGTH_LONG).show();
                                getActivity().finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // The activity may already be gone when the error arrives; in that
                            // case nothing is shown.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error),
                                        Toast.LENGTH_LONG).show();
                                getActivity().finish();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error),
                    Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Fetches the same four masters from the NSE service, sending the session credentials and a
     * base URL derived from the app's own URL with each request. The zip, parse and finish rules
     * match fetchBseMasters.
     */
    private void fetchNSEMasters() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String baseUrl = URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", "");
            try {
                baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            parameters.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            parameters.put("baseUrl", baseUrl);
            parameters.put("apiName", "TAX");
            List<Observable<String>> observables = new ArrayList<>();
            observables.add(RestClient.fetchNseMaster(parameters));
            // Each master gets a fresh map, so each request keeps its own apiName instead of
            // sharing one changing map.
            parameters = new HashMap<>();
            parameters.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            parameters.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            parameters.put("baseUrl", baseUrl);
            parameters.put("apiName", "HOLDING_NATURE");
            observables.add(RestClient.fetchNseMaster(parameters));

            parameters = new HashMap<>();
            parameters.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            parameters.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            parameters.put("baseUrl", baseUrl);
            parameters.put("apiName", "OCCUPATION");
            observables.add(RestClient.fetchNseMaster(parameters));

            parameters = new HashMap<>();
            parameters.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            parameters.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            parameters.put("baseUrl", baseUrl);
            parameters.put("apiName", "COUNTRY");
            observables.add(RestClient.fetchNseMaster(parameters));

            // The index order in apply must match the order of the adds above: TAX,
            // HOLDING_NATURE, OCCUPATION, COUNTRY.
            Observable.zip(observables, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] objects) throws Exception {
                    parseTax((String) objects[0]);
                    parseHoldingNature((String) objects[1]);
                    parseOccupation((String) objects[2]);
                    parseCountry((String) objects[3]);
                    return new Object();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            if (taxStatusApiCode != null && holdingNatureApiCode != null && occupationApiCode != null &&
                                    countryApiCode != null && "0".equals(taxStatusApiCode) && "0".equals(holdingNatureApiCode) &&
                                    "0".equals(occupationApiCode) && "0".equals(countryApiCode)) {
                                Utility.dismissProgressDialog();
                                // This path checks the view first, because the answer can arrive
                                // after the view was destroyed.
                                if (getView() != null) {
                                    getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                    getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                                }
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.generic_error),
                                        Toast.LENGTH_LONG).show();
                                getActivity().finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error),
                                        Toast.LENGTH_LONG).show();
                                getActivity().finish();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error),
                    Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Parses one tax master XML document into the paired lists and taxStatusApiCode. Namespace
     * processing is off, so element names are matched as written, and nextTag moves to the root
     * element. Parse and read errors are printed and dropped, which keeps whatever was read before
     * the error.
     */
    private void parseTax(String responseString) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseString));
            parser.nextTag();
            readTaxResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every event to the end of the document. getName is null for text events, so only tags
     * can match. The return code element is matched case-sensitively and the entries ignoring
     * case. Each tax_master start tag is read up to its own end tag, collecting the code and
     * description children, and a pair is added only when both were found, keeping the two lists
     * the same length.
     */
    private void readTaxResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                // From the return code's start tag, step to its text, read it, and step to the end
                // tag. An empty element leaves the code null, which later fails the loaded check.
                parser.next();
                taxStatusApiCode = parser.getText();
                parser.next();
            } else if ("tax_master".equalsIgnoreCase(name)) {
                // The entry's end tag carries the same name, so only a start tag begins a read.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String code = null;
                    String desc = null;
                    while (!(parser.next() == XmlPullParser.END_TAG &&
                            "tax_master".equalsIgnoreCase(parser.getName()))) {
                        String innerName = parser.getName();
                        if ("tax_status_code".equalsIgnoreCase(innerName)) {
                            code = getText(parser);
                        } else if ("tax_status_desc".equalsIgnoreCase(innerName)) {
                            desc = getText(parser);
                        }
                    }
                    if (code != null && desc != null) {
                        taxStatusCodeList.add(code);
                        taxStatusDescriptionList.add(desc);
                    }
                }
            }
        }
    }

    /**
     * Same steps as parseTax, applied to the holding nature master.
     */
    private void parseHoldingNature(String responseString) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseString));
            parser.nextTag();
            readHoldingNatureResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same walk as readTaxResponse over holding_nature entries with hold_nature_code and
     * hold_nature_desc children; it sets holdingNatureApiCode.
     */
    private void readHoldingNatureResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                holdingNatureApiCode = parser.getText();
                parser.next();
            } else if ("holding_nature".equalsIgnoreCase(name)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String code = null;
                    String desc = null;
                    while (!(parser.next() == XmlPullParser.END_TAG &&
                            "holding_nature".equalsIgnoreCase(parser.getName()))) {
                        String innerName = parser.getName();
                        if ("hold_nature_code".equalsIgnoreCase(innerName)) {
                            code = getText(parser);
                        } else if ("hold_nature_desc".equalsIgnoreCase(innerName)) {
                            desc = getText(parser);
                        }
                    }
                    if (code != null && desc != null) {
                        holdingNatureCodeList.add(code);
                        holdingNatureDescriptionList.add(desc);
                    }
                }
            }
        }
    }

    /**
     * Same steps as parseTax, applied to the occupation master.
     */
    private void parseOccupation(String responseString) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseString));
            parser.nextTag();
            readOccupationResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same walk as readTaxResponse over occupation_master entries with occupation_code and
     * occupation_desc children; it sets occupationApiCode.
     */
    private void readOccupationResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                occupationApiCode = parser.getText();
                parser.next();
            } else if ("occupation_master".equalsIgnoreCase(name)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String code = null;
                    String desc = null;
                    while (!(parser.next() == XmlPullParser.END_TAG &&
                            "occupation_master".equalsIgnoreCase(parser.getName()))) {
                        String innerName = parser.getName();
                        if ("occupation_code".equalsIgnoreCase(innerName)) {
                            code = getText(parser);
                        } else if ("occupation_desc".equalsIgnoreCase(innerName)) {
                            desc = getText(parser);
                        }
                    }
                    if (code != null && desc != null) {
                        occupationCodeList.add(code);
                        occupationDescriptionList.add(desc);
                    }
                }
            }
        }
    }

    /**
     * Same steps as parseTax, applied to the country master.
     */
    private void parseCountry(String responseString) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseString));
            parser.nextTag();
            readCountryResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same walk as readTaxResponse over country_master entries. country_code goes to the code list
     * used on NSE, and country_name to the name list used for display and on BSE.
     */
    private void readCountryResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                countryApiCode = parser.getText();
                parser.next();
            } else if ("country_master".equalsIgnoreCase(name)) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String code = null;
                    String desc = null;
                    while (!(parser.next() == XmlPullParser.END_TAG &&
                            "country_master".equalsIgnoreCase(parser.getName()))) {
                        String innerName = parser.getName();
                        if ("country_code".equalsIgnoreCase(innerName)) {
                            code = getText(parser);
                        } else if ("country_name".equalsIgnoreCase(innerName)) {
                            desc = getText(parser);
                        }
                    }
                    if (code != null && desc != null) {
                        countryCodeList.add(code);
                        countryNameList.add(desc);
                    }
                }
            }
        }
    }

    /**
     * Called on the start tag of a text-only element. For an element holding text, it returns that
     * text and leaves the parser on the end tag, so the caller's next call moves past the element.
     * An empty element yields null, and its pair is then not added.
     */
    private String getText(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.next();
        String text = parser.getText();
        parser.next();
        return text;
    }

    /**
     * Asks the service for a new BSE client code and stores it in clientCode when code is 1. Error
     * responses and failures are ignored, so the form can still proceed with a null code. Only a
     * missing connection is reported, through a dialog.
     */
    private void generateClientCode() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> parameters = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                parameters.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                parameters.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            parameters.put("svc", "generatebseclientcode");
            RestClient.callService(getActivity(), parameters,
                    new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body());
                                    if (jsonObject.getInt("code") == 1) {
                                        clientCode = jsonObject.getString("bsecode");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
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
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * Lists the tax status descriptions, and the tapped row index picks the code at the same
     * position in taxStatusCodeList. taxStatus is assigned before updateScreenForTaxStatus because
     * that method reads it. With an empty list the dialog shows only its title and Cancel.
     */
    private void showTaxStatusDialog() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select Tax Status");
        arrayAdapter.addAll(taxStatusDescriptionList);
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                taxStatus = taxStatusCodeList.get(which);
                updateScreenForTaxStatus();
                ((TextView) getView().findViewById(R.id.tax_status)).setText(arrayAdapter.getItem(which));
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    /**
     * Same index pairing over the holding nature lists. updateScreenForHoldingNature then shows or
     * hides the extra applicant panels and sets whether a nominee is required.
     */
    private void showHoldingNatureDialog() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select Holding Nature");
        arrayAdapter.addAll(holdingNatureDescriptionList);
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                holdingNature = holdingNatureCodeList.get(which);
                updateScreenForHoldingNature();
                holding_nature.setText(arrayAdapter.getItem(which));
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    /**
     * Stores only the code. The label written here is what moveToContactDetails later sends as
     * occupationDesc.
     */
    private void showOccupationDialog() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select Occupation");
        arrayAdapter.addAll(occupationDescriptionList);
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                occupation = occupationCodeList.get(which);
                ((TextView) getView().findViewById(R.id.occupation)).setText(arrayAdapter.getItem(which));
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    /**
     * On NSE the stored value is the country code; on any other gateway it is the name. In both
     * cases the field shows the name.
     */
    private void showCountryOfBirthDialog() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> countryNameAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select Country of Birth");
        countryNameAdapter.addAll(countryNameList);
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(countryNameAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ("NSE".equalsIgnoreCase(gwName)) {
                    countryOfBirth = countryCodeList.get(which);
                } else {
                    countryOfBirth = countryNameList.get(which);
                }
                ((TextView) getView().findViewById(R.id.countryOfBirth)).setText(countryNameAdapter.getItem(which));
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    /**
     * Rebuilds the six labels on every open and maps the chosen label to a code from 31 to 36, the
     * same table getInvestorDetails uses in reverse. For example, choosing 10 Lacs to 25 Lacs
     * stores 34.
     */
    private void showAnnualIncomeDialog() {
        annualIncomeList = new ArrayList<>();
        annualIncomeList.add("Below 1 Lakh");
        annualIncomeList.add("1 Lac to 5 Lacs");
        annualIncomeList.add("5 Lacs to 10 Lacs");
        annualIncomeList.add("10 Lacs to 25 Lacs");
        annualIncomeList.add("25 Lacs to 1 Crore");
        annualIncomeList.add("Above 1 Crore");
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select Annual Income");
        arrayAdapter.addAll(annualIncomeList);
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (annualIncomeList.get(which)) {
                    case "Below 1 Lakh":
                        annualIncome = "31";
                        break;
                    case "1 Lac to 5 Lacs":
                        annualIncome = "32";
                        break;
                    case "5 Lacs to 10 Lacs":
                        annualIncome = "33";
                        break;
                    case "10 Lacs to 25 Lacs":
                        annualIncome = "34";
                        break;
                    case "25 Lacs to 1 Crore":
                        annualIncome = "35";
                        break;
                    case "Above 1 Crore":
                        annualIncome = "36";
                        break;
                }
                inputAnnualIncome.getEditText().setText(annualIncomeList.get(which));
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    /**
     * Resets the form for the chosen tax status. The holding nature listener is removed first, so
     * the field can be tapped again only in the last two branches, which add it back and clear
     * holdingNature so the user must pick one. The other branches fix holding nature to SI and set
     * nomineeRequired and minor themselves, because no holding nature pick follows.
     */
    private void updateScreenForTaxStatus() {
        holding_nature.setOnClickListener(null);
        // These four codes lead to the minor layout: the PAN input is hidden, the guardian details
        // are shown and the nominee is optional. With minor set, validation then waives the
        // applicant PAN and asks for guardian details.
        if ("02".equalsIgnoreCase(taxStatus) || "26".equalsIgnoreCase(taxStatus)
                || "28".equalsIgnoreCase(taxStatus) || "42".equalsIgnoreCase(taxStatus)) {
            holdingNature = "SI";
            holding_nature.setText("Single");
            name_1.setHint("Minor Investor Name");
            inputPan.setVisibility(View.GONE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.VISIBLE);
            tvNomineeLabel.setText("Nominee Details (Optional)");
            nomineeRequired = false;
            minor = true;
        } else if ("03".equalsIgnoreCase(taxStatus) || "05".equalsIgnoreCase(taxStatus)
                || "12".equalsIgnoreCase(taxStatus) || "07".equalsIgnoreCase(taxStatus)
                || "04".equalsIgnoreCase(taxStatus) || "23".equalsIgnoreCase(taxStatus)
                || "38".equalsIgnoreCase(taxStatus) || "72".equalsIgnoreCase(taxStatus)
                || "33".equalsIgnoreCase(taxStatus) || "47".equalsIgnoreCase(taxStatus)
                || "35".equalsIgnoreCase(taxStatus) || "36".equalsIgnoreCase(taxStatus)
                || "37".equalsIgnoreCase(taxStatus) || "27".equalsIgnoreCase(taxStatus)
                || "48".equalsIgnoreCase(taxStatus) || "10".equalsIgnoreCase(taxStatus)
                || "22".equalsIgnoreCase(taxStatus) || "06".equalsIgnoreCase(taxStatus)
                || "34".equalsIgnoreCase(taxStatus) || "31".equalsIgnoreCase(taxStatus)
                || "43".equalsIgnoreCase(taxStatus) || "45".equalsIgnoreCase(taxStatus)
                || "46".equalsIgnoreCase(taxStatus) || "44".equalsIgnoreCase(taxStatus)
                || "09".equalsIgnoreCase(taxStatus) || "32".equalsIgnoreCase(taxStatus)
                || "08".equalsIgnoreCase(taxStatus)) {
            // This group gets single holding, a visible PAN input, no extra applicants or
            // guardian, and an optional nominee.
            holdingNature = "SI";
            holding_nature.setText("Single");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details (Optional)");
            nomineeRequired = false;
            minor = false;
        } else if ("13".equalsIgnoreCase(taxStatus)) {
            holdingNature = "SI";
            holding_nature.setText("Single");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details");
            nomineeRequired = true;
            minor = false;
        } else if ("41".equalsIgnoreCase(taxStatus)) {
            holding_nature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHoldingNatureDialog();
                }
            });
            holdingNature = null;
            holding_nature.setText("Select Holding Nature");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details (Optional)");
            nomineeRequired = false;
            minor = false;
        } else {
            // Like the 41 branch, but nomineeRequired is not assigned here. It keeps the value
            // left by an earlier choice until a holding nature is picked.
            holding_nature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHoldingNatureDialog();
                }
            });
            holdingNature = null;
            holding_nature.setText("Select Holding Nature");
            name_1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details");
            minor = false;
        }
    }

    /**
     * SI hides both extra applicant panels and requires a nominee; any other code shows both
     * panels and makes the nominee optional. The guardian panel is hidden either way. The panels'
     * visibility later decides which PANs the proceed handler checks.
     */
    private void updateScreenForHoldingNature() {
        if ("SI".equalsIgnoreCase(holdingNature)) {
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            nomineeRequired = true;
        } else {
            llApplicant2.setVisibility(View.VISIBLE);
            llApplicant3.setVisibility(View.VISIBLE);
            llGuardianDetails.setVisibility(View.GONE);
            nomineeRequired = false;
        }
    }

    /**
     * Copies every input from the views into fields, then applies the checks in order and stops at
     * the first failure with a toast. The copy runs before the checks, so the fields are current
     * even when validation fails. moveToContactDetails relies on them after a success.
     */
    private boolean isValidData() {
        // When the host activity was started with single_user_present, a further single-holding
        // account is refused before any field is read.
        if (getActivity() instanceof CreateClientActivity) {
            if (getActivity().getIntent() != null) {
                if (getActivity().getIntent().getBooleanExtra("single_user_present", false)) {
                    if ("SI".equalsIgnoreCase(holdingNature)) {
                        DialogUtil.showDialog(getActivity(), "",
                                "Multiple account with holding nature single cannot be created.");
                        return false;
                    }
                }
            }
        }
        applicantFirstName = ((EditText) getView().findViewById(R.id.etApplicantFirstName)).getText().toString();
        applicantLastName = ((EditText) getView().findViewById(R.id.etApplicantLastName)).getText().toString();
        applicantName1 = ((EditText) getView().findViewById(R.id.name_1)).getText().toString();
        pan1 = ((EditText) getView().findViewById(R.id.pan_1)).getText().toString();
        dob = ((EditText) getView().findViewById(R.id.dob)).getText().toString();
        secondApplicantFirstName = ((EditText) getView().findViewById(R.id.etSecondApplicantFirstName)).getText().toString();
        secondApplicantLastName = ((EditText) getView().findViewById(R.id.etSecondApplicantLastName)).getText().toString();
        applicantName2 = ((EditText) getView().findViewById(R.id.name_2)).getText().toString();
        pan2 = ((EditText) getView().findViewById(R.id.pan_2)).getText().toString();
        email2 = ((EditText) getView().findViewById(R.id.email2)).getText().toString();
        mobile2 = ((EditText) getView().findViewById(R.id.mobile2)).getText().toString();
        thirdApplicantFirstName = ((EditText) getView().findViewById(R.id.etThirdApplicantFirstName)).getText().toString();
        thirdApplicantLastName = ((EditText) getView().findViewById(R.id.etThirdApplicantLastName)).getText().toString();
        applicantName3 = ((EditText) getView().findViewById(R.id.name_3)).getText().toString();
        pan3 = ((EditText) getView().findViewById(R.id.pan_3)).getText().toString();
        email3 = ((EditText) getView().findViewById(R.id.email3)).getText().toString();
        mobile3 = ((EditText) getView().findViewById(R.id.mobile3)).getText().toString();
        guardianFirstName = ((EditText) getView().findViewById(R.id.etGuardianFirstName)).getText().toString();
        guardianLastName = ((EditText) getView().findViewById(R.id.etGuardianLastName)).getText().toString();
        guardianName = ((EditText) getView().findViewById(R.id.guardian_name)).getText().toString();
        guardianPan = ((EditText) getView().findViewById(R.id.guardian_pan)).getText().toString();
        nomineeName = ((EditText) getView().findViewById(R.id.nominee_name)).getText().toString();
        nomineeRelation = ((EditText) getView().findViewById(R.id.relation)).getText().toString();
        // The gateway-specific checks compare gwName with BSE or NSE; a name that is neither skips
        // all of them.
        if (TextUtils.isEmpty(taxStatus)) {
            Toast.makeText(getActivity(), "Tax Status is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(holdingNature)) {
            Toast.makeText(getActivity(), "Holding Nature is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if ("BSE".equalsIgnoreCase(gwName) && TextUtils.isEmpty(applicantFirstName)) {
            Toast.makeText(getActivity(), "Applicant First Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if ("NSE".equalsIgnoreCase(gwName) && TextUtils.isEmpty(applicantName1)) {
            Toast.makeText(getActivity(), "Applicant 1 Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!minor && TextUtils.isEmpty(pan1)) {
            Toast.makeText(getActivity(), "Applicant 1 PAN is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(dob)) {
            Toast.makeText(getActivity(), "Date of Birth is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(getGender())) {
            Toast.makeText(getActivity(), "Gender is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(occupation)) {
            Toast.makeText(getActivity(), "Occupation is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (additionalApplicantRequired() && !secondApplicantDetailsValid()) {
            Toast.makeText(getActivity(), "Applicant 2 details are incomplete.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (additionalApplicantRequired() && !thirdApplicantDetailsValid()) {
            Toast.makeText(getActivity(), "Applicant 3 details are incomplete.", Toast.LENGTH_SHORT).show();
            return false;
        } else if ("BSE".equalsIgnoreCase(gwName) && minor && TextUtils.isEmpty(guardianFirstName)) {
            Toast.makeText(getActivity(), "Guardian First Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if ("NSE".equalsIgnoreCase(gwName) && minor && TextUtils.isEmpty(guardianName)) {
            Toast.makeText(getActivity(), "Guardian Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (minor && TextUtils.isEmpty(guardianPan)) {
            Toast.makeText(getActivity(), "Guardian PAN is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if ("BSE".equalsIgnoreCase(gwName) && minor && TextUtils.isEmpty(guardianDob)) {
            Toast.makeText(getActivity(), "Guardian Date of Birth is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (nomineeRequired && TextUtils.isEmpty(nomineeName)) {
            Toast.makeText(getActivity(), "Nominee name is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (nomineeRequired && TextUtils.isEmpty(nomineeRelation)) {
            Toast.makeText(getActivity(), "Nominee relation is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if ((!TextUtils.isEmpty(nomineeName) && TextUtils.isEmpty(nomineeRelation)) ||
                ((TextUtils.isEmpty(nomineeName) && !TextUtils.isEmpty(nomineeRelation)))) {
            Toast.makeText(getActivity(), "Nominee details are incomplete.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(inputPlaceOfBirth.getEditText().getText().toString())) {
            Toast.makeText(getActivity(), "Place of Birth is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(countryOfBirth)) {
            Toast.makeText(getActivity(), "Country of Birth is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(annualIncome)) {
            Toast.makeText(getActivity(), "Annual Income is required.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Case-insensitive match on the three holding nature codes that demand extra applicants.
     */
    private boolean additionalApplicantRequired() {
        return "JO".equalsIgnoreCase(holdingNature) || "AS".equalsIgnoreCase(holdingNature) ||
                "ES".equalsIgnoreCase(holdingNature);
    }

    /**
     * Requires the PAN and the picked date of birth, plus the first name on BSE, or the full name,
     * email and mobile on NSE. For example, on NSE with PAN, date and name filled but no email,
     * the result is false.
     */
    private boolean secondApplicantDetailsValid() {
        return (!TextUtils.isEmpty(pan2) && !TextUtils.isEmpty(dob2) &&
                (!("BSE".equalsIgnoreCase(gwName)) || !TextUtils.isEmpty(secondApplicantFirstName))
                &&
                (!("NSE".equalsIgnoreCase(gwName)) || (!TextUtils.isEmpty(applicantName2) &&
                        !TextUtils.isEmpty(email2) && !TextUtils.isEmpty(mobile2))));
    }

    // The third applicant is optional: valid when no name was entered, otherwise the details must be complete.
    private boolean thirdApplicantDetailsValid() {
        // For example, on BSE with an empty third first name, the result is true without looking
        // at pan3. When a first name is entered, pan3 and dob3 must be filled, and on NSE email3
        // and mobile3 as well. With a gateway that is neither BSE nor NSE, the first part is true.
        return ((!("NSE".equalsIgnoreCase(gwName)) || TextUtils.isEmpty(applicantName3)) &&
                (!("BSE".equalsIgnoreCase(gwName)) || TextUtils.isEmpty(thirdApplicantFirstName))) ||
                (!TextUtils.isEmpty(pan3) && !TextUtils.isEmpty(dob3) &&
                        (!("NSE".equalsIgnoreCase(gwName)) || (!TextUtils.isEmpty(email3) && !TextUtils.isEmpty(mobile3))));
    }

    /**
     * Marks step one on the host's progress bar and shows the bar.
     */
    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    /**
     * Repeats the step-one update on every resume, before the superclass call.
     */
    @Override
    public void onResume() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((CreateClientActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    /**
     * Looks up the checked button of rgGender. With none checked the id is -1 and no view is
     * found, so the last mapped gender is returned. The mapping depends on the button labels
     * reading exactly Male or Female.
     */
    private String getGender() {
        RadioButton radioButton = getView().findViewById(((RadioGroup) getView().findViewById(R.id
                .rgGender)).getCheckedRadioButtonId());
        if (radioButton == null) {
            return gender;
        }
        switch (radioButton.getText().toString()) {
            case "Male":
                gender = "M";
                break;
            case "Female":
                gender = "F";
                break;
        }
        return gender;
    }

    /**
     * Returns false on every call; this fragment does no back-press handling of its own.
     */
    @Override
    public boolean backPressed() {
        return false;
    }
}
