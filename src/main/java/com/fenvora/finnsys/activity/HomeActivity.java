/*
 * The home screen: the Dashboard and Goals tabs (platform fragments), the one that the extra
 * "home_selected_screen" names ("goals" or the Dashboard) first; a tab that comes back into view is
 * told so. Its menu opens the profile, the latest transactions and the transaction accounts, and
 * logs out.
 */
package com.fenvora.finnsys.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.DashboardFragment;
import com.fenvora.finnsys.fragment.GoalsFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * Keeps both tab fragments for as long as the activity lives and switches between them by hiding
 * and showing, so a tab's views and state survive a switch instead of being rebuilt.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Order matters: index 0 is Dashboard and 1 is Goals, matching the order the tabs are added in
     * and the index taken from the extra; each must implement IFragmentVisibleListener, as showTab
     * casts to it.
     */
    private final Fragment[] tabFragments = {DashboardFragment.newInstance(), GoalsFragment.newInstance()};
    /**
     * A flag that lives as long as the activity; this class only stores it and hands it out
     * through the two accessors below.
     */
    private boolean valueRefreshed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("Dashboard"));
        tabs.addTab(tabs.newTab().setText("Goals"));
        // The literal comes first, so a missing extra gives 0 instead of failing; "goals", "Goals"
        // or "GOALS" gives 1, and any other value gives 0.
        int selected = "goals".equalsIgnoreCase(getIntent().getStringExtra("home_selected_screen")) ? 1 : 0;
        tabs.getTabAt(selected).select();
        showTab(selected);
        // The listener is added only after the first tab is selected and shown, so the opening tab
        // is shown once, by the direct call above, and not again by the listener.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void showTab(int position) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (Fragment fragment : tabFragments) {
            // A tab that was never opened is not in the fragment manager yet, so only fragments
            // already added are hidden.
            if (fragment.isAdded()) {
                transaction.hide(fragment);
            }
        }
        Fragment selected = tabFragments[position];
        // A tab seen before keeps its views, so onFragmentVisible tells it that it is on screen
        // again; on first use it is added instead and goes through its own start.
        if (selected.isAdded()) {
            transaction.show(selected).commit();
            ((IFragmentVisibleListener) selected).onFragmentVisible();
        } else {
            transaction.add(R.id.home_container, selected).commit();
        }
    }

    public boolean isValueRefreshed() {
        return valueRefreshed;
    }

    public void setValueRefreshed(boolean valueRefreshed) {
        this.valueRefreshed = valueRefreshed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true below; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (item.getItemId() == R.id.action_latest_transactions) {
            startActivity(new Intent(this, LatestTransactionsActivity.class));
        } else if (item.getItemId() == R.id.action_transaction_accounts) {
            // Opens the investor screen with "viewOnly" set to true.
            startActivity(new Intent(this, SelectInvestorActivity.class).putExtra("viewOnly", true));
        } else if (item.getItemId() == R.id.action_logout) {
            Utility.logout(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
