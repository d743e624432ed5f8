package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;

import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.AadhaarKYCFragment;
import com.fenvora.finnsys.fragment.AddressKYCFragment;
import com.fenvora.finnsys.fragment.DLKYCFragment;
import com.fenvora.finnsys.fragment.KYCDetailsFragment;
import com.fenvora.finnsys.fragment.KYCHomeFragment;
import com.fenvora.finnsys.fragment.POIFragment;
import com.fenvora.finnsys.fragment.PassportKYCFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoKycTest extends AppTest {

    private VideoKYCActivity kyc;

    /** Logs in as Asha Mehta (1001); the login flow ends at PAN details, which starts the KYC. */
    private PanDetailsActivity openKyc() {
        PanDetailsActivity pan = Robolectric.buildActivity(PanDetailsActivity.class, login("9876543210")).setup().get();
        assertEquals("ABCPM1234K", ((TextView) pan.findViewById(R.id.tvPan)).getText().toString());
        click(pan, R.id.rlProceed);
        kyc = next(VideoKYCActivity.class);
        shadowOf(kyc.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return pan;
    }

    private POIFragment panStep() {
        openKyc();
        tap(top(), R.id.rlProceed);
        waitFor("the PAN step", () -> top() instanceof POIFragment);
        return (POIFragment) top();
    }

    /** The PAN step done with the details recognised, then the address step's proof chosen. */
    private <T extends Fragment> T proof(int choice, Class<T> type) throws IOException {
        POIFragment pan = panStep();
        photo(pan, R.id.llUpload, true);
        waitFor("the PAN's upload", () -> view(pan, R.id.rlUploadComplete).isShown());
        proceed(pan, "VERIFY & PROCEED");
        tap(pan, R.id.rlProceed);
        waitFor("the address step", () -> top() instanceof AddressKYCFragment);
        Fragment address = top();
        tap(address, choice);
        idle();
        return type.cast(address.getChildFragmentManager().findFragmentById(R.id.address_container));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        return kyc.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static void tap(Fragment fragment, int id) {
        view(fragment, id).performClick();
    }

    private static TextView field(Fragment fragment, int id) {
        View view = view(fragment, id);
        return view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (TextView) view;
    }

    private static String text(Fragment fragment, int id) {
        return field(fragment, id).getText().toString();
    }

    private String step() {
        return ((TextView) kyc.findViewById(R.id.stateProgressBar)).getText().toString();
    }

    private JsonObject form(String type) {
        return server.store.first("kyc_merchants", "invid", "1001").getAsJsonObject("forms").getAsJsonObject(type);
    }

    /** Picks a photo for an upload area: from the camera (written where the app asked) or the gallery. */
    private void photo(Fragment fragment, int uploadId, boolean camera) throws IOException {
        tap(fragment, uploadId);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
        Intent started = shadowOf(kyc).getNextStartedActivityForResult().intent;
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_CHOOSER, started.getAction());
        File file = camera ? new File(kyc.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg") : new File(kyc.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(kyc).receiveResult(started, Activity.RESULT_OK, camera ? new Intent() : new Intent().setData(Uri.fromFile(file)));
    }

    /** Taps Proceed and waits for the button to read the label (recognition done, or back at upload). */
    private static void proceed(Fragment fragment, String label) {
        tap(fragment, R.id.rlProceed);
        waitFor(label, () -> label.equals(text(fragment, R.id.tvProceed)));
    }

    /**
     * Empties the form's fields, then Proceed names the first empty one in the form's order, for
     * each message; each field is refilled after its turn.
     */
    private static void checkRequired(Fragment fragment, String[] messages, int... ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = text(fragment, ids[i]);
            field(fragment, ids[i]).setText("");
        }
        for (int i = 0; i < ids.length; i++) {
            if (i < messages.length) {
                tap(fragment, R.id.rlProceed);
                assertEquals(messages[i], dialogMessage());
            }
            field(fragment, ids[i]).setText(values[i]);
        }
    }

    private static String[] required(String... labels) {
        String[] messages = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            messages[i] = labels[i].endsWith(".") ? labels[i] : labels[i] + " is required.";
        }
        return messages;
    }

    private void setCountry(String code, String name) {
        JsonObject geo = server.store.data.getAsJsonObject("geo");
        geo.addProperty("country", code);
        geo.addProperty("countryName", name);
    }

    @Test
    public void panDetailsStartTheKycAndProceedChecksTheCountry() {
        setCountry("AE", "United Arab Emirates");
        PanDetailsActivity pan = openKyc();
        click(pan, R.id.rlHome);
        assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());

        Fragment home = top();
        assertTrue(home instanceof KYCHomeFragment);
        assertEquals("Hi Asha Mehta", ((TextView) view(home, R.id.tvInvestorName)).getText().toString());
        tap(home, R.id.rlProceed);
        waitFor("the country dialog", () -> dialogMessage().startsWith("You are executing KYC from United Arab Emirates however"));
        assertFalse(SessionUtil.hasKey(kyc, "authorization_token"));

        setCountry("IN", "India");
        tap(home, R.id.rlProceed);
        waitFor("the PAN step", () -> top() instanceof POIFragment);
        assertEquals(server.store.first("kyc_merchants", "invid", "1001").get("merchantId").getAsString(), SessionUtil.getValueForKey(kyc, "merchantId"));
        assertEquals("Step 1 of 4", step());
    }

    @Test
    public void panPhotoIsRecognisedCheckedAgainstTheProfileAndSaved() throws IOException {
        POIFragment pan = panStep();
        photo(pan, R.id.llUpload, false);
        waitFor("the upload", () -> view(pan, R.id.rlUploadComplete).isShown());
        proceed(pan, "VERIFY & PROCEED");
        assertEquals("Asha Mehta", text(pan, R.id.inputName));
        assertEquals("Suresh Mehta", text(pan, R.id.inputFathersName));
        assertEquals("12/03/1985", text(pan, R.id.inputDOB));
        checkRequired(pan, required("Name", "Father's Name", "PAN", "Date of Birth"), R.id.inputName, R.id.inputFathersName, R.id.inputPAN, R.id.inputDOB);

        field(pan, R.id.inputPAN).setText("ABCPM1234X");
        tap(pan, R.id.rlProceed);
        assertEquals("The PAN image uploaded does not match with the PAN number in your profile. Please upload PAN image for PAN number ABCPM1234K.", dialogMessage());
        field(pan, R.id.inputPAN).setText("abcpm1234k");
        tap(pan, R.id.rlProceed);
        waitFor("the address step", () -> top() instanceof AddressKYCFragment);
        assertEquals("abcpm1234k", form("identityProof").get("number").getAsString());
        assertEquals("Suresh Mehta", kyc.kycData.invFathersName);
        assertEquals("Step 2 of 4", step());
    }

    @Test
    public void panRecognitionAndSaveErrorsAreShown() throws IOException {
        JsonObject record = server.store.first("kyc_records", "invid", "1001");
        record.remove("fathername");
        POIFragment pan = panStep();
        photo(pan, R.id.llUpload, true);
        waitFor("the upload", () -> view(pan, R.id.rlUploadComplete).isShown());
        tap(pan, R.id.rlProceed);
        waitFor("the recognition error", () -> dialogMessage().startsWith("We are unable to process your PAN card."));
        assertEquals("PROCEED", text(pan, R.id.tvProceed));

        record.addProperty("fathername", "Suresh Mehta");
        proceed(pan, "VERIFY & PROCEED");
        SessionUtil.saveValueForKey(kyc, "authorization_token", "expired");
        tap(pan, R.id.rlProceed);
        waitFor("the save error", () -> "Invalid token".equals(dialogMessage()));
        assertTrue(top() instanceof POIFragment);
    }

    @Test
    public void aadhaarIsConfirmedSavedAndBackStepsThroughTheStates() throws IOException {
        AadhaarKYCFragment aadhaar = proof(R.id.rbAadhaar, AadhaarKYCFragment.class);
        photo(aadhaar, R.id.llUploadFront, true);
        waitFor("the front's upload", () -> view(aadhaar, R.id.rlUploadCompleteFront).isShown());
        assertTrue(view(aadhaar, R.id.llUploadBack).isShown());
        photo(aadhaar, R.id.llUploadBack, false);
        waitFor("both uploads", () -> view(aadhaar, R.id.rlProceed).isShown());
        assertFalse(view(top(), R.id.rgAddressProof).isShown());
        proceed(aadhaar, "VERIFY & PROCEED");
        assertEquals("1234", text(aadhaar, R.id.etAadhar1) + text(aadhaar, R.id.etAadhar2) + text(aadhaar, R.id.etAadhar3) + text(aadhaar, R.id.etAadhar4));
        assertEquals("MAHARASHTRA", text(aadhaar, R.id.inputState));
        checkRequired(aadhaar, required("Name", "Date of Birth", "Address", "City", "District", "State", "Pin Code", "Last four digits of Aadhaar are required."),
                R.id.inputName, R.id.inputDOB, R.id.inputAddress, R.id.inputCity, R.id.inputDistrict, R.id.inputState, R.id.inputPinCode,
                R.id.etAadhar1, R.id.etAadhar2, R.id.etAadhar3, R.id.etAadhar4);

        tap(aadhaar, R.id.rlProceed);
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage().endsWith("PIN CODE:\n400036"));
        verify.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(view(aadhaar, R.id.cvForm).isShown());
        tap(aadhaar, R.id.rlProceed);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("KYC details", () -> top() instanceof KYCDetailsFragment);
        assertEquals("000000001234", form("corrAddressProof").get("uid").getAsString());
        assertEquals("Maharashtra", form("addressProof").get("state").getAsString());
        assertEquals("1234", kyc.kycData.invLast4DigitsOfAadhaar);
        assertEquals("400036", kyc.kycData.invPincode);

        kyc.onBackPressed();
        idle();
        assertTrue(top() instanceof AddressKYCFragment);
        kyc.onBackPressed();
        assertEquals("PROCEED", text(aadhaar, R.id.tvProceed));
        kyc.onBackPressed();
        assertTrue(view(aadhaar, R.id.llUploadFront).isShown() && view(top(), R.id.rgAddressProof).isShown());
        kyc.onBackPressed();
        idle();
        assertTrue(top() instanceof POIFragment);
        assertEquals("Step 1 of 4", step());
    }

    @Test
    public void passportPagesAreRecognisedAndSaved() throws IOException {
        PassportKYCFragment passport = proof(R.id.rbPassport, PassportKYCFragment.class);
        photo(passport, R.id.llUploadFront, true);
        waitFor("the front's upload", () -> view(passport, R.id.rlUploadCompleteFront).isShown());
        photo(passport, R.id.llUploadBack, true);
        waitFor("both uploads", () -> view(passport, R.id.rlProceed).isShown());
        proceed(passport, "VERIFY & PROCEED");
        assertEquals("Z4821735", text(passport, R.id.inputNumber));
        assertEquals("14/06/2029", text(passport, R.id.inputExpiryDate));
        checkRequired(passport, required("Name", "Date of Birth", "Passport Issue Date", "Passport Expiry Date", "Passport Number", "Address", "City", "District", "State", "Pin Code"),
                R.id.inputName, R.id.inputDOB, R.id.inputIssueDate, R.id.inputExpiryDate, R.id.inputNumber, R.id.inputAddress, R.id.inputCity, R.id.inputDistrict, R.id.inputState, R.id.inputPinCode);
        tap(passport, R.id.rlProceed);
        waitFor("KYC details", () -> top() instanceof KYCDetailsFragment);
        assertEquals("Z4821735", form("addressProof").get("passportNumber").getAsString());
        assertEquals("14, Sea View Apartments, Nepean Sea Road", kyc.kycData.invAddress);
        assertEquals("", kyc.kycData.invLast4DigitsOfAadhaar);
    }

    /** The driving licence saved; KYC details come next. */
    private KYCDetailsFragment drivingLicence() throws IOException {
        DLKYCFragment licence = proof(R.id.rbDrivingLicence, DLKYCFragment.class);
        photo(licence, R.id.llUpload, false);
        waitFor("the upload", () -> view(licence, R.id.rlUploadComplete).isShown());
        proceed(licence, "VERIFY & PROCEED");
        assertEquals("MH01 20090012345", text(licence, R.id.inputNumber));
        checkRequired(licence, required("Name", "Date of Birth", "Driving License Issue Date", "Driving License Expiry Date", "Driving License Number", "Address", "City", "District", "State", "Pin Code"),
                R.id.inputName, R.id.inputDOB, R.id.inputIssueDate, R.id.inputExpiryDate, R.id.inputNumber, R.id.inputAddress, R.id.inputCity, R.id.inputDistrict, R.id.inputState, R.id.inputPinCode);
        tap(licence, R.id.rlProceed);
        waitFor("KYC details", () -> top() instanceof KYCDetailsFragment);
        assertEquals("drivingLicence", form("corrAddressProof").get("type").getAsString());
        assertEquals("Mumbai", kyc.kycData.invCity);
        return (KYCDetailsFragment) top();
    }

    /** Fills KYC details (Female, Pune, the third income slab) and proceeds. */
    private static void fill(KYCDetailsFragment details) {
        tap(details, R.id.rbFemale);
        field(details, R.id.inputPlaceOfBirth).setText("Pune");
        field(details, R.id.inputAnnualIncome).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        tap(details, R.id.rlProceed);
    }

    @Test
    public void drivingLicenceAndKycDetailsLeadToTheBankStepThenTheSignature() throws IOException {
        KYCDetailsFragment details = drivingLicence();
        // the bank and signature steps (issue 6) may not be in the build yet: a plain step stands in
        FragmentManager fragments = kyc.getSupportFragmentManager();
        fragments.setFragmentFactory(new FragmentFactory() {
            @Override
            public Fragment instantiate(ClassLoader classLoader, String className) {
                try {
                    return super.instantiate(classLoader, className);
                } catch (Fragment.InstantiationException e) {
                    return new Fragment();
                }
            }
        });
        tap(details, R.id.rlProceed);
        assertEquals("Gender is required.", dialogMessage());
        tap(details, R.id.rbMale);
        tap(details, R.id.rlProceed);
        assertEquals("Place of Birth is required.", dialogMessage());
        field(details, R.id.inputPlaceOfBirth).setText("Pune");
        tap(details, R.id.rlProceed);
        assertEquals("Annual Income is required.", dialogMessage());
        fill(details);
        assertEquals("com.fenvora.finnsys.fragment.CancelledChequeFragment", lastStep());
        assertEquals("F", kyc.kycData.invGender);
        assertEquals("Pune", kyc.kycData.invBirthPlace);
        assertEquals("33", kyc.kycData.invIncome);

        // after the bank step, KYC details come again (as the bank step adds them) and lead to the signature
        fragments.beginTransaction().add(R.id.fragment_container, KYCDetailsFragment.newInstance()).addToBackStack(KYCDetailsFragment.class.getName()).commit();
        idle();
        fill((KYCDetailsFragment) top());
        assertEquals("com.fenvora.finnsys.fragment.SignatureFragment", lastStep());
    }

    private String lastStep() {
        idle();
        FragmentManager fragments = kyc.getSupportFragmentManager();
        return fragments.getBackStackEntryAt(fragments.getBackStackEntryCount() - 1).getName();
    }
}
