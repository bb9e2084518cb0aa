/*
 * Robolectric tests of DrawerCombineActivity against the test server. Each test seeds the server
 * with post calls (cabinet, uploads, invites), then open() syncs that state into DatabaseHelper
 * and starts the screen. The tests drive it with clicks, long-press menus, dialog answers and back
 * presses. Each outcome is checked in three places: the rows a list shows, the local database and
 * the server's sync data. settle() has to follow each UI action, because work is posted and the
 * sidebar slides only through computeScroll. waitUntil covers replies from the server. Sections
 * cover the drawer list, members, tags, files, the file-info sidebar, search, back and refusals
 * shown in an alert.
 */
package com.quavavan.mobi;

import static com.quavavan.mobi.TestSupport.context;
import static com.quavavan.mobi.TestSupport.post;
import static com.quavavan.mobi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * One cabinet's screen: its drawers, a drawer's tags and files, the file-info sidebar, the search
 * and back, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerCombineActivityTest {

    /**
     * OWNER creates the cabinet in setUp; MEMBER is only ever invited into it.
     */
    private static final String OWNER = "owner@gmail.com";
    private static final String MEMBER = "member@gmail.com";
    /** A 1x1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    private StandInServer server;
    /**
     * Set by open(); settle() skips the DrawerLayout step while it is still null.
     */
    private DrawerCombineActivity screen;
    private DatabaseHelper db;
    private String userId, cabinetId, drawerId;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(null);
        userId = TestSupport.signIn(OWNER);
        JSONObject cabinet = post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.TITLE, "Home");
        cabinetId = cabinet.getString("cabinet_id");
        drawerId = cabinet.getJSONArray("drawer_detail").getJSONObject(0).getString("id");
        // Unlike DocumentsTest, nothing is synced here; open() syncs, so whatever a test posts
        // before opening reaches the device.
        db = new DatabaseHelper(context());
        Preferences.setCoachMarks2(context(), false);
        Preferences.setDisplayNewFeature(context(), false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private JSONObject serverData() throws Exception {
        // Reads the server's whole account state through a sync call; data is a JSON string,
        // parsed again into an object.
        return new JSONObject(post(RestApi.METHODS.SYNC_ACCOUNT, RestApi.PARAMETERS.USER_ID, userId,
                RestApi.PARAMETERS.UPDATED_DATE, "").optString("data"));
    }

    /** Syncs the server's state into the device and opens the cabinet as the app does. */
    private DrawerCombineActivity open() throws Exception {
        // Syncing first puts the cabinet, drawers, tags and files on the device; a cabinet missing
        // there makes the screen finish at once.
        TestSupport.syncAll(db);
        Intent intent = new Intent(context(), DrawerCombineActivity.class)
                .putExtra("cabinetId", cabinetId).putExtra("cabinetTitle", "Home");
        screen = Robolectric.buildActivity(DrawerCombineActivity.class, intent).setup().get();
        settle();
        return screen;
    }

    /**
     * Lets layout, animations and posted work run for two seconds. The sidebars' DrawerLayout
     * slides in draw passes, which Robolectric does not make, so its computeScroll is called as a
     * frame would.
     */
    private void settle() {
        // 40 steps of 50 ms make the two seconds; computeScroll after each step moves the sliding
        // sidebar as far as one frame would.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (screen != null) {
                screen.findViewById(R.id.layoutDrawer).computeScroll();
            }
        }
    }

    /** The texts of the given view in each row the list shows, footers left out. */
    private List<String> shown(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // A list that is not visible counts as showing nothing, so a GONE list compares equal to
        // List.of().
        if (list.getVisibility() != View.VISIBLE) {
            return texts;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // A child's adapter position is the first visible position plus its index; positions
            // at or past count minus footers are footers. With 2 items and one footer from
            // position 0, children 0 and 1 are kept and child 2 is skipped.
            if (list.getFirstVisiblePosition() + i < list.getCount() - list.getFooterViewsCount()) {
                texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }

    private View row(ListView list, int textId, String text) {
        // Only rows laid out as children are searched; rows without the text view, such as
        // footers, fail the null check and are passed over.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure lists the texts that were shown, to tell a missing row from a wrong one.
        throw new AssertionError("no row " + text + " in " + shown(list, textId));
    }

    private void click(ListView list, int textId, String text) {
        View row = row(list, textId, text);
        // The position is taken from the row view, so it is the adapter position even when the
        // list has scrolled.
        list.performItemClick(row, list.getPositionForView(row), 0);
        settle();
    }

    /** Long-presses the row and picks the context menu item with this title. */
    private void longPress(ListView list, int textId, String text, int itemTitle) {
        // performLongClick has to report the press as handled; otherwise no menu was opened to
        // read.
        assertTrue(row(list, textId, text).performLongClick());
        // The context menu is a framework AlertDialog; its items are matched by display text
        // against the resource string.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        String title = context().getString(itemTitle);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                // No item view is passed; settle then lets the chosen action and any dialog it
                // opens run.
                items.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private void confirm() {
        // Screens use both the framework and the support-library AlertDialog, which do not share
        // the class, so each is cast separately.
        DialogInterface dialog = (DialogInterface) TestSupport.latestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the latest framework alert (CommonClass.showAlert), "" for none. */
    private String alert() {
        // Gives empty text both when no alert was shown and when the latest has no message, so
        // waitUntil can poll it safely.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    /** Uploads an image (tags comma-joined, may be empty) to the owner's drawer; returns its id. */
    private String upload(String title, String tags) throws Exception {
        // Posts straight to the server as OWNER, into the owner's drawer. tags is comma-joined, so
        // bills,home gives the file two tags, and the reply names the new file under fileid.
        return post(RestApi.METHODS.UPLOAD_NEW_FILE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.DRAWER_ID, drawerId, RestApi.PARAMETERS.DRAWER_EMAIL, OWNER, RestApi.PARAMETERS.TITLE, title,
                RestApi.PARAMETERS.TAGS, tags, RestApi.PARAMETERS.IMAGE, PNG).getString("fileid");
    }

    private String uploadPdf(String title, String tags) throws Exception {
        // Same as upload but through UPLOAD_NEW_FILE_2, with a fixed DATA body in place of IMAGE;
        // these files open in the PDF viewer.
        return post(RestApi.METHODS.UPLOAD_NEW_FILE_2, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.DRAWER_ID, drawerId, RestApi.PARAMETERS.DRAWER_EMAIL, OWNER, RestApi.PARAMETERS.TITLE, title,
                RestApi.PARAMETERS.TAGS, tags, RestApi.PARAMETERS.DATA, "JVBERi0xLjQK").getString("fileid");
    }

    private void invite(String email) throws Exception {
        // DRAWER_CREATE with an email adds that person's drawer to the cabinet, which is how a
        // member is invited on the server.
        post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.EMAIL, email);
    }

    /** The values of one field of each entry of a server sync section. */
    private List<String> onServer(String section, String field) throws Exception {
        // optString gives empty text for an entry without the field; values keep the server's
        // order.
        List<String> values = new ArrayList<>();
        JSONArray array = serverData().getJSONArray(section);
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getJSONObject(i).optString(field));
        }
        return values;
    }

    /** The tag values of each of the server's files, as one list. */
    private List<String> serverFileTags() throws Exception {
        // Collects tag values file by file, then tag by tag within each file, so tags of all files
        // land in one flat list.
        List<String> values = new ArrayList<>();
        JSONArray files = serverData().getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONArray tags = files.getJSONObject(i).getJSONArray("tags");
            for (int t = 0; t < tags.length(); t++) {
                values.add(tags.getJSONObject(t).getString("tag_value"));
            }
        }
        return values;
    }

    /** Opens the owner's drawer on its tag list. */
    private void openOwnerDrawer(DrawerCombineActivity activity) {
        // The owner's drawer is listed under the title owner; clicking it opens the drawer on its
        // tags.
        click(activity.findViewById(R.id.drawerList), android.R.id.title, "owner");
    }

    /** Opens the owner's drawer on all its files. */
    private ListView allFiles(DrawerCombineActivity activity) {
        openOwnerDrawer(activity);
        // The file footer tab switches the drawer from its tags to all of its files.
        activity.findViewById(R.id.footer_tab_file).performClick();
        settle();
        return activity.findViewById(R.id.filesList);
    }

    /** Taps a file row's info button, which opens the file-info sidebar. */
    private void info(DrawerCombineActivity activity, String title) {
        // Each file row has its own info button; tapping it slides the sidebar in from the end
        // edge, and settle lets the slide finish.
        row(activity.findViewById(R.id.filesList), android.R.id.title, title).findViewById(R.id.FileInfo).performClick();
        settle();
        assertTrue(sidebarOpen(activity));
    }

    private boolean sidebarOpen(DrawerCombineActivity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.layoutDrawer)).isDrawerOpen(GravityCompat.END);
    }

    private String text(DrawerCombineActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    private void answer(String text) {
        // The first text field in the latest dialog's window gets the text, then the positive
        // button submits it.
        TestSupport.findEditText(TestSupport.latestDialog().getWindow().getDecorView()).setText(text);
        confirm();
    }

    private void search(DrawerCombineActivity activity, String query) {
        ((EditText) activity.findViewById(R.id.drawerSearchEdit)).setText(query);
        activity.findViewById(R.id.drawerSearchButton).performClick();
        settle();
    }

    private List<String> drawerNames(List<Drawer> drawers) {
        List<String> names = new ArrayList<>();
        for (Drawer d : drawers) {
            names.add(d.getName());
        }
        return names;
    }

    /**
     * Drags the list down, which starts the spinner. Robolectric does not deliver the spinner
     * view's animation end, on which the layout calls its refresh listener, so that call is made
     * here.
     */
    private void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Press at y 20, then moves every 40 px from 40 to 880, then release at 900, 950 ms after
        // the press: a drag long enough that the layout reports refreshing.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 900; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(layout.isRefreshing());
        // The listener is read from SwipeRefreshLayout's private field through reflection and
        // called, as the layout would do at the end of its animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    // ---------------------------------------------------------------------------------------------
    // 7. Drawer list

    @Test
    public void drawerListShowsTheCabinetsDrawersAndPullToRefreshAddsNewOnes() throws Exception {
        DrawerCombineActivity activity = open();
        ListView drawers = activity.findViewById(R.id.drawerList);
        // Before any invite, the cabinet lists only the owner's drawer.
        assertEquals(List.of("owner"), shown(drawers, android.R.id.title));

        // The member is added on the server only; the device learns of it through the pull to
        // refresh.
        invite(MEMBER);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.srl_drawerList);
        pullToRefresh(refresh);
        waitUntil(() -> shown(drawers, android.R.id.title).size() == 2);

        assertEquals(List.of("owner", MEMBER), shown(drawers, android.R.id.title));
        assertEquals(List.of("owner", MEMBER), drawerNames(db.getDrawerDisplayList(cabinetId, OWNER)));
        // The spinner is off again once the refresh has finished.
        assertFalse(refresh.isRefreshing());
    }

    // ---------------------------------------------------------------------------------------------
    // 8. Members

    /** Opens the footer row of the drawer list, types the address and presses add. */
    @Test
    public void aCabinetMissingOnTheDeviceLeadsBackToTheCabinetList() {
        Intent intent = new Intent(context(), DrawerCombineActivity.class).putExtra("cabinetId", "missing");
        // Only create() runs, because the screen finishes inside onCreate when the cabinetId is
        // not in the database.
        DrawerCombineActivity activity = Robolectric.buildActivity(DrawerCombineActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        // CabinetActivity is started in place of the cabinet screen.
        assertEquals(CabinetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void inviteFromFooter(DrawerCombineActivity activity, String email) {
        ListView drawers = activity.findViewById(R.id.drawerList);
        // The add row is the list's footer; after it is clicked, its text field and add button are
        // found inside the list.
        drawers.findViewById(R.id.drawer_item_add_new).performClick();
        ((EditText) drawers.findViewById(R.id.titleEdit)).setText(email);
        drawers.findViewById(R.id.btnAdd).performClick();
        settle();
    }

    @Test
    public void memberIsInvitedByEmailFromTheFooterRow() throws Exception {
        DrawerCombineActivity activity = open();
        ListView drawers = activity.findViewById(R.id.drawerList);

        inviteFromFooter(activity, MEMBER);
        waitUntil(() -> shown(drawers, android.R.id.title).size() == 2);

        assertEquals(List.of("owner", MEMBER), shown(drawers, android.R.id.title));
        // The device stores the member's drawer, and the server lists both drawer emails, the
        // owner's first.
        assertEquals(MEMBER, db.getDrawerByEmailId(cabinetId, MEMBER, 1).getEmail());
        assertEquals(List.of(OWNER, MEMBER), onServer("drawers", "drawer_email"));
    }

    @Test
    public void inviteRefusesEmptyInvalidAndOwnAddressesAndWarnsOfNonGoogleOnes() throws Exception {
        DrawerCombineActivity activity = open();
        // Index i of emails goes with index i of messages: an empty address, a malformed one and
        // the user's own address each get their own toast, and none reaches the server.
        String[] emails = {"", "member@", OWNER};
        int[] messages = {R.string.drawer_new_enter_email, R.string.drawer_new_valid_email, R.string.drawer_new_invite_shelf};
        for (int i = 0; i < emails.length; i++) {
            inviteFromFooter(activity, emails[i]);
            assertEquals(context().getString(messages[i]), toast());
        }
        assertEquals(List.of(OWNER), onServer("drawers", "drawer_email"));

        // An address that is not a Google account only causes a warning; the invite still reaches
        // the server.
        inviteFromFooter(activity, "friend@example.com");
        assertEquals(context().getString(R.string.drawer_new_not_google_id), toast());
        waitUntil(() -> onServer("drawers", "drawer_email").contains("friend@example.com"));
    }

    @Test
    public void ownerRemovesAMemberByLongPress() throws Exception {
        invite(MEMBER);
        DrawerCombineActivity activity = open();
        ListView drawers = activity.findViewById(R.id.drawerList);

        // Remove in the member row's menu asks for confirmation; the success toast names the
        // removed address.
        longPress(drawers, android.R.id.title, MEMBER, R.string.action_remove);
        confirm();
        waitUntil(() -> shown(drawers, android.R.id.title).size() == 1);

        assertEquals(context().getString(R.string.drawer_delete_successful, MEMBER), toast());
        assertEquals(List.of("owner"), drawerNames(db.getDrawerList(cabinetId)));
        assertEquals(List.of(OWNER), onServer("drawers", "drawer_email"));
    }

    @Test
    public void removingDrawersFollowsTheOwnerAndMemberRules() throws Exception {
        invite(MEMBER);
        DrawerCombineActivity owner = open();
        // The owner cannot remove their own drawer while a member still has one: only a toast, no
        // confirmation.
        longPress(owner.findViewById(R.id.drawerList), android.R.id.title, "owner", R.string.action_remove);
        assertEquals(context().getString(R.string.drawer_delete_more_user), toast());

        // Signed in as the member, open() syncs the member's view, where the member's own drawer
        // comes first under the title member.
        TestSupport.signIn(MEMBER);
        DrawerCombineActivity member = open();
        ListView drawers = member.findViewById(R.id.drawerList);
        assertEquals(List.of("member", "owner"), shown(drawers, android.R.id.title));
        // A member may not remove the owner's drawer.
        longPress(drawers, android.R.id.title, "owner", R.string.action_remove);
        assertEquals(context().getString(R.string.drawer_delete_permission_denied), toast());

        // Removing their own drawer takes the member out of the cabinet. The screen finishes and
        // opens CabinetActivity, the cabinet leaves the device, and the server keeps the owner's
        // drawer.
        longPress(drawers, android.R.id.title, "member", R.string.action_remove);
        confirm();
        waitUntil(member::isFinishing);
        assertEquals(".CabinetActivity", shadowOf(member).getNextStartedActivity().getComponent().getShortClassName());
        assertNull(db.getCabinetById(cabinetId));
        assertEquals(List.of(OWNER), onServer("drawers", "drawer_email"));
    }

    @Test
    public void ownerRemovingTheLastDrawerDropsTheCabinet() throws Exception {
        DrawerCombineActivity activity = open();
        // With no members left, removing the owner's drawer deletes the whole cabinet, on the
        // device and on the server.
        longPress(activity.findViewById(R.id.drawerList), android.R.id.title, "owner", R.string.action_remove);
        confirm();
        waitUntil(activity::isFinishing);

        assertEquals(".CabinetActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        assertNull(db.getCabinetById(cabinetId));
        assertEquals(List.of(), onServer("cabinet", "cabinet_id"));
    }

    // ---------------------------------------------------------------------------------------------
    // 9. Tags

    @Test
    public void drawerOpensOnItsTagsWithTheirFileCounts() throws Exception {
        // Counts traced: bills is on Invoice and Lease (2) and home on Lease (1). Contract has no
        // tags, so it counts under UNTAG (1).
        upload("Invoice", "bills");
        upload("Lease", "bills,home");
        uploadPdf("Contract", "");
        DrawerCombineActivity activity = open();
        openOwnerDrawer(activity);
        // The footer tabs are shown and sit directly below the tag and file area.
        View footer = activity.findViewById(R.id.tag_footer_tab);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(footer.getTop(), activity.findViewById(R.id.tag_file_layout).getBottom()); // not under the tag screen

        ListView tags = activity.findViewById(R.id.tagsList);
        assertEquals("owner", text(activity, R.id.tag_drawer_item_title));
        // UNTAG comes after the named tags.
        assertEquals(List.of("bills", "home", "UNTAG"), shown(tags, R.id.tag_name));
        assertEquals(List.of("2", "1", "1"), shown(tags, R.id.tag_count));
    }

    /** Opens the footer row of the tag list, types the tag and presses add. */
    private void addTagFromFooter(DrawerCombineActivity activity, String tag) {
        ListView tags = activity.findViewById(R.id.tagsList);
        // The tag list has the same inline add row as the drawer list: footer, text field, add
        // button.
        tags.findViewById(R.id.tags_item_add_new).performClick();
        ((EditText) tags.findViewById(R.id.titleEdit)).setText(tag);
        tags.findViewById(R.id.btnAdd).performClick();
        settle();
    }

    @Test
    public void tagIsAddedFromTheFooterRow() throws Exception {
        upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        openOwnerDrawer(activity);
        ListView tags = activity.findViewById(R.id.tagsList);

        // Travel belongs to no file yet: it shows with count 0 ahead of bills, and the server
        // keeps it among temp_tags.
        addTagFromFooter(activity, "Travel");
        waitUntil(() -> shown(tags, R.id.tag_name).contains("Travel"));

        assertEquals(List.of("Travel", "bills"), shown(tags, R.id.tag_name));
        assertEquals(List.of("0", "1"), shown(tags, R.id.tag_count));
        // The screen leaves out UNTAG here, where every file has a tag, while getTagList still
        // returns it last.
        assertEquals(List.of("Travel", "bills", "UNTAG"), db.getTagList(cabinetId, drawerId));
        assertEquals(List.of("Travel"), onServer("temp_tags", "tmptag_value"));
    }

    @Test
    public void tagChecksRefuseEmptyShortUntagAndDuplicatesAndUntagOffersOnlyOpen() throws Exception {
        upload("Invoice", "bills");
        uploadPdf("Contract", "");
        DrawerCombineActivity activity = open();
        openOwnerDrawer(activity);
        // messages[i] answers values[i]: a blank tag, one of two letters, untag in lower case, and
        // bills, which already exists. None reaches the server's temp_tags.
        int[] messages = {R.string.tags_new_enter_tag, R.string.tags_new_valid_value, R.string.tags_new_untag_not_allow,
                R.string.tags_new_duplicate_tag};
        String[] values = {" ", "ab", "untag", "bills"};
        for (int i = 0; i < values.length; i++) {
            addTagFromFooter(activity, values[i]);
            assertEquals(context().getString(messages[i]), toast());
        }
        assertEquals(List.of(), onServer("temp_tags", "tmptag_value"));

        // UNTAG's long-press menu offers only Open, so it has no rename or delete entry.
        assertTrue(row(activity.findViewById(R.id.tagsList), R.id.tag_name, "UNTAG").performLongClick());
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals(context().getString(R.string.action_open), menu.getAdapter().getItem(0).toString());
    }

    @Test
    public void tagIsRenamedFromItsLongPressMenu() throws Exception {
        String invoice = upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        openOwnerDrawer(activity);
        ListView tags = activity.findViewById(R.id.tagsList);

        // Rename asks for the new name in a dialog; the tag then changes on the file on the device
        // and on the server.
        longPress(tags, R.id.tag_name, "bills", R.string.action_rename);
        answer("Receipts");
        waitUntil(() -> shown(tags, R.id.tag_name).contains("Receipts"));

        assertEquals(List.of("Receipts"), shown(tags, R.id.tag_name));
        assertTrue(db.isTagAdded(invoice, "Receipts"));
        assertEquals(List.of("Receipts"), serverFileTags());
    }

    @Test
    public void tagIsDeletedFromItsLongPressMenu() throws Exception {
        String invoice = upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        openOwnerDrawer(activity);
        ListView tags = activity.findViewById(R.id.tagsList);

        // Deleting the tag takes it off Invoice, which then counts under UNTAG, the only row left.
        longPress(tags, R.id.tag_name, "bills", R.string.action_delete);
        confirm();
        waitUntil(() -> !shown(tags, R.id.tag_name).contains("bills"));

        assertEquals(List.of("UNTAG"), shown(tags, R.id.tag_name));
        assertFalse(db.isTagAdded(invoice, "bills"));
        assertEquals(List.of(), serverFileTags());
    }

    // ---------------------------------------------------------------------------------------------
    // 10. Files

    @Test
    public void filesUnderATagUntagAndAllFilesOpenInTheirViewer() throws Exception {
        String invoice = upload("Invoice", "bills");
        String contract = uploadPdf("Contract", "");
        DrawerCombineActivity activity = open();
        openOwnerDrawer(activity);
        ListView tags = activity.findViewById(R.id.tagsList);
        ListView files = activity.findViewById(R.id.filesList);

        // A tag row lists only the files that carry that tag.
        click(tags, R.id.tag_name, "bills");
        assertEquals(List.of("Invoice"), shown(files, android.R.id.title));
        // The tag footer tab returns from a tag's files to the tag list.
        activity.findViewById(R.id.footer_tab_tag).performClick();
        settle();
        // UNTAG lists the files that have no tags.
        click(tags, R.id.tag_name, "UNTAG");
        assertEquals(List.of("Contract"), shown(files, android.R.id.title));
        activity.findViewById(R.id.footer_tab_file).performClick();
        settle();
        // The file tab lists every file of the drawer, tagged or not.
        assertEquals(2, shown(files, android.R.id.title).size());

        // An image row opens FullImageActivity with its id and title; a PDF row opens
        // PDFViewerActivity with its id under fileId.
        click(files, android.R.id.title, "Invoice");
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(".FullImageActivity", image.getComponent().getShortClassName());
        assertEquals(invoice, image.getStringExtra("image_id"));
        assertEquals("Invoice", image.getStringExtra("image_title"));
        click(files, android.R.id.title, "Contract");
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(".PDFViewerActivity", pdf.getComponent().getShortClassName());
        assertEquals(contract, pdf.getStringExtra("fileId"));
    }

    @Test
    public void pdfRowShowsTheServersThumbnail() throws Exception {
        uploadPdf("Contract", "");
        DrawerCombineActivity activity = open();
        ImageView icon = row(allFiles(activity), android.R.id.title, "Contract").findViewById(android.R.id.icon);
        // the stand-in's PDF thumbnail is a 48x64 picture; the generic PDF icon is square
        waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight() == 64);
        // The width completes the check that the row shows the 48x64 thumbnail.
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void untaggedFilesShowWhenNoTagsExistAtAll() throws Exception {
        // With no tag on any file, UNTAG is the only row and counts both files.
        upload("Invoice", "");
        uploadPdf("Contract", "");
        DrawerCombineActivity activity = open();
        openOwnerDrawer(activity);

        assertEquals(List.of("UNTAG"), shown(activity.findViewById(R.id.tagsList), R.id.tag_name));
        assertEquals(List.of("2"), shown(activity.findViewById(R.id.tagsList), R.id.tag_count));
        activity.findViewById(R.id.footer_tab_file).performClick();
        settle();
        assertEquals(2, shown(activity.findViewById(R.id.filesList), android.R.id.title).size());
    }

    // ---------------------------------------------------------------------------------------------
    // 11. File-info sidebar

    @Test
    public void sidebarShowsTheFileAndRenamesIt() throws Exception {
        String invoice = upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        ListView files = allFiles(activity);
        // The sidebar shows the file's title and names its drawer as owner's Drawer.
        info(activity, "Invoice");
        assertEquals("Invoice", text(activity, R.id.info_title));
        assertEquals("owner's Drawer", text(activity, R.id.infoDrawerName));

        // Rename closes the sidebar before the name dialog opens.
        activity.findViewById(R.id.info_btn_rename).performClick();
        settle();
        assertFalse(sidebarOpen(activity));
        answer("Invoice March");
        waitUntil(() -> shown(files, android.R.id.title).contains("Invoice March"));

        // A successful rename shows a toast and changes the title both on the device and on the
        // server.
        assertEquals(context().getString(R.string.files_rename_successful), toast());
        assertEquals("Invoice March", db.getFilesById(invoice).getTitle());
        assertEquals(List.of("Invoice March"), onServer("files", "file_title"));
    }

    @Test
    public void sidebarRenameRefusesEmptyShortAndUnchangedNames() throws Exception {
        upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        allFiles(activity);
        // names[i] gets messages[i]: blank, two letters, or the current title are refused. info is
        // reopened each time because rename closes the sidebar.
        String[] names = {" ", "ab", "Invoice"};
        int[] messages = {R.string.files_new_enter_name, R.string.files_new_valid_name, R.string.files_rename_cancel};
        for (int i = 0; i < names.length; i++) {
            info(activity, "Invoice");
            activity.findViewById(R.id.info_btn_rename).performClick();
            settle();
            answer(names[i]);
            assertEquals(context().getString(messages[i]), toast());
        }
        assertEquals(List.of("Invoice"), onServer("files", "file_title"));
    }

    @Test
    public void sidebarRemovesTheFileAfterConfirming() throws Exception {
        String invoice = upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        allFiles(activity);
        info(activity, "Invoice");

        // Remove asks for confirmation; the success toast names the removed file.
        activity.findViewById(R.id.info_btn_remove).performClick();
        settle();
        confirm();
        waitUntil(() -> context().getString(R.string.files_delete_successful, "Invoice").equals(toast()));

        // With its only file gone, the list shows the no-records message.
        assertEquals(context().getString(R.string.files_no_records_found), text(activity, R.id.errorMessage2));
        // getFilesById gives back a Files with no id rather than null for a file that is gone, so
        // the check is on getId.
        assertNull(db.getFilesById(invoice).getId());
        assertEquals(List.of(), onServer("files", "file_id"));
    }

    @Test
    public void sidebarEditsTheDescription() throws Exception {
        String invoice = upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        allFiles(activity);
        info(activity, "Invoice");

        // Tapping the description text opens the edit dialog; the sidebar shows the new text once
        // it is saved.
        activity.findViewById(R.id.infoDescription).performClick();
        settle();
        answer("March electricity");
        waitUntil(() -> text(activity, R.id.infoDescription).equals("March electricity"));

        assertEquals("March electricity", db.getFilesById(invoice).getDescription());
        assertEquals(List.of("March electricity"), onServer("files", "file_description"));
    }

    /** The sidebar's tag chips, each a clickable span of the tags text; "+" is the last. */
    private ClickableSpan[] chips(DrawerCombineActivity activity) {
        TextView tags = activity.findViewById(R.id.infoTags);
        // The tags text is a Spanned whose clickable spans are the chips, returned in text order.
        Spanned text = (Spanned) tags.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void sidebarAddsATagWithThePlusChip() throws Exception {
        String invoice = upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        allFiles(activity);
        info(activity, "Invoice");
        ClickableSpan[] chips = chips(activity);
        // One tag plus the + chip make two spans.
        assertEquals(2, chips.length);

        // Clicking the + chip asks for a new tag name.
        chips[1].onClick(activity.findViewById(R.id.infoTags));
        settle();
        answer("Travel");
        waitUntil(() -> db.isTagAdded(invoice, "Travel"));
        // The extra settle lets the sidebar redraw its chips after the database has the tag.
        settle();

        // Chips are joined with a comma and a space, + comes last, and a separator follows it too.
        assertEquals("bills, Travel, +, ", text(activity, R.id.infoTags));
        assertEquals(List.of("bills", "Travel"), serverFileTags());
    }

    @Test
    public void sidebarRemovesATagWithItsChip() throws Exception {
        String invoice = upload("Invoice", "bills,home");
        DrawerCombineActivity activity = open();
        allFiles(activity);
        info(activity, "Invoice");

        // Chip 0 is bills; removing it needs confirmation and closes the sidebar, while home stays
        // on the file.
        chips(activity)[0].onClick(activity.findViewById(R.id.infoTags));
        settle();
        confirm();
        waitUntil(() -> !db.isTagAdded(invoice, "bills"));
        settle();

        assertFalse(sidebarOpen(activity));
        assertTrue(db.isTagAdded(invoice, "home"));
        assertEquals(List.of("home"), serverFileTags());
    }

    @Test
    public void sidebarSharesACachedImageByEmail() throws Exception {
        String invoice = upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        allFiles(activity);
        info(activity, "Invoice");
        File cached = new File(TestSupport.cacheDir() + invoice + ".png");
        // The cached copy of the image appears in the background after the sidebar opens; sharing
        // attaches that file.
        waitUntil(cached::exists);

        activity.findViewById(R.id.info_btn_share).performClick();
        settle();
        // Share opens a popup menu in its own window, where the Email item is clicked.
        popupItem(context().getString(R.string.menu_email));

        // The chooser wraps an ACTION_SEND of an image type. A mailto: selector limits it to mail
        // apps, and it carries the cached file as its stream and a message naming the sharer.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("image/*", email.getType());
        assertEquals("mailto:", email.getSelector().getDataString());
        assertEquals(Uri.fromFile(cached), email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Hi, owner has shared an important document with you on QuavaVan", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Clicks the item with this title in the popup menu window shown last. */
    private void popupItem(String title) {
        // The newest window root is the popup just shown; its first ListView holds the menu items.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        ListView items = findList(windows.getRootView(names[names.length - 1]));
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(items.getChildAt(i), i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private ListView findList(View view) {
        // Searches depth-first through the view tree; null when no ListView is under the given
        // view.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // 12. Search

    @Test
    public void searchFindsTheCabinetsFilesByTitleOrTagAndOpensAResult() throws Exception {
        upload("Invoice", "bills");
        String contract = uploadPdf("Contract", "legal");
        DrawerCombineActivity activity = open();
        ListView results = activity.findViewById(R.id.searchList);

        // bil matches the tag bills, so Invoice is found; contr then matches the title Contract.
        search(activity, "bil");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_list_layout).getVisibility());
        assertEquals(List.of("Invoice"), shown(results, android.R.id.title));
        search(activity, "contr");
        assertEquals(List.of("Contract"), shown(results, android.R.id.title));

        // A PDF found by search opens PDFViewerActivity, just as it does from the file list.
        click(results, android.R.id.title, "Contract");
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(".PDFViewerActivity", pdf.getComponent().getShortClassName());
        assertEquals(contract, pdf.getStringExtra("fileId"));
    }

    @Test
    public void searchWithoutMatchesSaysSoAndAnEmptyQueryClosesTheResults() throws Exception {
        upload("Invoice", "bills");
        DrawerCombineActivity activity = open();

        // A query without matches shows the no-records message in the results area.
        search(activity, "zebra");
        assertEquals(context().getString(R.string.search_no_records_found), text(activity, R.id.errorMessage3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorMessage3).getVisibility());
        // An empty query is refused with a toast, and the results area is hidden.
        search(activity, "");
        assertEquals(context().getString(R.string.search_enter_keyword), toast());
        assertEquals(View.GONE, activity.findViewById(R.id.search_list_layout).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------
    // 13. Back

    @Test
    public void backClosesTheSidebarThenTheSearchThenStepsBackAndTwiceAtTheTopLeaves() throws Exception {
        upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        // Opened down to the deepest level: the drawer, the tag bills, its file list, then the
        // info sidebar.
        openOwnerDrawer(activity);
        click(activity.findViewById(R.id.tagsList), R.id.tag_name, "bills");
        info(activity, "Invoice");

        // Each back press undoes one level; first the sidebar closes and the file list stays.
        activity.onBackPressed();
        settle();
        assertFalse(sidebarOpen(activity));
        assertEquals(List.of("Invoice"), shown(activity.findViewById(R.id.filesList), android.R.id.title));
        // Then the tag list comes back and the file list is hidden.
        activity.onBackPressed();
        settle();
        assertEquals(List.of("bills"), shown(activity.findViewById(R.id.tagsList), R.id.tag_name));
        assertEquals(View.GONE, activity.findViewById(R.id.filesList).getVisibility());
        // Then the drawer screen comes back in place of the tag and file area.
        activity.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawerScreenLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tag_file_layout).getVisibility());

        search(activity, "bills");
        // Back with search results open hides them and clears the query, with no settle needed
        // before the checks.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.search_list_layout).getVisibility());
        assertEquals("", text(activity, R.id.drawerSearchEdit));

        // At the top, the first back only shows a toast; the second finishes the activity.
        activity.onBackPressed();
        assertEquals(context().getString(R.string.msg_double_time_back), toast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------
    // Error replies

    @Test
    public void serverRefusalsAreShownInAnAlert() throws Exception {
        String invoice = upload("Invoice", "bills");
        DrawerCombineActivity activity = open();
        // The cabinet is deleted on the server after the device has it, so each later call about
        // it is refused.
        post(RestApi.METHODS.CABINET_DELETE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId);

        // A refused refresh shows the server's message in a framework alert.
        pullToRefresh(activity.findViewById(R.id.srl_drawerList));
        waitUntil(() -> alert().equals("Unknown cabinet"));
        // Reset before each action, so waitUntil sees that action's alert and not an earlier one.
        ShadowAlertDialog.reset();
        inviteFromFooter(activity, MEMBER);
        waitUntil(() -> alert().equals("Unknown cabinet"));
        // A refused invite adds no drawer on the device.
        assertEquals(1, db.getDrawerList(cabinetId).size());

        openOwnerDrawer(activity);
        ShadowAlertDialog.reset();
        addTagFromFooter(activity, "Travel");
        waitUntil(() -> alert().equals("Unknown cabinet"));
        // A refused tag is not added on the device.
        assertEquals(List.of("bills", "UNTAG"), db.getTagList(cabinetId, drawerId));

        activity.findViewById(R.id.footer_tab_file).performClick();
        settle();
        info(activity, "Invoice");
        activity.findViewById(R.id.info_btn_rename).performClick();
        settle();
        ShadowAlertDialog.reset();
        answer("Invoice March");
        waitUntil(() -> alert().equals("Unknown file"));
        // File calls are refused with Unknown file; info is reopened because rename closed the
        // sidebar.
        info(activity, "Invoice");
        activity.findViewById(R.id.info_btn_remove).performClick();
        settle();
        confirm();
        waitUntil(() -> alert().equals("Unknown file"));
        // Neither the refused rename nor the refused remove changed the file on the device.
        assertEquals("Invoice", db.getFilesById(invoice).getTitle());
    }
}
