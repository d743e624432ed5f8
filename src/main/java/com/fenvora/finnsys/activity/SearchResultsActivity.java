/*
 * The schemes of a recommended fund category (the "scheme_ids" extra: the category's schemelist,
 * a JSON array of schemes); tapping one opens its SchemeDetailActivity.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends AppCompatActivity {

    /** SchemeDetailActivity's extras and the scheme's fields that fill them. */
    private static final String[][] EXTRAS = {{"sid", "sid"}, {"schemeName", "scheme_name"}, {"assetType", "asset_type"},
            {"schemeType", "scheme_type"}, {"change", "change"}, {"amcId", "amc_id"}, {"navDate", "nav_date"}, {"nav", "nav"},
            {"riskName", "risk_name"}, {"schemeObjective", "scheme_objective"}};

    /**
     * The adapter reads its count and rows straight from this array, so it is set before the
     * adapter is attached.
     */
    private JSONArray schemes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        getSupportActionBar().setTitle("Recommended Schemes");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Text that is not a JSON array falls back to an empty array, so the screen shows an
            // empty list instead of failing.
            schemes = new JSONArray(getIntent().getStringExtra("scheme_ids"));
        } catch (JSONException e) {
            schemes = new JSONArray();
        }
        RecyclerView rvSchemes = findViewById(R.id.rvSchemes);
        rvSchemes.setLayoutManager(new LinearLayoutManager(this));
        rvSchemes.setAdapter(new SchemesAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each scheme object to a row and, on a tap, builds SchemeDetailActivity's extras from
     * that scheme.
     */
    private class SchemesAdapter extends RecyclerView.Adapter<SchemesAdapter.SchemeViewHolder> {

        @Override
        public int getItemCount() {
            return schemes.length();
        }

        @Override
        public SchemeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new SchemeViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_scheme, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(SchemeViewHolder holder, int position) {
            // Rows follow the array order: position n shows the n-th scheme.
            final JSONObject scheme = schemes.optJSONObject(position);
            holder.schemeName.setText(scheme.optString("scheme_name"));
            // For example, a scheme with asset_type "Equity" and scheme_type "Large Cap" shows
            // "Equity | Large Cap"; a missing field reads as "", which leaves its side of the bar
            // empty.
            holder.schemeType.setText(scheme.optString("asset_type") + " | " + scheme.optString("scheme_type"));
            // A nav of "10.5" shows "NAV Rs. 10.5"; a missing nav leaves only the prefix.
            holder.nav.setText("NAV Rs. " + scheme.optString("nav"));
            // The listener is set on every bind because holders are reused for other rows; the
            // final scheme captured here makes a tap open the scheme the row shows now.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchResultsActivity.this, SchemeDetailActivity.class);
                    // Only fields the scheme has become extras, so for a missing field
                    // SchemeDetailActivity finds no extra rather than an empty string; every value
                    // travels as a string, with optString turning numbers into text.
                    for (String[] extra : EXTRAS) {
                        if (scheme.has(extra[1])) {
                            intent.putExtra(extra[0], scheme.optString(extra[1]));
                        }
                    }
                    startActivity(intent);
                }
            });
        }

        /**
         * Looks up the three text views once per inflated row, so binding does not search the
         * layout again.
         */
        class SchemeViewHolder extends RecyclerView.ViewHolder {
            TextView schemeName;
            TextView schemeType;
            TextView nav;

            SchemeViewHolder(View itemView) {
                super(itemView);
                schemeName = itemView.findViewById(R.id.tvSchemeName);
                schemeType = itemView.findViewById(R.id.tvSchemeType);
                nav = itemView.findViewById(R.id.tvNav);
            }
        }
    }
}
