/*
 * Tests the transaction-account list, reached either from the Dashboard's account card or from an
 * intent carrying cart products, as the create-client flow sends. The helpers follow one path: log
 * in, open Home so an investor is picked, open the list, then wait in loaded for the accounts, the
 * no-account card or an error dialog. Cards are read after laying out the RecyclerView by hand.
 * Between actions, tests change the server store or add router faults to steer the screen into
 * each branch.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.CheckoutActivity;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Reply;

public class SelectInvestorTest extends AppTest {

    /**
     * A one-item cart as JSON, which transactWithAnAccount expects to reach checkout unchanged.
     */
    private static final String PRODUCTS = "[{\"amc_code\":\"K\",\"prod_code\":\"KTS\",\"txn_amount\":\"100\",\"sub_txn_type\":\"N\",\"id\":\"-1\"}]";

    /** Logs in and opens Home on the Dashboard, which picks the investor whose accounts are shown. */
    private HomeActivity home(String mobile) {
        login(mobile);
        // Home is started only so that the Dashboard picks the investor whose accounts the later
        // screens list.
        return start(HomeActivity.class);
    }

    /** The transaction accounts from the Dashboard's account card. */
    private SelectInvestorActivity fromAccountCard(String mobile) {
        HomeActivity home = home(mobile);
        // The card's action text settling on this label is the sign that the Dashboard has
        // finished loading the account status.
        waitFor("the account card", () -> ((TextView) home.findViewById(R.id.tvAccountAction)).getText().toString().equals("Create Transaction A/C"));
        click(home, R.id.cvAccountStatus);
        return loaded(next(SelectInvestorActivity.class));
    }

    /** The transaction accounts opened to transact, as the create-client flow's "invest in a fund" does. */
    private SelectInvestorActivity toTransact(String mobile, Intent intent) {
        home(mobile);
        // setClass aims the caller's own intent at the screen, so extras the caller added, such as
        // joint_names, are kept, and the cart and sub type N are added to it.
        intent.setClass(RuntimeEnvironment.getApplication(), SelectInvestorActivity.class).putExtra("selectedProducts", PRODUCTS).putExtra("subTxnType", "N");
        return loaded(Robolectric.buildActivity(SelectInvestorActivity.class, intent).setup().get());
    }

    private static SelectInvestorActivity loaded(SelectInvestorActivity screen) {
        // Any of three end states counts as loaded, so a test that expects an error dialog does
        // not wait for a list that never comes.
        waitFor("the accounts", () -> screen.findViewById(R.id.investor_recycler).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.cvNoAccount).getVisibility() == View.VISIBLE || !dialogMessage().isEmpty());
        return screen;
    }

    /** The card of the account at this position, laid out. */
    private static View card(SelectInvestorActivity screen, int position) {
        RecyclerView cards = screen.findViewById(R.id.investor_recycler);
        cards.measure(0, 0);
        // The tall layout makes room for more than one card, so that getChildAt(1) exists for the
        // joint-holder test.
        cards.layout(0, 0, 1080, 4000);
        // The child found here belongs to the current layout, which is why the tests call card
        // again after waiting rather than reusing an older view.
        return cards.getChildAt(position);
    }

    /** The screen's own button (each card has one of the same id too). */
    private static View createAccount(SelectInvestorActivity screen) {
        ViewGroup page = (ViewGroup) screen.findViewById(R.id.investor_recycler).getParent();
        // This works only while the screen's button is the last child of the list's parent layout.
        return page.getChildAt(page.getChildCount() - 1);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void transactionAccountsShowTheirDetails() {
        SelectInvestorActivity screen = fromAccountCard("9123456780");
        assertEquals("Transaction Accounts", screen.getSupportActionBar().getTitle());
        View card = card(screen, 0);
        assertEquals("Vikram Rao", text(card, R.id.investor_name));
        assertEquals("Transaction Id - 5031234567", text(card, R.id.investor_iin));
        // The IIN details arrive after the card appears, so the test waits and then fetches the
        // card again.
        waitFor("the IIN details", () -> card(screen, 0).findViewById(R.id.iin_detail).isShown());
        View details = card(screen, 0);
        assertEquals("Single", text(details, R.id.holding));
        assertEquals("INDIVIDUAL", text(details, R.id.tax_status));
        // Only the last four digits of the bank account are shown, with the rest masked.
        assertEquals("xxxx8901", text(details, R.id.bank_account));
        assertEquals("Meera Rao", text(details, R.id.nominee));
        assertTrue(createAccount(screen).isShown());

        // With the advisor's gateway cleared, reopening the screen with the same intent must raise
        // the not-configured dialog, so the gateway is read on every load.
        server.store.advisor().addProperty("gateway", "");
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // The up button must finish the screen.
        assertTrue(screen.isFinishing());
        loaded(Robolectric.buildActivity(SelectInvestorActivity.class, screen.getIntent()).setup().get());
        assertEquals("Transaction Gateway is not configured for your MFD. Please contact your MFD to resolve this issue.", dialogMessage());
    }

    @Test
    public void aBseAccountShowsItsOwnFieldsAndAnInactiveOneCannotTransact() {
        // With this gateway, the card shows the client code, PAN and full account number. This
        // investor's first account cannot transact, so its top row and Proceed button stay hidden.
        server.store.advisor().addProperty("gateway", "BSE");
        View card = card(toTransact("9123456780", new Intent()), 0);
        assertEquals("Transaction Id - VR1003", text(card, R.id.investor_iin));
        assertEquals("CDEPR3456M", text(card, R.id.pan));
        assertEquals("60200045678901", text(card, R.id.bank_account));
        assertFalse(card.findViewById(R.id.llTop).isShown());
        assertFalse(card.findViewById(R.id.rlProceed).isShown());
    }

    @Test
    public void transactWithAnAccount() {
        SelectInvestorActivity screen = toTransact("9876543210", new Intent());
        assertEquals("Select Transaction Account", screen.getSupportActionBar().getTitle());
        // Proceed on the first card starts checkout with that account's IIN and name, and passes
        // the cart and sub type through unchanged.
        card(screen, 0).findViewById(R.id.rlProceed).performClick();
        Intent checkout = nextIntent();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("5011223344", checkout.getStringExtra("iin"));
        assertEquals("Asha Mehta", checkout.getStringExtra("iinName"));
        assertEquals(PRODUCTS, checkout.getStringExtra("selectedProducts"));
        assertEquals("N", checkout.getStringExtra("subTxnType"));
    }

    @Test
    public void jointHoldersMustMatchTheCart() {
        // joint_names lists the holders in the cart. The second account's holders match them, and
        // the first account's holders do not.
        SelectInvestorActivity screen = toTransact("9876543210", new Intent().putExtra("joint_names", "Asha Mehta joint Rohan Mehta"));
        // Joint holders are shown joined by " + " in the card's name.
        assertEquals("Asha Mehta + Rohan Mehta", text(card(screen, 1), R.id.investor_name));
        card(screen, 0).findViewById(R.id.rlProceed).performClick();
        assertTrue(dialogMessage().startsWith("The transaction account selected has joint holders that not matches"));
        card(screen, 1).findViewById(R.id.rlProceed).performClick();
        assertEquals("5011223355", nextIntent().getStringExtra("iin"));
    }

    @Test
    public void createAnAccountAfterTheKycCheck() {
        // An investor with no accounts gets the no-account card, and the select prompt is hidden.
        SelectInvestorActivity screen = fromAccountCard("9000000002");
        assertTrue(screen.findViewById(R.id.cvNoAccount).isShown());
        assertFalse(screen.findViewById(R.id.tvSelectAccount).isShown());
        createAccount(screen).performClick();
        Intent create = nextIntent();
        assertEquals(CreateClientActivity.class.getName(), create.getComponent().getClassName());
        // With a default of true, this assertion passes only when the extra is present and false.
        assertFalse(create.getBooleanExtra("isKycFlow", true));

        // Once the stored KYC status is REJECTED, the same button opens PAN details instead, so
        // the status is checked on every click.
        server.store.investor("1006").addProperty("kycstat", "REJECTED");
        createAccount(screen).performClick();
        assertEquals(PanDetailsActivity.class.getName(), nextIntent().getComponent().getClassName());

        // This fault matches only the KYC status path and answers it with 503, after which the
        // screen must show the generic error toast.
        server.router.faults.add(request -> request.path.equals("/kycstatus/status") ? Reply.text(503, "Service unavailable") : null);
        createAccount(screen).performClick();
        waitForToast(screen.getString(R.string.generic_error));
    }
}
