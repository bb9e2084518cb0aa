/*
 * Drives the drawer, tag, file and search screens under Robolectric against a StandInServer,
 * checking each change on the screen, in the local DatabaseHelper and on the server. setUp signs
 * the owner in, creates the cabinet "Home" by a direct post, keeps its first drawer's id, uploads
 * one file "Invoice" tagged "bills", then syncs the database. Tests open a screen with the intent
 * from screen, act through row, contextMenu and answer, wait for the screen's task with
 * waitForLoader, and compare with onServer or serverDrawers, which read the server without going
 * through the app.
 */
package com.quavavan.mobi;

import static com.quavavan.mobi.TestSupport.latestDialog;
import static com.quavavan.mobi.TestSupport.post;
import static com.quavavan.mobi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The older way through a cabinet: the drawers, tags, files and search screens against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

    /**
     * OWNER signs in during setUp and owns the cabinet; MEMBER is the address invited into it.
     */
    private static final String OWNER = "owner@gmail.com";
    private static final String MEMBER = "member@gmail.com";

    private StandInServer server;
    private DatabaseHelper db;
    /**
     * Set by setUp from the server's replies; drawerId is the cabinet's first drawer, which the
     * tests treat as the owner's.
     */
    private String userId, cabinetId, drawerId, fileId;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(null);
        userId = TestSupport.signIn(OWNER);
        JSONObject cabinet = post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.TITLE, "Home");
        cabinetId = cabinet.getString("cabinet_id");
        // The first entry of drawer_detail is taken as the owner's drawer; the tests expect its
        // row, titled "owner", at position 0.
        drawerId = cabinet.getJSONArray("drawer_detail").getJSONObject(0).getString("id");
        // The file goes straight to the server, not through a screen, carrying the single tag
        // "bills" that the tag and file screens then list.
        fileId = post(RestApi.METHODS.UPLOAD_NEW_FILE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.DRAWER_ID, drawerId, RestApi.PARAMETERS.TITLE, "Invoice",
                RestApi.PARAMETERS.TAGS, "bills", RestApi.PARAMETERS.IMAGE, png()).getString("fileid");
        db = new DatabaseHelper(TestSupport.context());
        // Copies what the server now holds into the local database before any screen opens.
        TestSupport.syncAll(db);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A small real PNG, Base64-encoded as the app uploads it.
     */
    static String png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private Intent screen(Class<?> screen) {
        // These are the extras the screens are opened with here; drawerName "owner" matches the
        // first drawer's title, and the files tests add a "tags" extra to choose which files show.
        return new Intent(TestSupport.context(), screen).putExtra("cabinetId", cabinetId).putExtra("cabinetTitle", "Home")
                .putExtra("drawerId", drawerId).putExtra("drawerName", "owner");
    }

    private static void idle() {
        // Runs tasks already posted to the main looper without moving its clock, so a click's
        // follow-up UI work completes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Resolves a resource with its format arguments, so expected texts follow the app's resources.
     */
    private static String string(int resId, Object... args) {
        return TestSupport.context().getString(resId, args);
    }

    /**
     * Robolectric hands back started intents in order and removes each one it returns, so
     * consecutive calls see consecutive starts.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getShortClassName();
    }

    /**
     * Lays the list out on a tall screen, so every row has its view.
     */
    private static void layOut(ListView list) {
        // Measuring at exactly 480 by 2000 pixels and laying out from the top leaves the list
        // unscrolled, so child i is adapter position i as long as all rows fit; row and
        // contextMenu use child indexes as positions on that basis.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /**
     * The position of the row whose text view shows text, or -1.
     */
    private static int row(ListView list, int textId, String text) {
        // Lays out again on each call so the children reflect the adapter's current rows after any
        // change.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row without that text view gives null and is skipped.
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Long-presses a row and picks an item of the context menu the screen builds.
     */
    private static void contextMenu(ListView list, int position, String item) {
        layOut(list);
        // showContextMenuForChild returns true only when a menu was shown; that menu is a
        // framework AlertDialog, hence this cast rather than the support class used in answer.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        android.app.AlertDialog menu = (android.app.AlertDialog) latestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Items are matched by their visible title, e.g. "Remove", "Rename" or "Delete".
            if (menu.getListView().getAdapter().getItem(i).toString().equals(item)) {
                // Idling after the click lets the screen's handler run and post its follow-up,
                // such as a confirmation dialog.
                menu.getListView().performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /**
     * Types into the latest dialog (when text is given) and presses its positive button.
     */
    private static void answer(String text) {
        // Works only for dialogs built with the support AlertDialog; the context menu itself is
        // handled in contextMenu.
        AlertDialog dialog = (AlertDialog) latestDialog();
        // A null text just confirms, as after Remove or Delete.
        if (text != null) {
            TestSupport.findEditText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String alertMessage() {
        // The screens show a refusal sent back by the server as a dialog message, e.g. "Unknown
        // cabinet".
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Drags down on the list as a finger does to pull it to refresh. Robolectric does not run the
     * spinner view's own end-of-animation callback, through which the layout reports the refresh,
     * so that callback is made here once the gesture has started refreshing.
     */
    private static void pullDown(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        // From y 10, a first move of 50 pixels starts the drag and a second, to y 900, pulls far
        // enough that releasing starts a refresh, which the assertion checks.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 900, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(layout.isRefreshing());
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
    }

    /**
     * Waits until the progress dialog a task shows while it talks to the server is gone.
     */
    private static void waitForLoader() throws Exception {
        // getShownDialogs lists dialogs in the order shown, so the scan runs backwards to find the
        // newest ProgressDialog; one must have been shown, or the index drops below zero and get
        // throws, failing the test.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog loader = null;
        for (int i = shown.size() - 1; loader == null; i--) {
            loader = shown.get(i) instanceof ProgressDialog ? shown.get(i) : null;
        }
        // loader is reassigned in the loop, so it is copied to an effectively final local for the
        // lambda.
        Dialog task = loader;
        // The closing of the progress dialog is taken as the end of the task, so checks after this
        // call see its result.
        waitUntil(() -> !task.isShowing());
    }

    private String serverDrawers() throws Exception {
        // The tests look for an email address anywhere in this reply text.
        return post(RestApi.METHODS.CABINET_REFRESH, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId).toString();
    }

    /**
     * One section of everything the server shows the user, read without touching the device.
     */
    private JSONArray onServer(String section) throws Exception {
        // optString yields the data field as text, which is parsed into an object before the named
        // section is taken from it.
        return new JSONObject(post(RestApi.METHODS.SYNC_ACCOUNT, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.UPDATED_DATE, "")
                .optString("data")).getJSONArray(section);
    }

    @Test
    public void drawerScreenInvitesRefreshesRemovesSearchesAndOpens() throws Exception {
        Activity activity = Robolectric.buildActivity(DrawerActivity.class, screen(DrawerActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.drawerList);
        assertEquals(0, row(list, android.R.id.title, "owner"));

        activity.findViewById(R.id.drawer_item_add_new).performClick();
        type(activity, R.id.titleEdit, MEMBER);
        activity.findViewById(R.id.btnAdd).performClick();
        // The invite runs behind a progress dialog, so the row and server checks wait for it to
        // close first.
        waitForLoader();
        assertEquals(1, row(list, android.R.id.title, MEMBER));
        assertTrue(serverDrawers().contains(MEMBER));

        // This drawer is created on the server alone, so the pull-to-refresh below is what brings
        // it onto the screen.
        post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.EMAIL, "third@gmail.com");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.srl_drawerList);
        pullDown(refresh);
        // The new row is looked for only after the refreshing flag clears.
        waitUntil(() -> !refresh.isRefreshing());
        assertTrue(row(list, android.R.id.title, "third@gmail.com") > 0);

        contextMenu(list, row(list, android.R.id.title, MEMBER), "Remove");
        // Removal asks for confirmation, accepted here with no text.
        answer(null);
        waitForLoader();
        assertEquals(-1, row(list, android.R.id.title, MEMBER));
        assertEquals(string(R.string.drawer_delete_successful, MEMBER), ShadowToast.getTextOfLatestToast());
        assertFalse(serverDrawers().contains(MEMBER));
        assertEquals(2, db.getDrawerList(cabinetId).size());

        // In the add-file dialog, item 1 picks an existing image with ACTION_PICK; item 0, the
        // camera, is covered by the camera test.
        activity.findViewById(R.id.toolbar_add_file).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 0);
        assertEquals(Intent.ACTION_PICK, next(activity).getAction());

        type(activity, R.id.drawerSearchEdit, "Inv");
        activity.findViewById(R.id.drawerSearchButton).performClick();
        Intent search = next(activity);
        assertEquals(".SearchActivity", name(search));
        assertEquals("Inv", search.getStringExtra("searchString"));

        // The first visit shows a coach-mark overlay, which a touch dismisses
        View coachMarks = activity.findViewById(R.id.coach_marks_2);
        coachMarks.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent tags = next(activity);
        assertEquals(".TagsActivity", name(tags));
        assertEquals(drawerId, tags.getStringExtra("drawerId"));
        assertEquals("owner", tags.getStringExtra("drawerName"));
    }

    @Test
    public void drawerScreenRefusesBadInvitesAndRemovalsItMayNotMake() throws Exception {
        // MEMBER's drawer is created on the server and synced, so the screen opens with two
        // drawers and the invite of MEMBER below collides with it.
        post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.EMAIL, MEMBER);
        TestSupport.syncAll(db);
        Activity activity = Robolectric.buildActivity(DrawerActivity.class, screen(DrawerActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.drawerList);
        EditText email = activity.findViewById(R.id.titleEdit);
        // Each pair is an input and the error set on the field for it: an empty address, one
        // without a domain, and the owner's own address. The loop reads the field error straight
        // after the click, with no wait for a task.
        String[][] refused = {{"", string(R.string.drawer_new_enter_email)}, {"member", string(R.string.drawer_new_valid_email)},
                {OWNER, string(R.string.drawer_new_invite_shelf)}};
        for (String[] each : refused) {
            activity.findViewById(R.id.drawer_item_add_new).performClick();
            email.setText(each[0]);
            activity.findViewById(R.id.btnAdd).performClick();
            assertEquals(each[1], email.getError().toString());
        }
        // MEMBER passes the field checks and reaches the server, which refuses it; the refusal is
        // shown in an alert and the local drawer count stays at two.
        email.setText(MEMBER);
        activity.findViewById(R.id.btnAdd).performClick();
        waitForLoader();
        assertEquals(MEMBER + " already has a drawer in this cabinet", alertMessage());
        assertEquals(2, db.getDrawerList(cabinetId).size());

        // Removing the owner's drawer while MEMBER's drawer exists ends in a toast, with no
        // confirmation dialog to answer.
        contextMenu(list, row(list, android.R.id.title, "owner"), "Remove");
        assertEquals(string(R.string.drawer_delete_more_user), ShadowToast.getTextOfLatestToast());

        // A member may not remove the owner's drawer
        TestSupport.signIn(MEMBER);
        // The member's screen opens the same cabinet and drawer from the same intent extras.
        Activity memberScreen = Robolectric.buildActivity(DrawerActivity.class, screen(DrawerActivity.class)).setup().get();
        ListView memberList = memberScreen.findViewById(R.id.drawerList);
        contextMenu(memberList, row(memberList, android.R.id.title, "owner"), "Remove");
        assertEquals(string(R.string.drawer_delete_permission_denied), ShadowToast.getTextOfLatestToast());
        // Read with the owner's id, the server still lists MEMBER's drawer after both refusals.
        assertTrue(serverDrawers().contains(MEMBER));
    }

    @Test
    public void tagsScreenAddsRenamesDeletesAndOpensTags() throws Exception {
        Activity activity = Robolectric.buildActivity(TagsActivity.class, screen(TagsActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.tagsList);
        // tag_count shows how many files carry the tag; "bills" is on the single uploaded file.
        int bills = row(list, R.id.tag_name, "bills");
        assertEquals("1", ((TextView) list.getChildAt(bills).findViewById(R.id.tag_count)).getText().toString());

        activity.findViewById(R.id.tags_item_add_new).performClick();
        type(activity, R.id.titleEdit, "Travel");
        activity.findViewById(R.id.btnAdd).performClick();
        waitForLoader();
        assertTrue(row(list, R.id.tag_name, "Travel") >= 0);
        // The quotes make the check match "Travel" as a whole JSON string, not part of a longer
        // value.
        assertTrue(onServer("temp_tags").toString().contains("\"Travel\""));

        // Renaming a tag also renames it on the file that carried it, both in the local database
        // and in the server's file list.
        contextMenu(list, row(list, R.id.tag_name, "bills"), "Rename");
        answer("Receipts");
        waitForLoader();
        assertTrue(row(list, R.id.tag_name, "Receipts") >= 0);
        assertTrue(db.isTagAdded(fileId, "Receipts"));
        assertTrue(onServer("files").toString().contains("\"Receipts\""));

        contextMenu(list, row(list, R.id.tag_name, "Travel"), "Delete");
        answer(null);
        waitForLoader();
        assertEquals(-1, row(list, R.id.tag_name, "Travel"));
        // temp_tags is then empty, so Receipts, still on the file, is not listed there.
        assertEquals(0, onServer("temp_tags").length());

        // The footer file tab opens FilesActivity with no tags extra, the all-files view.
        activity.findViewById(R.id.footer_tab_drawer).performClick();
        assertEquals(".DrawerActivity", name(next(activity)));
        activity.findViewById(R.id.footer_tab_file).performClick();
        Intent allFiles = next(activity);
        assertEquals(".FilesActivity", name(allFiles));
        assertNull(allFiles.getStringExtra("tags"));

        list.performItemClick(null, row(list, R.id.tag_name, "Receipts"), 0);
        Intent files = next(activity);
        assertEquals(".FilesActivity", name(files));
        assertEquals("Receipts", files.getStringExtra("tags"));
        assertEquals(drawerId, files.getStringExtra("drawerId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tagsScreenRefusesShortTagsAndShowsTheServerRefusal() throws Exception {
        Activity activity = Robolectric.buildActivity(TagsActivity.class, screen(TagsActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.tagsList);
        EditText tag = activity.findViewById(R.id.titleEdit);
        activity.findViewById(R.id.tags_item_add_new).performClick();
        // With nothing typed the field gets tags_new_enter_tag; the two-letter "ab" gets
        // tags_new_valid_value.
        activity.findViewById(R.id.btnAdd).performClick();
        assertEquals(string(R.string.tags_new_enter_tag), tag.getError().toString());
        tag.setText("ab");
        activity.findViewById(R.id.btnAdd).performClick();
        assertEquals(string(R.string.tags_new_valid_value), tag.getError().toString());

        // The cabinet is deleted on the server only, so a tag that passes the field checks is
        // refused there and never added to the list.
        post(RestApi.METHODS.CABINET_DELETE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId);
        tag.setText("Travel");
        activity.findViewById(R.id.btnAdd).performClick();
        waitForLoader();
        assertEquals("Unknown cabinet", alertMessage());
        assertEquals(-1, row(list, R.id.tag_name, "Travel"));
    }

    @Test
    public void filesScreenRenamesDescribesSharesUntagsDeletesAndOpens() throws Exception {
        // All files (no tag): Delete removes nothing, as in the cabinet screen's all-files view
        Activity allFiles = Robolectric.buildActivity(FilesActivity.class, screen(FilesActivity.class)).setup().get();
        contextMenu(allFiles.findViewById(R.id.filesList), 0, "Delete");
        assertTrue(db.isTagAdded(fileId, "bills"));

        // With tags set to "bills" the list holds that tag's files, and Delete below takes the tag
        // off the file rather than deleting it.
        Activity activity = Robolectric.buildActivity(FilesActivity.class, screen(FilesActivity.class).putExtra("tags", "bills")).setup().get();
        ListView list = activity.findViewById(R.id.filesList);
        assertEquals(0, row(list, android.R.id.title, "Invoice"));
        // The row's thumbnail is kept as the file's cache copy, which sharing needs
        File cached = new File(TestSupport.cacheDir() + fileId + ".png");
        // The cached copy may not exist right after setup, so the test waits for it before
        // sharing.
        waitUntil(cached::exists);

        // The row's FileInfo button opens an info panel on the same activity, showing the title,
        // the drawer as "owner's Drawer" and the tags.
        list.getChildAt(0).findViewById(R.id.FileInfo).performClick();
        assertEquals("Invoice", text(activity, R.id.infoFileName));
        assertEquals("owner's Drawer", text(activity, R.id.infoDrawerName));
        assertTrue(text(activity, R.id.infoTags).startsWith("bills"));

        activity.findViewById(R.id.info_btn_rename).performClick();
        answer("Invoice May");
        waitForLoader();
        assertEquals(0, row(list, android.R.id.title, "Invoice May"));
        assertEquals(string(R.string.files_rename_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("Invoice May", onServer("files").getJSONObject(0).getString("file_title"));

        list.getChildAt(0).findViewById(R.id.FileInfo).performClick();
        // Tapping the description opens a dialog whose text becomes the file's description locally
        // and on the server.
        activity.findViewById(R.id.infoDescription).performClick();
        answer("Paid in May");
        waitForLoader();
        assertEquals("Paid in May", db.getFilesById(fileId).getDescription());
        assertEquals("Paid in May", onServer("files").getJSONObject(0).getString("file_description"));

        activity.findViewById(R.id.info_btn_share).performClick();
        // The share menu is a popup window, not a dialog, so it is found through the application's
        // shadow.
        ListView shareMenu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(string(R.string.menu_email), shareMenu.getAdapter().getItem(1).toString());
        shareMenu.performItemClick(null, 1, 0);
        Intent share = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent email = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("image/*", email.getType());
        assertEquals(Uri.fromFile(cached), email.getParcelableExtra(Intent.EXTRA_STREAM));

        list.performItemClick(null, 0, 0);
        Intent open = next(activity);
        assertEquals(".FullImageActivity", name(open));
        assertEquals(fileId, open.getStringExtra("image_id"));

        // In the tag view, Delete only untags: the list empties and hides and the server file has
        // no tags, yet the file remains, as the untagged view below shows.
        contextMenu(list, 0, "Delete");
        answer(null);
        waitForLoader();
        assertEquals(View.GONE, list.getVisibility());
        assertFalse(db.isTagAdded(fileId, "bills"));
        assertEquals(0, onServer("files").getJSONObject(0).getJSONArray("tags").length());
        // Going back from a tag's file list starts TagsActivity.
        activity.onBackPressed();
        assertEquals(".TagsActivity", name(next(activity)));

        // The tags value "UNTAG" lists files without tags; here Delete removes the file itself,
        // from the server and the database, whose lookup then returns an entry with a null id.
        Activity untagged = Robolectric.buildActivity(FilesActivity.class, screen(FilesActivity.class).putExtra("tags", "UNTAG")).setup().get();
        ListView untaggedList = untagged.findViewById(R.id.filesList);
        contextMenu(untaggedList, row(untaggedList, android.R.id.title, "Invoice May"), "Delete");
        answer(null);
        waitForLoader();
        assertEquals(View.GONE, untaggedList.getVisibility());
        assertEquals(string(R.string.files_delete_successful, "Invoice May"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, onServer("files").length());
        assertNull(db.getFilesById(fileId).getId());
        untagged.findViewById(R.id.footer_tab_drawer).performClick();
        assertEquals(".DrawerActivity", name(next(untagged)));
    }

    @Test
    public void filesScreenRefusesBadNamesAndShowsTheServerRefusal() throws Exception {
        Activity activity = Robolectric.buildActivity(FilesActivity.class, screen(FilesActivity.class).putExtra("tags", "bills")).setup().get();
        ListView list = activity.findViewById(R.id.filesList);
        // Each pair is a new name and the toast it earns: empty, two letters, and the unchanged
        // current title.
        String[][] refused = {{"", string(R.string.files_new_enter_name)}, {"ab", string(R.string.files_new_valid_name)},
                {"Invoice", string(R.string.files_rename_cancel)}};
        for (String[] each : refused) {
            // The Rename dialog is opened anew for each attempt.
            contextMenu(list, 0, "Rename");
            answer(each[0]);
            assertEquals(each[1], ShadowToast.getTextOfLatestToast());
        }

        // The file is deleted on the server only, so the rename below is refused there with
        // "Unknown file" and the local title stays "Invoice".
        post(RestApi.METHODS.FILE_DELETE_2, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.FILE_ID, fileId);
        contextMenu(list, 0, "Rename");
        answer("Invoice May");
        waitForLoader();
        assertEquals("Unknown file", alertMessage());
        assertEquals("Invoice", db.getFilesById(fileId).getTitle());
    }

    @Test
    public void cameraPhotoOpensTheUploadScreenAtOnceFromEachScreen() throws Exception {
        // CAMERA is granted up front, and DocumentsTest.MediaProvider is registered under the
        // MediaStore authority so MediaStore calls the screens make are answered by it.
        shadowOf((Application) TestSupport.context()).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(DocumentsTest.MediaProvider.class, MediaStore.AUTHORITY);
        for (Class<? extends Activity> type : java.util.Arrays.asList(DrawerActivity.class, TagsActivity.class, FilesActivity.class)) {
            Activity activity = Robolectric.buildActivity(type, screen(type)).setup().get();
            activity.findViewById(R.id.toolbar_add_file).performClick();
            // getListView is called by reflection so the same code works whichever AlertDialog
            // class a screen's add-file dialog uses; item 0 is the camera choice.
            ListView items = ReflectionHelpers.callInstanceMethod(latestDialog(), "getListView");
            items.performItemClick(items.getChildAt(0), 0, 0);
            Intent capture = next(activity);
            // Intents started before the capture one are skipped; the capture intent must come, or
            // next returns null and the loop fails.
            while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) {
                capture = next(activity);
            }
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera's photo is written as a 300 by 300 PNG at the EXTRA_OUTPUT path the
            // screen chose.
            DocumentsTest.png(new File(output.getPath()), 300, 300, true);
            Thread.currentThread().interrupt(); // a sleep on the UI thread would end at once and clear the flag
            // The result is delivered on this thread, so the screen's handling runs here while the
            // interrupt flag is set.
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
            // A true result shows the result handling left the flag set; the call also clears it,
            // so the next screen in the loop starts uninterrupted.
            assertTrue(Thread.interrupted());
            assertEquals(".UploadActivity", name(next(activity)));
        }
    }

    @Test
    public void searchScreenSearchesAgainAndOpensAResult() throws Exception {
        // The screen runs the search from its searchString extra as it opens, so "Inv" already
        // lists Invoice.
        Activity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(TestSupport.context(), SearchActivity.class).putExtra("searchString", "Inv")).setup().get();
        ListView list = activity.findViewById(R.id.filesList);
        assertEquals(0, row(list, android.R.id.title, "Invoice"));

        // A keyword of only spaces is refused with the search_enter_keyword toast.
        type(activity, R.id.drawerSearchEdit, "  ");
        activity.findViewById(R.id.drawerSearchButton).performClick();
        assertEquals(string(R.string.search_enter_keyword), ShadowToast.getTextOfLatestToast());

        // A search with no match hides the list and shows search_no_records_found in errorMessage.
        type(activity, R.id.drawerSearchEdit, "zzz");
        activity.findViewById(R.id.drawerSearchButton).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(string(R.string.search_no_records_found), text(activity, R.id.errorMessage));

        // A tag value finds its files too
        type(activity, R.id.drawerSearchEdit, "bills");
        ((EditText) activity.findViewById(R.id.drawerSearchEdit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action, with the tag "bills" as keyword, brings the list back with
        // the tagged file.
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(null, row(list, android.R.id.title, "Invoice"), 0);
        Intent open = next(activity);
        assertEquals(".FullImageActivity", name(open));
        assertEquals(fileId, open.getStringExtra("image_id"));
    }
}
