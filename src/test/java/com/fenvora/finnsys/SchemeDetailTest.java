/*
 * Checks the scheme detail screen reached from the Dashboard's tax-savings category. It covers the
 * header values and colours, the three tabs, the SIP calculator dialogs that rebuild the chart
 * URL, and the add-to-cart choice. openScheme performs the whole navigation. The helpers lay out
 * rows, fire the page-finished callback and drive the amount dialog by hand, because the
 * assertions depend on laid-out views and finished pages.
 */
package com.fenvora.finnsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.activity.AddToCartActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.SchemeDetailActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class SchemeDetailTest extends AppTest {

    /** Logs in as Asha Mehta and opens the Dashboard's Tax Savings category, then its only scheme. */
    private SchemeDetailActivity openScheme() {
        login("9876543210");
        HomeActivity home = start(HomeActivity.class);
        // The category card is clicked only once the recommended section shows, so the Dashboard's
        // data has arrived first.
        waitFor("the recommended funds", () -> home.findViewById(R.id.scrollRecommendedFunds).isShown());
        click(home, R.id.cvInvestTaxSavings);
        RecyclerView rows = next(SearchResultsActivity.class).findViewById(R.id.rvSchemes);
        rows.measure(0, 0);
        // A RecyclerView has no child rows until it is measured and laid out, and this size makes
        // the first row exist so that getChildAt(0) is not null.
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(0).performClick();
        return next(SchemeDetailActivity.class);
    }

    private static String text(SchemeDetailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void pageFinished(SchemeDetailActivity screen, int id) {
        WebView chart = screen.findViewById(id);
        // Calls the WebViewClient the screen installed, with the last loaded URL, as though the
        // page had finished loading, so the screen's page-load handling runs.
        shadowOf(chart).getWebViewClient().onPageFinished(chart, shadowOf(chart).getLastLoadedUrl());
    }

    private static AlertDialog amountDialog(SchemeDetailActivity screen, String amount) {
        click(screen, R.id.llAmount);
        // The amount dialog is whichever dialog was shown last, and its views are found inside its
        // own layout.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etAmount)).setText(amount);
        dialog.findViewById(R.id.tvDone).performClick();
        // Returned so that a caller can check whether Done left the dialog open.
        return dialog;
    }

    @Test
    public void schemeDetailsFromARecommendedCategory() {
        SchemeDetailActivity scheme = openScheme();
        assertEquals("Kestrel Tax Saver Fund - Growth", text(scheme, R.id.scheme_name));
        assertEquals("Equity | ELSS", text(scheme, R.id.asset_type));
        assertEquals("-0.42", text(scheme, R.id.profit_loss));
        // The change of -0.42 is negative, and it must be drawn in the F03233 colour.
        assertEquals(scheme.getColor(R.color.F03233), ((TextView) scheme.findViewById(R.id.profit_loss)).getCurrentTextColor());
        assertEquals("NAV (As on 17 Dec, 2026) Rs. 96.2810", text(scheme, R.id.nav_text));
        assertEquals(scheme.getColor(R.color.FF000B), ((TextView) scheme.findViewById(R.id.risk_profile)).getCurrentTextColor());

        TabLayout tabs = scheme.findViewById(R.id.tabs);
        // The tabs are 0 calculator, 1 performance and 2 objective, as the checks after each
        // select show.
        tabs.getTabAt(2).select();
        assertTrue(scheme.findViewById(R.id.fund_objective_container).isShown());
        assertTrue(text(scheme, R.id.fund_obj).startsWith("To grow capital"));
        // The performance page is marked finished before its tab is selected, and the WebView is
        // then expected to be visible.
        pageFinished(scheme, R.id.fund_performance_chart_webview);
        tabs.getTabAt(1).select();
        WebView performance = scheme.findViewById(R.id.fund_performance_chart_webview);
        assertEquals(View.VISIBLE, performance.getVisibility());
        // The chart URL ends with the scheme id, the same 11872 that is later passed to the cart.
        assertTrue(shadowOf(performance).getLastLoadedUrl().endsWith("?sid=11872"));

        tabs.getTabAt(0).select();
        pageFinished(scheme, R.id.sip_chart_webview);
        amountDialog(scheme, "5000");
        click(scheme, R.id.llFrequency);
        // The frequency list appears after the click, so the test waits for it. Position 4 gives
        // Quarterly, as the next assertion confirms.
        waitFor("the frequencies", () -> ShadowDialog.getLatestDialog().findViewById(R.id.lvItems) != null);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItems)).performItemClick(null, 4, 4);
        assertEquals("Quarterly", text(scheme, R.id.sip_frequency));
        click(scheme, R.id.llStartDate);
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate, so 0 is January and the field shows 01-Jan-2025.
        start.updateDate(2025, 0, 1);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any queued main-looper work before the date text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01-Jan-2025", text(scheme, R.id.sip_start_date));
        click(scheme, R.id.reload_chart);
        String sip = shadowOf((WebView) scheme.findViewById(R.id.sip_chart_webview)).getLastLoadedUrl();
        // The reloaded URL carries amount 5000, frequency code q for Quarterly and the start date
        // in dd-MMM-yyyy form. The end date depends on the run, so only the prefix is matched.
        assertTrue(sip, sip.contains("?sid=11872&amt=5000&frq=q&frdt=01-Jan-2025&todt="));

        click(scheme, R.id.add_to_cart);
        // Choice 1 of the add-to-cart list yields sub transaction type S, as the extras below
        // check.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent cart = nextIntent();
        assertEquals(AddToCartActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals("S", cart.getStringExtra("sub_txn_type"));
        assertEquals(11872, cart.getIntExtra("sid", 0));
    }

    @Test
    public void anEmptySipAmountIsRefused() {
        SchemeDetailActivity scheme = openScheme();
        // An empty amount is refused with a toast, the dialog stays open and the displayed amount
        // keeps its default of 10000.
        AlertDialog dialog = amountDialog(scheme, "");
        waitForToast("Please enter amount");
        assertTrue(dialog.isShowing());
        assertEquals("10000", text(scheme, R.id.sip_amount));
    }

    @Test
    public void aSipAmountIsTrimmedOrRefusedAndTheChartGetsEnglishDates() {
        SchemeDetailActivity scheme = openScheme();
        pageFinished(scheme, R.id.sip_chart_webview);
        // Twenty digits exceed the range of a long, and the expected outcome on reload is the
        // greater-than-zero toast rather than a crash.
        amountDialog(scheme, "99999999999999999999");
        click(scheme, R.id.reload_chart);
        waitForToast("SIP amount must be greator than zero.");
        // The surrounding spaces must be trimmed, because the URL is expected to carry exactly
        // amt=5000.
        amountDialog(scheme, " 5000 ");
        Locale locale = Locale.getDefault();
        // French month abbreviations differ from the English form the regex demands, so the screen
        // must format chart dates with a fixed locale. The finally block restores the default so
        // that later tests are unaffected.
        Locale.setDefault(Locale.FRENCH);
        try {
            click(scheme, R.id.reload_chart);
        } finally {
            Locale.setDefault(locale);
        }
        String sip = shadowOf((WebView) scheme.findViewById(R.id.sip_chart_webview)).getLastLoadedUrl();
        // The frequency stays at the default m, because this test changes only the amount.
        assertTrue(sip, sip.matches(".*&amt=5000&frq=m&frdt=\\d{2}-[A-Z][a-z]{2}-\\d{4}&todt=\\d{2}-[A-Z][a-z]{2}-\\d{4}"));
    }
}
