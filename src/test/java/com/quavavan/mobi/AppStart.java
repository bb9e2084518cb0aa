package com.quavavan.mobi;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app as Android would, under Robolectric: the application, then the launcher, whose
 * timer runs out; prints the screen that opens and its visible texts. A start, not a test: the
 * README runs it with -Dtest=AppStart, and the normal test run leaves it out.
 * -Daccount=NAME puts a Google account on the device; -Dquavavan.server=URL uses a running
 * stand-in server instead of one started here; -Dmail=DIR gives that server a folder of mails.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = null;
        if (System.getProperty("quavavan.server") == null) {
            String mail = System.getProperty("mail");
            server = new StandInServer(0, mail == null ? null : new File(mail));
            server.start();
            RestApi.SERVER_URL = server.getBaseUrl();
            RestApi.GOOGLE_API_URL = server.getBaseUrl();
        }
        String account = System.getProperty("account");
        if (account != null) {
            AccountManager.get(RuntimeEnvironment.getApplication())
                    .addAccountExplicitly(new Account(account, "com.google"), null, null);
        }

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Screen: " + screen.getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        if (server != null) {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
