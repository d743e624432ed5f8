/*
 * The steps of creating a transaction account (StepsActivity), starting with
 * CreateClientInvestorDetailsFragment; each sets the four-step bar. The extras: "isKycFlow"
 * (opened at the end of video KYC, so the last step offers to invest) and "single_user_present"
 * (the investor already has a single-holding account).
 */
package com.fenvora.finnsys.activity;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.fragment.CreateClientInvestorDetailsFragment;

public class CreateClientActivity extends StepsActivity {

    @Override
    protected Fragment firstStep() {
        return CreateClientInvestorDetailsFragment.newInstance();
    }
}
