/*
 * PAN details: the investor's PAN from the session and the start of the KYC flow
 * (VideoKYCActivity). At the end of the login flow ("is_login_flow") the investor may also go on
 * to Home.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

public class PanDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pan_details);
        getSupportActionBar().setTitle("PAN Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.tvPan)).setText(SessionUtil.getValueForKey(this, "pan"));
        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so backing out of the KYC steps lands here again.
                startActivity(new Intent(PanDetailsActivity.this, VideoKYCActivity.class));
            }
        });

        View rlHome = findViewById(R.id.rlHome);
        // The extra defaults to false, so when the screen is opened from anywhere but the login
        // flow the Home button is gone and takes no space in the layout.
        rlHome.setVisibility(getIntent().getBooleanExtra("is_login_flow", false) ? View.VISIBLE : View.GONE);
        rlHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home is reached through Utility.goToHome, the same route the splash screen takes
                // for a saved investor.
                Utility.goToHome(PanDetailsActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow does the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
