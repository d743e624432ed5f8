/*
 * Robolectric tests that drive HomeActivity and the screens it opens against the test server's
 * seeded store, covering the dashboard, group member switching, KYC-driven account cards, the
 * goals tab, the portfolio summary, latest transactions and logout. Most tests seed or edit
 * `server.store`, log in by mobile number, start the activity, then poll with `waitFor` until
 * asynchronously loaded views show the expected text. Clicks that start a screen are checked
 * through `next` or `nextIntent`, which take the next started activity or intent in order. Each
 * dialog step idles the main looper first, so posted work and dialogs exist before they are
 * inspected.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvora.finnsys.activity.ArticleDetailsActivity;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.CalculatorActivity;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.LatestTransactionsActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.activity.SplashActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

    /**
     * Reads a view's text by casting it to TextView, so an id pointing at a non-text view fails
     * with a ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return shown(screen.findViewById(id));
    }

    /**
     * Only VISIBLE counts as shown; both INVISIBLE and GONE give false.
     */
    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static int colour(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getCurrentTextColor();
    }

    /** Home on the Dashboard, once its value, XIRR and recommended funds have come. */
    private HomeActivity home(String mobile) {
        // Logs in before starting, so the activity reads an existing session, then waits for both
        // loads because a check made earlier could see placeholders.
        login(mobile);
        HomeActivity home = start(HomeActivity.class);
        waitFor("the value and XIRR", () -> text(home, R.id.tvXIRR).endsWith("P.A.") && shown(home, R.id.llCurrentValue));
        waitFor("the recommended funds", () -> shown(home, R.id.scrollRecommendedFunds));
        return home;
    }

    /**
     * Opens the member picker from the top bar and picks a row by adapter position; the looper
     * must be idled so the dialog exists before its list is looked up.
     */
    private static void pickMember(HomeActivity home, int position) {
        click(home, R.id.rlTop);
        shadowOf(Looper.getMainLooper()).idle();
        ListView members = ShadowDialog.getLatestDialog().findViewById(R.id.lvItems);
        members.performItemClick(null, position, position);
    }

    /**
     * A RecyclerView creates child views only during layout, so it is measured and laid out in a
     * tall 1080 by 10000 box; otherwise getChildCount would stay 0 and rows could not be read.
     */
    private static RecyclerView laidOut(Activity screen, int id) {
        RecyclerView list = screen.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    @Test
    public void homeOpensOnTheDashboard() throws Exception {
        // Two cart entries for investor 1001 give the cart card pending items to report.
        server.store.array("cart").add(new JsonParser().parse("{\"invid\": \"1001\", \"sid\": \"12045\"}"));
        server.store.array("cart").add(new JsonParser().parse("{\"invid\": \"1001\", \"sid\": \"11872\"}"));
        HomeActivity home = home("9876543210");
        assertEquals("Hi Asha Mehta (Group Head)", text(home, R.id.tvInvestorName));
        assertEquals("MHC Group Investments", text(home, R.id.tvAdvisorName));
        assertEquals("₹152,344.88", text(home, R.id.tvCurrentValue));
        assertTrue(text(home, R.id.tvXIRR).matches("\\d+\\.\\d\\d% P\\.A\\."));
        // A positive XIRR is expected in the green colour; the member test below expects app_red
        // for a negative one.
        assertEquals(ContextCompat.getColor(home, R.color.color_23BC26), colour(home, R.id.tvXIRR));

        waitFor("the article", () -> shown(home, R.id.cvArticle));
        assertEquals("Article", text(home, R.id.tvPostType));
        assertEquals("Why a SIP beats timing the market", text(home, R.id.tvTitle));
        click(home, R.id.cvArticle);
        assertEquals("Why a SIP beats timing the market", text(next(ArticleDetailsActivity.class), R.id.tvTitle));

        waitFor("the cards", () -> shown(home, R.id.llCartCount));
        assertEquals("1", text(home, R.id.tvGoalCount));
        assertEquals(" target to track", text(home, R.id.tvGoalsToTrack));
        assertEquals(" pending items in your cart", text(home, R.id.tvCartPendingItems));
        click(home, R.id.rlGoalPresent);
        next(GoalsActivity.class);
        click(home, R.id.cvCart);
        next(CartActivity.class);
        // Calculator types are 1-based while the array is 0-based, so type 1 clicks index 0 (SIP)
        // and type 3 clicks index 2 (EMI).
        int[] calculators = {R.id.cvSIPCalculator, R.id.cvLumpsumCalculator, R.id.cvEmiCalculator};
        for (int type = 1; type <= 3; type++) {
            click(home, calculators[type - 1]);
            assertEquals(type, next(CalculatorActivity.class).getIntent().getIntExtra("calculator_type", 0));
        }
        assertFalse("an account exists", shown(home, R.id.cvAccountStatus));

        // Tax savings suits every risk profile; long-term wealth asks a moderate investor first
        click(home, R.id.cvInvestTaxSavings);
        Intent schemes = nextIntent();
        assertEquals(SearchResultsActivity.class.getName(), schemes.getComponent().getClassName());
        // The scheme ids travel as a JSON array string, so they are parsed and the first entry's
        // sid is compared.
        assertEquals("11872", new JSONArray(schemes.getStringExtra("scheme_ids")).getJSONObject(0).getString("sid"));
        click(home, R.id.cvLongTermWealth);
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation comes from an androidx AlertDialog, and the positive button must be
        // pressed before the search intent is sent.
        assertEquals("The category is not suitable for moderate Risk Profile. Do you still want to continue?", dialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        schemes = nextIntent();
        assertEquals("4", schemes.getStringExtra("recommendation_type"));
        assertEquals(2, new JSONArray(schemes.getStringExtra("scheme_ids")).length());

        // Pull to refresh reloads the value and the article: a NAV has risen meanwhile, the article is now short
        server.store.first("schemes", "sid", "13377").addProperty("nav", "15.3360");
        server.store.first("posts", "title", "Why a SIP beats timing the market").addProperty("desc", "Stay invested.");
        // Robolectric cannot perform a swipe gesture, so the private listener field of
        // SwipeRefreshLayout is read by reflection and its onRefresh is called directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.dashboard_fragment))).onRefresh();
        // The higher NAV of scheme 13377 must raise the total from ₹152,344.88 to ₹155,508.03,
        // which proves the value was fetched again rather than kept.
        waitFor("the new value", () -> text(home, R.id.tvCurrentValue).equals("₹155,508.03"));
        waitFor("the short article", () -> text(home, R.id.tvDescription).equals("Stay invested."));
        // With the short description the second description view is expected to be empty.
        assertEquals("", text(home, R.id.tvDescription2));
    }

    @Test
    public void groupMembersSwitchTheValueAndXirr() {
        HomeActivity home = home("9876543210");
        TabLayout tabs = home.findViewById(R.id.tabs);
        // The goals tab is selected and then the dashboard again before the member picker is
        // opened.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        click(home, R.id.rlTop);
        shadowOf(Looper.getMainLooper()).idle();
        ListView members = ShadowDialog.getLatestDialog().findViewById(R.id.lvItems);
        // The picker lists the group head first, then members, and "All Members" last, at index 2
        // here.
        assertEquals("Asha Mehta (Group Head)", members.getAdapter().getItem(0));
        assertEquals("Rohan Mehta", members.getAdapter().getItem(1));
        assertEquals("All Members", members.getAdapter().getItem(2));
        members.performItemClick(null, 1, 1);
        // Rohan's XIRR is negative, so the wait checks for a leading minus as well as his value.
        waitFor("Rohan's value and XIRR", () -> text(home, R.id.tvCurrentValue).equals("₹41,220.72") && text(home, R.id.tvXIRR).startsWith("-"));
        assertEquals("Hi Rohan Mehta", text(home, R.id.tvInvestorName));
        assertEquals(ContextCompat.getColor(home, R.color.app_red), colour(home, R.id.tvXIRR));
        assertFalse("a member's view has no account card", shown(home, R.id.cvAccountStatus));
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The goals tab is a framework fragment in home_container, so it is found through
        // getFragmentManager and must show the same member's name and value.
        View goals = home.getFragmentManager().findFragmentById(R.id.home_container).getView();
        assertEquals("Hi Rohan Mehta", text(goals, R.id.tvInvestorName));
        assertEquals("₹41,220.72", text(goals, R.id.tvCurrentValue));
        tabs.getTabAt(0).select();

        pickMember(home, 2);
        // The group total is the sum of both members: ₹152,344.88 plus ₹41,220.72 gives
        // ₹193,565.60.
        waitFor("the group's value", () -> text(home, R.id.tvCurrentValue).equals("₹193,565.60") && !text(home, R.id.tvXIRR).isEmpty());
        assertFalse("the group's view has no cart", shown(home, R.id.cvCart));

        // Offline, switching back to one member leaves no progress dialog up
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The shadow ConnectivityManager now reports no active network, so this switch runs with
        // the app offline.
        pickMember(home, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog being hidden means any progress dialog opened for the switch was
        // dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anInvestorWithNoGroupIsToldSo() {
        HomeActivity home = start(HomeActivity.class, "9000000002");
        assertFalse(text(home, R.id.tvInvestorName).contains("(Group Head)"));
        click(home, R.id.rlTop);
        shadowOf(Looper.getMainLooper()).idle();
        // An investor without a group gets a message dialog instead of the member list, and it is
        // a framework AlertDialog, not the androidx one.
        assertTrue(dialogMessage().startsWith("Oops - you have no members added in your group."));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /**
     * Same as the inherited start but logs in with the given mobile first.
     */
    private HomeActivity start(Class<HomeActivity> screen, String mobile) {
        login(mobile);
        return start(screen);
    }

    @Test
    public void theAccountCardFollowsTheKycStatus() {
        // KYC done, no account yet: create one
        HomeActivity home = start(HomeActivity.class, "9000000002");
        waitFor("the account card", () -> text(home, R.id.tvAccountAction).equals("Create Transaction A/C"));
        click(home, R.id.cvAccountStatus);
        // The create-account card opens investor selection with viewOnly set to true.
        assertTrue(next(SelectInvestorActivity.class).getIntent().getBooleanExtra("viewOnly", false));

        // KYC rejected: get it done
        Utility.logout(home);
        // Logging out starts a new screen; that intent is taken here so the later next and
        // nextIntent calls see only what the second HomeActivity starts.
        nextIntent();
        // Investor 1006 is the record these tests edit for mobile 9000000002.
        server.store.investor("1006").addProperty("kycstat", "REJECTED");
        HomeActivity again = start(HomeActivity.class, "9000000002");
        waitFor("the KYC card", () -> text(again, R.id.tvAccountAction).equals("GET KYC DONE"));
        click(again, R.id.cvAccountStatus);
        next(PanDetailsActivity.class);
    }

    @Test
    public void aSubmittedKycIsCheckedAgain() {
        // The status is SUBMITTED at login and changed to OK only afterwards, so the app must ask
        // the server again to learn the new status.
        server.store.investor("1006").addProperty("kycstat", "SUBMITTED");
        login("9000000002");
        server.store.investor("1006").addProperty("kycstat", "OK");
        Robolectric.buildActivity(HomeActivity.class).create().destroy(); // left before the status comes
        HomeActivity home = start(HomeActivity.class);
        // The new status must be written to the session under kyc_stat before the card is checked.
        waitFor("the status on record", () -> SessionUtil.getValueForKey(home, "kyc_stat").equals("OK"));
        assertEquals("Create Transaction A/C", text(home, R.id.tvAccountAction));
    }

    @Test
    public void theGoalsTabShowsTheValueAndOpensEachGoal() {
        login("9876543210");
        // Opening home on the goals tab sends an intent; nextIntent takes it so the first activity
        // can be built from it directly.
        Utility.goToHome(RuntimeEnvironment.getApplication(), "goals");
        Robolectric.buildActivity(HomeActivity.class, nextIntent()).create().destroy(); // left before the value comes
        Utility.goToHome(RuntimeEnvironment.getApplication(), "goals");
        HomeActivity home = next(HomeActivity.class);
        // Tab index 1 is the goals tab, selected because of the "goals" argument.
        assertEquals(1, ((TabLayout) home.findViewById(R.id.tabs)).getSelectedTabPosition());
        // The goals tab's XIRR text is expected to end in "% P.A" without the final dot used on
        // the dashboard.
        waitFor("the value and XIRR", () -> text(home, R.id.tvXIRR).endsWith("% P.A") && shown(home, R.id.llCurrentValue));
        assertEquals("₹152,344.88", text(home, R.id.tvCurrentValue));
        waitFor("the goals", () -> shown(home, R.id.cvGoals));
        int[] templates = {R.id.rlCrorepati, R.id.rlRetirement, R.id.rlEducationPlan, R.id.rlMarriagePlan, R.id.rlMiscellaneous};
        // Each goal type lines up with the template at the same index; Crorepati and Miscellaneous
        // both use type 4, and only Crorepati also carries the "crorepati" goal extra.
        int[] goalTypes = {4, 3, 1, 2, 4};
        for (int i = 0; i < templates.length; i++) {
            click(home, templates[i]);
            Intent goal = nextIntent();
            assertEquals(GoalsActivity.class.getName(), goal.getComponent().getClassName());
            assertEquals(goalTypes[i], goal.getIntExtra("goalType", 0));
            assertEquals(i == 0 ? "crorepati" : null, goal.getStringExtra("goal"));
        }
    }

    @Test
    public void thePortfolioSummaryShowsEachAssetType() {
        HomeActivity home = home("9876543210");
        click(home, R.id.cvHeader);
        AssetAllocationActivity summary = next(AssetAllocationActivity.class);
        // Four children means one header plus three asset rows; the XIRR view found first inside
        // the list must also be shown, because rows can appear before their XIRR does.
        waitFor("the asset types' XIRR", () -> laidOut(summary, R.id.asset_recycler).getChildCount() == 4
                && shown(summary.findViewById(R.id.asset_recycler).findViewById(R.id.xirr)));
        View header = laidOut(summary, R.id.asset_recycler).getChildAt(0);
        assertEquals("₹152,344.88", text(header, R.id.tvCurrentValue));
        assertEquals("₹130,183.71", text(header, R.id.tvCost));
        assertEquals("₹800.00", text(header, R.id.tvBonus));
        assertEquals("₹1,200.00", text(header, R.id.tvDividend));
        assertEquals("Net Gain in the Portfolio", text(header, R.id.tvProfitLoss));
        // The header shows the portfolio totals, the same current value as the dashboard, with
        // cost, bonus, dividend and net gain beside it.
        assertEquals("₹23,361.16", text(header, R.id.tvProfitLossAmount));
        assertTrue(text(header, R.id.tvCagr).matches("CAGR : \\d+\\.\\d\\d% P\\.A\\."));
        assertTrue(text(header, R.id.tvXIRR).matches("XIRR : \\d+\\.\\d\\d% P\\.A\\."));
        String[] names = {"Equity", "Hybrid", "Debt"};
        // The three asset values add up to the portfolio value: ₹69,124.54 plus ₹45,346.83 plus
        // ₹37,873.51 gives ₹152,344.88.
        String[] values = {"₹69,124.54", "₹45,346.83", "₹37,873.51"};
        for (int i = 0; i < 3; i++) {
            View row = laidOut(summary, R.id.asset_recycler).getChildAt(i + 1);
            assertEquals(names[i], text(row, R.id.asset_name));
            assertEquals(values[i], text(row, R.id.asset_value));
            assertTrue(text(row, R.id.xirr).matches("XIRR : \\d+\\.\\d\\d% P\\.A\\."));
        }
    }

    @Test
    public void anInvestorWithoutHoldingsSeesTheEmptySummary() {
        // Mobile 9123456780 logs in as a group head whose member at index 1 has no holdings.
        HomeActivity home = home("9123456780");
        pickMember(home, 1);
        waitFor("Meera's view", () -> text(home, R.id.tvInvestorName).equals("Hi Meera Rao"));
        click(home, R.id.cvHeader);
        AssetAllocationActivity summary = next(AssetAllocationActivity.class);
        waitFor("the empty state", () -> shown(summary, R.id.no_investments_container));
        // Once the empty state is shown, the progress bar must already be hidden.
        assertFalse(shown(summary, R.id.progress_bar));
    }

    /**
     * Clicking the date box opens a DatePickerDialog; its month is 0-based, so (2024, 0, 1) sets 1
     * January 2024.
     */
    private static void pickDate(Activity screen, int box, int year, int month, int day) {
        click(screen, box);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is set on the picker and confirmed with the positive button, and the looper is
        // idled so the screen applies the chosen date.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void latestTransactionsAreListedByDateAndFiltered() {
        HomeActivity home = start(HomeActivity.class, "9876543210");
        shadowOf(home).clickMenuItem(R.id.action_latest_transactions);
        LatestTransactionsActivity screen = next(LatestTransactionsActivity.class);
        waitFor("the transactions", () -> laidOut(screen, R.id.rvLatestTransactions).getChildCount() > 2);
        RecyclerView list = laidOut(screen, R.id.rvLatestTransactions);
        // The adapter holds all 13 transactions even though only the laid-out rows are children.
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals("Wed 05 Aug 2026", text(list.getChildAt(0), R.id.tvDate));
        assertEquals("Kestrel Bluechip Fund - Growth", text(list.getChildAt(0), R.id.target_scheme));
        assertEquals("Rs 5,000.00", text(list.getChildAt(0), R.id.tvAmount));
        // The second row hides its date label while the third shows its own, so the list does not
        // repeat the date on every row.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tvDate).getVisibility());
        assertEquals("Thu 05 Feb 2026", text(list.getChildAt(2), R.id.tvDate));

        shadowOf(screen).clickMenuItem(R.id.action_filter);
        assertTrue(shown(screen, R.id.rlFilter));
        click(screen, R.id.tvApply);
        // Apply checks its inputs in order: start date missing, end date missing, then start after
        // end.
        waitForToast("Please select Start Date");
        pickDate(screen, R.id.llStartDate, 2024, 0, 1);
        assertEquals("01/01/2024", text(screen, R.id.tvStartDate));
        click(screen, R.id.tvApply);
        waitForToast("Please select End Date");
        // Month 11 is December, so the end date is 31 December 2023, before the start date of 1
        // January 2024.
        pickDate(screen, R.id.llEndDate, 2023, 11, 31);
        click(screen, R.id.tvApply);
        waitForToast("Start date can not be greater than end date");
        // Month 2 is March, so the range covers the first quarter of 2024, which the list must
        // narrow to three transactions.
        pickDate(screen, R.id.llEndDate, 2024, 2, 31);
        click(screen, R.id.tvApply);
        assertFalse(shown(screen, R.id.rlFilter));
        waitFor("the first quarter of 2024", () -> laidOut(screen, R.id.rvLatestTransactions).getAdapter().getItemCount() == 3);
        assertEquals("Wed 20 Mar 2024", text(laidOut(screen, R.id.rvLatestTransactions).getChildAt(0), R.id.tvDate));

        // A year with none shows the empty state; the next filter with some hides it again
        pickDate(screen, R.id.llStartDate, 2023, 0, 1);
        pickDate(screen, R.id.llEndDate, 2023, 11, 31);
        click(screen, R.id.tvApply);
        // A range of all of 2023 returns no transactions and must show the no_sip empty view.
        waitFor("the empty state", () -> shown(screen, R.id.no_sip));
        pickDate(screen, R.id.llStartDate, 2024, 0, 1);
        pickDate(screen, R.id.llEndDate, 2024, 2, 31);
        click(screen, R.id.tvApply);
        waitFor("the first quarter again", () -> laidOut(screen, R.id.rvLatestTransactions).getChildCount() == 3);
        // After the 2024 filter brings rows back, the empty view must be hidden again.
        assertFalse(shown(screen, R.id.no_sip));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToTheStart() {
        HomeActivity home = start(HomeActivity.class, "9876543210");
        shadowOf(home).clickMenuItem(R.id.action_logout);
        // Logout starts the splash screen and must remove both the username and investorId session
        // keys.
        assertEquals(SplashActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertFalse(SessionUtil.hasKey(home, "username"));
        assertFalse(SessionUtil.hasKey(home, "investorId"));
    }
}
