package com.quavavan.mobi;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.service.SyncService;
import com.quavavan.mobi.standin.StandInServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helpers: the stand-in server on a free port, a signed-in user, and waiting for the app's
 * background work.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static StandInServer startServer(File mailDir) throws Exception {
        StandInServer server = new StandInServer(0, mailDir);
        server.start();
        RestApi.SERVER_URL = server.getBaseUrl();
        RestApi.GOOGLE_API_URL = server.getBaseUrl();
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's document cache folder, ".imgdoc" under FilesUtils.getMemoryPath, with a trailing separator. */
    public static String cacheDir() {
        return FilesUtils.getMemoryPath(context()) + File.separator + ".imgdoc" + File.separator;
    }

    /**
     * Puts a Google account on the device and chooses it for the sign-in client.
     */
    public static void addGoogleAccount(String email) {
        AccountManager.get(context()).addAccountExplicitly(new Account(email, "com.google"), null, null);
        context().getSharedPreferences("gms_stand_in", Context.MODE_PRIVATE).edit()
                .putString("default_account", email).commit();
    }

    /**
     * Creates the user on the server and stores the login as LoginActivity does.
     */
    public static String signIn(String email) throws Exception {
        addGoogleAccount(email);
        JSONObject reply = post(RestApi.METHODS.USER_CREATE, RestApi.PARAMETERS.EMAIL, email,
                RestApi.PARAMETERS.NAME, email.split("@")[0], RestApi.PARAMETERS.GOOGLE_ID, "1", RestApi.PARAMETERS.TYPE, "android");
        LoginQuavaVan login = new LoginQuavaVan(context());
        login.setUserId(reply.getString("user_id"));
        login.setUserEmail(email);
        login.setUserName(email.split("@")[0]);
        return login.getUserId();
    }

    public static JSONObject post(RestApi.METHODS method, String... fields) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < fields.length; i += 2) {
            params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        return new JSONObject(RestApi.getDataFromURL(RestApi.createURI(method), params));
    }

    /**
     * The whole state the server shows the signed-in user, applied to the local database as the
     * cabinet list's sync does.
     */
    public static JSONObject syncAll(DatabaseHelper db) throws Exception {
        LoginQuavaVan login = new LoginQuavaVan(context());
        JSONObject data = new JSONObject(post(RestApi.METHODS.SYNC_ACCOUNT, RestApi.PARAMETERS.USER_ID, login.getUserId(),
                RestApi.PARAMETERS.UPDATED_DATE, "").optString("data"));
        SyncService.parseCabinets(data, db, login.getUserId());
        SyncService.parseDrawers(data, db, login.getUserId());
        SyncService.parseFiles(data, db, login.getUserId());
        SyncService.parseTags(data, db, login.getUserId());
        SyncService.parseTempTags(data, db, login.getUserId());
        return data;
    }

    /**
     * Runs the main looper until the condition holds, letting background threads work.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The first text field inside a view tree, e.g. a dialog's input.
     */
    public static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
