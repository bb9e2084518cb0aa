/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services).
 * Sign-in without Google's servers:
 * - The signed-in account is a Google account on the device (AccountManager, type "com.google")
 *   that the app has chosen, like the real default account. The choice is kept in the
 *   SharedPreferences file "gms_stand_in" under "default_account", so every client of the app
 *   shares it and it survives a restart. A test can sign in by writing an account name there.
 * - connect() posts its outcome on the main looper: onConnected(null) to every ConnectionCallbacks
 *   when the chosen account is still on the device, else onConnectionFailed with a
 *   SIGN_IN_REQUIRED ConnectionResult that has a resolution.
 * - ConnectionResult.startResolutionForResult stands in for Google's account picker: the next
 *   connect() chooses the first Google account on the device. A cancelled picker is not modelled.
 * - Plus.AccountApi.clearDefaultAccount forgets the choice, so the next connect fails again.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private static final String PREFS_NAME = "gms_stand_in";
    private static final String KEY_DEFAULT_ACCOUNT = "default_account";
    private static final String KEY_SIGN_IN_PENDING = "sign_in_pending";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mConnectionFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnecting;
    /**
     * The account of the current connection; null while not connected.
     */
    private volatile String mAccountName;

    private final Runnable mConnectTask = new Runnable() {
        @Override
        public void run() {
            finishConnect();
        }
    };

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mConnectionFailedListeners = builder.mConnectionFailedListeners;
    }

    /**
     * Does nothing while connected or connecting, as the real client.
     */
    public void connect() {
        if (mConnecting || mAccountName != null) {
            return;
        }
        mConnecting = true;
        mHandler.post(mConnectTask);
    }

    /**
     * Also drops a connect that has not been answered yet: no callback follows.
     */
    public void disconnect() {
        mHandler.removeCallbacks(mConnectTask);
        mConnecting = false;
        mAccountName = null;
    }

    public boolean isConnected() {
        return mAccountName != null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /**
     * Stand-in only (read by Plus): the signed-in account name, or null while not connected.
     */
    public String getSignedInAccountName() {
        return mAccountName;
    }

    /**
     * Stand-in only (called by Plus.AccountApi): forgets the chosen account. The current
     * connection stays up.
     */
    public void clearDefaultAccount() {
        getPreferences().edit().remove(KEY_DEFAULT_ACCOUNT).apply();
    }

    /**
     * Stand-in only (called by ConnectionResult.startResolutionForResult): the user is choosing an
     * account, so the next connect() takes the first Google account on the device.
     */
    public void setSignInPending() {
        getPreferences().edit().putBoolean(KEY_SIGN_IN_PENDING, true).apply();
    }

    private void finishConnect() {
        mConnecting = false;
        String accountName = findChosenAccount();
        if (accountName != null) {
            mAccountName = accountName;
            for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mConnectionCallbacks)) {
                callbacks.onConnected(null);
            }
        } else {
            ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, this);
            for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mConnectionFailedListeners)) {
                listener.onConnectionFailed(result);
            }
        }
    }

    /**
     * The chosen account if it is still on the device. Otherwise, after a sign-in resolution, the
     * first Google account on the device becomes the chosen one. Null when there is none.
     */
    private String findChosenAccount() {
        SharedPreferences preferences = getPreferences();
        String chosen = preferences.getString(KEY_DEFAULT_ACCOUNT, null);
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        for (Account account : accounts) {
            if (account.name.equals(chosen)) {
                return chosen;
            }
        }
        if (preferences.getBoolean(KEY_SIGN_IN_PENDING, false) && accounts.length > 0) {
            preferences.edit()
                    .putString(KEY_DEFAULT_ACCOUNT, accounts[0].name)
                    .remove(KEY_SIGN_IN_PENDING)
                    .apply();
            return accounts[0].name;
        }
        return null;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListeners.add(listener);
            return this;
        }

        /**
         * Accepted only: the stand-in offers every API.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * Accepted only: the stand-in grants every scope.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
