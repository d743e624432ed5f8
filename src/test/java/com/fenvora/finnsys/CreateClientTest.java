/*
 * Drives account creation end to end against the test server. Each test logs in, reaches
 * Transaction accounts from Home, opens the create-client screen and walks its steps (investor
 * details, contact, bank, then signatures and cheque) through one fragment container. Tests change
 * the server's store or add router faults before acting, then wait on the main looper for screens,
 * dialogs or toasts. The kycFlow field, set before opening, makes open() start the screen with the
 * isKycFlow extra instead of going through the list. Validation tests check the exact toast for
 * each gap in order, and end-to-end tests read the created account back from the store.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.CreateClientContactDetailsFragment;
import com.fenvora.finnsys.fragment.CreateClientSignatureUploadFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import stubserver.Reply;

public class CreateClientTest extends AppTest {

    /**
     * The screen under test; top(), step() and upload() all read it, so open() must run first.
     */
    private CreateClientActivity client;
    /**
     * Read by open(), so set it before calling signatures() or contactDetails() to enter through
     * the KYC path.
     */
    private boolean kycFlow;

    /** Logs in as Rohan Mehta (1002, no account yet) with the distributor on this gateway, and opens account creation. */
    private Fragment open(String gateway) {
        return open(gateway, "9876543219");
    }

    /**
     * Logs in, and opens account creation from Transaction accounts (the dashboard's account card
     * when the investor has no account yet, the menu's item otherwise), once the masters are in.
     */
    private Fragment open(String gateway, String mobile) {
        // Set on the server before anything runs, so the app sees this gateway from the start.
        server.store.advisor().addProperty("gateway", gateway);
        login(mobile);
        HomeActivity home = start(HomeActivity.class);
        SelectInvestorActivity accounts;
        // With no account in the store for the investor, the dashboard shows an account card
        // instead, so each path waits for something different.
        if (server.store.where("accounts", "invid", SessionUtil.getValueForKey(home, "investorId")).isEmpty()) {
            waitFor("the account card", () -> home.findViewById(R.id.tvAccountAction).isShown());
            click(home, R.id.cvAccountStatus);
            accounts = listed(next(SelectInvestorActivity.class));
        } else {
            // currentInvestorId being set marks the dashboard as loaded, and only then is the menu
            // used.
            waitFor("the dashboard", () -> !SessionUtil.getValueForKey(home, "currentInvestorId").isEmpty());
            accounts = accounts(home);
        }
        // The KYC path builds the screen directly with the extra, so no started intent is waited
        // for there.
        if (kycFlow) {
            // As the video KYC's last step opens it.
            client = Robolectric.buildActivity(CreateClientActivity.class, new Intent(accounts, CreateClientActivity.class).putExtra("isKycFlow", true)).setup().get();
        } else {
            ViewGroup screen = (ViewGroup) accounts.findViewById(R.id.investor_recycler).getParent();
            // Clicks the last view beside the list, which opens account creation, as next() then
            // asserts.
            screen.getChildAt(screen.getChildCount() - 1).performClick();
            client = next(CreateClientActivity.class);
        }
        Fragment details = top();
        // Fields are only touched once the page container shows, so the pickers have their lists.
        waitFor("the masters", () -> view(details, R.id.page_container).getVisibility() == View.VISIBLE);
        return details;
    }

    /** Transaction accounts from Home's menu. */
    private static SelectInvestorActivity accounts(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_transaction_accounts);
        return listed(next(SelectInvestorActivity.class));
    }

    private static SelectInvestorActivity listed(SelectInvestorActivity screen) {
        // Either the list or the no-account card becoming visible means loading has finished,
        // whichever the data gives.
        waitFor("the accounts", () -> screen.findViewById(R.id.investor_recycler).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.cvNoAccount).getVisibility() == View.VISIBLE);
        return screen;
    }

    private Fragment top() {
        // Returns whatever fragment is in the container now, since the steps replace one another
        // there.
        return client.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View view(Fragment fragment, int id) {
        // getView() is null until the fragment has a view, so this throws if called too early.
        return fragment.getView().findViewById(id);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    private static void type(Fragment fragment, int id, String text) {
        ((EditText) view(fragment, id)).setText(text);
    }

    /** Opens the picker of the field and picks the item. */
    private static void pick(Fragment fragment, int id, String item) {
        view(fragment, id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // Matches the item by the adapter's toString text and clicks it; an item that is missing
        // fails the test instead of leaving the field unchanged.
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(item + " is not in the list");
    }

    private String step() {
        // The label reads "Step n of 4".
        return ((TextView) client.findViewById(R.id.stateProgressBar)).getText().toString();
    }

    @Test
    public void investorDetailsOnNse() {
        Fragment details = open("NSE");
        assertEquals("Step 1 of 4", step());
        // Prefilled fields are only checked after the date of birth shows, which signals that the
        // investor's details have loaded.
        waitFor("the investor's details", () -> text(details, R.id.dob).equals("04/07/1982"));
        assertEquals("Rohan Mehta", text(details, R.id.name_1));
        // The name is prefilled and locked against editing.
        assertFalse(view(details, R.id.name_1).isFocusable());
        assertEquals("BCDPM2345L", text(details, R.id.pan_1));
        assertEquals("Pune", text(details, R.id.etPlaceOfBirth));
        assertEquals("10 Lacs to 25 Lacs", text(details, R.id.etAnnualIncome));
        assertEquals("India", text(details, R.id.countryOfBirth));
        assertEquals("Individual", text(details, R.id.tax_status));
        assertEquals("Single", text(details, R.id.holding_nature));
        assertTrue(((RadioButton) view(details, R.id.rdMale)).isChecked());
        // NSE uses the single name field, so the split first-name field is hidden.
        assertEquals(View.GONE, view(details, R.id.tilApplicantFirstName).getVisibility());
        pick(details, R.id.occupation, "Service");
        pick(details, R.id.countryOfBirth, "United Kingdom");
        type(details, R.id.nominee_name, "Asha Mehta");
        type(details, R.id.relation, "Spouse");
        view(details, R.id.rlProceed).performClick();
        waitFor("the contact details", () -> top() instanceof CreateClientContactDetailsFragment);
        // The next step receives the country as a code, so United Kingdom is passed on as GBR.
        assertEquals("GBR", top().getArguments().getString("countryOfBirth"));
        assertEquals("Service", top().getArguments().getString("occupationDesc"));
    }

    @Test
    public void investorDetailsOnBse() {
        Fragment details = open("BSE");
        waitFor("the investor's details", () -> text(details, R.id.dob).equals("04/07/1982"));
        assertEquals("Rohan", text(details, R.id.etApplicantFirstName));
        // The last name keeps the leading space left after splitting "Rohan Mehta".
        assertEquals(" Mehta", text(details, R.id.etApplicantLastName));
        // BSE shows first and last names and hides the single name field, the reverse of NSE.
        assertEquals(View.GONE, view(details, R.id.tilApplicantName).getVisibility());
        pick(details, R.id.occupation, "Business");
        pick(details, R.id.countryOfBirth, "India");
        type(details, R.id.nominee_name, "Asha Mehta");
        type(details, R.id.relation, "Spouse");
        view(details, R.id.rlProceed).performClick();
        waitFor("the contact details", () -> top() instanceof CreateClientContactDetailsFragment);
        // BSE passes a client code to the next step, C651240001 for this investor.
        assertEquals("C651240001", top().getArguments().getString("clientCode"));
        assertEquals("India", top().getArguments().getString("countryOfBirth"));
    }

    private static void proceed(Fragment fragment) {
        view(fragment, R.id.rlProceed).performClick();
    }

    private static void date(Fragment fragment, int id, int year, int month, int day) {
        view(fragment, id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so a 2 here means March; idling lets the picked date reach the
        // field.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Proceeds and expects the toast. */
    private static void refused(Fragment fragment, String message) {
        // Reset so that the toast read afterwards comes from this click and not an earlier one.
        ShadowToast.reset();
        proceed(fragment);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taxStatusAndHoldingChangeTheFormAndEachGapIsRefused() {
        Fragment details = open("NSE");
        waitFor("the investor's details", () -> text(details, R.id.dob).equals("04/07/1982"));
        // Picking Individual again resets holding nature to its prompt, so each required field can
        // then be refused in turn.
        pick(details, R.id.tax_status, "Individual");
        assertEquals("Select Holding Nature", text(details, R.id.holding_nature));
        // Each refusal names the first remaining gap in form order: holding, occupation, nominee
        // name, relation, then place of birth.
        refused(details, "Holding Nature is required.");
        pick(details, R.id.holding_nature, "Single");
        refused(details, "Occupation is required.");
        pick(details, R.id.occupation, "Service");
        refused(details, "Nominee name is required.");
        type(details, R.id.nominee_name, "Asha Mehta");
        refused(details, "Nominee relation is required.");
        type(details, R.id.relation, "Spouse");
        type(details, R.id.etPlaceOfBirth, "");
        refused(details, "Place of Birth is required.");
        type(details, R.id.etPlaceOfBirth, "Pune");

        // Joint holding reveals applicants 2 and 3.
        pick(details, R.id.holding_nature, "Joint");
        assertEquals(View.VISIBLE, view(details, R.id.llApplicant2).getVisibility());
        assertEquals(View.VISIBLE, view(details, R.id.llApplicant3).getVisibility());
        refused(details, "Applicant 2 details are incomplete.");
        type(details, R.id.name_2, "Asha Mehta");
        type(details, R.id.pan_2, "ABCPM1234K");
        type(details, R.id.email2, "asha.mehta@mail.example");
        type(details, R.id.mobile2, "9876543210");
        // Month 2 is March, which gives 12/03/1985.
        date(details, R.id.dob2, 1985, 2, 12);
        assertEquals("12/03/1985", text(details, R.id.dob2));
        type(details, R.id.name_3, "Kavya Mehta");
        // A third applicant's name alone makes that applicant incomplete; it is cleared again
        // before the next part.
        refused(details, "Applicant 3 details are incomplete.");
        type(details, R.id.name_3, "");

        // HUF sets holding to Single, hides applicant 2 and makes the nominee optional, yet a
        // half-filled nominee (a relation with no name) is still refused.
        pick(details, R.id.tax_status, "HUF");
        assertEquals("Single", text(details, R.id.holding_nature));
        assertEquals(View.GONE, view(details, R.id.llApplicant2).getVisibility());
        assertEquals("Nominee Details (Optional)", text(details, R.id.tvNomineeLabel));
        type(details, R.id.nominee_name, "");
        refused(details, "Nominee details are incomplete.");

        // For a minor the PAN field hides, guardian fields show and the name hint asks for the
        // minor. Clearing the relation leaves the nominee wholly empty, so the guardian's name and
        // then PAN become the gaps.
        pick(details, R.id.tax_status, "On Behalf of Minor");
        assertEquals(View.GONE, view(details, R.id.inputPAN).getVisibility());
        assertEquals(View.VISIBLE, view(details, R.id.llGuardianDetails).getVisibility());
        assertEquals("Minor Investor Name", ((EditText) view(details, R.id.name_1)).getHint().toString());
        type(details, R.id.relation, "");
        refused(details, "Guardian Name is required.");
        type(details, R.id.guardian_name, "Asha Mehta");
        refused(details, "Guardian PAN is required.");
    }

    @Test
    public void bseAsksForFirstNamesAndTheGuardiansBirthDate() {
        Fragment details = open("BSE");
        waitFor("the investor's details", () -> text(details, R.id.dob).equals("04/07/1982"));
        pick(details, R.id.occupation, "Business");
        // BSE needs the applicant's first name, and for a minor also the guardian's first name,
        // PAN and birth date.
        type(details, R.id.etApplicantFirstName, "");
        refused(details, "Applicant First Name is required.");
        type(details, R.id.etApplicantFirstName, "Rohan");
        pick(details, R.id.tax_status, "On Behalf of Minor");
        refused(details, "Guardian First Name is required.");
        type(details, R.id.etGuardianFirstName, "Asha");
        type(details, R.id.guardian_pan, "ABCPM1234K");
        refused(details, "Guardian Date of Birth is required.");
        date(details, R.id.etGuardianDob, 1985, 2, 12);
        proceed(details);
        waitFor("the contact details", () -> top() instanceof CreateClientContactDetailsFragment);
        // The guardian's birth date and the minor flag reach the contact step as arguments.
        assertEquals("12/03/1985", top().getArguments().getString("guardianDob"));
        assertTrue(top().getArguments().getBoolean("minor"));
    }

    /** Investor details filled and accepted for a single holding. */
    private Fragment contactDetails(String gateway) {
        // Keeps the prefilled Individual and Single details and types only the occupation and
        // nominee.
        Fragment details = open(gateway);
        waitFor("the investor's details", () -> text(details, R.id.dob).equals("04/07/1982"));
        pick(details, R.id.occupation, "Service");
        type(details, R.id.nominee_name, "Asha Mehta");
        type(details, R.id.relation, "Spouse");
        proceed(details);
        waitFor("the contact details", () -> top() instanceof CreateClientContactDetailsFragment);
        return top();
    }

    @Test
    public void jointHoldersPansAreCheckedForKyc() {
        Fragment details = open("NSE");
        waitFor("the investor's details", () -> text(details, R.id.dob).equals("04/07/1982"));
        pick(details, R.id.occupation, "Service");
        pick(details, R.id.holding_nature, "Anyone or Survivor");
        type(details, R.id.name_2, "Asha Mehta");
        // A nine-character PAN fails the format check before any KYC call.
        type(details, R.id.pan_2, "ABCPM1234");
        type(details, R.id.email2, "asha.mehta@mail.example");
        type(details, R.id.mobile2, "9876543210");
        date(details, R.id.dob2, 1985, 2, 12);
        refused(details, "2nd Applicant Pan is invalid");
        type(details, R.id.pan_2, "ABCPM1234K");
        type(details, R.id.name_3, "Kavya Mehta");
        type(details, R.id.pan_3, "FGHPM6789Q");
        type(details, R.id.email3, "kavya.mehta@mail.example");
        type(details, R.id.mobile3, "9000000003");
        date(details, R.id.dob3, 2001, 5, 1);
        // The KYC check for the second PAN fails with 503 while the third still answers. The
        // failed check shows the generic error toast, and that applicant is counted as not
        // compliant as well.
        server.router.faults.add(request -> "ABCPM1234K".equals(request.param("pan")) ? Reply.text(503, "Service unavailable") : null);
        proceed(details);
        waitFor("the KYC check", () -> dialogMessage().startsWith("2nd and 3rd applicants are not KYC complaint."));
        assertEquals(client.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Negative stayed on the form; with the fault gone only the third applicant is flagged,
        // and positive proceeds despite the warning.
        server.router.faults.clear();
        proceed(details);
        waitFor("the KYC check", () -> dialogMessage().startsWith("3rd applicant is not KYC complaint."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the contact details", () -> top() instanceof CreateClientContactDetailsFragment);
        // The third PAN is carried to the contact step.
        assertEquals("FGHPM6789Q", top().getArguments().getString("pan3"));
    }

    @Test
    public void theFormIsFilledByHandWhenTheInvestorsDetailsFail() {
        // The investor-details call fails, so nothing is prefilled and every field is filled by
        // hand; the contact step then starts with an empty address.
        server.router.faults.add(request -> "getinvestordetails".equals(request.param("svc")) ? Reply.text(500, "Internal error") : null);
        Fragment details = open("NSE");
        pick(details, R.id.tax_status, "Individual");
        pick(details, R.id.holding_nature, "Single");
        // Month 6 is July, which gives 04/07/1982.
        date(details, R.id.dob, 1982, 6, 4);
        ((RadioButton) view(details, R.id.rdMale)).setChecked(true);
        pick(details, R.id.occupation, "Service");
        type(details, R.id.nominee_name, "Asha Mehta");
        type(details, R.id.relation, "Spouse");
        type(details, R.id.etPlaceOfBirth, "Pune");
        pick(details, R.id.etAnnualIncome, "10 Lacs to 25 Lacs");
        proceed(details);
        waitFor("the contact details", () -> top() instanceof CreateClientContactDetailsFragment);
        assertEquals("", text(top(), R.id.etAddress1));
    }

    @Test
    public void aSecondSingleAccountIsRefused() {
        Fragment details = open("NSE", "9876543210");
        // This investor already has an account, and the screen is opened with single_user_present,
        // so a second Single holding is refused in a dialog.
        assertTrue(client.getIntent().getBooleanExtra("single_user_present", false));
        waitFor("the investor's details", () -> text(details, R.id.dob).equals("12/03/1985"));
        proceed(details);
        assertEquals("Multiple account with holding nature single cannot be created.", dialogMessage());
    }

    @Test
    public void contactAndBankDetailsAreCheckedAndBackReturnsToTheContactDetails() {
        Fragment contact = contactDetails("NSE");
        type(contact, R.id.etCity, "");
        refused(contact, "City is required.");
        type(contact, R.id.etCity, "Mumbai");
        type(contact, R.id.etEmail, "");
        refused(contact, "Email is required.");
        type(contact, R.id.etEmail, "rohan.mehta@mail.example");
        proceed(contact);
        // Valid contact details reveal the bank section in the same fragment and move the label to
        // step 3.
        assertEquals(View.VISIBLE, view(contact, R.id.llBank).getVisibility());
        assertEquals("Step 3 of 4", step());
        refused(contact, "Bank Name is required.");
        type(contact, R.id.etBankName, "HDFC Bank");
        type(contact, R.id.etBranch, "Bandra West");
        type(contact, R.id.etAccountNumber, "50100077665544");
        refused(contact, "Account Type is required.");
        pick(contact, R.id.etAccountType, "Savings");
        type(contact, R.id.etIfsc, "HDFC1234567");
        // This IFSC is refused, while HDFC0001234 in signatures() passes.
        refused(contact, "IFSC Code is invalid.");
        // Back hides the bank section and shows contact again in the same fragment, returning the
        // label to step 2.
        client.onBackPressed();
        assertEquals(View.VISIBLE, view(contact, R.id.llContact).getVisibility());
        assertEquals("Step 2 of 4", step());
        assertTrue(top() instanceof CreateClientContactDetailsFragment);
    }

    @Test
    public void anNriGivesAnOverseasAddress() {
        Fragment details = open("NSE");
        waitFor("the investor's details", () -> text(details, R.id.dob).equals("04/07/1982"));
        // An NRE tax status makes the contact step ask for an overseas address.
        pick(details, R.id.tax_status, "NRI - Repatriable (NRE)");
        pick(details, R.id.holding_nature, "Single");
        pick(details, R.id.occupation, "Service");
        type(details, R.id.nominee_name, "Asha Mehta");
        type(details, R.id.relation, "Spouse");
        proceed(details);
        waitFor("the contact details", () -> top() instanceof CreateClientContactDetailsFragment);
        Fragment contact = top();
        assertEquals(View.VISIBLE, view(contact, R.id.llNriDetails).getVisibility());
        refused(contact, "Overseas Address is required.");
    }

    /** Contact details as prefilled and bank details filled, up to the signatures and cheque. */
    private Fragment signatures(String gateway) {
        Fragment contact = contactDetails(gateway);
        assertEquals("Step 2 of 4", step());
        // Address, state and mobile come prefilled from the investor's record.
        assertEquals("7, Hill View, Bandra West", text(contact, R.id.etAddress1));
        assertEquals("Maharashtra", text(contact, R.id.etState));
        assertEquals("9876543219", text(contact, R.id.etMobile));
        proceed(contact);
        type(contact, R.id.etBankName, "HDFC Bank");
        type(contact, R.id.etBranch, "Bandra West");
        type(contact, R.id.etAccountNumber, "50100077665544");
        pick(contact, R.id.etAccountType, "Savings");
        type(contact, R.id.etIfsc, "HDFC0001234");
        proceed(contact);
        waitFor("the signatures", () -> top() instanceof CreateClientSignatureUploadFragment);
        assertEquals("Step 4 of 4", step());
        // Storage permissions are granted so the gallery pick in upload() is allowed.
        shadowOf(client.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return top();
    }

    /** Picks an image from the gallery for the upload area. */
    private void upload(Fragment step, int id) {
        view(step, id).performClick();
        // Item 1 of the source dialog is Gallery, and the intent it starts is answered with a
        // small JPEG.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(client.getApplication()).getNextStartedActivity();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The id goes into the content URI so that two uploads on one screen get separate images.
        Uri image = Uri.parse("content://media/external/images/media/" + id);
        shadowOf(client.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(client).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
    }

    private JsonObject account(String field) {
        // Returns the first account of investor 1002 that has the field (iin for NSE, code for
        // BSE), or null when none was created.
        for (JsonObject account : server.store.where("accounts", "invid", "1002")) {
            if (account.has(field)) {
                return account;
            }
        }
        return null;
    }

    @Test
    public void nseCreatesTheIinAndTheAccountThenGoesHomeAndTransactionAccountsListIt() {
        Fragment step = signatures("NSE");
        // NSE needs no signature upload, only the cheque.
        assertEquals(View.GONE, view(step, R.id.cvUploadFirstSignature).getVisibility());
        refused(step, "Please upload Cancelled Cheque Image");
        upload(step, R.id.llUploadCancelledCheque);
        assertEquals(View.VISIBLE, view(step, R.id.rlCancelledCheque).getVisibility());
        Locale locale = Locale.getDefault();
        // The submission runs under a French default locale, and finally restores the old one so
        // later tests keep theirs.
        Locale.setDefault(Locale.FRENCH);
        try {
            proceed(step);
            waitFor("the account", () -> dialogMessage().startsWith("Your transaction account"));
        } finally {
            Locale.setDefault(locale);
        }
        JsonObject account = account("iin");
        // The dialog names the IIN that the server stored for the account.
        assertEquals("Your transaction account " + account.get("iin").getAsString() + " is created.", dialogMessage());
        assertEquals("Y", account.get("active").getAsString());
        assertEquals("Rohan Mehta", account.get("tag").getAsString());
        assertEquals("50100077665544", account.get("bank_account").getAsString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = accounts(next(HomeActivity.class)).findViewById(R.id.investor_recycler);
        // Measured and laid out by hand so that the rows exist as children to read.
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 4000);
        assertEquals("Transaction Id - " + account.get("iin").getAsString(), ((TextView) cards.getChildAt(0).findViewById(R.id.investor_iin)).getText().toString());
    }

    @Test
    public void bseRegistersTheClientCodeThenGoesHome() {
        Fragment step = signatures("BSE");
        // BSE asks for the signature before the cheque.
        refused(step, "Please upload Signature Image");
        upload(step, R.id.llUploadFirstSignature);
        upload(step, R.id.llUploadCancelledCheque);
        proceed(step);
        waitFor("the client code", () -> dialogMessage().equals("Client code C651240001 is registered with BSE."));
        assertEquals("Y", account("code").get("active").getAsString());
        assertEquals("C651240001", account("code").get("code").getAsString());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void inTheKycFlowTheNewAccountInvestsInAFund() {
        // Seeds a purchase in folio 9912345/01, which then appears in the product handed to the
        // invest screen.
        JsonObject bought = new JsonObject();
        bought.addProperty("invid", "1002");
        bought.addProperty("sid", "13377");
        bought.addProperty("folio", "9912345/01");
        bought.addProperty("txndate", "01-Dec-2026");
        bought.addProperty("txntype", "Purchase");
        bought.addProperty("txnnature", "PURCHASE");
        bought.addProperty("amount", "5000");
        bought.addProperty("rate", "15.0000");
        server.store.array("transactions").add(bought);
        server.store.investor("1002").addProperty("state", "MAHARASHTRA");
        kycFlow = true;
        Fragment step = signatures("NSE");
        upload(step, R.id.llUploadCancelledCheque);
        proceed(step);
        // In the KYC flow, success shows invest options in place of the proceed button and hides
        // the step label.
        waitFor("the invest options", () -> view(step, R.id.rlTransact).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, client.findViewById(R.id.stateProgressBar).getVisibility());
        assertEquals(View.GONE, view(step, R.id.rlProceed).getVisibility());
        view(step, R.id.rlInvestInFund).performClick();
        Intent invest = nextIntent();
        assertEquals(SelectInvestorActivity.class.getName(), invest.getComponent().getClassName());
        assertEquals("N", invest.getStringExtra("subTxnType"));
        // Sub-transaction N, amount 100, id -1, with the folio's slash escaped as \/ by the JSON
        // writer.
        assertEquals("[{\"amc_code\":\"FNV\",\"amc_name\":\"Fenvora Mutual Fund\",\"prod_code\":\"FNVLQGR\",\"prod_name\":\"Fenvora Liquid Fund - Growth\","
                + "\"reinv_flag\":\"Z\",\"folio\":\"9912345\\/01\",\"txn_amount\":\"100\",\"sub_txn_type\":\"N\",\"id\":\"-1\"}]", invest.getStringExtra("selectedProducts"));
        // The create screen finishes as the invest screen starts.
        assertTrue(client.isFinishing());
    }

    @Test
    public void aRefusedCustomerOrClientIsShownInAnErrorDialog() {
        Fragment step = signatures("NSE");
        // Changing the NSE password on the server makes the app's request carry credentials the
        // server rejects.
        server.store.first("gateways", "GWNAME", "NSE").addProperty("NSE_PWD", "changed");
        upload(step, R.id.llUploadCancelledCheque);
        proceed(step);
        // Each refusal line is shown as "\n- message\n".
        waitFor("the refusal", () -> dialogMessage().equals("\n- Invalid distributor credentials\n"));
        assertEquals(null, account("iin"));
    }

    @Test
    public void anUnreadableOrFailedAnswerOfTheIinCallsIsShownInAnErrorDialog() {
        Fragment step = signatures("NSE");
        upload(step, R.id.llUploadCancelledCheque);
        // Each fault below replaces the first one and proceeds again on the same screen. The
        // dialog gives "Error code:" with the HTTP status for an empty or failed answer, the save
        // answer's code when it is refused, or the parse error's text when the save answer is not
        // an object.
        server.router.faults.add(request -> "CREATE_CUSTOMER".equals(request.param("apiName")) ? Reply.xml("") : null);
        proceed(step);
        waitFor("the empty answer", () -> dialogMessage().equals("Something went wrong. Error code:200"));
        server.router.faults.set(0, request -> "CREATE_CUSTOMER".equals(request.param("apiName")) ? Reply.text(500, "Internal error") : null);
        proceed(step);
        waitFor("the error status", () -> dialogMessage().equals("Something went wrong. Error code:500"));
        server.router.faults.set(0, request -> "savenseiin".equals(request.param("svc")) ? Reply.json("{\"code\":0,\"msg\":\"Not saved\"}") : null);
        proceed(step);
        waitFor("the refused save", () -> dialogMessage().equals("Something went wrong. Error code:0"));
        server.router.faults.set(0, request -> "savenseiin".equals(request.param("svc")) ? Reply.json("Saved") : null);
        proceed(step);
        waitFor("the unreadable save", () -> dialogMessage().startsWith("Something went wrong. Error code:Value Saved"));
        // None of these failures left an account in the store.
        assertEquals(null, account("iin"));
    }

    @Test
    public void bseRefusesASecondClientForThePanAndHolding() {
        // A client already registered with the same PAN and Single holding makes BSE refuse this
        // registration.
        JsonObject registered = new JsonObject();
        registered.addProperty("code", "RM1002");
        registered.addProperty("pan", "BCDPM2345L");
        registered.addProperty("holding", "Single");
        server.store.array("gateway_clients").add(registered);
        Fragment step = signatures("BSE");
        upload(step, R.id.llUploadFirstSignature);
        upload(step, R.id.llUploadCancelledCheque);
        proceed(step);
        waitFor("the refusal", () -> dialogMessage().equals("A client with PAN BCDPM2345L and this holding is already registered"));
        assertEquals(null, account("code"));
    }
}
