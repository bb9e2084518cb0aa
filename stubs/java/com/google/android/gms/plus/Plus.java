/*
 * Stand-in for com.google.android.gms.plus.Plus (Google Play services, Google+). The profile and
 * the account come from the client's signed-in device account (see GoogleApiClient); no network.
 */
package com.google.android.gms.plus;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {

        private People() {
        }

        /**
         * The profile of the signed-in account, or null while the client is not connected.
         */
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            String accountName = googleApiClient.getSignedInAccountName();
            return accountName == null ? null : new Person(accountName);
        }
    }

    public static final class Account {

        private Account() {
        }

        /**
         * The signed-in account name, or null while the client is not connected (the real call
         * throws IllegalStateException then).
         */
        public String getAccountName(GoogleApiClient googleApiClient) {
            return googleApiClient.getSignedInAccountName();
        }

        /**
         * The next connect() fails with SIGN_IN_REQUIRED until an account is chosen again.
         */
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
            googleApiClient.clearDefaultAccount();
        }

        /**
         * Forgets the account and disconnects at once; the callback gets a success Status.
         */
        public PendingResult<Status> revokeAccessAndDisconnect(final GoogleApiClient googleApiClient) {
            googleApiClient.clearDefaultAccount();
            // Like Google's, the revocation finishes later: the client disconnects on the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    googleApiClient.disconnect();
                }
            });
            return new PendingResult<Status>(new Status(0));
        }
    }
}
