/*
 * Shows the tutorial layout and, when its done button is pressed, hands over to the login screen.
 */
package com.quavavan.mobi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quavavan.mobi.common.Preferences;

/**
 * First-run tutorial. Finishing it clears the tutorial flag and opens the login screen.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        findViewById(R.id.tutorial_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first means PasswordActivity.nextScreen, which picks this
                // screen while isTutorialDisplay is true, sends a user who is not logged in
                // straight to login afterwards.
                new Preferences(TutorialActivity.this).setTutorialDisplay(false);
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }
        });
    }
}
