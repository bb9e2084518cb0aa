/*
 * Tests the background paths against a test server started in setUp: the sync alarm that starts
 * SyncService and UploadDownloadService, one upload and download pass, and pushes delivered as a
 * RECEIVE broadcast and handed to GcmMessageHandler. Each test seeds server state with post calls,
 * runs a service under Robolectric, then drains AsyncTasks and the main looper before asserting on
 * the local database, preferences, notifications or the server's own sync reply. setUp creates a
 * signed-in user with one cabinet, its first drawer and one tagged file, whose ids the tests
 * share. tearDown stops the server.
 */
package com.quavavan.mobi;

import static com.quavavan.mobi.TestSupport.post;
import static com.quavavan.mobi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.service.GcmMessageHandler;
import com.quavavan.mobi.service.SyncService;
import com.quavavan.mobi.service.UploadDownloadService;
import com.quavavan.mobi.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What keeps the device in step with the server: the repeating sync alarm, the upload and download
 * pass, and push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    /**
     * OWNER is the signed-in user. MEMBER is the address a shared drawer is created for in two
     * tests.
     */
    private static final String OWNER = "owner@gmail.com";
    private static final String MEMBER = "member@gmail.com";

    private StandInServer server;
    private Application app;
    private DatabaseHelper db;
    /**
     * Set afresh before each test: the signed-in user, the cabinet Home, the first drawer of its
     * reply, and the Invoice file tagged bills.
     */
    private String userId, cabinetId, drawerId, fileId;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(null);
        app = (Application) TestSupport.context();
        userId = TestSupport.signIn(OWNER);
        JSONObject cabinet = post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.TITLE, "Home");
        cabinetId = cabinet.getString("cabinet_id");
        // The first entry of drawer_detail serves as the user's drawer in every test.
        drawerId = cabinet.getJSONArray("drawer_detail").getJSONObject(0).getString("id");
        fileId = upload(userId, drawerId, "Invoice", "bills");
        // Reads the same device database that the services under test write.
        db = new DatabaseHelper(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String upload(String user, String drawer, String title, String tags) throws Exception {
        // Uploads the PNG from LegacyScreensTest into the given drawer of this test's cabinet and
        // returns the fileid the server assigned. tags is sent as given.
        return post(RestApi.METHODS.UPLOAD_NEW_FILE, RestApi.PARAMETERS.USER_ID, user, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.DRAWER_ID, drawer, RestApi.PARAMETERS.TITLE, title, RestApi.PARAMETERS.TAGS, tags,
                RestApi.PARAMETERS.IMAGE, LegacyScreensTest.png()).getString("fileid");
    }

    /**
     * Everything the server shows the user, without touching the device's database.
     */
    private JSONObject serverState() throws Exception {
        // The data field holds JSON as a string, so it is parsed a second time.
        return new JSONObject(post(RestApi.METHODS.SYNC_ACCOUNT, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.UPDATED_DATE, "")
                .optString("data"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the AsyncTasks queued so far have run, then lets their results reach the main
     * thread.
     */
    private static void finishAsyncTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countDown runs only after every task
        // queued before it. The 30-second bound fails the test instead of letting it hang.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Then the main looper runs the onPostExecute callbacks that the finished tasks posted.
        idle();
    }

    /**
     * Fires the repeating alarm the screens set; its broadcast reaches SyncReceiver, whose started
     * services are returned.
     */
    private List<Intent> fireSyncAlarm() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the earliest scheduled alarm, which these tests expect to be the sync alarm. idle
        // lets its broadcast reach the receiver.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        idle();
        List<Intent> started = new ArrayList<>();
        // Drains the queue of started services in order, so index 0 is the first service started.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            started.add(intent);
        }
        return started;
    }

    private static String className(Intent intent) {
        // Names are relative to the package, such as .service.SyncService.
        return intent.getComponent().getShortClassName();
    }

    private List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // A notification without EXTRA_TEXT adds the string null.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void syncAlarmAppliesServerChangesSinceTheLastSyncAndPostsReminders() throws Exception {
        // Adds a second user with a drawer in Home, a second cabinet to delete later, and a second
        // file. The first sync should then see 2 cabinets, 2 drawers in Home and 2 files in the
        // user's drawer.
        String memberId = post(RestApi.METHODS.USER_CREATE, RestApi.PARAMETERS.EMAIL, MEMBER, RestApi.PARAMETERS.NAME, "member").getString("user_id");
        String memberDrawer = post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.EMAIL, MEMBER).getJSONObject("drawer_detail").getString("id");
        String oldCabinet = post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.TITLE, "Old")
                .getString("cabinet_id");
        String receiptId = upload(userId, drawerId, "Receipt", "tax");
        // Installed 15 days ago: the one-time push and the rate reminder are due
        QuavaVanApplication.preferences.setInstallTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15) - 1000);

        // Creating DrawerActivity schedules the repeating sync alarm fired below.
        Robolectric.buildActivity(DrawerActivity.class, new Intent(app, DrawerActivity.class)
                .putExtra("cabinetId", cabinetId).putExtra("cabinetTitle", "Home")).setup();
        // Drops the services the screen started itself, so the list holds only what the alarm's
        // receiver starts.
        shadowOf(app).clearStartedServices();
        List<Intent> started = fireSyncAlarm();
        assertEquals(".service.SyncService", className(started.get(0)));
        assertEquals(".service.UploadDownloadService", className(started.get(1)));
        Preferences preferences = new Preferences(app);
        // Only SyncService is run. The UploadDownloadService started by the same alarm is left
        // unrun in this test.
        Robolectric.buildService(SyncService.class, started.get(0)).create();
        finishAsyncTasks();
        // A successful sync stores a non-empty last-updated time for the next sync to use.
        assertFalse(preferences.getLastUpdatedOn().isEmpty());
        assertEquals(2, db.getCabinetList().size());
        assertEquals(2, db.getDrawerList(cabinetId).size());
        assertEquals(2, db.getFilesList(cabinetId, drawerId).size());
        assertTrue(db.isTagAdded(fileId, "bills"));
        // The install time set 15 days back makes both texts due, and the first sync posts them.
        List<String> reminders = Arrays.asList("Make sure all your family ID proofs are secured with QuavaVan App",
                "Let others know how you like QuavaVan, rate the app now");
        assertTrue(notificationTexts().containsAll(reminders));

        // Changes on the server by the member and by the user since that sync
        String leaseId = upload(memberId, memberDrawer, "Lease", "house");
        // Renames bills by the tag key the first sync stored on the device.
        post(RestApi.METHODS.TAGS_RENAME, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.FILE_ID, fileId,
                RestApi.PARAMETERS.TAG_KEY, db.getTagKey(db.getFilesById(fileId), "bills"), RestApi.PARAMETERS.VALUE, "receipts");
        post(RestApi.METHODS.TAGS_CREATE, RestApi.PARAMETERS.USER_ID, memberId, RestApi.PARAMETERS.FILE_ID, fileId, RestApi.PARAMETERS.VALUE, "paid");
        post(RestApi.METHODS.TAGS_DELETE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.FILE_ID, receiptId, RestApi.PARAMETERS.VALUE, "tax");
        // A temporary tag belongs to the drawer, not to a file.
        post(RestApi.METHODS.TMP_TAGS_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.DRAWER_ID, drawerId, RestApi.PARAMETERS.VALUE, "later");
        post(RestApi.METHODS.FILE_DELETE_2, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.FILE_ID, receiptId);
        post(RestApi.METHODS.CABINET_DELETE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, oldCabinet);

        // Second sync. The alarm's services come back in the same order, so index 0 is again
        // SyncService.
        Robolectric.buildService(SyncService.class, fireSyncAlarm().get(0)).create();
        finishAsyncTasks();
        // Removals come only as records since the last sync time, so they show it was sent
        assertEquals(1, db.getCabinetList().size());
        // A missing file comes back as an object with a null id, not as null.
        assertNull(db.getFilesById(receiptId).getId());
        assertTrue(db.isTagAdded(fileId, "receipts"));
        assertTrue(db.isTagAdded(fileId, "paid"));
        assertFalse(db.isTagAdded(fileId, "bills"));
        assertFalse(db.isTagAdded(receiptId, "tax"));
        assertEquals("Lease", db.getFilesById(leaseId).getTitle());
        assertTrue(db.isTagAdded(leaseId, "house"));
        assertTrue(db.getTagList(cabinetId, drawerId).contains("later"));
        // The reminders are not posted again
        for (String reminder : reminders) {
            // Frequency rather than containment, so a second copy of either text fails.
            assertEquals(1, Collections.frequency(notificationTexts(), reminder));
        }

        // Removes the member's drawer by its PERMISSION_ID. The third sync must drop that drawer
        // and the member's Lease file with it.
        post(RestApi.METHODS.DRAWER_DELETE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.PERMISSION_ID, memberDrawer);
        Robolectric.buildService(SyncService.class, fireSyncAlarm().get(0)).create();
        finishAsyncTasks();
        assertEquals(1, db.getDrawerList(cabinetId).size());
        assertNull(db.getFilesById(leaseId).getId());
    }

    @Test
    public void mondayReminderAt19hAlsoComesOnAFrenchDevice() throws Exception {
        // A time zone in which now is Monday 19:00:05 (1970-01-05 was a Monday)
        long now = System.currentTimeMillis(), week = TimeUnit.DAYS.toMillis(7), fourDays = TimeUnit.DAYS.toMillis(4);
        // Epoch day 0 was a Thursday, so subtracting four days, flooring to whole weeks and adding
        // four days back gives the latest UTC Monday midnight at or before now; 19 hours and 5
        // seconds are then added. If now were Wednesday 10:00 UTC, the offset would be minus 1 day
        // 14:59:55, and local now would read Monday 19:00:05.
        long monday = (now - fourDays) / week * week + fourDays + TimeUnit.HOURS.toMillis(19) + 5000;
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // The offset can be several days, well beyond any real zone, yet it still fits in an int
        // of milliseconds. The finally block restores the zone and locale for the other tests.
        TimeZone.setDefault(new SimpleTimeZone((int) (monday - now), "Monday"));
        Locale.setDefault(Locale.FRENCH);
        try {
            // No finishAsyncTasks follows, so the reminder must be posted during create, while the
            // altered zone and locale are in force.
            Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create();
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
        assertEquals(1, notificationTexts().size());
        // Any entry of notificationList passes; the test does not fix which one.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.notificationList)).contains(notificationTexts().get(0)));
    }

    @Test
    public void failedSyncKeepsTheLastSyncTime() throws Exception {
        Preferences preferences = new Preferences(app);
        // A known earlier time, so any overwrite by the failed sync would show.
        preferences.setLastUpdatedOn("2020-01-01 00:00:00");
        // The server no longer knows this user: it answers status 0
        server.stop();
        server = TestSupport.startServer(null);

        Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create();
        finishAsyncTasks();
        // A failed reply must leave the stored time as it was, so the next sync asks again from
        // 2020-01-01.
        assertEquals("2020-01-01 00:00:00", preferences.getLastUpdatedOn());
        assertEquals(0, db.getCabinetList().size());
    }

    /**
     * Runs one upload and download pass, as the alarm's SyncReceiver starts it, until it stops.
     */
    private void uploadDownloadPass() throws Exception {
        // startCommand delivers the start intent as the alarm would, and get returns the service
        // so the test can check that it stopped itself.
        UploadDownloadService service = Robolectric.buildService(UploadDownloadService.class,
                new Intent(app, UploadDownloadService.class)).create().startCommand(0, 1).get();
        // The sign-in client connects on the main thread, then the pass starts
        idle();
        finishAsyncTasks();
        // True only after the service has called stopSelf, which ends the pass.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private int serverFilesTitled(String title) throws Exception {
        // Counts exact title matches on the server, to show that an offline document was sent
        // once.
        JSONArray files = serverState().getJSONArray("files");
        int count = 0;
        for (int i = 0; i < files.length(); i++) {
            count += files.getJSONObject(i).getString("file_title").equals(title) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void uploadDownloadPassUploadsEachOfflineDocumentOnceAndDownloadsPendingFiles() throws Exception {
        // Fills the device database first, so the Invoice row exists locally before the pass.
        TestSupport.syncAll(db);
        // A document saved offline as the upload screens save it: an "Offline" row, its tags and
        // the picture in the cache folder
        String cacheDir = TestSupport.cacheDir();
        new File(cacheDir).mkdirs();
        // The Offline prefix marks a row not yet on the server, and the picture file is named
        // after that id.
        String offlineId = "Offline" + Utility.getCurrentDateTimeMix();
        java.nio.file.Files.write(new File(cacheDir + offlineId + ".png").toPath(), Base64.getDecoder().decode(LegacyScreensTest.png()));
        Files offline = new Files();
        offline.setId(offlineId);
        offline.setTitle("Lease");
        offline.setCreatedDate(Utility.getCurrentDateTime());
        offline.setCabinetId(cabinetId);
        offline.setDrawerId(drawerId);
        offline.setMimeType("image/png");
        offline.setStatus("Uploading..");
        db.addFileWithImage(offline);
        Tags tag = new Tags();
        tag.setKey(OWNER);
        tag.setValue("house");
        tag.setFileId(offlineId);
        tag.setCabinetId(cabinetId);
        tag.setDrawerId(drawerId);
        tag.setUserId(userId);
        db.addTags(tag);
        // And a PDF saved offline the same way
        DocumentsTest.pdf(new File(cacheDir + offlineId + "P.pdf"));
        offline.setId(offlineId + "P");
        offline.setTitle("Deed");
        offline.setMimeType("application/pdf");
        db.addFileWithImage(offline);

        DocumentsTest.stopsWhenItCannotConnect(UploadDownloadService.class);
        uploadDownloadPass();
        // Exactly one of each, and the offline list is empty, so each row was sent once and
        // cleared.
        assertEquals(1, serverFilesTitled("Lease"));
        assertEquals(1, serverFilesTitled("Deed"));
        assertEquals(0, db.getOfflineFilesList().size());
        // The rows and the cached files now go by the ids the server gave
        String leaseId = null, deedId = null;
        // Finds the new ids by title, since the offline ids were replaced.
        for (Files each : db.getFilesList(cabinetId, drawerId)) {
            leaseId = each.getTitle().equals("Lease") ? each.getId() : leaseId;
            deedId = each.getTitle().equals("Deed") ? each.getId() : deedId;
        }
        assertTrue(new File(cacheDir + leaseId + ".png").exists());
        assertFalse(new File(cacheDir + offlineId + ".png").exists());
        assertTrue(new File(cacheDir + deedId + ".pdf").exists());
        assertEquals("application/pdf", db.getFilesById(deedId).getMimeType());
        assertTrue(serverState().getJSONArray("files").toString().contains("\"house\""));
        JSONArray files = serverState().getJSONArray("files");
        assertEquals("application/pdf", files.getJSONObject(files.length() - 1).getString("mime_type")); // the Deed, sent last
        // The Invoice picture was downloaded, and the loop below checks that it is no longer
        // pending.
        assertTrue(new File(cacheDir + fileId + ".png").exists());
        for (Files pending : db.getDownloadFilesList()) {
            assertFalse(fileId.equals(pending.getId()));
        }

        // A second pass must not upload the Lease again. The three local files are Invoice, Lease
        // and Deed.
        uploadDownloadPass();
        assertEquals(1, serverFilesTitled("Lease"));
        assertEquals(3, db.getFilesList(cabinetId, drawerId).size());
    }

    /**
     * Delivers a push as GCM does: the RECEIVE broadcast to the app's receiver, which hands it on
     * to GcmMessageHandler; the handler is then run.
     */
    private void push(String subject, Object details, String message) throws Exception {
        // The package and category address the broadcast to this app's receiver. details travels
        // as text, so a String such as {not json reaches the handler unparsed.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("subject", subject).putExtra("message", message);
        if (details != null) {
            intent.putExtra("details", details.toString());
        }
        app.sendBroadcast(intent);
        idle();
        // The receiver's started service is only recorded, so the test builds and starts the
        // handler from that intent itself.
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(".service.GcmMessageHandler", className(handed));
        GcmMessageHandler handler = Robolectric.buildService(GcmMessageHandler.class, handed).create().startCommand(0, 1).get();
        // The handler works on its own thread and stops itself when done
        waitUntil(() -> shadowOf(handler).isStoppedBySelf());
    }

    @Test
    public void pushesApplyEachSubjectAndPostTheirMessage() throws Exception {
        TestSupport.syncAll(db);
        // Shared ids for the temporary-tag and drawer pushes. Each push copies it through its
        // text, so the puts never change this object.
        JSONObject drawer = new JSONObject().put("cabinet_id", cabinetId).put("drawer_id", drawerId);

        // A file another device added, in the shape the server sends files
        String leaseId = upload(userId, drawerId, "Lease", "house");
        JSONObject lease = null;
        JSONArray files = serverState().getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            // Takes the server's own JSON for the new file, so file_create gets the shape a sync
            // uses.
            lease = files.getJSONObject(i).getString("file_id").equals(leaseId) ? files.getJSONObject(i) : lease;
        }
        push("file_create", lease, "Lease was added");
        assertEquals("Lease", db.getFilesById(leaseId).getTitle());
        assertTrue(db.isTagAdded(leaseId, "house"));
        assertTrue(notificationTexts().contains("Lease was added"));
        push("file_rename", new JSONObject().put("file_id", leaseId).put("file_title", "Lease 2025"), null);
        assertEquals("Lease 2025", db.getFilesById(leaseId).getTitle());
        push("file_remove", new JSONObject().put("file_id", leaseId), null);
        assertNull(db.getFilesById(leaseId).getId());
        push("Cabinet_Rename", new JSONObject().put("cabinet_id", cabinetId).put("cabinet_title", "House"), null);
        assertEquals("House", db.getCabinetById(cabinetId).getTitle());

        // The tag id comes from the push, so the rename and the removal find the same tag by t90.
        push("tag_create", new JSONObject().put("tag_id", "t90").put("tag_value", "paid").put("file_id", fileId), null);
        assertTrue(db.getTagList(cabinetId, drawerId).contains("paid"));
        push("tag_rename", new JSONObject().put("tag_id", "t90").put("tag_value", "settled").put("file_id", fileId), null);
        assertTrue(db.isTagAdded(fileId, "settled"));
        push("tag_remove", new JSONObject().put("tag_id", "t90").put("file_id", fileId), null);
        assertFalse(db.isTagAdded(fileId, "settled"));

        push("temptag_create", new JSONObject(drawer.toString()).put("tmptag_id", "91").put("tmptag_value", "later"), null);
        // The stored key is tmp plus the pushed id, so 91 becomes tmp91.
        assertEquals("tmp91", db.getTemporaryTagKey("later", cabinetId, drawerId));
        push("temptag_rename", new JSONObject(drawer.toString()).put("tmptag_id", "91").put("tmptag_value", "soon"), null);
        assertEquals("tmp91", db.getTemporaryTagKey("soon", cabinetId, drawerId));
        push("temptag_remove", new JSONObject(drawer.toString()).put("tmptag_id", "91").put("tmptag_value", "soon"), null);
        assertFalse(db.getTagList(cabinetId, drawerId).contains("soon"));

        // Removed from the cabinet that was open last: it goes, and so does the last-cabinet mark
        Preferences.setLastCabinet(app, cabinetId, "House");
        // The drawer email is the user's own, so the whole cabinet is removed locally.
        push("drawer_remove", new JSONObject(drawer.toString()).put("drawer_email", OWNER), "You were removed from House");
        assertEquals(0, db.getDrawerList(cabinetId).size());
        // Unlike getFilesById, a missing cabinet comes back as null.
        assertNull(db.getCabinetById(cabinetId));
        assertEquals("", Preferences.getLastCabinetId(app));
        assertTrue(notificationTexts().contains("You were removed from House"));
    }

    @Test
    public void pushesThatCannotBeAppliedChangeNothingButStillNotify() throws Exception {
        // A second drawer in Home, so removing one later leaves one.
        post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.EMAIL, MEMBER);
        TestSupport.syncAll(db);
        String billsKey = db.getTagKey(db.getFilesById(fileId), "bills");
        Preferences.setLastCabinet(app, cabinetId, "Home");

        // No details and malformed details apply nothing but must still notify.
        push("file_rename", null, "no details");
        push("file_rename", "{not json", "bad details");
        // An unknown subject, and a rename without tag_value, must both leave bills on the file.
        push("tag_remove2", new JSONObject().put("tag_id", billsKey).put("file_id", fileId), null);
        push("tag_rename", new JSONObject().put("tag_id", billsKey).put("file_id", fileId), null);
        assertEquals("Invoice", db.getFilesById(fileId).getTitle());
        assertTrue(db.isTagAdded(fileId, "bills"));
        assertTrue(notificationTexts().containsAll(Arrays.asList("no details", "bad details")));

        // Another member's drawer: only that drawer goes, the open cabinet stays
        push("drawer_remove", new JSONObject().put("cabinet_id", cabinetId).put("drawer_id", db.getDrawerByEmailId(cabinetId, MEMBER, 1).getId())
                .put("drawer_email", MEMBER), null);
        // Two drawers before, one after: only the member's drawer was removed.
        assertEquals(1, db.getDrawerList(cabinetId).size());
        assertEquals("Home", db.getCabinetById(cabinetId).getTitle());
        assertEquals(cabinetId, Preferences.getLastCabinetId(app));
    }
}
