package com.quavavan.mobi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavavan.mobi.common.LoginQuavaVan;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.Utility;

/**
 * Passcode screen. Extra "screenType" 1 sets a new passcode, 0 asks for the stored one. Started for
 * a result it answers RESULT_OK; started from the launcher it goes on where the launcher would
 * have gone; started by the lock screen it only closes.
 */
public class PasswordActivity extends AppCompatActivity {

    private Preferences mPreferences;
    private EditText mInput;
    private int screenType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        mPreferences = new Preferences(this);
        screenType = getIntent().getIntExtra("screenType", 0);

        TextView mTitle = (TextView) findViewById(R.id.password_title);
        mTitle.setText(screenType == 1 ? R.string.password_set_title : R.string.password_enter_title);
        mInput = (EditText) findViewById(R.id.password_input);
        Button mSubmit = (Button) findViewById(R.id.password_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(mInput.getText().toString().trim());
            }
        });
    }

    private void submit(String passcode) {
        if (screenType == 1) {
            if (passcode.length() < 4) {
                Utility.showToast(this, R.string.password_too_short);
                return;
            }
            mPreferences.setPassword(passcode);
            mPreferences.setIsPasswordSet(true);
        } else if (!passcode.equals(mPreferences.getPassword())) {
            mInput.setText("");
            Utility.showToast(this, R.string.password_wrong);
            return;
        }

        setResult(RESULT_OK);
        if (getCallingActivity() == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            startActivity(nextScreen());
        }
        finish();
    }

    /**
     * The screen the launcher opens once the passcode is passed.
     */
    private Intent nextScreen() {
        if (new LoginQuavaVan(this).isLoggedIn()) {
            String cabinetId = Preferences.getLastCabinetId(getApplicationContext());
            if (Utility.isNotNull(cabinetId)) {
                Intent intDrawer = new Intent(getApplicationContext(), DrawerCombineActivity.class);
                intDrawer.putExtra("cabinetId", "" + cabinetId);
                intDrawer.putExtra("cabinetTitle", "" + Preferences.getLastCabinetName(getApplicationContext()));
                return intDrawer;
            }
            return new Intent(getApplicationContext(), CabinetActivity.class);
        }
        if (mPreferences.isTutorialDisplay()) {
            return new Intent(getApplicationContext(), TutorialActivity.class);
        }
        return new Intent(getApplicationContext(), LoginActivity.class);
    }

    @Override
    public void onBackPressed() {
        // A lock cannot be passed by going back: the app goes to the background instead.
        if (screenType == 0) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
