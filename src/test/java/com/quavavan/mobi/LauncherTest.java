/*
 * Checks where the splash screen sends the user and how the passcode screen sets and checks a
 * passcode, under Robolectric. launch runs a fresh SplashActivity, moves the main looper's clock
 * on four seconds so anything the splash posted with a delay runs, and returns the intent it
 * started. screen reduces that intent to a short class name for comparison. Tests change the
 * signed-in user, the last cabinet or the passcode, then call launch again to see the route
 * change.
 */
package com.quavavan.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quavavan.mobi.common.LoginQuavaVan;
import com.quavavan.mobi.common.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The launcher's routes and the passcode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Each call builds a new splash and takes the intent it started, so a test can call it again
     * after changing state; it fails if the splash has not finished within the four simulated
     * seconds.
     */
    private static Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // The name is relative to the app package, e.g. ".LoginActivity".
        return intent.getComponent().getShortClassName();
    }

    @Test
    public void firstRunShowsTheTutorialThenTheLogin() {
        // A splash torn down before its wait ends must start nothing, as the null check below
        // confirms.
        Activity left = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(left).getNextStartedActivity());

        Intent tutorial = launch();
        assertEquals(".TutorialActivity", screen(tutorial));

        Activity activity = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        activity.findViewById(R.id.tutorial_done).performClick();
        // After the tutorial is finished, a later launch goes straight to login, so the tutorial
        // is not shown again.
        assertEquals(".LoginActivity", screen(shadowOf(activity).getNextStartedActivity()));
        assertEquals(".LoginActivity", screen(launch()));
    }

    @Test
    public void signedInOpensTheCabinetListOrTheLastCabinet() {
        // With a stored user id the launcher skips login; once a last cabinet is remembered it
        // opens that cabinet's drawers screen instead, passing its id as cabinetId.
        new LoginQuavaVan(TestSupport.context()).setUserId("u1");
        assertEquals(".CabinetActivity", screen(launch()));

        Preferences.setLastCabinet(TestSupport.context(), "c7", "Home");
        Intent intent = launch();
        assertEquals(".DrawerCombineActivity", screen(intent));
        assertEquals("c7", intent.getStringExtra("cabinetId"));
    }

    /**
     * Each call builds a fresh PasswordActivity, so typed text and error state do not carry over
     * between attempts.
     */
    private static Activity enter(Intent intent, String passcode) {
        Activity activity = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.password_input)).setText(passcode);
        activity.findViewById(R.id.password_submit).performClick();
        return activity;
    }

    @Test
    public void passcodeIsSetThenAskedForByTheLauncher() {
        new LoginQuavaVan(TestSupport.context()).setUserId("u1");
        // screenType 1 sets a passcode: a two-digit entry is refused with a toast and the screen
        // stays open.
        Intent setup = new Intent(TestSupport.context(), PasswordActivity.class).putExtra("screenType", 1);
        assertFalse(enter(setup, "12").isFinishing());
        assertEquals(TestSupport.context().getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        Activity set = enter(setup, "2468");
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals(".CabinetActivity", screen(shadowOf(set).getNextStartedActivity()));

        Intent ask = launch();
        // Once a passcode is set, the launcher asks for it, with screenType 0.
        assertEquals(".PasswordActivity", screen(ask));
        assertEquals(0, ask.getIntExtra("screenType", -1));

        Activity wrong = enter(ask, "1111");
        assertFalse(wrong.isFinishing());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertEquals(TestSupport.context().getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());

        Activity right = enter(ask, "2468");
        assertTrue(right.isFinishing());
        assertEquals(".CabinetActivity", screen(shadowOf(right).getNextStartedActivity()));
    }
}
