/*
 * An article or news post from the Dashboard's teaser: its title and text, from the post's JSON
 * in the extra "current_article".
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The title is fixed rather than taken from the article, so every article opens under the same
 * heading.
 */
public class ArticleDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_details);
        getSupportActionBar().setTitle("Good Investing");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // optString gives "" for a missing "title" or "desc", so a post without one shows an
            // empty view instead of failing; text that is not a JSON object throws JSONException,
            // which leaves both views as the layout set them.
            JSONObject article = new JSONObject(getIntent().getStringExtra("current_article"));
            ((TextView) findViewById(R.id.tvTitle)).setText(article.optString("title"));
            ((TextView) findViewById(R.id.tvDescription)).setText(article.optString("desc"));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar takes the same path as the system back button and returns
        // to the screen that opened this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
