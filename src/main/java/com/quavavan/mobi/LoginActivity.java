/*
 * Signs the user in with a Google account and then sends them on to the password setup screen or
 * to CabinetActivity. A sign-in click checks the accounts permission, the network and a stored
 * push key, registering a key first if there is none. It then starts the resolution of the
 * GoogleApiClient's last stored connection failure. When the client connects, GetGooglePlusToken
 * fills mLogin with the profile and fetches an OAuth token on a worker thread. With a token and a
 * known user id it navigates; with no user id it runs createUser against the server's user-create
 * method. Consent screens come back through onActivityResult, and mWaitRequire, set by the token
 * fetch, holds back navigation while consent is pending.
 */
package com.quavavan.mobi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.service.GcmMessageHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Registered as click listener for both buttons and as connection and failure callback for its own
 * GoogleApiClient, so the sign-in sequence advances through these callbacks rather than through
 * direct calls.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final String TAG = "Login";
    /**
     * Request code for the consent screens GetGooglePlusToken starts; onActivityResult reruns the
     * token fetch on RESULT_OK and signs out on any other result.
     */
    private static final int REQUEST_AUTHORIZATION = 12121;
    /* Request code used to invoke sign in user interactions. */
    private static final int RC_SIGN_IN = 0;
    private GoogleApiClient mGoogleApiClient;
    private SignInButton btnSignIn;
    private Button btnSignOut;

    /* A flag indicating that a PendingIntent is in progress and prevents
    * us from starting further intents.
    */
    private boolean mIntentInProgress;
    /**
     * True from a sign-in click until the client connects or the user cancels a resolution;
     * onConnectionFailed starts a resolution only while this is set.
     */
    private boolean mSignInClicked;
    /**
     * Latest failure that has a resolution, kept so a later click can start it through
     * resolveSignInError; null until the first such failure arrives.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Holds the signed-in user's profile and server user id; getProfileInformation fills the
     * profile, and createUser stores the id the server returns.
     */
    private LoginQuavaVan mLogin;
    private Preferences mPreferences;
    private Tracker mTracker;

    private GoogleCloudMessaging gcm;
    private String regId;
    /**
     * Set true by any failure in GetGooglePlusToken's fetch and false once a token arrives or
     * consent is granted; both onPostExecute methods skip navigation while it is true.
     */
    private boolean mWaitRequire = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        /* Analytics */
        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_login));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // mLogin and mPreferences are created here, before onStart connects the client, because
        // onConnected starts a task that reads mLogin.
        mLogin = new LoginQuavaVan(this);
        mPreferences = new Preferences(this);
        btnSignIn = (SignInButton) findViewById(R.id.sign_in_button);
        btnSignIn.setColorScheme(SignInButton.COLOR_DARK);
        btnSignIn.setOnClickListener(this);
        btnSignOut = (Button) findViewById(R.id.sign_out_button);
        btnSignOut.setOnClickListener(this);
        // Build GoogleApiClient with access to the Plus and Drive APIs.

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addApi(Drive.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .build();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                googleLoginClick();
                break;

            case R.id.sign_out_button:
                // Sign-out needs the network. revokeGplusAccess finishes asynchronously and
                // reconnects in its callback, while signOutFromGoogle runs at once and acts only
                // if the client still reports connected.
                if (Utility.isOnline(LoginActivity.this)) {
                    revokeGplusAccess();
                    signOutFromGoogle();
                } else {
                    Utility.showToast(getApplicationContext(), R.string.msg_no_internet);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every connect attempt ends in onConnected or onConnectionFailed, and those callbacks
        // drive the rest of sign-in.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a connected client is disconnected; the next onStart connects it again.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Method to resolve any signin errors
     */
    private void resolveSignInError() {
        // Does nothing until onConnectionFailed has stored a result with a resolution.
        // mSignInClicked stays true, so the next such failure starts the resolution itself.
        if (mConnectionResult != null && mConnectionResult.hasResolution()) {
            try {
                // Set before starting the resolution so that onConnectionFailed neither overwrites
                // mConnectionResult nor starts a second resolution while this one is on screen.
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                mIntentInProgress = false;
                // Reconnecting produces a fresh ConnectionResult in onConnectionFailed for the
                // next attempt.
                mGoogleApiClient.connect();
            }
        }
    }


    @Override
    public void onConnected(Bundle arg0) {
        // A successful connection ends the click, so later failures no longer start resolutions by
        // themselves.
        mSignInClicked = false;
        updateUI(true);
        // Every connection, including one at start-up, fetches the profile and a token and may
        // navigate straight on.
        new GetGooglePlusToken(LoginActivity.this, mGoogleApiClient).execute();

    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Reconnects at once and shows the sign-in button until onConnected hides it again.
        mGoogleApiClient.connect();
        updateUI(false);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        if (!result.hasResolution()) {
            // A result from this dialog goes through the RC_SIGN_IN branch of onActivityResult.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, RC_SIGN_IN).show();
            return;
        }
        // While a resolution is on screen its result is kept and new failures are ignored. Without
        // a click the failure is only stored, so a later click can resolve it.
        if (!mIntentInProgress) {
            mConnectionResult = result;
            if (mSignInClicked) {
                resolveSignInError();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        /************ Set Password *************/
        if (requestCode == 7) {
            // Code 7 is the request code both passcode dialogs use to start PasswordActivity. The
            // password flag is refreshed and the login-again flag cleared whatever the result, and
            // only RESULT_OK moves on to CabinetActivity.
            mPreferences.refreshIsPassword();
            mPreferences.setLoginAgainRequire(false);
            if (responseCode == RESULT_OK) {
                Log.e(TAG, "REQUEST_SET_PASSWORD  onActivityResult 1");
                Intent intCabinet = new Intent(getApplicationContext(), CabinetActivity.class);
                startActivity(intCabinet);
                finish();
            } else {
                Log.e(TAG, "REQUEST_SET_PASSWORD  onActivityResult 2");
            }
        }

        // This check is not chained to the code 7 check, so every result is tested here too; the
        // RC_SIGN_IN branch below is an else-if of this one.
        if (requestCode == REQUEST_AUTHORIZATION) {
            if (responseCode == RESULT_OK) {
                Log.e(TAG, "REQUEST_AUTHORIZATION  onActivityResult 1  " + responseCode);
                mWaitRequire = false;
                // The user granted access, so the token fetch is retried. Its outcome sets
                // mWaitRequire again. A client that is reconnecting retries it in onConnected.
                if (mGoogleApiClient.isConnected())
                    new GetGooglePlusToken(LoginActivity.this, mGoogleApiClient).execute();
            } else {
                Log.e(TAG, "REQUEST_AUTHORIZATION  onActivityResult 2  " + responseCode);
                // Refused consent logs the local user out and resets the client.
                signOutFromGoogle();

            }
        } else if (requestCode == RC_SIGN_IN) {
            Log.e(TAG, "RC_SIGN_IN  onActivityResult 2");
            // Cancelling clears the click flag, so the failure that follows the reconnect is
            // stored but not resolved again without a new click.
            if (responseCode != RESULT_OK) {
                mSignInClicked = false;
            }

            // Cleared before reconnecting so that the next onConnectionFailed may store its
            // result.
            mIntentInProgress = false;

            // Reconnects after the resolution screen closes unless a connect is already running.
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();

            }
        }
    }

    /**
     * true hides the sign-in button and leaves the sign-out button as it is; false shows sign-in
     * and hides sign-out.
     */
    private void updateUI(boolean isSignedIn) {
        if (isSignedIn) {
            btnSignIn.setVisibility(View.GONE);
        } else {
            btnSignIn.setVisibility(View.VISIBLE);
            btnSignOut.setVisibility(View.GONE);
        }

    }

    /**
     * Fetching user's information name, email, profile pic
     */
    private void getProfileInformation() {
        // Runs on GetGooglePlusToken's worker thread before the token fetch, so createUser later
        // receives this email, id and name. getCurrentPerson is called twice, once for the null
        // check and once for use.
        try {
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi
                        .getCurrentPerson(mGoogleApiClient);
                String personId = currentPerson.getId();
                String personName = currentPerson.getDisplayName();
                // Any exception in this block, such as one from a person without an image, is
                // printed and swallowed, and mLogin keeps whatever it held before.
                String personImage = currentPerson.getImage().getUrl();
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

                mLogin.setGoogleId(personId);
                mLogin.setUserName(personName);
                mLogin.setUserEmail(email);
                mLogin.setUserProfile(personImage);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on a connected client. It clears the default account and then disconnects and
     * connects again, so the next connection starts with no default account.
     */
    private void signOutFromGoogle() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
            // This local LoginQuavaVan hides the field of the same name. It copies the current
            // email into the old-email slot before LoginQuavaVan.logout runs.
            LoginQuavaVan mLogin = new LoginQuavaVan(getApplicationContext());
            mLogin.setUserOldEmail(mLogin.getUserEmail());
            LoginQuavaVan.logout(getApplicationContext());
            updateUI(false);
        }

    }

    /**
     * Revocation runs asynchronously. Its callback reconnects the client and restores the
     * signed-out buttons only after the revoke completes.
     */
    private void revokeGplusAccess() {
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            // Google+ access revoked

                            mGoogleApiClient.connect();
                            updateUI(false);

                        }

                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up/Home button behaves like Back; other items go to the default handling.
        boolean isReturn;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                isReturn = true;
                break;
            default:
                isReturn = super.onOptionsItemSelected(item);
                break;
        }
        return isReturn;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // 11 matches the request code googleLoginClick uses for GET_ACCOUNTS, and a grant
            // re-runs the click so the user does not have to tap again.
            case 11: {
                // An empty grantResults array, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    googleLoginClick();
                } else {
                    // permission denied
                    Utility.showToast(LoginActivity.this, R.string.msg_permissions_get_accounts_rejected);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    /**
     * Create a new user.
     */
    private class createUser extends AsyncTask<Void, Void, Void> {
        /**
         * result starts empty and errorCode at 0, so a blank server reply leaves both untouched
         * and onPostExecute shows nothing. errorMessage stays null unless a failure branch sets
         * it.
         */
        private String result = "", PARAM_EMAIL, PARAM_GOOGLE_ID, PARAM_NAME, errorMessage;
        private int errorCode = 0;
        private ProgressDialog mLoader;

        createUser(String email, String google_id, String name) {
            this.PARAM_EMAIL = email;
            this.PARAM_GOOGLE_ID = google_id;
            this.PARAM_NAME = name;
        }

        @Override
        protected void onPreExecute() {
            // The loader is not cancelable, so it blocks input until onPostExecute dismisses it;
            // it is shown only if the activity is not finishing.
            mLoader = new ProgressDialog(LoginActivity.this);
            mLoader.setMessage(getString(R.string.msg_signing));
            mLoader.setCancelable(false);
            if (!isFinishing())
                mLoader.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void value) {
            if (mLoader != null && mLoader.isShowing())
                mLoader.dismiss();
            Preferences mPreferences = new Preferences(LoginActivity.this);

            // Navigation needs status 1 or 2 and a stored user id. With mWaitRequire set, a
            // successful create does nothing further.
            if ((errorCode == 1 || errorCode == 2) && Utility.isNotNull(mLogin.getUserId())) {
                if (!mWaitRequire) {
                    // An empty last-updated value leads to the passcode setup dialog and then
                    // PasswordActivity; any other value goes straight to CabinetActivity and
                    // closes this screen.
                    if (mPreferences.getLastUpdatedOn().equalsIgnoreCase("")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                        alertDialogBuilder.setTitle(R.string.passcode_setup_alert_title);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setMessage(R.string.passcode_setup_alert_text);
                        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new Preferences(LoginActivity.this).setLoginAgainRequire(false);
                                Intent intDashboard = new Intent(getApplicationContext(), PasswordActivity.class);
                                intDashboard.putExtra("screenType", 1);
                                // Started with request code 7, so its result is handled by the
                                // first branch of onActivityResult.
                                startActivityForResult(intDashboard, 7);
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        if (!isFinishing())
                            alertDialog.show();

                    } else {
                        Intent intCabinet = new Intent(getApplicationContext(), CabinetActivity.class);
                        startActivity(intCabinet);
                        finish();
                    }
                }
            } else {
                // This branch also covers errorCode 0 from a blank reply: errorMessage is still
                // null, so nothing is shown. A reply with status 5 and message "x" shows "x".
                if (Utility.isNotNull(errorMessage)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                    alertDialogBuilder.setMessage(errorMessage);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    if (!isFinishing())
                        alertDialog.show();
                }

            }
            super.onPostExecute(value);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The request runs on a plain thread that doInBackground joins. The task returns
                // only after result, errorCode and errorMessage are written, and join makes those
                // writes visible to onPostExecute.
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // A token failure that getAccessToken rethrows as a RuntimeException
                            // falls to the general catch below and becomes errorCode 903.
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();

                            String uri = RestApi.createURI(RestApi.METHODS.USER_CREATE);
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TYPE, "android"));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.EMAIL, PARAM_EMAIL));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.GOOGLE_ID, PARAM_GOOGLE_ID));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.NAME, PARAM_NAME));
                            // The unique id sent is the stored push key, which googleLoginClick
                            // makes sure exists before sign-in starts.
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.UNIQUE_ID, GcmMessageHandler.getSessionPushKey(LoginActivity.this)));

                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                // A reply without a status reads as 901;
                                // {"status":2,"user_id":"u1"} stores u1 as the user id, and any
                                // other status keeps the reply's message.
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode == 1 || errorCode == 2) {
                                    String user_id = resultObject.optString("user_id");
                                    mLogin.setUserId(user_id);
                                } else {
                                    errorMessage = resultObject.optString("message");
                                }
                            }

                        } catch (ConnectException e) {
                            // ConnectException is caught before the general handler, so it maps to
                            // 902 with the timeout text, and every other exception maps to 903.
                            errorCode = 902;
                            errorMessage = getString(R.string.msg_request_timeout);
                            e.printStackTrace();
                        } catch (Exception e) {
                            errorCode = 903;
                            errorMessage = getString(R.string.msg_try_again);
                            e.printStackTrace();
                        }
                    }
                });
                th.start();
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


    }

    /**
     * Used by getAccessToken to read the account name of the current connection.
     */
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /** Signs out on the main thread, since signOutFromGoogle updates the views. */
    private final Runnable mSignOutFromGoogle = new Runnable() {
        @Override
        public void run() {
            signOutFromGoogle();
        }
    };

    /**
     * Fetches a token for the same scope list as GetGooglePlusToken, first through
     * GoogleAccountCredential and then through GoogleAuthUtil. The second value overwrites the
     * first, so the returned token is the GoogleAuthUtil one when both succeed.
     */
    public String getAccessToken() {
        String accessToken = null;
        try {
            String accountName = Plus.AccountApi.getAccountName(getGoogleApiClient());
            // The same scopes appear twice: as one space-separated string with the oauth2: prefix
            // for GoogleAuthUtil, and as a list for the credential below.
            String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file https://mail.google.com https://www.googleapis.com/auth/gmail.readonly https://www.googleapis.com/auth/gmail.modify";
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(LoginActivity.this, Arrays.asList(
                    "https://www.googleapis.com/auth/plus.login",
                    "https://www.googleapis.com/auth/drive",
                    "https://www.googleapis.com/auth/drive.file",
                    "https://mail.google.com",
                    "https://www.googleapis.com/auth/gmail.readonly",
                    "https://www.googleapis.com/auth/gmail.modify"));
            credential.setSelectedAccountName(accountName);
            accessToken = credential.getToken();
            Log.e(TAG, "accessToken 1 received");
            new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName(getApplicationContext().getPackageName() + "/1.0").build();
            accessToken = GoogleAuthUtil.getToken(LoginActivity.this, accountName, SCOPES);
            Log.e(TAG, "accessToken 2 received");
        } catch (UserRecoverableAuthIOException e) {
            // UserRecoverableAuthIOException extends IOException and UserRecoverableAuthException
            // extends GoogleAuthException, so each recoverable case is caught before its parent.
            // Both recoverable cases post a sign-out to the main thread.
            e.printStackTrace();
            runOnUiThread(mSignOutFromGoogle);
        } catch (IOException transientEx) {
                // Other I/O and auth failures return accessToken as last assigned, so a token from
                // the credential survives a failure of the GoogleAuthUtil call.
                transientEx.printStackTrace();
        } catch (UserRecoverableAuthException e) {
            e.printStackTrace();
            runOnUiThread(mSignOutFromGoogle);
            accessToken = null;
        } catch (GoogleAuthException authEx) {
            authEx.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception is rethrown unchecked, so the caller's handler decides the
            // outcome.
            throw new RuntimeException(e);
        }

        return accessToken;
    }


    /**
     * Whole seconds since the epoch as a decimal string: 12,345 ms divides to 12 and returns "12".
     */
    public String getCreateTimestamp() {
        Long tsLong = System.currentTimeMillis() / 1000;
        return tsLong.toString();
    }

    /**
     * A key already stored is written back unchanged; a missing key is registered on a background
     * task, which then resumes the click flow.
     */
    private void RegisterWithGCM(Context context) {
        gcm = GoogleCloudMessaging.getInstance(context);
        regId = GcmMessageHandler.getSessionPushKey(context);
        Log.i(TAG, "regId=" + regId + "\n");

        if (Utility.isNull(regId)) {
            registerInBackground();
        } else {
            GcmMessageHandler.setSessionPushKey(LoginActivity.this, regId);
        }
    }

    /**
     * Registration must happen off the main thread, so it runs in doInBackground and stores the
     * new key there for googleLoginClick to find.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // On IOException the key stays empty, and the click flow stops until the
                    // next click.
                    regId = gcm.register(getString(R.string.gcm_sender_id));
                    msg = "Device registered, registration ID=" + regId;
                    // The key is saved before the method returns, so the check in onPostExecute
                    // sees it.
                    GcmMessageHandler.setSessionPushKey(LoginActivity.this, regId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
                // Registration was the missing step, so the click flow resumes once it has a key.
                if (Utility.isNotNull(GcmMessageHandler.getSessionPushKey(getApplicationContext())))
                    googleLoginClick();
            }
        }.execute(null, null, null);
    }

    /**
     * The checks run in a fixed order: accounts permission, then network, then push key, then
     * sign-in. A first click with no key registers one, and registerInBackground calls this method
     * again, which now reaches the resolution step.
     */
    private void googleLoginClick() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // The request is answered in onRequestPermissionsResult under code 11.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 11);
        } else if (Utility.isOnline(LoginActivity.this)) {
            if (Utility.isNull(GcmMessageHandler.getSessionPushKey(getApplicationContext()))) {
                RegisterWithGCM(getApplicationContext());
            } else if (!mGoogleApiClient.isConnecting()) {
                mSignInClicked = true;
                resolveSignInError();

            }
        } else {
            Utility.showToast(getApplicationContext(), R.string.msg_no_internet);
        }
    }


    /**
     * Returns true only for SUCCESS. A user-recoverable status shows the platform's error dialog
     * and returns false, and any other status returns false with no dialog.
     */
    private boolean isGooglePlayServicesAvailable() {
        boolean mgpsStatus = false;
        int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        } else if (connectionStatusCode == ConnectionResult.SUCCESS) {
            mgpsStatus = true;
        }
        return mgpsStatus;
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        // The dialog is created with REQUEST_GOOGLE_PLAY_SERVICES as its request code.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, LoginActivity.this, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Runs after every successful connection. It loads the profile, fetches a token, and then
     * navigates or creates the user, depending on mWaitRequire and the stored user id.
     */
    private class GetGooglePlusToken extends AsyncTask<Void, Void, String> {
        private Context context;
        /**
         * This field hides the activity's client of the same name and holds the instance passed in
         * by the caller.
         */
        private GoogleApiClient mGoogleApiClient;
        private ProgressDialog mLoader;

        /**
         * Only the GoogleAuthUtil token lands here; any failure resets it to null, which stops
         * navigation in onPostExecute.
         */
        private String accessCode = null;

        public GetGooglePlusToken(Context context, GoogleApiClient googleApiClient) {
            this.context = context;
            this.mGoogleApiClient = googleApiClient;

        }

        @Override
        protected void onPreExecute() {
            // A blocking, non-cancelable loader stays up for the whole fetch, including the wait
            // in doInBackground.
            mLoader = new ProgressDialog(LoginActivity.this);
            mLoader.setMessage(getString(R.string.msg_token));
            mLoader.setCancelable(false);
            if (!isFinishing())
                mLoader.show();
            super.onPreExecute();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The fetch runs on its own thread and is joined, so mWaitRequire and accessCode
                // are already set when the wait check below reads them.
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            getProfileInformation();
                            String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                            String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file https://mail.google.com https://www.googleapis.com/auth/gmail.readonly https://www.googleapis.com/auth/gmail.modify";
                            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(LoginActivity.this, Arrays.asList(
                                    "https://www.googleapis.com/auth/plus.login",
                                    "https://www.googleapis.com/auth/drive",
                                    "https://www.googleapis.com/auth/drive.file",
                                    "https://mail.google.com",
                                    "https://www.googleapis.com/auth/gmail.readonly",
                                    "https://www.googleapis.com/auth/gmail.modify"));
                            credential.setSelectedAccountName(accountName);
                            // This token only confirms the credential works; the value returned by
                            // the task comes from GoogleAuthUtil below.
                            String accessToken = credential.getToken();
                            Log.e("GetGooglePlusToken", "accessToken 1 received");
                            new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName(getPackageName() + "/1.0").build();
                            accessCode = GoogleAuthUtil.getToken(context, accountName, SCOPES);
                            mWaitRequire = false;
                        } catch (UserRecoverableAuthIOException e) {
                                // A recoverable failure starts the consent screen under
                                // REQUEST_AUTHORIZATION, and onActivityResult reruns this task
                                // once the user agrees.
                                mWaitRequire = true;
                                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                                e.printStackTrace();
                                accessCode = null;
                        } catch (IOException transientEx) {
                                mWaitRequire = true;
                                transientEx.printStackTrace();
                                accessCode = null;
                        } catch (UserRecoverableAuthException e) {
                            mWaitRequire = true;
                            startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                            e.printStackTrace();
                            accessCode = null;
                        } catch (GoogleAuthException authEx) {
                            // Every failure sets mWaitRequire, so onPostExecute skips navigation
                            // until a later run succeeds.
                            mWaitRequire = true;
                            authEx.printStackTrace();
                            accessCode = null;
                        } catch (Exception e) {
                            mWaitRequire = true;
                            e.printStackTrace();
                            accessCode = null;
                        }
                    }
                });
                th.start();
                th.join();
                // After a failure the task waits 10,000 ms before returning, which keeps the
                // loader up that long.
                if (mWaitRequire) {
                    Thread.sleep(10000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return accessCode;
        }

        @Override
        protected void onPostExecute(String response) {
            if (mLoader != null && mLoader.isShowing())
                mLoader.dismiss();
            Preferences mPreferences = new Preferences(LoginActivity.this);
            // Proceeds only with no wait pending, an mLogin instance and a non-empty token.
            if (!mWaitRequire && (mLogin != null && Utility.isNotNull(response))) {
                Log.e(TAG, "mWaitRequire==" + mWaitRequire);
                // A known user id means the server account exists: the passcode state then picks
                // the next screen. With no id, createUser registers the user first.
                if (Utility.isNotNull(mLogin.getUserId())) {
                    // Both checks must pass for the passcode dialog to appear; a non-empty
                    // last-updated value goes straight to CabinetActivity.
                    if (mPreferences.getLastUpdatedOn().equalsIgnoreCase("")) {
                        if (Utility.isNull(mPreferences.getLastUpdatedOn())) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                            alertDialogBuilder.setTitle(R.string.passcode_setup_alert_title);
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setMessage(R.string.passcode_setup_alert_text);
                            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    new Preferences(context).setLoginAgainRequire(false);
                                    Intent intDashboard = new Intent(getApplicationContext(), PasswordActivity.class);
                                    intDashboard.putExtra("screenType", 1);
                                    startActivityForResult(intDashboard, 7);
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            if (!isFinishing())
                                alertDialog.show();

                        }
                    } else {
                        Intent intCabinet = new Intent(getApplicationContext(), CabinetActivity.class);
                        startActivity(intCabinet);
                        finish();
                    }
                } else {
                    // Passes the profile that getProfileInformation stored during this task's
                    // background run.
                    new createUser(mLogin.getUserEmail(), mLogin.getGoogleId(), mLogin.getUserName()).execute();
                }
            }
        }
    }

    /**
     * Sends an event with this screen's name as category and the given action and label.
     */
    private void analyticsEventHit(String action, String label) {
        mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.activity_login)).setAction(action).setLabel(label).build());
    }


}
