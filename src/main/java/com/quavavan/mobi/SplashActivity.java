/*
 * Shows the splash layout, reports the screen to Google Analytics, stores the install time on
 * first launch and, after a three-second timer, opens the next screen and finishes itself. The
 * next screen depends on whether LoginQuavaVan reports a login, on the password flags in
 * Preferences and on the last opened cabinet. It can be a password screen, the cabinet drawer, the
 * cabinet list, the tutorial or the login screen. Preferences are read both through a local
 * instance and through the shared static QuavaVanApplication.preferences.
 */
package com.quavavan.mobi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;

import com.quavavan.mobi.common.LoginQuavaVan;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.Utility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SplashActivity extends AppCompatActivity {

    private LoginQuavaVan mLogin;
    private Preferences mPreferences;
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The screen view hit is sent on every onCreate call, before the timer starts.
        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        Tracker mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_splash));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Get reference of QuavaVanLogin
        mLogin = new LoginQuavaVan(SplashActivity.this);
        mPreferences = new Preferences(this);

        // With no "rate" extra this is false, so each launch overwrites the stored force-to-rate
        // value instead of keeping an earlier true.
        final boolean rate = getIntent().getBooleanExtra("rate", false);
        QuavaVanApplication.preferences.setForceToRate(rate);

        // The one-time flag guards the install time. The time is written only while the flag is
        // unset, so later launches keep the first timestamp.
        if (!QuavaVanApplication.preferences.getOneTime()) {
            QuavaVanApplication.preferences.setOnetime(true);
            QuavaVanApplication.preferences.setInstallTime(System.currentTimeMillis());
        }

        // Runs for 3 * 1000 ms with 1000 ms ticks. The ticks do nothing, so only onFinish matters.
        // onDestroy cancels it, so leaving the splash early opens no next screen.
        mTimer = new CountDownTimer(3 * 1000, 1000) {

            public void onTick(long millisUntilFinished) { }

            public void onFinish() {
                if (mLogin.isLoggedIn()) { // LOGIN ALREADY DONE
                    // Both password branches open PasswordActivity and differ only by screenType.
                    // It is 0 when a password is flagged and a stored password passes the check,
                    // and 1 when only the flag is set.
                    if (mPreferences.isPasswordSet() && Utility.isNotNull(mPreferences.getPassword())) {
                        Intent intDashboard = new Intent(getApplicationContext(), PasswordActivity.class);
                        intDashboard.putExtra("screenType", 0);
                        startActivity(intDashboard);
                        finish();
                    } else if (mPreferences.isPasswordSet())  {
                        Intent intDashboard = new Intent(getApplicationContext(), PasswordActivity.class);
                        intDashboard.putExtra("screenType", 1);
                        startActivity(intDashboard);
                        finish();
                    } else {
                        // With no password set, the last cabinet decides: if its id passes the
                        // check the drawer opens on it, otherwise the cabinet list opens. A null
                        // name becomes the text "null" through the string concatenation.
                        String cabinetId = Preferences.getLastCabinetId(getApplicationContext());
                        String cabinetName = Preferences.getLastCabinetName(getApplicationContext());
                        if (Utility.isNotNull(cabinetId)) {
                            Intent intDrawer = new Intent(getApplicationContext(), DrawerCombineActivity.class);
                            intDrawer.putExtra("cabinetId", "" + cabinetId);
                            intDrawer.putExtra("cabinetTitle", "" + cabinetName);
                            startActivity(intDrawer);
                            finish();
                        } else {
                            Intent intDashboard = new Intent(getApplicationContext(), CabinetActivity.class);
                            startActivity(intDashboard);
                            finish();
                        }
                    }
                } else { // LOGIN NOT DONE
                    // The login-again flag is cleared on every logged-out launch, before routing.
                    mPreferences.setLoginAgainRequire(false);
                    // Unlike the logged-in branch, the password flag alone selects screenType 0
                    // here, and the stored password is not checked.
                    if (mPreferences.isPasswordSet()) {
                        Intent intDashboard = new Intent(getApplicationContext(), PasswordActivity.class);
                        intDashboard.putExtra("screenType", 0);
                        startActivity(intDashboard);
                        finish();
                    } else {
                        // Without a password, the tutorial flag chooses between TutorialActivity
                        // and LoginActivity.
                        if (mPreferences.isTutorialDisplay()) {
                            Intent intDashboard = new Intent(getApplicationContext(), TutorialActivity.class);
                            startActivity(intDashboard);
                            finish();
                        } else {
                            Intent intDashboard = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intDashboard);
                            finish();
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onStart() {
        // Reported on each start and stop so Google Analytics can measure the period this activity
        // is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pushes queued local hits, such as the screen view sent in onCreate, before the activity
        // is torn down.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
        mTimer.cancel();
        super.onDestroy();
    }
}
