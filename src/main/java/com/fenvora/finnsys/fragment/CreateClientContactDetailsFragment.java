/*
 * Collects the investor's contact details and then the bank details on one screen, showing
 * llContact and llBank in turn, and then opens the signature step. init wires the state and
 * account-type pickers, prefills the contact fields from the userInfo JSON argument and routes the
 * one proceed button. The first press validates the contact details and flips to the bank panel;
 * the next press validates the bank details and adds the signature upload fragment on top. The
 * bank panel's visibility is the only record of the step, and backPressed and onFragmentVisible
 * read it to flip back and to set the progress bar.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.SessionUtil;
import com.kofigyan.stateprogressbar.StateProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Steps two and three of creating a transaction account: the contact details (with an overseas
 * address for an NRI tax status), then the bank details. It hands the first step's arguments on,
 * with its own, to the signatures and cheque step.
 */
public class CreateClientContactDetailsFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {
    /**
     * The contact and bank panels; showBankDetails shows one and hides the other, and llBank being
     * visible means step three.
     */
    private View llContact, llBank;
    /**
     * Codes for the picked state and account type, sent on beside the names the fields show; they
     * stay null until a pick or a prefill match sets them.
     */
    private String state, accountType;
    /**
     * Decides whether the overseas address block is shown and checked, and it is passed on to the
     * signature step.
     */
    private boolean nriDetailsRequired;

