/*
 * Robolectric tests of the tag, description, drawer and delete tasks against a local server. setUp
 * signs in, creates a cabinet, uploads one image tagged "bills", syncs it into the database and
 * opens a plain AppCompatActivity. Each test runs a task on that activity, confirms its dialog
 * with answer, and waits until a listener appends to events. It then checks the local database and
 * the server's sync reply. The final test closes the screen before confirming, and checks that a
 * server refusal still reaches onFail with no dialog left showing.
 */
package com.quavavan.mobi.task;

import static com.quavavan.mobi.TestSupport.findEditText;
import static com.quavavan.mobi.TestSupport.latestDialog;
import static com.quavavan.mobi.TestSupport.post;
import static com.quavavan.mobi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.quavavan.mobi.R;
import com.quavavan.mobi.TestSupport;
import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The tag and description tasks the screens use, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private static final String EMAIL = "owner@gmail.com";

    private StandInServer server;
    private AppCompatActivity activity;
    private DatabaseHelper db;
    private Files file;
    /**
     * Listener calls are recorded as strings so whole sequences can be compared at once, such as
     * "[cancel, cancel, cancel]".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(null);
        String userId = TestSupport.signIn(EMAIL);
        JSONObject cabinet = post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.TITLE, "Home");
        String cabinetId = cabinet.getString("cabinet_id");
        String drawerId = cabinet.getJSONArray("drawer_detail").getJSONObject(0).getString("id");
        // The one file every test works on, in the first drawer of the new cabinet, with the
        // single tag "bills".
        post(RestApi.METHODS.UPLOAD_NEW_FILE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.DRAWER_ID, drawerId, RestApi.PARAMETERS.DRAWER_EMAIL, EMAIL, RestApi.PARAMETERS.TITLE, "Invoice",
                RestApi.PARAMETERS.TAGS, "bills", RestApi.PARAMETERS.IMAGE, "iVBORw0KGgo=");
        db = new DatabaseHelper(TestSupport.context());
        TestSupport.syncAll(db);
        // Only one file exists after the sync, so index 0 is that file.
        file = db.getFilesList(cabinetId, drawerId).get(0);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void answer(String text) {
        // Takes whatever dialog was shown last, so this must follow the task's execute directly.
        AlertDialog dialog = (AlertDialog) latestDialog();
        if (text != null) {
            // A null text confirms a dialog with nothing typed into it, as the delete tasks need.
            findEditText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray serverTagsOfFile() throws Exception {
        // Syncs through a fresh DatabaseHelper and reads the tags of the first file in the reply.
        JSONArray files = TestSupport.syncAll(new DatabaseHelper(TestSupport.context())).getJSONArray("files");
        return files.getJSONObject(0).getJSONArray("tags");
    }

    /**
     * Records success with the tag value, cancel alone, and fail with the error text.
     */
    private QuavaVanInterfaces.OnTagCreateListener tagCreateListener() {
        return new QuavaVanInterfaces.OnTagCreateListener() {
            public void onSuccess(Files f, Tags tag) { events.add("success " + tag.getValue()); }
            public void onCancel(Files f) { events.add("cancel"); }
            public void onFail(String error) { events.add("fail " + error); }
        };
    }

    @Test
    public void addNewTagIsCreatedOnServerAndDevice() throws Exception {
        new AddNewTag(activity).setFile(file).setListener(tagCreateListener()).execute();
        answer("Travel");
        waitUntil(() -> !events.isEmpty());

        assertEquals("success Travel", events.get(0));
        assertTrue(db.isTagAdded(file.getId(), "Travel"));
        // The quotes in the search string stop a longer tag value that merely contains Travel from
        // matching.
        assertTrue(serverTagsOfFile().toString().contains("\"Travel\""));
    }

    @Test
    public void addNewTagRefusesShortUntagAndDuplicateValues() throws Exception {
        // Each refused value ends in onCancel, not onFail. The file keeps its one tag on the
        // server.
        for (String value : new String[]{"ab", "untag", "bills"}) {
            new AddNewTag(activity).setFile(file).setListener(tagCreateListener()).execute();
            answer(value);
        }
        assertEquals("[cancel, cancel, cancel]", events.toString());
        assertEquals(1, serverTagsOfFile().length());
    }

    @Test
    public void addNewTagErrorReplyReachesOnFail() throws Exception {
        // A copy of the row with an id the server does not know, so the upload is refused.
        Files unknown = db.getFilesById(file.getId());
        unknown.setId("f999");
        new AddNewTag(activity).setFile(unknown).setListener(tagCreateListener()).execute();
        answer("Travel");
        waitUntil(() -> !events.isEmpty());

        // The event itself is the assertion message. The check needs some error text after "fail
        // ".
        assertTrue(events.get(0), events.get(0).startsWith("fail ") && events.get(0).length() > 5);
        assertFalse(db.isTagAdded("f999", "Travel"));
    }

    @Test
    public void renameTagsRenamesEveryFileTag() throws Exception {
        // The rename covers the whole drawer, and onSuccess receives the old value, "bills".
        new RenameTags(activity).setOldTagValue("bills").setDrawerId(file.getDrawerId())
                .setListener(new QuavaVanInterfaces.OnTagRenameListener() {
                    public void onSuccess(String tag) { events.add("success " + tag); }
                    public void onCancel(String tag) { events.add("cancel"); }
                    public void onFail(String tag, String error) { events.add("fail " + error); }
                }).execute();
        answer("Receipts");
        waitUntil(() -> !events.isEmpty());

        assertEquals("success bills", events.get(0));
        assertTrue(db.isTagAdded(file.getId(), "Receipts"));
        assertFalse(db.isTagAdded(file.getId(), "bills"));
        assertTrue(serverTagsOfFile().toString().contains("\"Receipts\""));
    }

    @Test
    public void deleteFileTagRemovesTheTagFromOneFile() throws Exception {
        // A confirm-only dialog, so it is answered with no text.
        new DeleteFileTag(activity, file, "bills", EMAIL, new QuavaVanInterfaces.OnFileTagDeleteListener() {
            public void onSuccess(Files f, String tag) { events.add("success " + tag); }
            public void onCancel(Files f, String tag) { events.add("cancel"); }
            public void onFail(Files f, String tag) { events.add("fail"); }
        }).execute();
        answer(null);
        waitUntil(() -> !events.isEmpty());

        assertEquals("success bills", events.get(0));
        assertFalse(db.isTagAdded(file.getId(), "bills"));
        assertEquals(0, serverTagsOfFile().length());
    }

    @Test
    public void deleteTagsRemovesTheTagFromTheDrawer() throws Exception {
        // A second cabinet whose own file also carries "bills", to show the drawer-wide delete
        // leaves other drawers alone.
        JSONObject work = post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, file.getUserId(), RestApi.PARAMETERS.TITLE, "Work");
        String workDrawerId = work.getJSONArray("drawer_detail").getJSONObject(0).getString("id");
        post(RestApi.METHODS.UPLOAD_NEW_FILE, RestApi.PARAMETERS.USER_ID, file.getUserId(), RestApi.PARAMETERS.CABINET_ID, work.getString("cabinet_id"),
                RestApi.PARAMETERS.DRAWER_ID, workDrawerId, RestApi.PARAMETERS.DRAWER_EMAIL, EMAIL, RestApi.PARAMETERS.TITLE, "Payslip",
                RestApi.PARAMETERS.TAGS, "bills", RestApi.PARAMETERS.IMAGE, "iVBORw0KGgo=");
        TestSupport.syncAll(db);
        String drawerName = db.getDrawerById(file.getDrawerId()).getName();
        new DeleteTags(activity, "bills", file.getCabinetId(), file.getDrawerId(), drawerName, EMAIL,
                new QuavaVanInterfaces.OnTagDeleteListener() {
                    public void onSuccess(String tag) { events.add("success " + tag); }
                    public void onCancel(String tag) { events.add("cancel"); }
                    public void onFail(String tag) { events.add("fail"); }
                }).execute();
        answer(null);
        waitUntil(() -> !events.isEmpty());

        assertEquals("success bills", events.get(0));
        // Only UNTAG is left in the first drawer, while the Work drawer keeps its bills tag.
        assertEquals("[UNTAG]", db.getTagList(file.getCabinetId(), file.getDrawerId()).toString());
        assertEquals("[bills, UNTAG]", db.getTagList(work.getString("cabinet_id"), workDrawerId).toString());
        assertEquals(0, serverTagsOfFile().length());
    }

    @Test
    public void editDescriptionIsSavedOnServerAndDevice() throws Exception {
        new EditDescription(activity).setFile(file).setListener(new QuavaVanInterfaces.OnFileDescriptionListener() {
            public void onSuccess(Files f) { events.add("success"); }
            public void onCancel(Files f) { events.add("cancel"); }
            public void onFail(Files f) { events.add("fail"); }
        }).execute();
        answer("March electricity bill");
        waitUntil(() -> !events.isEmpty());

        assertEquals("success", events.get(0));
        assertEquals("March electricity bill", db.getFilesById(file.getId()).getDescription());
        // The description is read back from the server's sync reply, not from the device.
        JSONArray files = TestSupport.syncAll(new DatabaseHelper(TestSupport.context())).getJSONArray("files");
        assertEquals("March electricity bill", files.getJSONObject(0).getString("file_description"));
    }

    @Test
    public void deleteDrawerRemovesTheMembersDrawerRow() throws Exception {
        // Unlike CABINET_CREATE, this reply's drawer_detail is a single object rather than an
        // array.
        String memberDrawerId = post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, file.getUserId(),
                RestApi.PARAMETERS.CABINET_ID, file.getCabinetId(), RestApi.PARAMETERS.EMAIL, "member@gmail.com")
                .getJSONObject("drawer_detail").getString("id");
        TestSupport.syncAll(db);
        new DeleteDrawer(activity, db.getDrawerById(memberDrawerId), new QuavaVanInterfaces.OnDrawerDeleteListener() {
            public void onSuccess(Drawer d) { events.add("success"); }
            public void onCancel(Drawer d) { events.add("cancel"); }
            public void onFail(Drawer d) { events.add("fail"); }
        }).execute();
        answer(null);
        waitUntil(() -> !events.isEmpty());

        assertEquals("success", events.get(0));
        // The deleted row comes back with a null id, and the owner's drawer is untouched.
        assertNull(db.getDrawerById(memberDrawerId).getId());
        assertEquals(file.getDrawerId(), db.getDrawerById(file.getDrawerId()).getId());
    }

    /** Opens the task's dialog on a fresh screen, leaves the screen, then confirms with this text. */
    private void leaveAndAnswer(Runnable task, String text) throws Exception {
        // A fresh screen on every call. The lambdas read the activity field when they run, so each
        // task uses this new activity.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // Remembers the event count, so the wait below and the message check look only at this
        // task's event.
        int before = events.size();
        task.run();
        // The screen is finished before the dialog is confirmed, so the server's reply arrives
        // after the screen has gone.
        activity.finish();
        answer(text);
        waitUntil(() -> events.size() > before);
        // No dialog may be showing after the refusal, and the event text serves as the failure
        // message.
        assertFalse(events.get(before), latestDialog().isShowing());
    }

    @Test
    public void refusalsAfterTheScreenIsLeftShowNoAlert() throws Exception {
        // The file is deleted on the server first, so each of the four tasks below is refused.
        post(RestApi.METHODS.FILE_DELETE, RestApi.PARAMETERS.USER_ID, file.getUserId(), RestApi.PARAMETERS.FILE_ID, file.getId());
        leaveAndAnswer(() -> new AddNewTag(activity).setFile(file).setListener(tagCreateListener()).execute(), "Travel");
        leaveAndAnswer(() -> new DeleteFiles(activity, file, EMAIL, new QuavaVanInterfaces.OnFileDeleteListener() {
            public void onSuccess(Files f) { events.add("success"); }
            public void onCancel(Files f) { events.add("cancel"); }
            public void onFail(Files f) { events.add("fail"); }
        }).execute(), null);
        String drawerName = db.getDrawerById(file.getDrawerId()).getName();
        leaveAndAnswer(() -> new DeleteTags(activity, "bills", file.getCabinetId(), file.getDrawerId(), drawerName, EMAIL,
                new QuavaVanInterfaces.OnTagDeleteListener() {
                    public void onSuccess(String tag) { events.add("success"); }
                    public void onCancel(String tag) { events.add("cancel"); }
                    public void onFail(String tag) { events.add("fail"); }
                }).execute(), null);
        leaveAndAnswer(() -> new RenameTags(activity).setOldTagValue("bills").setDrawerId(file.getDrawerId())
                .setListener(new QuavaVanInterfaces.OnTagRenameListener() {
                    public void onSuccess(String tag) { events.add("success"); }
                    public void onCancel(String tag) { events.add("cancel"); }
                    public void onFail(String tag, String error) { events.add("fail " + error); }
                }).execute(), "Receipts");
        // The tasks that carry error text report "Unknown file", while the delete listeners report
        // a bare fail.
        assertEquals("[fail Unknown file, fail, fail, fail Unknown file]", events.toString());
    }
}
