/*
 * The KYC steps (StepsActivity), starting with KYCHomeFragment. The steps set the step bar and
 * share what the investor confirmed in kycData.
 */
package com.fenvora.finnsys.activity;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.fragment.KYCHomeFragment;

public class VideoKYCActivity extends StepsActivity {

    /** The pattern of the dates that the KYC steps show, parse and save. */
    public static String dateFormat = "dd/MM/yyyy";
    public static String userPhotoImageURL;

    public KycData kycData = new KycData();

    public static class KycData {
        public String invName, invDob, invPan, invFathersName, invAddress, invCity, invState, invPincode,
                invLast4DigitsOfAadhaar, invGender, invBirthPlace, invIncome;
    }

    @Override
    protected Fragment firstStep() {
        return KYCHomeFragment.newInstance();
    }
}
