/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services auth).
 * No network: a token is made up from the account name, for any Google account on the device.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * Returns "token-" + accountName for every scope. An account name that is not a Google account
     * on the device (AccountManager, type "com.google") throws GoogleAuthException("BadUsername"),
     * as the real call does.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "token-" + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    /**
     * The made-up tokens are not cached anywhere, so there is nothing to drop.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
