/*
 * Tests the cabinet list screen against a local StandInServer: syncing the account on open,
 * creating, renaming, deleting and leaving cabinets, opening one, the sidebar links and the
 * coach-mark and pop-up preferences. Each test seeds the server with the post helper, opens
 * CabinetActivity through openList or openAndSync, drives rows, context menus and dialogs, then
 * checks the server's reply, the local DatabaseHelper and the list rows. setUp starts the server
 * and signs in the owner before every test, and tearDown stops the server afterwards. Main-looper
 * work is flushed with idle so that posted list updates and toasts are visible to the assertions.
 */
package com.quavavan.mobi;

import static com.quavavan.mobi.TestSupport.post;
import static com.quavavan.mobi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavan.mobi.common.LoginQuavaVan;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The cabinet list: account sync, create, rename, delete and leave a cabinet, opening one, the
 * sidebar and the pop-ups, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetActivityTest {

    /**
     * The part of each address before the @ is what the leave-cabinet toast is expected to show,
     * so MEMBER yields "member".
     */
    private static final String OWNER = "owner@gmail.com";
    private static final String MEMBER = "member@gmail.com";

    /**
     * Started fresh in setUp and stopped in tearDown, so tests share no server data.
     */
    private StandInServer server;
    private DatabaseHelper db;
    private Context context;
    /**
     * The id the owner's sign-in returns; it is passed as USER_ID in the server requests made on
     * the owner's behalf.
     */
    private String ownerId;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(null);
        context = TestSupport.context();
        db = new DatabaseHelper(context);
        ownerId = TestSupport.signIn(OWNER);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs everything queued on the main looper, so posted adapter refreshes, row layout and
     * toasts are in place before a test reads them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates a cabinet on the server for the user and returns its id. */
    private static String serverCabinet(String userId, String title) throws Exception {
        // The reply's cabinet_id is the key later used for drawers, database lookups and the
        // started screen's extra.
        return post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.TITLE, title)
                .getString("cabinet_id");
    }

    /** The server's cabinets and drawers as the user sees them. */
    private static JSONObject serverState(String userId) throws Exception {
        // The "data" field arrives as a JSON string, so it is parsed a second time into the object
        // holding the "cabinet" and "drawers" arrays.
        return new JSONObject(post(RestApi.METHODS.SYNC_ACCOUNT, RestApi.PARAMETERS.USER_ID, userId,
                RestApi.PARAMETERS.UPDATED_DATE, "").getString("data"));
    }

    /** The cabinet list with the coach marks and the new-feature pop-up already seen. */
    private CabinetActivity openList() throws Exception {
        // Turning these flags off keeps coach marks and the new-feature pop-up from covering the
        // list; the pop-up test calls openAndSync directly to keep them on.
        Preferences.setCoachMarks1(context, false);
        Preferences.setCoachMarks3(context, false);
        Preferences.setDisplayNewFeature(context, false);
        return openAndSync();
    }

    /** Opens the list and waits for the account sync that the sign-in connection starts. */
    private CabinetActivity openAndSync() throws Exception {
        CabinetActivity activity = Robolectric.buildActivity(CabinetActivity.class).setup().get();
        // An empty value never starts with "20", and neither does the "2999-..." value one test
        // stores. Either way, the wait ends only once a sync has written a fresh timestamp.
        waitUntil(() -> new Preferences(context).getLastUpdatedOn().startsWith("20"));
        return activity;
    }

    private static ListView list(CabinetActivity activity) {
        return activity.findViewById(R.id.cabinetList);
    }

    private static String rowText(CabinetActivity activity, int position, int id) {
        // Idles first because rows are rebuilt on the looper after a sync or an edit; reading
        // before that could find stale text or no child at the position.
        idle();
        return ((TextView) list(activity).getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and returns the titles of the context menu that opens. */
    private static List<String> longPress(CabinetActivity activity, int position) {
        // The assertion fails if the row ignores the long press, as it does offline, so callers
        // reaching this line can rely on a menu being open.
        assertTrue(list(activity).getChildAt(position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses a row and chooses a context menu item. */
    private static void choose(CabinetActivity activity, int position, int titleRes) {
        // The chosen title must be in the menu, since indexOf returns -1 otherwise. The click goes
        // through the adapter's own view, using the index as both position and id.
        int index = longPress(activity, position).indexOf(activity.getString(titleRes));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        idle();
    }

    private static void waitForToast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void touch(View view) {
        // Sends only an ACTION_DOWN at (1,1) with no matching UP; the coach-mark tests expect this
        // single down event to dismiss a mark.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** The message of the latest dialog, null when there is none. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or when the latest one has no standard
        // message view, such as a list-only context menu.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** True while a pop-up with this title is showing. */
    private static boolean popupShowing(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only framework AlertDialogs that are still showing count. String.valueOf turns a
            // missing title into "null", so a dialog without a title never matches.
            if (dialog.isShowing() && dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void accountSyncFillsTheListOnConnect() throws Exception {
        String cabinetId = serverCabinet(ownerId, "Home");
        // Adding the member's drawer before the list opens means the first sync brings down the
        // cabinet and both drawers, the owner's and the member's.
        post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, ownerId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.EMAIL, MEMBER);

        CabinetActivity activity = openList();

        assertEquals(1, db.getCabinetList().size());
        assertEquals(2, db.getDrawerList(cabinetId).size());
        assertEquals("Home", rowText(activity, 0, android.R.id.title));
        // Two drawers on the cabinet give the "2 Members" count; the row also marks the signed-in
        // user as Owner.
        assertEquals("2 Members", rowText(activity, 0, android.R.id.content));
        assertEquals("Owner", rowText(activity, 0, R.id.cabinate_owner));
    }

    @Test
    public void changedGoogleAccountEmptiesTheDatabaseAndSyncsAgain() throws Exception {
        serverCabinet(ownerId, "Home");
        TestSupport.syncAll(db);
        // Records the owner as the previous account and stores a far-future timestamp. The
        // member's sign-in is then treated as a changed account, and the openList wait cannot pass
        // on the old value.
        new LoginQuavaVan(context).setUserOldEmail(OWNER);
        new Preferences(context).setLastUpdatedOn("2999-01-01 00:00:00");
        String memberId = TestSupport.signIn(MEMBER);
        String workId = serverCabinet(memberId, "Work");

        CabinetActivity activity = openList();

        // Only the member's "Work" cabinet remains, so the owner's synced "Home" was cleared
        // before the new sync.
        assertEquals(1, db.getCabinetList().size());
        assertEquals(workId, db.getCabinetList().get(0).getId());
        assertEquals("Work", rowText(activity, 0, android.R.id.title));
    }

    @Test
    public void createCabinetFromTheFooter() throws Exception {
        CabinetActivity activity = openList();

        activity.findViewById(R.id.cabinet_item_add_new).performClick();
        ((EditText) activity.findViewById(R.id.titleEditAdd)).setText("Travel");
        activity.findViewById(R.id.btnAddAdd).performClick();
        // Creation goes to the server asynchronously, so the test waits for the success toast
        // before checking any state.
        waitForToast(activity.getString(R.string.cabinet_new_successful));

        JSONArray cabinets = serverState(ownerId).getJSONArray("cabinet");
        assertEquals("Travel", cabinets.getJSONObject(0).getString("cabinet_title"));
        String cabinetId = cabinets.getJSONObject(0).getString("cabinet_id");
        assertEquals("Travel", db.getCabinetById(cabinetId).getTitle());
        // A new cabinet also gets a local drawer for its creator's email.
        assertEquals(OWNER, db.getDrawerByEmailId(cabinetId, OWNER, 0).getEmail());
        assertEquals("Travel", rowText(activity, 0, android.R.id.title));
    }

    @Test
    public void cabinetNamesUnderThreeLettersAreRefused() throws Exception {
        CabinetActivity activity = openList();
        // The empty name gets the enter-name toast and the two-letter "ab" gets the valid-name
        // toast; neither reaches the server or the database.
        for (String name : new String[]{"", "ab"}) {
            activity.findViewById(R.id.cabinet_item_add_new).performClick();
            ((EditText) activity.findViewById(R.id.titleEditAdd)).setText(name);
            activity.findViewById(R.id.btnAddAdd).performClick();
            idle();
            assertEquals(activity.getString(name.isEmpty() ? R.string.cabinet_new_enter_name : R.string.cabinet_new_valid_name),
                    ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, serverState(ownerId).getJSONArray("cabinet").length());
        assertEquals(0, db.getCabinetList().size());
    }

    @Test
    public void ownerRenamesACabinet() throws Exception {
        String cabinetId = serverCabinet(ownerId, "Home");
        CabinetActivity activity = openList();

        choose(activity, 0, R.string.action_rename);
        View row = list(activity).getChildAt(0);
        // Choosing rename turns the row into an inline editor rather than opening a dialog; btnAdd
        // on the same row submits the new title.
        assertEquals(View.VISIBLE, row.findViewById(R.id.cabinet_edit_layout).getVisibility());
        ((EditText) row.findViewById(R.id.titleEdit)).setText("Family");
        row.findViewById(R.id.btnAdd).performClick();
        waitForToast(activity.getString(R.string.cabinet_rename_successful));

        assertEquals("Family", serverState(ownerId).getJSONArray("cabinet").getJSONObject(0).getString("cabinet_title"));
        assertEquals("Family", db.getCabinetById(cabinetId).getTitle());
        assertEquals("Family", rowText(activity, 0, android.R.id.title));
    }

    @Test
    public void ownerDeletesACabinetAfterConfirming() throws Exception {
        String cabinetId = serverCabinet(ownerId, "Home");
        CabinetActivity activity = openList();

        choose(activity, 0, R.string.action_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(activity.getString(R.string.cabinet_delete_successful, "Home"));

        assertEquals(0, serverState(ownerId).getJSONArray("cabinet").length());
        assertNull(db.getCabinetById(cabinetId));
        // The adapter count minus one leaves zero cabinet rows; the one remaining item is the
        // add-new footer row.
        assertEquals(0, list(activity).getAdapter().getCount() - 1);
    }

    @Test
    public void memberLeavesASharedCabinet() throws Exception {
        String cabinetId = serverCabinet(ownerId, "Home");
        post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, ownerId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.EMAIL, MEMBER);
        TestSupport.signIn(MEMBER);
        CabinetActivity activity = openList();

        choose(activity, 0, R.string.action_exit);
        // The toast is formatted with "member", the part of MEMBER before the @.
        waitForToast(activity.getString(R.string.cabinet_exit_successful, "member"));

        // Leaving removes only the member's drawer, so the owner's view of the server still holds
        // one drawer: the owner's own.
        assertEquals(1, serverState(ownerId).getJSONArray("drawers").length());
        assertNull(db.getCabinetById(cabinetId));
        assertEquals(0, list(activity).getAdapter().getCount() - 1);
    }

    @Test
    public void onlyTheOwnerRenamesOrDeletesAndOnlyAnUnsharedCabinet() throws Exception {
        String shared = serverCabinet(ownerId, "Home");
        post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, ownerId, RestApi.PARAMETERS.CABINET_ID, shared,
                RestApi.PARAMETERS.EMAIL, MEMBER);
        CabinetActivity owner = openList();

        // The owner may not delete a cabinet that has another member. Submitting a rename with the
        // title untouched gives the rename-cancel toast, not a request.
        choose(owner, 0, R.string.action_delete);
        assertEquals(owner.getString(R.string.cabinet_delete_permission_not_allowed), ShadowToast.getTextOfLatestToast());
        choose(owner, 0, R.string.action_rename);
        View row = list(owner).getChildAt(0);
        row.findViewById(R.id.btnAdd).performClick();
        assertEquals(owner.getString(R.string.cabinet_rename_cancel), ShadowToast.getTextOfLatestToast());

        // Clearing the database and the timestamp lets the member's openList wait on a new sync,
        // instead of passing at once on the owner's old timestamp.
        db.removeAll();
        new Preferences(context).setLastUpdatedOn("");
        TestSupport.signIn(MEMBER);
        CabinetActivity member = openList();
        assertFalse(longPress(member, 0).contains(member.getString(R.string.action_delete)));
        choose(member, 0, R.string.action_rename);
        assertEquals(member.getString(R.string.cabinet_rename_permission_denied), ShadowToast.getTextOfLatestToast());
        // After the member's refused actions the server still holds the original title and both
        // drawers.
        assertEquals("Home", serverState(ownerId).getJSONArray("cabinet").getJSONObject(0).getString("cabinet_title"));
        assertEquals(2, serverState(ownerId).getJSONArray("drawers").length());
    }

    @Test
    public void errorRepliesAreShownInAnAlert() throws Exception {
        String cabinetId = serverCabinet(ownerId, "Home");
        CabinetActivity activity = openList();
        // Deleting on the server after the list has synced leaves the local copy in place, so the
        // rename request gets an error reply.
        post(RestApi.METHODS.CABINET_DELETE, RestApi.PARAMETERS.USER_ID, ownerId, RestApi.PARAMETERS.CABINET_ID, cabinetId);

        choose(activity, 0, R.string.action_rename);
        View row = list(activity).getChildAt(0);
        ((EditText) row.findViewById(R.id.titleEdit)).setText("Family");
        row.findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> "Unknown cabinet".equals(dialogMessage()));
        // A failed rename must not change the local title.
        assertEquals("Home", db.getCabinetById(cabinetId).getTitle());

        // An id the server does not know makes the opening sync fail. The activity is built
        // directly, without openAndSync, and the wait is on the alert text instead of a new
        // timestamp.
        new LoginQuavaVan(context).setUserId("u999");
        db.removeAll();
        new Preferences(context).setLastUpdatedOn("");
        Robolectric.buildActivity(CabinetActivity.class).setup();
        waitUntil(() -> "Unknown user".equals(dialogMessage()));
        assertEquals(0, db.getCabinetList().size());
    }

    @Test
    public void offlineTheListRefusesCabinetActions() throws Exception {
        serverCabinet(ownerId, "Home");
        TestSupport.syncAll(db);
        // With no active network, every action below is expected to be refused locally before
        // reaching the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CabinetActivity activity = Robolectric.buildActivity(CabinetActivity.class).setup().get();
        idle();

        // A false return shows the long press was not handled, so no context menu opened.
        assertFalse(list(activity).getChildAt(0).performLongClick());
        activity.findViewById(R.id.cabinet_item_add_new).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.cabinet_edit_layoutAdd).getVisibility());
        assertEquals(activity.getString(R.string.cabinet_no_internet), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.sidebar_faq).performClick();
        // The FAQ entry needs a connection, so nothing is started and the general no-internet
        // toast is shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.msg_no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingACabinetStartsItsScreenWhichIsRemembered() throws Exception {
        String cabinetId = serverCabinet(ownerId, "Home");
        CabinetActivity activity = openList();

        ListView list = list(activity);
        list.performItemClick(list.getChildAt(0), 0, 0);

        // Opening a cabinet finishes the list and starts DrawerCombineActivity with the cabinet id
        // as the "cabinetId" extra.
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawerCombineActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(cabinetId, intent.getStringExtra("cabinetId"));
        // Creating the started screen stores its cabinet as the last one opened in Preferences.
        Robolectric.buildActivity(DrawerCombineActivity.class, intent).create();
        assertEquals(cabinetId, Preferences.getLastCabinetId(context));
    }

    @Test
    public void sidebarOpensHelpPagesAndTheAppIntents() throws Exception {
        CabinetActivity activity = openList();
        int[] items = {R.id.sidebar_faq, R.id.sidebar_terms, R.id.sidebar_privacy};
        String[] pages = {"faq", "terms", "privacy"};
        // Faq, terms and privacy are expected to send screenType 21, 22 and 23 in order, and the
        // help page loads the matching html file.
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            Intent help = shadowOf(activity).getNextStartedActivity();
            assertEquals(21 + i, help.getIntExtra("screenType", 0));
            HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
            assertEquals("http://helppages.example/app-pages/" + pages[i] + ".html",
                    shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        }

        activity.findViewById(R.id.sidebar_rate_quavavan).performClick();
        // Rate opens the store page for the app's own package, and feedback opens a mailto intent
        // to the address held in the string resource.
        assertEquals("market://details?id=com.quavavan.mobi", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.sidebar_feedback_comments).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:" + activity.getString(R.string.common_feedback_email), feedback.getDataString());
        activity.findViewById(R.id.sidebar_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.app-link.example/link.php"));
        activity.findViewById(R.id.sidebar_auto_imported_files).performClick();
        assertEquals(EmailImportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coachMarksNewFeatureAndRatePopupsFollowTheirPreferences() throws Exception {
        serverCabinet(ownerId, "Home");
        // Forcing the rate pop-up, while openAndSync leaves the coach-mark and new-feature
        // preferences at their defaults, shows all the pop-ups on first open.
        QuavaVanApplication.preferences.setForceToRate(true);
        CabinetActivity activity = openAndSync();
        assertTrue(popupShowing(activity.getString(R.string.common_rate_title)));
        View mark1 = activity.findViewById(R.id.coach_marks_1);
        View mark3 = activity.findViewById(R.id.coach_marks_3);
        assertEquals(View.VISIBLE, mark1.getVisibility());
        assertEquals(View.VISIBLE, mark3.getVisibility());
        idle();
        // While the coach marks are showing, tapping a cabinet starts nothing.
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Dismissing the first coach mark is what brings up the new-feature pop-up.
        touch(mark1);
        assertEquals(View.GONE, mark1.getVisibility());
        assertTrue(popupShowing(activity.getString(R.string.common_new_feature_title)));
        touch(mark3);
        assertEquals(View.GONE, mark3.getVisibility());

        QuavaVanApplication.preferences.setForceToRate(false);
        // Resetting the dialog record makes sure the pop-ups counted below come only from the
        // second activity. The dismissals above are expected to have been saved, so neither mark
        // nor pop-up returns.
        ShadowDialog.reset();
        CabinetActivity again = Robolectric.buildActivity(CabinetActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.coach_marks_1).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.coach_marks_3).getVisibility());
        assertFalse(popupShowing(again.getString(R.string.common_rate_title)));
        assertFalse(popupShowing(again.getString(R.string.common_new_feature_title)));
    }
}
