/*
 * Hosts the steps of creating a transaction account, one fragment each in fragment_container,
 * starting with CreateClientInvestorDetailsFragment; each step adds the next on the back stack and
 * sets the four-step bar. The extras: "isKycFlow" (opened at the end of video KYC, so the last step
 * offers to invest) and "single_user_present" (the investor already has a single-holding account).
 * A back press goes to the top step first; the step on top after a back-stack change is told that
 * it is visible.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.fragment.CreateClientInvestorDetailsFragment;
import com.kofigyan.stateprogressbar.StateProgressBar;

public class CreateClientActivity extends AppCompatActivity {

    private StateProgressBar stateProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_kyc);
        stateProgressBar = findViewById(R.id.stateProgressBar);

        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof IFragmentVisibleListener) {
                ((IFragmentVisibleListener) fragment).onFragmentVisible();
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, CreateClientInvestorDetailsFragment.newInstance()).commit();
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
