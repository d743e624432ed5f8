/*
 * Hosts a flow of steps, one fragment each in fragment_container, under a step bar that the steps
 * set; each step adds the next on the back stack. A back press goes to the top step first (it may
 * step back within itself); the step that is on top after a back-stack change is told that it is
 * visible. VideoKYCActivity and CreateClientActivity are such flows.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.kofigyan.stateprogressbar.StateProgressBar;

public abstract class StepsActivity extends AppCompatActivity {

    private StateProgressBar stateProgressBar;

    /** The flow's first step. */
    protected abstract Fragment firstStep();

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
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstStep()).commit();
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
