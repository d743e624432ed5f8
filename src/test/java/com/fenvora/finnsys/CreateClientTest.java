package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.CreateClientContactDetailsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CreateClientTest extends AppTest {

    private CreateClientActivity client;

    /** Logs in as Rohan Mehta (1002, no account yet) with the distributor on this gateway, and opens account creation. */
    private Fragment open(String gateway) {
        server.store.advisor().addProperty("gateway", gateway);
        login("9876543219");
        // As the dashboard does (until it is in the build).
        SessionUtil.saveValueForKey(RuntimeEnvironment.getApplication(), "currentInvestorId", "1002");
        client = Robolectric.buildActivity(CreateClientActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateClientActivity.class)
                .putExtra("isKycFlow", false).putExtra("single_user_present", false)).setup().get();
        Fragment details = top();
        waitFor("the masters", () -> view(details, R.id.page_container).getVisibility() == View.VISIBLE);
        return details;
    }

    private Fragment top() {
        return client.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View view(Fragment fragment, int id) {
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
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(item + " is not in the list");
    }

    private String step() {
        return ((TextView) client.findViewById(R.id.stateProgressBar)).getText().toString();
    }

    @Test
    public void investorDetailsOnNse() {
        Fragment details = open("NSE");
        assertEquals("Step 1 of 4", step());
        waitFor("the investor's details", () -> text(details, R.id.dob).equals("04/07/1982"));
        assertEquals("Rohan Mehta", text(details, R.id.name_1));
        assertFalse(view(details, R.id.name_1).isFocusable());
        assertEquals("BCDPM2345L", text(details, R.id.pan_1));
        assertEquals("Pune", text(details, R.id.etPlaceOfBirth));
        assertEquals("10 Lacs to 25 Lacs", text(details, R.id.etAnnualIncome));
        assertEquals("India", text(details, R.id.countryOfBirth));
        assertEquals("Individual", text(details, R.id.tax_status));
        assertEquals("Single", text(details, R.id.holding_nature));
        assertTrue(((RadioButton) view(details, R.id.rdMale)).isChecked());
        assertEquals(View.GONE, view(details, R.id.tilApplicantFirstName).getVisibility());
        pick(details, R.id.occupation, "Service");
        pick(details, R.id.countryOfBirth, "United Kingdom");
        type(details, R.id.nominee_name, "Asha Mehta");
        type(details, R.id.relation, "Spouse");
        view(details, R.id.rlProceed).performClick();
        waitFor("the contact details", () -> top() instanceof CreateClientContactDetailsFragment);
        assertEquals("GBR", top().getArguments().getString("countryOfBirth"));
        assertEquals("Service", top().getArguments().getString("occupationDesc"));
    }

    @Test
    public void investorDetailsOnBse() {
        Fragment details = open("BSE");
        waitFor("the investor's details", () -> text(details, R.id.dob).equals("04/07/1982"));
        assertEquals("Rohan", text(details, R.id.etApplicantFirstName));
        assertEquals(" Mehta", text(details, R.id.etApplicantLastName));
        assertEquals(View.GONE, view(details, R.id.tilApplicantName).getVisibility());
        pick(details, R.id.occupation, "Business");
        pick(details, R.id.countryOfBirth, "India");
        type(details, R.id.nominee_name, "Asha Mehta");
        type(details, R.id.relation, "Spouse");
        view(details, R.id.rlProceed).performClick();
        waitFor("the contact details", () -> top() instanceof CreateClientContactDetailsFragment);
        assertEquals("C651240001", top().getArguments().getString("clientCode"));
        assertEquals("India", top().getArguments().getString("countryOfBirth"));
    }
}
