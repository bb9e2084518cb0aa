package com.quavavan.mobi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.quavavan.mobi.common.LoginQuavaVan;
import com.quavavan.mobi.common.Utility;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;

/**
 * Base of the signed-in screens. It owns the Google sign-in client, connects it while the screen
 * is started and hands each connection to the screen's onConnected. The OAuth token comes from
 * the same client.
 */
public class BaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "BaseActivity";

    private static final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file https://mail.google.com https://www.googleapis.com/auth/gmail.readonly https://www.googleapis.com/auth/gmail.modify";

    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addApi(Drive.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Drive.SCOPE_FILE)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.e(TAG, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.e(TAG, "onConnectionFailed " + result.getErrorCode());
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Blocking, so call it from a worker thread. Returns null when no token can be had.
     */
    public String getAccessToken() {
        String accessToken = null;
        try {
            String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
            accessToken = GoogleAuthUtil.getToken(this, accountName, SCOPES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    /**
     * Whole seconds since the epoch, sent with the token.
     */
    public String getCreateTimestamp() {
        Long tsLong = System.currentTimeMillis() / 1000;
        return tsLong.toString();
    }

    public void showToast(int resId) {
        Utility.showToast(getApplicationContext(), resId);
    }

    public void showToast(String message) {
        Utility.showToast(getApplicationContext(), message);
    }

    /**
     * Clears the Google account, keeps the current e-mail as the old one, logs out and returns to
     * the login screen.
     */
    public void signOutFromGoogle() {
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
        LoginQuavaVan mLogin = new LoginQuavaVan(getApplicationContext());
        mLogin.setUserOldEmail(mLogin.getUserEmail());
        LoginQuavaVan.logout(getApplicationContext());

        Intent intLogin = new Intent(getApplicationContext(), LoginActivity.class);
        intLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intLogin);
        finish();
    }

    public void onSignOutClick() {
        signOutFromGoogle();
    }
}
