/*
 * The KYC details step: what the documents don't tell and the investor update at the end of the
 * KYC flow sends (gender, place of birth, annual income), kept in the host's kycData. It comes
 * after the address proof, then leads to the bank step (cancelled cheque), and after the bank
 * step, to the signature.
 */
package com.fenvora.finnsys.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.google.android.material.textfield.TextInputLayout;
import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * Only the income code is kept between the picker and the proceed button; gender and place of
 * birth are read from their views when proceed is pressed.
 */
public class KYCDetailsFragment extends Fragment implements IFragmentVisibleListener {

    // Annual income slabs as the investor records code them.
    private static final String[] INCOMES = {"Below 1 Lakh", "1 Lac to 5 Lacs", "5 Lacs to 10 Lacs", "10 Lacs to 25 Lacs", "25 Lacs to 1 Crore", "Above 1 Crore"};
    /**
     * Matched to INCOMES by position: picking index i stores INCOME_CODES[i], so "5 Lacs to 10
     * Lacs" at index 2 stores "33".
     */
    private static final String[] INCOME_CODES = {"31", "32", "33", "34", "35", "36"};

    private RadioGroup rgGender;
    private TextInputLayout inputPlaceOfBirth, inputAnnualIncome;
    /**
     * The code of the picked income; it is null until a pick is made, which isValidForm rejects.
     */
    private String income;

    public static KYCDetailsFragment newInstance() {
        return new KYCDetailsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kyc_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rgGender = view.findViewById(R.id.rgGender);
        inputPlaceOfBirth = view.findViewById(R.id.inputPlaceOfBirth);
        inputAnnualIncome = view.findViewById(R.id.inputAnnualIncome);

        // The income field opens a picker on click; the field shows the slab's name, while income
        // keeps its code.
        inputAnnualIncome.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setTitle("Select Annual Income").setItems(INCOMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        income = INCOME_CODES[which];
                        inputAnnualIncome.getEditText().setText(INCOMES[which]);
                    }
                }).show();
            }
        });

        view.findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidForm()) {
                    // The answers go into the activity's shared kycData, where the later update
                    // reads them; the cast assumes the host is VideoKYCActivity.
                    VideoKYCActivity.KycData kycData = ((VideoKYCActivity) getActivity()).kycData;
                    // Any checked id other than rbMale becomes "F"; isValidForm has already ruled
                    // out no choice.
                    kycData.invGender = rgGender.getCheckedRadioButtonId() == R.id.rbMale ? "M" : "F";
                    // Stored as typed, without trimming.
                    kycData.invBirthPlace = inputPlaceOfBirth.getEditText().getText().toString();
                    kycData.invIncome = income;
                    showNextStep();
                }
            }
        });
    }

    private boolean isValidForm() {
        // Checks run in order and stop at the first failure, so a single error dialog shows; -1
        // means no gender is checked.
        if (rgGender.getCheckedRadioButtonId() == -1) {
            DialogUtil.showDialog(getActivity(), "Error", "Gender is required.");
            return false;
        }
        if (TextUtils.isEmpty(inputPlaceOfBirth.getEditText().getText().toString())) {
            DialogUtil.showDialog(getActivity(), "Error", "Place of Birth is required.");
            return false;
        }
        // Tests the picked code, not the field's text, so only a pick from the list passes.
        if (TextUtils.isEmpty(income)) {
            DialogUtil.showDialog(getActivity(), "Error", "Annual Income is required.");
            return false;
        }
        return true;
    }

    private void showNextStep() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        boolean bankStepDone = false;
        // Scans every back-stack entry by name. If this step is reached again while the cheque
        // step's entry is still on the stack, it goes straight to the signature; otherwise it goes
        // to the bank step.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            if (CancelledChequeFragment.class.getName().equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                bankStepDone = true;
            }
        }
        Fragment fragment = bankStepDone ? SignatureFragment.newInstance() : CancelledChequeFragment.newInstance();
        // add keeps this fragment under the next step, and naming the entry after the class is
        // what the scan above relies on.
        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * Step two of the video KYC bar, the same step the address proof uses.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
    }
}
