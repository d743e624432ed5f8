/*
 * Drives the video KYC flow in Robolectric against the server's store, from login and PAN details
 * through each step's fragment in the activity's container: PAN, then an address proof (Aadhaar,
 * passport or driving licence), KYC details, a cancelled cheque with a penny transfer, signature,
 * photo and video. Private helpers build on one another, each driving the app to a step and
 * returning its fragment, so a test begins with the helper for the step it checks. Photos are
 * supplied by answering the camera or chooser request with a file written where the app reads it.
 * Background runs, screen turns, lost connections and expired tokens are simulated through the
 * activity controller, the connectivity shadow and the session token.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.AadhaarKYCFragment;
import com.fenvora.finnsys.fragment.AddressKYCFragment;
import com.fenvora.finnsys.fragment.CancelledChequeFragment;
import com.fenvora.finnsys.fragment.DLKYCFragment;
import com.fenvora.finnsys.fragment.KYCDetailsFragment;
import com.fenvora.finnsys.fragment.KYCHomeFragment;
import com.fenvora.finnsys.fragment.POIFragment;
import com.fenvora.finnsys.fragment.PassportKYCFragment;
import com.fenvora.finnsys.fragment.SignatureFragment;
import com.fenvora.finnsys.fragment.UserPhotoKYCFragment;
import com.fenvora.finnsys.fragment.VideoKycFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;
public class VideoKycTest extends AppTest {

    /**
     * The KYC activity in use; it must be reassigned whenever the controller recreates the screen,
     * or later calls would reach the old instance.
     */
    private VideoKYCActivity kyc;
    /**
     * Controller of the KYC activity, kept so tests can pause, stop, restart, resume and recreate
     * it.
     */
    private ActivityController<VideoKYCActivity> screen;

    /** Logs in as Asha Mehta (1001); the login flow ends at PAN details, which starts the KYC. */
    private PanDetailsActivity openKyc() {
        // The login result is the intent the login flow ends with; it builds the PAN details
        // screen directly, and Asha Mehta's profile PAN ABCPM1234K must show there.
        PanDetailsActivity pan = Robolectric.buildActivity(PanDetailsActivity.class, login("9876543210")).setup().get();
        assertEquals("ABCPM1234K", ((TextView) pan.findViewById(R.id.tvPan)).getText().toString());
        click(pan, R.id.rlProceed);
        Intent intent = nextIntent();
        assertEquals(VideoKYCActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(VideoKYCActivity.class, intent).setup();
        kyc = screen.get();
        // Camera and storage permissions are granted once the activity exists; the upload steps
        // later open the camera or gallery and rely on them.
        shadowOf(kyc.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return pan;
    }

    /**
     * Opens the KYC, proceeds from its first fragment (the KYC home) and returns the PAN step once
     * it is on top.
     */
    private POIFragment panStep() {
        openKyc();
        tap(top(), R.id.rlProceed);
        waitFor("the PAN step", () -> top() instanceof POIFragment);
        return (POIFragment) top();
    }

    /** The PAN step done with the details recognised, then the address step's proof chosen. */
    private <T extends Fragment> T proof(int choice, Class<T> type) throws IOException {
        POIFragment pan = panStep();
        // The PAN picture is taken by camera here; the PAN test below covers the gallery path.
        photo(pan, R.id.llUpload, true);
        waitFor("the PAN's upload", () -> view(pan, R.id.rlUploadComplete).isShown());
        proceed(pan, "VERIFY & PROCEED");
        tap(pan, R.id.rlProceed);
        waitFor("the address step", () -> top() instanceof AddressKYCFragment);
        Fragment address = top();
        // choice is a radio button id such as R.id.rbAadhaar; the chosen proof's fragment is added
        // to the address fragment's own child container.
        tap(address, choice);
        // The child transaction is still pending after the tap, so the looper is idled before the
        // lookup; without this the lookup can return null and the cast returns null with it.
        idle();
        return type.cast(address.getChildFragmentManager().findFragmentById(R.id.address_container));
    }

    /**
     * Runs every task already due on the main looper, such as pending fragment transactions and
     * posted answers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Read anew on each call, since every step changes which fragment the container holds.
     */
    private Fragment top() {
        return kyc.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The fragment must have a view: before it is created or after it is destroyed getView returns
     * null and this throws NullPointerException.
     */
    private static View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * The click listener runs at once; work it hands off finishes later, which is why callers
     * follow taps with waitFor.
     */
    private static void tap(Fragment fragment, int id) {
        view(fragment, id).performClick();
    }

    /**
     * Material text fields are TextInputLayout wrappers, so their inner EditText is used; any
     * other id must be a TextView or the cast fails.
     */
    private static TextView field(Fragment fragment, int id) {
        View view = view(fragment, id);
        return view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (TextView) view;
    }

    private static String text(Fragment fragment, int id) {
        return field(fragment, id).getText().toString();
    }

    /**
     * The progress bar's view is read as a TextView whose text looks like "Step 1 of 4".
     */
    private String step() {
        return ((TextView) kyc.findViewById(R.id.stateProgressBar)).getText().toString();
    }

    /**
     * The saved form of the given type inside the first kyc_merchants record with invid 1001, the
     * investor these tests log in as.
     */
    private JsonObject form(String type) {
        return server.store.first("kyc_merchants", "invid", "1001").getAsJsonObject("forms").getAsJsonObject(type);
    }

    /** Picks a photo for an upload area: from the camera (written where the app asked) or the gallery. */
    private Intent photo(Fragment fragment, int uploadId, boolean camera) throws IOException {
        tap(fragment, uploadId);
        // Item 0 of the source dialog is the camera and item 1 the gallery; the started intent's
        // action confirms which one was chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
        Intent started = shadowOf(kyc).getNextStartedActivityForResult().intent;
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_CHOOSER, started.getAction());
        // The camera path writes app_image.jpg in the external pictures directory, where the app
        // reads the capture back; the gallery path writes into the cache and hands its URI over
        // instead.
        File file = camera ? new File(kyc.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg") : new File(kyc.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 1200 by 800 bitmap, compressed to JPEG at quality 90, is the picture handed
            // back.
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera's result carries no data, since the file location was set by the request; the
        // gallery's result carries the file URI.
        shadowOf(kyc).receiveResult(started, Activity.RESULT_OK, camera ? new Intent() : new Intent().setData(Uri.fromFile(file)));
        // The started intent is returned so a caller can inspect its extras, as the photo test
        // does for the front camera.
        return started;
    }

    /** Taps Proceed and waits for the button to read the label (recognition done, or back at upload). */
    private static void proceed(Fragment fragment, String label) {
        tap(fragment, R.id.rlProceed);
        // The label is re-read on each poll, so the wait ends as soon as recognition or an error
        // sets it.
        waitFor(label, () -> label.equals(text(fragment, R.id.tvProceed)));
    }

    /**
     * Empties the form's fields, then Proceed names the first empty one in the form's order, for
     * each message; each field is refilled after its turn.
     */
    private static void checkRequired(Fragment fragment, String[] messages, int... ids) {
        // The values are saved before clearing so that every field ends as it began and the caller
        // can proceed afterwards.
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = text(fragment, ids[i]);
            field(fragment, ids[i]).setText("");
        }
        // With fields A, B, C and messages for A and B: all three are cleared; a tap shows A's
        // message and A is refilled; a tap shows B's and B is refilled; C has no message and is
        // just refilled. Each tap sees only fields i and later empty, so message i names field i.
        for (int i = 0; i < ids.length; i++) {
            if (i < messages.length) {
                tap(fragment, R.id.rlProceed);
                assertEquals(messages[i], dialogMessage());
            }
            field(fragment, ids[i]).setText(values[i]);
        }
    }

    private static String[] required(String... labels) {
        // "Name" becomes "Name is required."; a label already ending in a full stop is kept whole
        // as the message.
        String[] messages = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            messages[i] = labels[i].endsWith(".") ? labels[i] : labels[i] + " is required.";
        }
        return messages;
    }

    /**
     * Sets the store's geo record, which decides the country the KYC home check reports, as the
     * country dialog in the test below shows.
     */
    private void setCountry(String code, String name) {
        JsonObject geo = server.store.data.getAsJsonObject("geo");
        geo.addProperty("country", code);
        geo.addProperty("countryName", name);
    }

    @Test
    public void panDetailsStartTheKycAndProceedChecksTheCountry() {
        // A country other than India makes proceeding from KYC home show a dialog naming that
        // country.
        setCountry("AE", "United Arab Emirates");
        PanDetailsActivity pan = openKyc();
        // Home on the PAN details screen starts HomeActivity, while the KYC activity opened before
        // stays in use through kyc.
        click(pan, R.id.rlHome);
        assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());

        Fragment home = top();
        assertTrue(home instanceof KYCHomeFragment);
        assertEquals("Hi Asha Mehta", ((TextView) view(home, R.id.tvInvestorName)).getText().toString());
        tap(home, R.id.rlProceed);
        waitFor("the country dialog", () -> dialogMessage().startsWith("You are executing KYC from United Arab Emirates however"));
        // No authorization token is saved, so the refused country stopped the flow before any
        // login.
        assertFalse(SessionUtil.hasKey(kyc, "authorization_token"));

        setCountry("IN", "India");
        // Back in India, the same KYC home fragment proceeds to the PAN step.
        tap(home, R.id.rlProceed);
        waitFor("the PAN step", () -> top() instanceof POIFragment);
        // The session's merchantId equals the store's merchant record for investor 1001, showing
        // the KYC logins ran.
        assertEquals(server.store.first("kyc_merchants", "invid", "1001").get("merchantId").getAsString(), SessionUtil.getValueForKey(kyc, "merchantId"));
        assertEquals("Step 1 of 4", step());
    }

    /** The app in the background (the KYC stopped, its state saved) until the condition holds. */
    private void inBackground(String what, BooleanSupplier condition) {
        // The state is saved after stop, as when an app goes to the background; the condition is
        // awaited while the activity is stopped, so the answer must be handled without a resumed
        // screen.
        screen.pause().stop().saveInstanceState(new Bundle());
        waitFor(what, condition);
        // Restart and resume bring back the same instance; nothing is recreated here.
        screen.restart().resume();
    }

    @Test
    public void kycHomeOutlivesATurnOfTheScreenAndTheBackgroundWhileItLogsIn() {
        openKyc();
        tap(top(), R.id.rlProceed);
        // The dialog shown during the location lookup, kept because recreate replaces the
        // activity.
        Dialog lookup = ShadowDialog.getLatestDialog();
        // The screen turns while the lookup is in flight; kyc is reassigned, and the old dialog
        // must still be dismissed by the answer.
        kyc = screen.recreate().get();
        waitFor("the location's answer", () -> !lookup.isShowing());
        tap(top(), R.id.rlProceed);
        // The logins run while the recreated activity is stopped; the merchantId in the session
        // shows they finished.
        inBackground("the logins", () -> SessionUtil.hasKey(kyc, "merchantId"));
        waitFor("the PAN step", () -> top() instanceof POIFragment);
    }

    @Test
    public void panPhotoIsRecognisedCheckedAgainstTheProfileAndSaved() throws IOException {
        POIFragment pan = panStep();
        // The gallery path for the PAN picture.
        photo(pan, R.id.llUpload, false);
        waitFor("the upload", () -> view(pan, R.id.rlUploadComplete).isShown());
        proceed(pan, "VERIFY & PROCEED");
        // Name, father's name and date of birth come from recognition of the uploaded picture.
        assertEquals("Asha Mehta", text(pan, R.id.inputName));
        assertEquals("Suresh Mehta", text(pan, R.id.inputFathersName));
        assertEquals("12/03/1985", text(pan, R.id.inputDOB));
        checkRequired(pan, required("Name", "Father's Name", "PAN", "Date of Birth"), R.id.inputName, R.id.inputFathersName, R.id.inputPAN, R.id.inputDOB);

        // A PAN that differs from the profile's ABCPM1234K in its last letter is refused, with a
        // message naming the profile's number.
        field(pan, R.id.inputPAN).setText("ABCPM1234X");
        tap(pan, R.id.rlProceed);
        assertEquals("The PAN image uploaded does not match with the PAN number in your profile. Please upload PAN image for PAN number ABCPM1234K.", dialogMessage());
        // The lower-case form of the profile's PAN is accepted and stored exactly as typed, so the
        // match ignores case.
        field(pan, R.id.inputPAN).setText("abcpm1234k");
        tap(pan, R.id.rlProceed);
        waitFor("the address step", () -> top() instanceof AddressKYCFragment);
        assertEquals("abcpm1234k", form("identityProof").get("number").getAsString());
        // The father's name read from the picture also lands in kycData once the save succeeds.
        assertEquals("Suresh Mehta", kyc.kycData.invFathersName);
        assertEquals("Step 2 of 4", step());
    }

    @Test
    public void panRecognitionAndSaveErrorsAreShown() throws IOException {
        JsonObject record = server.store.first("kyc_records", "invid", "1001");
        // Without fathername in the investor's KYC record, recognition fails; it is restored below
        // so a second attempt succeeds.
        record.remove("fathername");
        POIFragment pan = panStep();
        photo(pan, R.id.llUpload, true);
        waitFor("the upload", () -> view(pan, R.id.rlUploadComplete).isShown());
        tap(pan, R.id.rlProceed);
        waitFor("the recognition error", () -> dialogMessage().startsWith("We are unable to process your PAN card."));
        // After the recognition error the button reads PROCEED again, so the next tap retries
        // recognition.
        assertEquals("PROCEED", text(pan, R.id.tvProceed));

        record.addProperty("fathername", "Suresh Mehta");
        proceed(pan, "VERIFY & PROCEED");
        // An expired token makes the save fail with "Invalid token", and the PAN step stays on
        // top.
        SessionUtil.saveValueForKey(kyc, "authorization_token", "expired");
        tap(pan, R.id.rlProceed);
        waitFor("the save error", () -> "Invalid token".equals(dialogMessage()));
        assertTrue(top() instanceof POIFragment);
    }

    /**
     * Picks a photo for an upload area while the device is offline, then one that the upload
     * refuses (an expired token): each time the area is offered again, with the error's toast.
     */
    private void uploadFails(Fragment fragment, int uploadId) throws IOException {
        ConnectivityManager network = kyc.getSystemService(ConnectivityManager.class);
        // The active network is kept so it can be restored; a null active network makes the app
        // see no connection.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        photo(fragment, uploadId, false);
        // The connection error toast is already the latest right after the pick, without waiting.
        assertEquals(kyc.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(view(fragment, uploadId).isShown());
        shadowOf(network).setActiveNetworkInfo(connected);
        String token = SessionUtil.getValueForKey(kyc, "authorization_token");
        // The real token is kept and an expired one set, so the upload is refused; the real token
        // is put back at the end so later steps can still save.
        SessionUtil.saveValueForKey(kyc, "authorization_token", "expired");
        photo(fragment, uploadId, false);
        // The generic error toast comes after the upload's answer, so it is awaited.
        waitForToast(kyc.getString(R.string.generic_error));
        assertTrue(view(fragment, uploadId).isShown());
        SessionUtil.saveValueForKey(kyc, "authorization_token", token);
    }

    @Test
    public void panUploadIsOfferedAgainAfterItFailsAndTheSaveEndsInTheBackground() throws IOException {
        POIFragment pan = panStep();
        // Both failed attempts leave the upload area offered, so the next pick can succeed.
        uploadFails(pan, R.id.llUpload);
        photo(pan, R.id.llUpload, true);
        waitFor("the upload", () -> view(pan, R.id.rlUploadComplete).isShown());
        proceed(pan, "VERIFY & PROCEED");
        tap(pan, R.id.rlProceed);
        // The save is tapped, then the activity goes to the background; invPan in kycData shows
        // the answer arrived while stopped.
        inBackground("the save", () -> kyc.kycData.invPan != null);
        waitFor("the address step", () -> top() instanceof AddressKYCFragment);
    }

    @Test
    public void aadhaarIsConfirmedSavedAndBackStepsThroughTheStates() throws IOException {
        AadhaarKYCFragment aadhaar = proof(R.id.rbAadhaar, AadhaarKYCFragment.class);
        photo(aadhaar, R.id.llUploadFront, true);
        waitFor("the front's upload", () -> view(aadhaar, R.id.rlUploadCompleteFront).isShown());
        // The back's upload area is shown only once the front is up.
        assertTrue(view(aadhaar, R.id.llUploadBack).isShown());
        photo(aadhaar, R.id.llUploadBack, false);
        waitFor("both uploads", () -> view(aadhaar, R.id.rlProceed).isShown());
        // Once both sides are up, the address fragment's proof choice is hidden.
        assertFalse(view(top(), R.id.rgAddressProof).isShown());
        proceed(aadhaar, "VERIFY & PROCEED");
        // The four digit boxes joined read 1234, the last four Aadhaar digits recognised.
        assertEquals("1234", text(aadhaar, R.id.etAadhar1) + text(aadhaar, R.id.etAadhar2) + text(aadhaar, R.id.etAadhar3) + text(aadhaar, R.id.etAadhar4));
        assertEquals("MAHARASHTRA", text(aadhaar, R.id.inputState));
        // The last label already ends in a full stop, so required keeps it whole. Eight messages
        // cover eleven fields: with the first digit box empty that message already shows, so the
        // three later boxes are only cleared and refilled.
        checkRequired(aadhaar, required("Name", "Date of Birth", "Address", "City", "District", "State", "Pin Code", "Last four digits of Aadhaar are required."),
                R.id.inputName, R.id.inputDOB, R.id.inputAddress, R.id.inputCity, R.id.inputDistrict, R.id.inputState, R.id.inputPinCode,
                R.id.etAadhar1, R.id.etAadhar2, R.id.etAadhar3, R.id.etAadhar4);

        tap(aadhaar, R.id.rlProceed);
        // Proceed first shows a confirmation dialog listing the read details, ending with the pin
        // code.
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage().endsWith("PIN CODE:\n400036"));
        // The negative button returns to the editable form without saving.
        verify.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(view(aadhaar, R.id.cvForm).isShown());
        tap(aadhaar, R.id.rlProceed);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("KYC details", () -> top() instanceof KYCDetailsFragment);
        // The uid is saved as the last four digits padded with zeros to twelve (000000001234), and
        // the state as Maharashtra, though the form shows MAHARASHTRA.
        assertEquals("000000001234", form("corrAddressProof").get("uid").getAsString());
        assertEquals("Maharashtra", form("addressProof").get("state").getAsString());
        assertEquals("1234", kyc.kycData.invLast4DigitsOfAadhaar);
        assertEquals("400036", kyc.kycData.invPincode);

        // Back walks the states in reverse: KYC details to the address step, the Aadhaar form from
        // confirmed to PROCEED, then to the upload areas with the proof choice shown again, and
        // finally to the PAN step with the step label back at 1 of 4.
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

    /** Front and back pictured and uploaded, then read into the form. */
    private void bothSides(Fragment proof, boolean backByCamera) throws IOException {
        photo(proof, R.id.llUploadFront, true);
        waitFor("the front's upload", () -> view(proof, R.id.rlUploadCompleteFront).isShown());
        photo(proof, R.id.llUploadBack, backByCamera);
        // Proceed appears only once both uploads have finished.
        waitFor("both uploads", () -> view(proof, R.id.rlProceed).isShown());
        proceed(proof, "VERIFY & PROCEED");
    }

    @Test
    public void aadhaarUploadIsOfferedAgainAfterItFailsAndNeedsAllFourDigits() throws IOException {
        AadhaarKYCFragment aadhaar = proof(R.id.rbAadhaar, AadhaarKYCFragment.class);
        uploadFails(aadhaar, R.id.llUploadFront);
        bothSides(aadhaar, false);
        // Emptying just the third digit box still gives the digits message, so all four boxes are
        // required.
        field(aadhaar, R.id.etAadhar3).setText("");
        tap(aadhaar, R.id.rlProceed);
        assertEquals("Last four digits of Aadhaar are required.", dialogMessage());
        field(aadhaar, R.id.etAadhar3).setText("3");
        tap(aadhaar, R.id.rlProceed);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed saves run while the activity is in the background; invCity in kycData
        // shows they finished.
        inBackground("the saves", () -> kyc.kycData.invCity != null);
        waitFor("KYC details", () -> top() instanceof KYCDetailsFragment);
    }

    @Test
    public void passportPagesAreRecognisedAndSaved() throws IOException {
        PassportKYCFragment passport = proof(R.id.rbPassport, PassportKYCFragment.class);
        // The passport's back page is taken by camera, unlike the Aadhaar back.
        bothSides(passport, true);
        assertEquals("Z4821735", text(passport, R.id.inputNumber));
        assertEquals("14/06/2029", text(passport, R.id.inputExpiryDate));
        checkRequired(passport, required("Name", "Date of Birth", "Passport Issue Date", "Passport Expiry Date", "Passport Number", "Address", "City", "District", "State", "Pin Code"),
                R.id.inputName, R.id.inputDOB, R.id.inputIssueDate, R.id.inputExpiryDate, R.id.inputNumber, R.id.inputAddress, R.id.inputCity, R.id.inputDistrict, R.id.inputState, R.id.inputPinCode);
        tap(passport, R.id.rlProceed);
        waitFor("KYC details", () -> top() instanceof KYCDetailsFragment);
        assertEquals("Z4821735", form("addressProof").get("passportNumber").getAsString());
        assertEquals("14, Sea View Apartments, Nepean Sea Road", kyc.kycData.invAddress);
        // With a passport, the Aadhaar digits are saved as an empty string.
        assertEquals("", kyc.kycData.invLast4DigitsOfAadhaar);
    }

    /** Runs the main looper one task at a time until the condition holds: no later task has run. */
    private static void stepUntil(String what, BooleanSupplier condition) {
        // The 10 second limit is checked only while the looper is idle, so a steady stream of
        // tasks keeps it running past that time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            } else {
                try {
                    // The sleep lets background threads post their answers to the looper.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    @Test
    public void passportUploadIsOfferedAgainAfterItFailsAndItsSaveOutlivesTheScreen() throws IOException {
        PassportKYCFragment passport = proof(R.id.rbPassport, PassportKYCFragment.class);
        uploadFails(passport, R.id.llUploadFront);
        bothSides(passport, true);
        tap(passport, R.id.rlProceed);
        Dialog firstSave = ShadowDialog.getLatestDialog();
        // Stepping one task at a time stops as soon as a new progress dialog replaces the first,
        // which means the second save has begun but its answer has not been handled.
        stepUntil("the second save", () -> ShadowDialog.getLatestDialog() != firstSave);
        Dialog secondSave = ShadowDialog.getLatestDialog();
        // The screen turns while the second save is in flight; its dialog must still close and its
        // form reach the store.
        kyc = screen.recreate().get();
        waitFor("the second save's answer", () -> !secondSave.isShowing());
        assertEquals("Z4821735", form("corrAddressProof").get("passportNumber").getAsString());
    }

    /** The driving licence saved; KYC details come next. */
    private KYCDetailsFragment drivingLicence() throws IOException {
        DLKYCFragment licence = proof(R.id.rbDrivingLicence, DLKYCFragment.class);
        photo(licence, R.id.llUpload, false);
        waitFor("the upload", () -> view(licence, R.id.rlUploadComplete).isShown());
        proceed(licence, "VERIFY & PROCEED");
        // The licence number is read from the single uploaded picture.
        assertEquals("MH01 20090012345", text(licence, R.id.inputNumber));
        checkRequired(licence, required("Name", "Date of Birth", "Driving License Issue Date", "Driving License Expiry Date", "Driving License Number", "Address", "City", "District", "State", "Pin Code"),
                R.id.inputName, R.id.inputDOB, R.id.inputIssueDate, R.id.inputExpiryDate, R.id.inputNumber, R.id.inputAddress, R.id.inputCity, R.id.inputDistrict, R.id.inputState, R.id.inputPinCode);
        tap(licence, R.id.rlProceed);
        waitFor("KYC details", () -> top() instanceof KYCDetailsFragment);
        // The driving licence is saved as the corrAddressProof form with type drivingLicence.
        assertEquals("drivingLicence", form("corrAddressProof").get("type").getAsString());
        assertEquals("Mumbai", kyc.kycData.invCity);
        return (KYCDetailsFragment) top();
    }

    /** Fills KYC details (Female, Pune, the third income slab) and proceeds. */
    private static void fill(KYCDetailsFragment details) {
        tap(details, R.id.rbFemale);
        field(details, R.id.inputPlaceOfBirth).setText("Pune");
        // The income field opens a list dialog instead of taking typed text; position 2 picks the
        // third entry, which is saved as "33" in the test below.
        field(details, R.id.inputAnnualIncome).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        tap(details, R.id.rlProceed);
    }

    @Test
    public void drivingLicenceAndKycDetailsLeadToTheBankStepThenTheSignature() throws IOException {
        KYCDetailsFragment details = drivingLicence();
        // The manager is kept to add a second KYC details fragment by hand later.
        FragmentManager fragments = kyc.getSupportFragmentManager();
        // Proceed names one missing item at a time: gender, then place of birth, then annual
        // income, each fixed before the next tap.
        tap(details, R.id.rlProceed);
        assertEquals("Gender is required.", dialogMessage());
        tap(details, R.id.rbMale);
        tap(details, R.id.rlProceed);
        assertEquals("Place of Birth is required.", dialogMessage());
        field(details, R.id.inputPlaceOfBirth).setText("Pune");
        tap(details, R.id.rlProceed);
        assertEquals("Annual Income is required.", dialogMessage());
        // fill switches the gender to Female, so kycData holds F rather than the M tapped above.
        fill(details);
        // The last back stack entry is the name the next step was added under, its fragment class
        // name.
        assertEquals("com.fenvora.finnsys.fragment.CancelledChequeFragment", lastStep());
        assertEquals("F", kyc.kycData.invGender);
        assertEquals("Pune", kyc.kycData.invBirthPlace);
        assertEquals("33", kyc.kycData.invIncome);

        // after the bank step, KYC details come again (as the bank step adds them) and lead to the signature
        fragments.beginTransaction().add(R.id.fragment_container, KYCDetailsFragment.newInstance()).addToBackStack(KYCDetailsFragment.class.getName()).commit();
        // The commit is pending until idled; afterwards the new KYC details fragment is on top.
        idle();
        fill((KYCDetailsFragment) top());
        // This second pass through KYC details leads to the signature step instead of the bank
        // step.
        assertEquals("com.fenvora.finnsys.fragment.SignatureFragment", lastStep());
    }

    @Test
    public void drivingLicenceUploadIsOfferedAgainAfterItFailsAndItsSavesEndInTheBackground() throws IOException {
        DLKYCFragment licence = proof(R.id.rbDrivingLicence, DLKYCFragment.class);
        uploadFails(licence, R.id.llUpload);
        photo(licence, R.id.llUpload, false);
        waitFor("the upload", () -> view(licence, R.id.rlUploadComplete).isShown());
        proceed(licence, "VERIFY & PROCEED");
        tap(licence, R.id.rlProceed);
        inBackground("the saves", () -> kyc.kycData.invCity != null);
        waitFor("KYC details", () -> top() instanceof KYCDetailsFragment);
    }

    /**
     * Idles first so pending transactions reach the back stack; with an empty back stack the index
     * is -1 and getBackStackEntryAt throws.
     */
    private String lastStep() {
        idle();
        FragmentManager fragments = kyc.getSupportFragmentManager();
        return fragments.getBackStackEntryAt(fragments.getBackStackEntryCount() - 1).getName();
    }

    /** Through the PAN, driving licence and KYC details steps to the bank step. */
    private CancelledChequeFragment bankStep() throws IOException {
        fill(drivingLicence());
        waitFor("the bank step", () -> top() instanceof CancelledChequeFragment);
        CancelledChequeFragment bank = (CancelledChequeFragment) top();
        // The cheque is taken by camera; recognition waits for the caller's proceed.
        photo(bank, R.id.llUpload, true);
        waitFor("the cheque's upload", () -> view(bank, R.id.rlUploadComplete).isShown());
        return bank;
    }

    /** The cheque read, saved and the penny transfer made; the amount deposited. */
    private String pennyTransfer(CancelledChequeFragment bank) {
        proceed(bank, "VERIFY & PROCEED");
        tap(bank, R.id.rlProceed);
        waitFor("the penny transfer", () -> view(bank, R.id.rlForm2).isShown());
        // The kyc_transfers record for the account the form shows holds the deposited amount,
        // which the user must type back.
        return server.store.first("kyc_transfers", "account", text(bank, R.id.inputAccountNumber)).get("amount").getAsString();
    }

    /** The bank step done, KYC details again, then the signature step. */
    private SignatureFragment signatureStep() throws IOException {
        CancelledChequeFragment bank = bankStep();
        field(bank, R.id.inputAmount).setText(pennyTransfer(bank));
        tap(bank, R.id.rlProceed);
        waitFor("KYC details again", () -> top() instanceof KYCDetailsFragment);
        fill((KYCDetailsFragment) top());
        waitFor("the signature step", () -> top() instanceof SignatureFragment);
        return (SignatureFragment) top();
    }

    /**
     * Signature from the gallery, then on to the photo step.
     */
    private UserPhotoKYCFragment photoStep() throws IOException {
        SignatureFragment signature = signatureStep();
        photo(signature, R.id.llUpload, false);
        waitFor("the signature's upload", () -> view(signature, R.id.rlProceed).isShown());
        tap(signature, R.id.rlProceed);
        waitFor("the photo step", () -> top() instanceof UserPhotoKYCFragment);
        return (UserPhotoKYCFragment) top();
    }

    private VideoKycFragment videoStep() throws IOException {
        UserPhotoKYCFragment photo = photoStep();
        photo(photo, R.id.llUpload, true);
        waitFor("the photo's upload", () -> view(photo, R.id.rlProceed).isShown());
        tap(photo, R.id.rlProceed);
        waitFor("the video step", () -> top() instanceof VideoKycFragment);
        // A recorder activity with an ACTION_VIDEO_CAPTURE filter is registered so that the app's
        // video capture intent resolves; the DEFAULT category lets it match queries limited to
        // default activities.
        ComponentName recorder = new ComponentName("com.android.camera", "com.android.camera.VideoCamera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(kyc.getPackageManager()).addActivityIfNotPresent(recorder);
        shadowOf(kyc.getPackageManager()).addIntentFilterForActivity(recorder, capture);
        return (VideoKycFragment) top();
    }

    /**
     * Reads a URL's whole body, used to check files the app uploaded to the server.
     */
    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void chequeFillsTheAccountAndThePennyTransferVerifiesIt() throws IOException {
        CancelledChequeFragment bank = bankStep();
        assertEquals("Step 3 of 4", step());
        String amount = pennyTransfer(bank);
        // Account number and IFSC come from recognition of the cheque; the IFSC is also saved in
        // the bankAccount form.
        assertEquals("50100012345678", text(bank, R.id.inputAccountNumber));
        assertEquals("NWBK0004521", text(bank, R.id.inputIfscCode));
        assertEquals("NWBK0004521", form("bankAccount").get("ifsc").getAsString());
        field(bank, R.id.inputAmount).setText(amount);
        tap(bank, R.id.rlProceed);
        waitFor("KYC details again", () -> top() instanceof KYCDetailsFragment);
        // The transfer with the typed amount is marked verified in the store.
        assertTrue(server.store.first("kyc_transfers", "amount", amount).get("verified").getAsBoolean());
        // Back at KYC details after the bank step, the step label drops to 2 of 4.
        assertEquals("Step 2 of 4", step());
    }

    @Test
    public void bankStepRefusesAnUnreadChequeEmptyFieldsAndAWrongAmount() throws IOException {
        JsonObject record = server.store.first("kyc_records", "invid", "1001");
        // Without the record's bank entry, cheque recognition fails; the removed element is kept
        // and put back.
        JsonElement account = record.remove("bank");
        CancelledChequeFragment bank = bankStep();
        tap(bank, R.id.rlProceed);
        waitFor("the cheque error", () -> dialogMessage().startsWith("We are unable to process your Cancelled Cheque."));
        assertEquals("PROCEED", text(bank, R.id.tvProceed));

        record.add("bank", account);
        proceed(bank, "VERIFY & PROCEED");
        String[] messages = {"Account Number is required.", "IFSC Code is required."};
        int[] ids = {R.id.inputAccountNumber, R.id.inputIfscCode};
        // The bank step reports missing fields as toasts, unlike the dialogs of the other steps.
        for (int i = 0; i < ids.length; i++) {
            String value = text(bank, ids[i]);
            field(bank, ids[i]).setText("");
            tap(bank, R.id.rlProceed);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            field(bank, ids[i]).setText(value);
        }
        String amount = pennyTransfer(bank);
        tap(bank, R.id.rlProceed);
        assertEquals("Amount is required.", ShadowToast.getTextOfLatestToast());
        // The typed amount always differs from the deposit: 1.51 if the deposit was 1.50,
        // otherwise 1.50.
        field(bank, R.id.inputAmount).setText(amount.equals("1.50") ? "1.51" : "1.50");
        tap(bank, R.id.rlProceed);
        waitFor("the amount error", () -> "We are unable to verify your Bank Account. Please try again.".equals(dialogMessage()));
        assertTrue(top() instanceof CancelledChequeFragment);

        // The first back returns from the transfer form to the read cheque; the second goes to the
        // upload area.
        kyc.onBackPressed();
        assertEquals("PROCEED", text(bank, R.id.tvProceed));
        kyc.onBackPressed();
        assertTrue(view(bank, R.id.llUpload).isShown());
    }

    @Test
    public void chequeUploadCanBeRetriedAndANewTransferWithoutAReferenceIsRefused() throws IOException {
        fill(drivingLicence());
        waitFor("the bank step", () -> top() instanceof CancelledChequeFragment);
        CancelledChequeFragment bank = (CancelledChequeFragment) top();
        uploadFails(bank, R.id.llUpload);
        photo(bank, R.id.llUpload, true);
        waitFor("the cheque's upload", () -> view(bank, R.id.rlUploadComplete).isShown());
        pennyTransfer(bank);

        // back to the cheque, read again, and a mistyped IFSC: the bank makes no transfer
        kyc.onBackPressed();
        // Back from the transfer form, the cheque is read again.
        proceed(bank, "VERIFY & PROCEED");
        // The IFSC is cut to ten characters.
        field(bank, R.id.inputIfscCode).setText("NWBK000452");
        tap(bank, R.id.rlProceed);
        // Either outcome ends the wait, so a transfer made in error fails the assertion below
        // instead of timing out.
        waitFor("the transfer's answer", () -> view(bank, R.id.rlForm2).isShown() || !dialogMessage().isEmpty());
        assertEquals("We are unable to initiate Penny Transfer. Please try again.", dialogMessage());
        assertTrue(view(bank, R.id.rlForm).isShown());
    }

    @Test
    public void signatureIsUploadedKeptForTheAccountAndSaved() throws IOException {
        SignatureFragment signature = signatureStep();
        assertEquals("Step 3 of 4", step());
        photo(signature, R.id.llUpload, false);
        waitFor("the upload", () -> view(signature, R.id.rlProceed).isShown());
        tap(signature, R.id.rlProceed);
        waitFor("the photo step", () -> top() instanceof UserPhotoKYCFragment);
        JsonObject saved = form("signature");
        assertEquals("true", saved.get("consent").getAsString());
        // The file at signatureImageUrl must equal, byte for byte, the image kept in the session
        // as Base64 under signature_image.
        assertArrayEquals(fetch(saved.get("signatureImageUrl").getAsString()), Base64.decode(SessionUtil.getValueForKey(kyc, "signature_image"), Base64.DEFAULT));
    }

    @Test
    public void photoIsTakenWithTheFrontCameraAndSaved() throws IOException {
        UserPhotoKYCFragment photo = photoStep();
        Intent camera = photo(photo, R.id.llUpload, true);
        // The camera intent asks for the front camera through the CAMERA_FACING extra; the -1
        // default fails the check if the extra is absent.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
        waitFor("the upload", () -> view(photo, R.id.rlProceed).isShown());
        tap(photo, R.id.rlProceed);
        waitFor("the video step", () -> top() instanceof VideoKycFragment);
        // photoUrl in the store equals the activity's static userPhotoImageURL, and that URL
        // serves a non-empty file.
        assertEquals(VideoKYCActivity.userPhotoImageURL, form("userPhoto").get("photoUrl").getAsString());
        assertTrue(fetch(VideoKYCActivity.userPhotoImageURL).length > 0);
        assertEquals("Step 4 of 4", step());
        assertEquals("START", text(top(), R.id.tvProceed));
    }

    @Test
    public void signatureAndPhotoUploadsCanBeRetried() throws IOException {
        SignatureFragment signature = signatureStep();
        uploadFails(signature, R.id.llUpload);
        photo(signature, R.id.llUpload, false);
        waitFor("the signature's upload", () -> view(signature, R.id.rlProceed).isShown());
        tap(signature, R.id.rlProceed);
        waitFor("the photo step", () -> top() instanceof UserPhotoKYCFragment);
        UserPhotoKYCFragment photo = (UserPhotoKYCFragment) top();
        uploadFails(photo, R.id.llUpload);
        photo(photo, R.id.llUpload, true);
        waitFor("the photo's upload", () -> view(photo, R.id.rlProceed).isShown());
    }

    @Test
    public void videoIsVerifiedTheSignedApplicationSubmittedAndInvestNowOpensTheAccount() throws Exception {
        VideoKycFragment video = videoStep();

        tap(video, R.id.rlProceed);
        // The latest dialog holds the number to read once it has a tvCode view.
        waitFor("the number to read", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tvCode) != null);
        Dialog number = ShadowDialog.getLatestDialog();
        JsonObject merchant = server.store.first("kyc_merchants", "invid", "1001");
        // The number shown must equal randNumber of the first video entry the store recorded for
        // the merchant.
        JsonObject started = merchant.getAsJsonObject("videos").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(started.get("randNumber").getAsString(), ((TextView) number.findViewById(R.id.tvCode)).getText().toString());
        number.findViewById(R.id.tvRecordNow).performClick();
        Intent record = shadowOf(kyc).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // 4096 zero bytes are written where the app expects the recording; the uploaded file's
        // length shows all of it was sent.
        try (FileOutputStream out = new FileOutputStream(new File(kyc.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "app_video.mp4"))) {
            out.write(new byte[4096]);
        }
        shadowOf(kyc).receiveResult(record, Activity.RESULT_OK, new Intent());
        waitFor("the video's verification", () -> dialogMessage().startsWith("As per KYC norms, you are required to e-verify"));
        assertEquals(4096, fetch(merchant.getAsJsonObject("video").get("video").getAsString()).length);

        // Earlier started activities are cleared so the next intent is the one the dialog's
        // positive button starts, carrying the contract's URI.
        shadowOf(kyc.getApplication()).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Uri contract = nextIntent().getData();
        waitFor("SUBMIT KYC", () -> "SUBMIT KYC".equals(text(video, R.id.tvProceed)));
        tap(video, R.id.rlProceed);
        // Submitting before the contract is opened gives the e-verification dialog, whose positive
        // button opens the same contract again.
        waitFor("the unsigned contract", () -> dialogMessage().startsWith("Oops! looks like your e-verification is not completed."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(contract, nextIntent().getData());
        // The contract URL is fetched as opening it would; the next submit then reaches the thanks
        // view.
        fetch(contract.toString());

        tap(video, R.id.rlProceed);
        waitFor("the thanks", () -> view(video, R.id.llThanks).isShown());
        assertEquals("SUBMITTED", SessionUtil.getValueForKey(kyc, "kyc_stat"));
        JsonObject investor = server.store.investor("1001");
        assertEquals("SUBMITTED", investor.get("kycstat").getAsString());
        // The investor's details arrive later than kycstat, hence the wait for birth_place.
        waitFor("the investor's update", () -> investor.has("birth_place"));
        // Pune, income 33, F, the PAN's 12/03/1985 as 12-Mar-1985, and pin 400036.
        assertEquals("Pune 33 F 12-Mar-1985 400036", investor.get("birth_place").getAsString() + " " + investor.get("income").getAsString() + " "
                + investor.get("gender").getAsString() + " " + investor.get("invdob").getAsString() + " " + investor.get("pincode").getAsString());

        // After the thanks, proceeding starts CreateClientActivity with isKycFlow set, saves the
        // gateway name and application id, and finishes the KYC activity.
        tap(video, R.id.rlProceed);
        Intent account = nextIntent();
        assertEquals(CreateClientActivity.class.getName(), account.getComponent().getClassName());
        assertTrue(account.getBooleanExtra("isKycFlow", false));
        assertEquals("NSE MFS65124", SessionUtil.getValueForKey(kyc, "GWNAME") + " " + SessionUtil.getValueForKey(kyc, "NSE_APPL_ID"));
        assertTrue(kyc.isFinishing());
    }

    /** START, then Record now on the number's dialog, and the recorder's file written; the recorder's intent. */
    private Intent startRecording(VideoKycFragment video) throws IOException {
        tap(video, R.id.rlProceed);
        // isShowing is also checked, since a dialog from an earlier attempt can still be the
        // latest.
        waitFor("the number to read", () -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tvCode) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRecordNow).performClick();
        Intent record = shadowOf(kyc).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(new File(kyc.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "app_video.mp4"))) {
            out.write(new byte[4096]);
        }
        return record;
    }

    @Test
    public void videoRecordedOffLineIsRecordedAgainAndSubmittingSurvivesTurningTheScreen() throws IOException {
        VideoKycFragment video = videoStep();
        ConnectivityManager connectivity = kyc.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        Intent record = startRecording(video);
        // The recording starts online and the connection drops just before its result, so the
        // upload is tried offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(kyc).receiveResult(record, Activity.RESULT_OK, new Intent());
        waitForToast("Please check your internet connection.");
        // The video upload area is offered again, so recording can be retried.
        assertTrue(view(video, R.id.llUpload).isShown());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(kyc).receiveResult(startRecording(video), Activity.RESULT_OK, new Intent());
        waitFor("the video's verification", () -> dialogMessage().startsWith("As per KYC norms, you are required to e-verify"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("SUBMIT KYC", () -> "SUBMIT KYC".equals(text(video, R.id.tvProceed)));

        // SUBMIT KYC, refused (the session expired), as the screen is turned: the answer comes to the step that was left
        SessionUtil.saveValueForKey(kyc, "authorization_token", "expired");
        // recreate is called on the activity, not the controller, so kyc is not reassigned; the
        // tap that follows still goes to the fragment held in video.
        kyc.recreate();
        tap(video, R.id.rlProceed);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the answer", () -> !progress.isShowing());
        // The tapped fragment ends detached from any activity.
        assertTrue(video.getActivity() == null);
    }
}
