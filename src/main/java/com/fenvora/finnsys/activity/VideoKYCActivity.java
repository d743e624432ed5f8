/*
 * Hosts the KYC steps, one fragment each in fragment_container, starting with KYCHomeFragment;
 * each step adds the next on the back stack. The steps set the step bar and share what the
 * investor confirmed in kycData. A back press goes to the top step first (it may step back within
 * itself); the step that is on top after a back-stack change is told that it is visible.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.fragment.KYCHomeFragment;
import com.kofigyan.stateprogressbar.StateProgressBar;

public class VideoKYCActivity extends AppCompatActivity {

    /** The pattern of the dates that the KYC steps show, parse and save. */
    public static String dateFormat = "dd/MM/yyyy";
    public static String userPhotoImageURL;

    public KycData kycData = new KycData();
    private StateProgressBar stateProgressBar;

    public static class KycData {
        public String invName, invDob, invPan, invFathersName, invAddress, invCity, invState, invPincode,
                invLast4DigitsOfAadhaar, invGender, invBirthPlace, invIncome;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_kyc);
        stateProgressBar = findViewById(R.id.stateProgressBar);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof IFragmentVisibleListener) {
                    ((IFragmentVisibleListener) fragment).onFragmentVisible();
                }
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, KYCHomeFragment.newInstance()).commit();
        }
    }

    public void setStateProgressBar(StateProgressBar.StateNumber stateNumber) {
        stateProgressBar.setCurrentStateNumber(stateNumber);
    }

    public void showHideState(boolean show) {
        stateProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(fragment instanceof IFragmentBackPressedListener) || !((IFragmentBackPressedListener) fragment).backPressed()) {
            super.onBackPressed();
        }
    }
}
