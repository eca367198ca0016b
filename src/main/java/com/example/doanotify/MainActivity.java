/*
 * Opens the main screen, puts the news fragment into its container, and wires four buttons that
 * each start one screen.
 */
package com.example.doanotify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start: the news list, and a button for each of the other screens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and replacing it would discard that instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.news_container, NewsFragment.newInstance()).commit();
        }
        openOnClick(R.id.btn_notify, AddNotifyActivity.class);
        openOnClick(R.id.btn_register, AddPersonActivity.class);
        openOnClick(R.id.btn_feedback, FeedbackActivity.class);
        openOnClick(R.id.btn_warning, Plantwarning.class);
    }

    /**
     * screen is final so that the anonymous listener can capture it; each click starts a new
     * intent for that class.
     */
    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
