/*
 * Drives LoginActivity, PasswordActivity, CabinetActivity, DrawerCombineActivity and
 * LockScreenService under Robolectric against a local server that setUp starts for each test and
 * tearDown stops, then checks what sign-in, the passcode and sign-out leave in LoginQuavaVan,
 * Preferences and the database. Work on background threads is awaited with TestSupport.waitUntil,
 * while idle only runs main-looper tasks already due. Robolectric records started activities and
 * services but does not run them, so the tests take their intents from the shadows, build them by
 * hand and hand results back with receiveResult.
 */
package com.quavavan.mobi;

import static com.quavavan.mobi.TestSupport.context;
import static com.quavavan.mobi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavavan.mobi.common.LoginQuavaVan;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.service.GcmMessageHandler;
import com.quavavan.mobi.service.LockScreenService;
import com.quavavan.mobi.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sign-in, the passcode lock and sign-out, through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Replaced in each setUp; startServer also points the static RestApi URLs at it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(null);
        // Granted before any activity is built, so any check of GET_ACCOUNTS during a test sees it
        // as held.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs only main-looper tasks that are already due, without moving the clock or waiting for
     * other threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the sign-in button and waits for the stand-in's account picker to be asked for.
     */
    private static ShadowActivity.IntentForResult clickSignIn(Activity login) throws Exception {
        // Lets work posted during setup run before the click.
        idle();
        login.findViewById(R.id.sign_in_button).performClick();
        final ShadowActivity shadow = shadowOf(login);
        final ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the intent it returns, so the lambda keeps it in
        // the array; a second call would give the next intent or null.
        waitUntil(() -> (picker[0] = shadow.getNextStartedActivityForResult()) != null);
        assertEquals("com.google.android.gms.SIGN_IN", picker[0].intent.getAction());
        return picker[0];
    }

    /**
     * Returns the activity so the caller can read its result code and deliver it with
     * receiveResult, because Robolectric does not pass results back by itself.
     */
    private static Activity setPasscode(Intent intent, String passcode) {
        Activity password = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        ((EditText) password.findViewById(R.id.password_input)).setText(passcode);
        password.findViewById(R.id.password_submit).performClick();
        return password;
    }

    @Test
    public void signInCreatesTheUserSetsAPasscodeAndOpensTheCabinets() throws Exception {
        // Unlike addGoogleAccount, this writes no default_account, so the click leads to the
        // account picker that clickSignIn waits for.
        AccountManager.get(context()).addAccountExplicitly(new Account("new.user@gmail.com", "com.google"), null, null);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.sign_out_button).getVisibility());
        ShadowActivity.IntentForResult picker = clickSignIn(login);
        assertNotNull(GcmMessageHandler.getSessionPushKey(context()));

        // RESULT_OK with null data stands for choosing the account; sign-in then goes on in the
        // background.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, null);
        final LoginQuavaVan stored = new LoginQuavaVan(context());
        waitUntil(() -> stored.isLoggedIn() && TestSupport.latestDialog() instanceof AlertDialog
                && TestSupport.latestDialog().isShowing());
        assertEquals("new.user@gmail.com", stored.getUserEmail());
        assertEquals("new.user", stored.getUserName());
        // Posting USER_CREATE again for the same email reads back the server's user_id, so the
        // assert holds only if the server returns the existing user.
        String serverId = TestSupport.post(RestApi.METHODS.USER_CREATE, RestApi.PARAMETERS.EMAIL, "new.user@gmail.com").getString("user_id");
        assertEquals(serverId, stored.getUserId());

        ((AlertDialog) TestSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, which starts the passcode screen.
        idle();
        ShadowActivity.IntentForResult passcode = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(7, passcode.requestCode);
        // screenType 1 is what both this flow and the sidebar toggle send; the lock screen later
        // opens with 0.
        assertEquals(1, passcode.intent.getIntExtra("screenType", -1));
        Activity password = setPasscode(passcode.intent, "1357");
        shadowOf(login).receiveResult(passcode.intent, shadowOf(password).getResultCode(), null);

        assertEquals("1357", new Preferences(context()).getPassword());
        assertEquals(CabinetActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningFromTheAuthorizationScreenFetchesTheTokenOnce() throws Exception {
        // A default account is chosen here, so setup signs in without a click.
        TestSupport.addGoogleAccount("someone@gmail.com");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> new LoginQuavaVan(context()).isLoggedIn() && TestSupport.latestDialog() instanceof AlertDialog);
        // Stops and restarts the screen without resuming it, so the result below arrives before
        // onResume.
        login.pause().stop().restart();
        long before = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
        // The assert allows exactly one new ProgressDialog across this result and the resume
        // together, so showing one in both places would fail it.
        login.get().onActivityResult(12121, Activity.RESULT_OK, null);
        login.resume();
        idle();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
    }

    @Test
    public void withoutAnAccountThePickerLeadsBackToAConnect() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult picker = clickSignIn(login);
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // Moves the looper clock on two seconds so that posts delayed up to then also run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        assertFalse(new LoginQuavaVan(context()).isLoggedIn());
        assertEquals(View.VISIBLE, login.findViewById(R.id.sign_in_button).getVisibility());
        // The picker's intent was already taken, so null means nothing else was started for a
        // result.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void aServerErrorReplyShowsItsMessage() throws Exception {
        // Port 0 takes a free port; every path gets HTTP 200 with status 0 and a message.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"status\":0,\"message\":\"This account is suspended\"}".getBytes(StandardCharsets.UTF_8);
            // The length must be sent before the body is written, and close ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // Only SERVER_URL is redirected; GOOGLE_API_URL still points at the setUp server, and the
        // next test's setUp sets both again.
        RestApi.SERVER_URL = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";
        TestSupport.addGoogleAccount("someone@gmail.com");

        Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> TestSupport.latestDialog() instanceof AlertDialog && TestSupport.latestDialog().isShowing());
        // The dialog is already built, so stopping the server here does not change the message
        // read below.
        refusing.stop(0);

        TextView message = TestSupport.latestDialog().findViewById(android.R.id.message);
        assertEquals("This account is suspended", message.getText().toString());
        assertFalse(new LoginQuavaVan(context()).isLoggedIn());
    }

    @Test
    public void theSidebarToggleSetsAndClearsThePasscode() throws Exception {
        // Creates the user through the API and stores the login without going through the screens.
        String userId = TestSupport.signIn("owner@gmail.com");
        String cabinetId = TestSupport.post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, userId,
                RestApi.PARAMETERS.TITLE, "Home").getString("cabinet_id");
        // Fills the local database so both screens find the cabinet by its id.
        TestSupport.syncAll(new DatabaseHelper(context()));
        // Each pass ends with the passcode cleared, so the second screen starts from the same
        // unset state.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(CabinetActivity.class, DrawerCombineActivity.class)) {
            Intent intent = new Intent(context(), screen).putExtra("cabinetId", cabinetId).putExtra("cabinetTitle", "Home");
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            ToggleButton toggle = activity.findViewById(R.id.sidebar_pin_lock_toggle);
            toggle.performClick();
            ShadowActivity.IntentForResult passcode = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(1, passcode.intent.getIntExtra("screenType", -1));
            Activity password = setPasscode(passcode.intent, "8642");
            shadowOf(activity).receiveResult(passcode.intent, shadowOf(password).getResultCode(), null);
            assertTrue(toggle.isChecked());
            assertTrue(new Preferences(context()).isPasswordSet());

            // The second click is checked right away, with no passcode screen in between.
            toggle.performClick();
            assertFalse(new Preferences(context()).isPasswordSet());
        }
    }

    @Test
    public void theLockStaysFromOneScreenToTheNext() throws Exception {
        TestSupport.signIn("owner@gmail.com");
        Preferences preferences = new Preferences(context());
        // The passcode is stored directly, so the lock is on from the first screen.
        preferences.setPassword("2468");
        preferences.setIsPasswordSet(true);
        Application app = (Application) context();

        ActivityController<CabinetActivity> cabinets = Robolectric.buildActivity(CabinetActivity.class).setup();
        // Setting up CabinetActivity records a service start; its intent is taken and the service
        // built by hand.
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class,
                shadowOf(app).getNextStartedService()).create();
        // The next screen is set up before the first is destroyed, as when moving between screens.
        Robolectric.buildActivity(HelpActivity.class).setup();
        cabinets.pause().stop().destroy();
        // Destroying the cabinet screen must request a service stop.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        // Builds a new service for each start that names LockScreenService, so a start requested
        // by the help screen leaves the lock running.
        while (shadowOf(app).peekNextStartedService() != null) {
            Intent start = shadowOf(app).getNextStartedService();
            if (LockScreenService.class.getName().equals(start.getComponent().getClassName())) {
                Robolectric.buildService(LockScreenService.class, start).create();
            }
        }
        // Drops recorded activity starts so the next one read is caused by the broadcasts.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        // Screen off then on is the sequence expected to bring up the lock; idle runs the
        // receivers.
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(0, lock.getIntExtra("screenType", -1));
    }

    @Test
    public void signOutFromTheLoginScreenAndFromTheSidebar() throws Exception {
        TestSupport.signIn("owner@gmail.com");
        // With a user stored, the login screen offers sign-out.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        login.findViewById(R.id.sign_out_button).performClick();
        LoginQuavaVan stored = new LoginQuavaVan(context());
        assertFalse(stored.isLoggedIn());
        // The email is kept as the old email after sign-out.
        assertEquals("owner@gmail.com", stored.getUserOldEmail());

        TestSupport.signIn("owner@gmail.com");
        // stored is reused; its getUserId is read after the second signIn.
        TestSupport.post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, stored.getUserId(), RestApi.PARAMETERS.TITLE, "Home");
        Activity cabinets = Robolectric.buildActivity(CabinetActivity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(context());
        // The cabinet screen syncs in the background, so this waits for the one cabinet to reach
        // the database.
        waitUntil(() -> db.getCabinetList().size() == 1);
        // Clears recorded starts so the one read at the end comes from sign-out.
        while (shadowOf(cabinets).getNextStartedActivity() != null) { }
        cabinets.findViewById(R.id.sidebar_sign_out).performClick();
        ((AlertDialog) TestSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new LoginQuavaVan(context()).isLoggedIn());
        // Sign-out empties the local cabinets and the stored last cabinet id before opening the
        // login screen.
        assertEquals(0, db.getCabinetList().size());
        assertEquals("", Preferences.getLastCabinetId(context()));
        assertEquals(LoginActivity.class.getName(), shadowOf(cabinets).getNextStartedActivity().getComponent().getClassName());
    }
}
