/*
 * The address-proof step: a choice of Aadhaar, passport or driving licence, with the chosen
 * proof's fragment below it. The proof fragments hide the choice once their images are uploaded
 * and show it again when they step back; back presses go to the shown proof first.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.IAddressKYCListener;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * Hosts one proof fragment at a time in address_container and passes each back press to it before
 * its own host handles it.
 */
public class AddressKYCFragment extends Fragment implements IAddressKYCListener, IFragmentBackPressedListener, IFragmentVisibleListener {

    /**
     * The proof choice; showHideDropdown sets its visibility on behalf of the child proof
     * fragments.
     */
    private RadioGroup rgAddressProof;

    public static AddressKYCFragment newInstance() {
        return new AddressKYCFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_address_kyc, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rgAddressProof = view.findViewById(R.id.rgAddressProof);
        rgAddressProof.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showProof(checkedId);
            }
        });
        // Checking Aadhaar fires the listener, which adds the first proof fragment; after a
        // recreation the child fragment manager restores the shown proof, so the check is only
        // made on the first creation.
        if (savedInstanceState == null) {
            rgAddressProof.check(R.id.rbAadhaar);
        }
    }

    /**
     * Any id other than passport or driving licence shows the Aadhaar proof. Each proof fragment
     * gets this fragment as its listener so that it can hide or show the choice.
     */
    private void showProof(int checkedId) {
        Fragment fragment;
        if (checkedId == R.id.rbPassport) {
            PassportKYCFragment passportKYCFragment = PassportKYCFragment.newInstance();
            passportKYCFragment.setAddressKYCListener(this);
            fragment = passportKYCFragment;
        } else if (checkedId == R.id.rbDrivingLicence) {
            DLKYCFragment dlKYCFragment = DLKYCFragment.newInstance();
            dlKYCFragment.setAddressKYCListener(this);
            fragment = dlKYCFragment;
        } else {
            AadhaarKYCFragment aadhaarKYCFragment = AadhaarKYCFragment.newInstance();
            aadhaarKYCFragment.setAddressKYCListener(this);
            fragment = aadhaarKYCFragment;
        }
        // replace drops the previous proof, so switching starts the new proof afresh; the
        // transaction is not on the back stack, so a back press does not undo a switch.
        getChildFragmentManager().beginTransaction().replace(R.id.address_container, fragment).commit();
    }

    @Override
    public void showHideDropdown(boolean show) {
        // GONE rather than INVISIBLE, so the hidden choice also takes no space.
        rgAddressProof.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean backPressed() {
        // False when no proof is shown or the shown one doesn't handle back presses, which lets
        // the activity handle the press.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.address_container);
        return fragment instanceof IFragmentBackPressedListener && ((IFragmentBackPressedListener) fragment).backPressed();
    }

    /**
     * The address step is step two of the video KYC progress bar; the cast assumes the host is
     * VideoKYCActivity.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
    }
}