    public static CreateClientContactDetailsFragment newInstance() {
        return new CreateClientContactDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_client_contact_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        llContact = getView().findViewById(R.id.llContact);
        llBank = getView().findViewById(R.id.llBank);
        // Needs the arguments bundle from the first step. A missing taxStatusDesc reads as "" and
        // gives false; the test ignores case, so "NRI - Repatriable" or "nri repatriable" give
        // true and "Individual" gives false.
        nriDetailsRequired = getArguments().getString("taxStatusDesc", "").toUpperCase().contains("NRI");
        getView().findViewById(R.id.llNriDetails).setVisibility(nriDetailsRequired ? View.VISIBLE : View.GONE);
        // BSE takes the address as one text that the last step splits into lines.
        if (!"NSE".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "GWNAME"))) {
            // Only the second line's field is hidden; moveToSignatureUpload still sends its text
            // as address2.
            getView().findViewById(R.id.tilAddress2).setVisibility(View.GONE);
        }
        // The names and codes arrays are matched by position, so both must have the same length
        // and order.
        String[] stateNames = getResources().getStringArray(R.array.state_names);
        String[] stateCodes = getResources().getStringArray(R.array.state_codes);
        getView().findViewById(R.id.etState).setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setTitle("Select State").setItems(stateNames, (dialog, which) -> {
                    // which indexes both arrays: the field shows the name, while state keeps the
                    // code at the same index.
                    state = stateCodes[which];
                    setText(R.id.etState, stateNames[which]);
                }).show());
        String[] accountTypeNames = getResources().getStringArray(R.array.account_type_names);
        String[] accountTypeCodes = getResources().getStringArray(R.array.account_type_codes);
        getView().findViewById(R.id.etAccountType).setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setTitle("Select Account Type").setItems(accountTypeNames, (dialog, which) -> {
                    accountType = accountTypeCodes[which];
                    setText(R.id.etAccountType, accountTypeNames[which]);
                }).show());
        // Prefills what the investor's details on record hold.
        try {
            // A missing userInfo becomes an empty object, and optString turns each missing key
            // into "", so the fields are left empty.
            JSONObject userInfo = new JSONObject(getArguments().getString("userInfo", "{}"));
            setText(R.id.etAddress1, userInfo.optString("add1"));
            setText(R.id.etCity, userInfo.optString("city"));
            // Searches the state names from the end, ignoring case, for the recorded state. For
            // example, a recorded "kerala" matches the name "Kerala" and takes the code at the
            // same index; with no match, stateIndex ends at -1 and no state is picked.
            int stateIndex = stateNames.length - 1;
            while (stateIndex >= 0 && !stateNames[stateIndex].equalsIgnoreCase(userInfo.optString("state"))) {
                stateIndex--;
            }
            if (stateIndex >= 0) {
                state = stateCodes[stateIndex];
                setText(R.id.etState, stateNames[stateIndex]);
            }
            setText(R.id.etPin, userInfo.optString("pincode"));
            setText(R.id.etMobile, userInfo.optString("mobile"));
            setText(R.id.etEmail, userInfo.optString("email"));
        } catch (JSONException e) {
            // Malformed userInfo only stops the prefill partway; fields set before the error keep
            // their text.
            e.printStackTrace();
        }
        getView().findViewById(R.id.rlProceed).setOnClickListener(v -> {
            // A hidden bank panel means the contact step is showing.
            if (llBank.getVisibility() != View.VISIBLE) {
                if (isValidContactDetails()) {
                    showBankDetails(true);
                }
            } else if (isValidBankDetails()) {
                moveToSignatureUpload();
            }
        });
    }

    private boolean isValidContactDetails() {
        // Checks run in screen order and stop at the first empty field, so only one toast shows at
        // a time. The overseas fields are checked only when nriDetailsRequired is true.
        return isFilled(R.id.etAddress1, "Address is required.") && isFilled(R.id.etCity, "City is required.")
                && isFilled(R.id.etState, "State is required.") && isFilled(R.id.etPin, "PIN Code is required.")
                && isFilled(R.id.etMobile, "Mobile Number is required.") && isFilled(R.id.etEmail, "Email is required.")
                && (!nriDetailsRequired || (isFilled(R.id.etNriAddress1, "Overseas Address is required.")
                && isFilled(R.id.etNriCity, "Overseas City is required.") && isFilled(R.id.etNriPin, "Overseas Postal Code is required.")
                && isFilled(R.id.etNriState, "Overseas State is required.") && isFilled(R.id.etNriCountry, "Overseas Country is required.")));
    }

    private boolean isValidBankDetails() {
        // Same first-empty-field rule as the contact details, before the IFSC's format is checked.
        if (!(isFilled(R.id.etBankName, "Bank Name is required.") && isFilled(R.id.etBranch, "Branch is required.")
                && isFilled(R.id.etAccountNumber, "Account Number is required.")
                && isFilled(R.id.etAccountType, "Account Type is required.") && isFilled(R.id.etIfsc, "IFSC Code is required."))) {
            return false;
        }
        // The bank's code is the IFSC's first four letters.
        if (!text(R.id.etIfsc).matches("[A-Z]{4}0[A-Z0-9]{6}")) {
            // The pattern needs exactly eleven characters: four capital letters, a zero, then six
            // capitals or digits, for example "ABCD0123456". Lower-case input fails, since the
            // text is only trimmed, and a match ensures the four characters that
            // moveToSignatureUpload cuts off.
            Toast.makeText(getActivity(), "IFSC Code is invalid.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean isFilled(int id, String message) {
        // The text is trimmed first, so a field holding only spaces counts as empty.
        if (TextUtils.isEmpty(text(id))) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private String text(int id) {
        // Trims, so every value checked or sent on has no surrounding spaces; the cast assumes
        // each id is an EditText.
        return ((EditText) getView().findViewById(id)).getText().toString().trim();
    }

    private void setText(int id, String text) {
        ((EditText) getView().findViewById(id)).setText(text);
    }

    private void showBankDetails(boolean show) {
        // Toggles the panels, then refreshes the progress bar, which reads llBank's new
        // visibility.
        llContact.setVisibility(show ? View.GONE : View.VISIBLE);
        llBank.setVisibility(show ? View.VISIBLE : View.GONE);
        onFragmentVisible();
    }

    private void moveToSignatureUpload() {
        // Copies the first step's arguments, so their keys travel on with these, while this
        // fragment's own arguments stay unchanged.
        Bundle bundle = new Bundle(getArguments());
        bundle.putString("address1", text(R.id.etAddress1));
        bundle.putString("address2", text(R.id.etAddress2));
        bundle.putString("city", text(R.id.etCity));
        // The picked code, with the field's shown name sent separately as state_text.
        bundle.putString("state", state);
        bundle.putString("state_text", text(R.id.etState));
        bundle.putString("pin", text(R.id.etPin));
        bundle.putString("mobile", text(R.id.etMobile));
        bundle.putString("email", text(R.id.etEmail));
        // Runs only after isValidBankDetails passed, so the IFSC has at least four characters;
        // "ABCD0123456" gives "ABCD".
        bundle.putString("bankCode", text(R.id.etIfsc).substring(0, 4));
        bundle.putString("bankName", text(R.id.etBankName));
        bundle.putString("branchName", text(R.id.etBranch));
        bundle.putString("accountNum", text(R.id.etAccountNumber));
        bundle.putString("accountType", accountType);
        bundle.putString("accountType_text", text(R.id.etAccountType));
        bundle.putString("ifscCode", text(R.id.etIfsc));
        // The overseas fields are sent even when not required, in which case they carry whatever
        // text the hidden fields hold.
        bundle.putBoolean("nriDetailsRequired", nriDetailsRequired);
        bundle.putString("nriAddress1", text(R.id.etNriAddress1));
        bundle.putString("nriAddress2", text(R.id.etNriAddress2));
        bundle.putString("nriCity", text(R.id.etNriCity));
        bundle.putString("nriPin", text(R.id.etNriPin));
        bundle.putString("nriState", text(R.id.etNriState));
        bundle.putString("nriCountry", text(R.id.etNriCountry));
        CreateClientSignatureUploadFragment createClientSignatureUploadFragment = CreateClientSignatureUploadFragment.newInstance();
        createClientSignatureUploadFragment.setArguments(bundle);
        // add rather than replace keeps this fragment, with the bank panel showing, under the
        // signature step, and the back-stack entry lets a back press return to it.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, createClientSignatureUploadFragment)
                .addToBackStack(CreateClientSignatureUploadFragment.class.getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * Step three while the bank panel shows and step two otherwise, and it also shows the host's
     * state bar; both casts assume the host is CreateClientActivity.
     */
    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(llBank.getVisibility() == View.VISIBLE
                ? StateProgressBar.StateNumber.THREE : StateProgressBar.StateNumber.TWO);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    @Override
    public void onResume() {
        // Sets the bar each time the fragment resumes, before the base class's onResume.
        onFragmentVisible();
        super.onResume();
    }

    /**
     * Back from the bank details returns to the contact details.
     */
    @Override
    public boolean backPressed() {
        if (llBank.getVisibility() == View.VISIBLE) {
            showBankDetails(false);
            return true;
        }
        // From the contact panel, false lets the activity pop this step.
        return false;
    }
}
