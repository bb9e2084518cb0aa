/*
 * Robolectric tests follow a document from the add-file dialog on the cabinet screen, through
 * UploadActivity, into the local database as an offline row. They then run UploadService and
 * DownloadService against the test server and check the server's sync data, the database and the
 * cache. setUp starts the server, signs in, creates a cabinet with one drawer, syncs it to the
 * device and registers MediaProvider under the media authority. Helpers write PNGs with ImageIO
 * and PDFs with iText, tap dialog choices and feed activity results back. They also pick one
 * service's intent out of the started-service queue and check that both services stop when they
 * cannot connect.
 */
package com.quavavan.mobi;

import static com.quavavan.mobi.TestSupport.cacheDir;
import static com.quavavan.mobi.TestSupport.latestDialog;
import static com.quavavan.mobi.TestSupport.post;
import static com.quavavan.mobi.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.service.DownloadService;
import com.quavavan.mobi.service.UploadService;
import com.quavavan.mobi.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Documents in: adding a photo, the upload of offline files and the download of missing content.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * The signed-in user in every test; offlineFile also uses it as the key of each tag row it
     * writes.
     */
    private static final String EMAIL = "owner@gmail.com";

    /**
     * Gives each test its own folder for gallery pictures, PDFs and upload sources, removed when
     * the test ends.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set in setUp; the camera test replaces cabinetId and drawerId with a cabinet owned by
     * another account before opening any screen.
     */
    private StandInServer server;
    private DatabaseHelper db;
    private String userId;
    private String cabinetId;
    private String drawerId;

    @Before
    public void setUp() throws Exception {
        // The server has to be up before signIn and every post, which send their requests to it.
        server = TestSupport.startServer(null);
        userId = TestSupport.signIn(EMAIL);
        // The create reply carries the new cabinet's id and, in drawer_detail, the drawers made
        // with it; the first is the owner's own drawer.
        JSONObject cabinet = post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.TITLE, "Home");
        cabinetId = cabinet.getString("cabinet_id");
        drawerId = cabinet.getJSONArray("drawer_detail").getJSONObject(0).getString("id");
        db = new DatabaseHelper(TestSupport.context());
        // The cabinet has to be in the local database before DrawerCombineActivity opens, because
        // the screen looks it up by its cabinetId extra.
        TestSupport.syncAll(db);
        // Turns off the coach marks and new-feature screens, so clicks and latestDialog() reach
        // the screens under test.
        Preferences.setCoachMarks2(TestSupport.context(), false);
        Preferences.setDisplayNewFeature(TestSupport.context(), false);
        // Registers MediaProvider for the media authority, so content Uris from a gallery pick and
        // calls on camera files resolve inside the test.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media provider, as far as the app needs it: a camera intent's EXTRA_OUTPUT file
     * is "scanned" to its own Uri (Android does this for a target SDK below 30), and a media Uri
     * (a gallery pick or share) maps to the picked file's path.
     */
    public static class MediaProvider extends ContentProvider {
        /** The picture the gallery returns. */
        static File picked;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Whatever the Uri, projection or selection, answers one row whose DATA column is the path
         * of picked; picked must be set first, since a null picked fails on getPath.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{picked.getPath()});
            return cursor;
        }

        /**
         * The remaining operations keep nothing: no type, no insert, zero rows deleted or updated.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A PNG of random pixels, or of one colour (which compresses to a few hundred bytes), written
     * with the JVM's image encoder.
     */
    static File png(File file, int width, int height, boolean noise) throws Exception {
        // TYPE_INT_RGB has no alpha, so each pixel is exactly the value given to setRGB below.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A fixed seed of 1 makes the noise, and so the PNG's byte size, the same on every run.
        Random random = new Random(1);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // nextInt(0xffffff) gives each pixel a value from 0 to 0xfffffe, which barely
                // compresses; the single colour compresses to almost nothing.
                image.setRGB(x, y, noise ? random.nextInt(0xffffff) : 0x3366cc);
            }
        }
        // Writes over the given file and returns the same File, so callers can pass the call
        // straight into a picker or upload.
        ImageIO.write(image, "png", file);
        return file;
    }

    private DrawerCombineActivity openCabinet() {
        // setup() runs create, start and resume; the cabinetId extra chooses the cabinet the
        // screen shows.
        Intent intent = new Intent(TestSupport.context(), DrawerCombineActivity.class).putExtra("cabinetId", cabinetId);
        return Robolectric.buildActivity(DrawerCombineActivity.class, intent).setup().get();
    }

    /** Taps the toolbar's add-file button and picks an entry of its dialog (0 camera, 1 gallery). */
    private static void addFile(Activity activity, int which) {
        // The button opens a support-library AlertDialog whose list holds the choices in order, so
        // which is both the child index and the position clicked.
        activity.findViewById(R.id.toolbar_add_file).performClick();
        ListView list = ((AlertDialog) latestDialog()).getListView();
        list.performItemClick(list.getChildAt(which), which, which);
        // Idling the main looper runs the click's posted work, so a permission request or started
        // activity is queued before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks this file in the gallery (a media Uri the media provider maps back to the file). */
    private static void pickFromGallery(DrawerCombineActivity drawers, File picture) {
        addFile(drawers, 1);
        Intent pick = shadowOf(drawers).getNextStartedActivity();
        // Choice 1 must start an ACTION_PICK; the result is then fed back as if the gallery had
        // returned a media Uri.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Set before receiveResult, because handling the result queries MediaProvider, which
        // answers with this path.
        MediaProvider.picked = picture;
        shadowOf(drawers).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    /** Types the text one key at a time, as the tag field's space handling expects. */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            // Appending one character at a time fires the field's text watcher once per key, so
            // each space can close a tag as it is typed.
            field.append(String.valueOf(c));
        }
    }

    /** The next started service of this class, skipping others (lock screen, sync). */
    private static Intent startedService(Class<?> service) {
        Intent intent;
        // Each getNextStartedService call removes an intent from the queue, so services skipped
        // here are gone for later calls; null once the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void photoFromTheCameraIsFiledOfflineAndTheUploadStarts() throws Exception {
        // A cabinet someone else owns: the owner's drawer comes first, the upload screen picks the user's own
        String bossId = TestSupport.signIn("boss@gmail.com");
        // The other account creates the cabinet and then invites EMAIL, which creates the drawer
        // the upload screen should choose.
        cabinetId = post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, bossId, RestApi.PARAMETERS.TITLE, "Office").getString("cabinet_id");
        drawerId = post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, bossId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.EMAIL, EMAIL).getJSONObject("drawer_detail").getString("id");
        // Signing back in as EMAIL and syncing puts the shared cabinet on the device for this
        // user.
        TestSupport.signIn(EMAIL);
        TestSupport.syncAll(db);
        DrawerCombineActivity drawers = openCabinet();
        // Without the camera permission, choice 0 asks for it with request code 10 instead of
        // opening the camera.
        addFile(drawers, 0);
        assertEquals(10, shadowOf(drawers).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(drawers).getNextStartedActivity().getAction());
        // Empty permission and result arrays, as when the request is cut off, count as a refusal
        // and show the rejected toast.
        drawers.onRequestPermissionsResult(10, new String[0], new int[0]); // an interrupted request
        assertEquals(drawers.getString(R.string.msg_permissions_camera_rejected), ShadowToast.getTextOfLatestToast());

        shadowOf(drawers.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted and reported with code 10, the next camera choice opens
        // ACTION_IMAGE_CAPTURE.
        drawers.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        addFile(drawers, 0);
        Intent capture = shadowOf(drawers).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 300x300 noisy PNG at the EXTRA_OUTPUT path, as the camera app would, before
        // success is reported.
        png(new File(output.getPath()), 300, 300, true);
        // The result data is null because the picture is already in the output file; the activity
        // works from the path it chose.
        shadowOf(drawers).receiveResult(capture, Activity.RESULT_OK, null);
        Intent upload = shadowOf(drawers).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        // UploadActivity receives the captured file's path in the uri extra.
        assertEquals(output.getPath(), upload.getStringExtra("uri"));

        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
        ((EditText) screen.findViewById(R.id.upload_title)).setText("Receipt March");
        // The trailing space commits Travel, the second of the two tags.
        type(screen.findViewById(R.id.upload_tags), "Tax Travel ");
        // The drawer spinner starts on the user's own drawer, not on the owner's drawer of this
        // shared cabinet.
        assertEquals(drawerId, ((Drawer) ((Spinner) screen.findViewById(R.id.upload_drawers)).getSelectedItem()).getId());
        screen.findViewById(R.id.toolbar_addFileUpload).performClick();
        // Saving does not finish at once; the screen finishes with RESULT_OK once the row is
        // written, so the test waits for it.
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The saved file waits in the offline list under an id starting with Offline, with status
        // Uploading.. and its tags joined with commas.
        Files file = db.getOfflineFilesList().get(0);
        assertTrue(file.getId().startsWith("Offline"));
        assertEquals("Receipt March", file.getTitle());
        assertEquals(userId, file.getUserId());
        assertEquals("Uploading..", file.getStatus());
        assertEquals(drawerId, file.getDrawerId());
        assertEquals("Tax,Travel", db.getTagsCommaSeparated(file.getId()));
        assertEquals(150, BitmapFactory.decodeFile(cacheDir() + file.getId() + ".png").getWidth()); // the capture, halved

        // Handing UploadActivity's result back to the cabinet screen is what starts UploadService.
        shadowOf(drawers).receiveResult(upload, Activity.RESULT_OK, new Intent());
        assertNotNull(startedService(UploadService.class));
    }

    @Test
    public void galleryPictureNeedsAtLeast200PxAnd2Kb() throws Exception {
        DrawerCombineActivity drawers = openCabinet();
        // 150 px wide is under the 200 px minimum, whatever the byte size.
        pickFromGallery(drawers, png(temp.newFile("small.png"), 150, 300, true));
        assertEquals("Image size is small, please select another large size picture", ShadowToast.getTextOfLatestToast());
        // A 300x300 picture in one colour meets the size in pixels but is only a few hundred
        // bytes, under 2 KB, and is turned away with the other message.
        pickFromGallery(drawers, png(temp.newFile("plain.png"), 300, 300, false));
        assertEquals("Image size is large, please select another small size picture", ShadowToast.getTextOfLatestToast());
        // Neither refused picture started UploadActivity.
        assertNull(shadowOf(drawers).getNextStartedActivity());

        // 300x200 passes: a side of exactly 200 px is enough, and the noise keeps the file well
        // above 2 KB.
        File good = png(temp.newFile("good.png"), 300, 200, true);
        pickFromGallery(drawers, good);
        Intent upload = shadowOf(drawers).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(good.getPath(), upload.getStringExtra("uri"));
        // The cabinet the screen shows is passed on to the upload screen.
        assertEquals(cabinetId, upload.getStringExtra("cabinetId"));
    }

    @Test
    public void uploadScreenNeedsATitleAndKeepsFiveTags() throws Exception {
        Intent intent = new Intent(TestSupport.context(), UploadActivity.class).putExtra("cabinetId", cabinetId)
                .putExtra("uri", png(temp.newFile("photo.png"), 300, 300, true).getPath());
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        EditText tags = screen.findViewById(R.id.upload_tags);
        // The tag field offers suggestions from a list whose first entry is Receipt.
        assertEquals("Receipt", ((MultiAutoCompleteTextView) tags).getAdapter().getItem(0));
        // Traced key by key: the second Tax is dropped as a duplicate and UNTAG is not kept. Tax,
        // Bill, Bank, Travel and Medical fill the five places, and School is refused with the
        // toast.
        type(tags, "Tax Tax UNTAG Bill Bank Travel Medical School ");
        assertEquals("Only 5 Tags are allowed.", ShadowToast.getTextOfLatestToast());
        assertEquals("Tax, Bill, Bank, Travel, Medical, ", tags.getText().toString());

        // With an empty title, the save shows a toast and an error on the title field; the screen
        // stays open and no offline row is written.
        screen.findViewById(R.id.toolbar_addFileUpload).performClick();
        assertEquals("Please enter title.", ShadowToast.getTextOfLatestToast());
        assertEquals("Please enter title", ((EditText) screen.findViewById(R.id.upload_title)).getError().toString());
        assertFalse(screen.isFinishing());
        assertTrue(db.getOfflineFilesList().isEmpty());
    }

    /** Stores an offline file as the add screens do: content in the cache, row and tags in the database. */
    private void offlineFile(String id, String mimeType, String description, String tag, File content) throws Exception {
        // Builds the row an add screen would write, titled "<id> title" with status Uploading..,
        // in the cabinet and drawer from setUp.
        Files file = new Files();
        file.setId(id);
        file.setTitle(id + " title");
        file.setDescription(description);
        file.setMimeType(mimeType);
        file.setCreatedDate("2024-01-01 10:00:00");
        file.setCabinetId(cabinetId);
        file.setDrawerId(drawerId);
        file.setStatus("Uploading..");
        // Content goes to the cache as <id>.pdf for PDFs and <id>.png for any other type, the name
        // the services and viewers look up.
        FilesUtils.copyDirectory(content, new File(cacheDir() + id + (mimeType.equals("application/pdf") ? ".pdf" : ".png")));
        db.addFiles(file);
        Tags tags = new Tags();
        // The tag row is keyed by the user's email and points at the file through its offline id.
        tags.setKey(EMAIL);
        tags.setValue(tag);
        tags.setFileId(id);
        tags.setCabinetId(cabinetId);
        tags.setDrawerId(drawerId);
        db.addTags(tags);
    }

    @Test
    public void uploadServiceSendsOfflineImagesAndPdfs() throws Exception {
        offlineFile("Offline1", "image/png", null, "Tax", png(temp.newFile("a.png"), 250, 250, true));
        offlineFile("Offline2", "application/pdf", "Yearly", "Tax", pdf(temp.newFile("a.pdf"))); // the same tag: each keeps it
        // Runs first, so the no-network and no-account paths are covered before the real upload.
        stopsWhenItCannotConnect(UploadService.class);
        // Opening the cabinet while offline rows wait starts UploadService; its intent is taken
        // from the queue and replayed into a service built here.
        openCabinet();
        Intent start = startedService(UploadService.class);
        assertNotNull(start);
        // startCommand(0, 1) passes no flags and start id 1; the service stops itself when its
        // work is done, which the test waits for.
        ServiceController<UploadService> controller = Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());

        // No offline row is left, and the server has both files in the order they were stored.
        assertTrue(db.getOfflineFilesList().isEmpty());
        JSONArray onServer = serverFiles();
        assertEquals(2, onServer.length());
        for (int i = 0; i < onServer.length(); i++) {
            JSONObject sent = onServer.getJSONObject(i);
            // Each sent file is now a local row under the server's id; its title, its tag and its
            // cached content all follow it to that id.
            Files file = db.getFilesById(sent.getString("file_id"));
            assertEquals(sent.getString("file_title"), file.getTitle());
            assertEquals(sent.getJSONArray("tags").getJSONObject(0).getString("tag_value"), db.getTagsCommaSeparated(file.getId()));
            assertTrue(FilesUtils.isDownloaded(cacheDir(), file.getId()));
        }
        assertEquals("Offline1 title", onServer.getJSONObject(0).getString("file_title"));
        assertEquals("image/png", onServer.getJSONObject(0).getString("mime_type"));
        assertEquals("application/pdf", onServer.getJSONObject(1).getString("mime_type"));
        assertEquals("Yearly", onServer.getJSONObject(1).getString("file_description"));
        // The offline id keeps no tags once its file has moved to the server's id.
        assertEquals("", db.getTagsCommaSeparated("Offline1"));

        // Offline now, the uploaded picture still opens from the cache
        server.stop();
        // With the server down and no active network, the viewer can only read the cached file.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        Intent view = new Intent(TestSupport.context(), FullImageActivity.class).putExtra("image_id", onServer.getJSONObject(0).getString("file_id"));
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, view).setup().get();
        // The drawable is 250 wide, the width of the picture that was uploaded.
        assertEquals(250, ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth());
    }

    /** The user's files as the server has them, without touching the local database. */
    private JSONArray serverFiles() throws Exception {
        // Asks the server directly with a sync call; the reply's data field is a JSON string,
        // parsed a second time for the files array.
        JSONObject reply = post(RestApi.METHODS.SYNC_ACCOUNT, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.UPDATED_DATE, "");
        return new JSONObject(reply.getString("data")).getJSONArray("files");
    }

    /** Started offline, then with no Google account chosen, the service stops itself each time. */
    static void stopsWhenItCannotConnect(Class<? extends Service> service) {
        // The current network is kept so it can be put back for the rest of the caller's test.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // With no active network, the service stops itself from its first start command.
        assertTrue(shadowOf(Robolectric.buildService(service).create().startCommand(0, 1).get()).isStoppedBySelf());
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        // The no-account case is made by removing default_account from these preferences; its old
        // value is kept for restoring.
        SharedPreferences gms = TestSupport.context().getSharedPreferences("gms_stand_in", Context.MODE_PRIVATE);
        String account = gms.getString("default_account", null);
        // commit writes synchronously, so the service started next already finds no account.
        gms.edit().remove("default_account").commit();
        Service started = Robolectric.buildService(service).create().startCommand(0, 1).get();
        // The account check runs in posted work; idling lets it reach stopSelf before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(started).isStoppedBySelf());
        // The saved account is put back, so the caller's real start finds one.
        gms.edit().putString("default_account", account).commit();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void downloadServiceFetchesMissingContentOrMarksItFailed() throws Exception {
        File picture = png(temp.newFile("b.png"), 220, 220, true);
        // Both files hold the same picture; one is deleted on the server after the device has
        // learned of it.
        String image = upload("Photo", picture);
        String gone = upload("Gone", picture);
        TestSupport.syncAll(db);
        // The file is deleted only after the sync, so the device still lists a file whose content
        // the server no longer has.
        post(RestApi.METHODS.FILE_DELETE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.FILE_ID, gone);
        stopsWhenItCannotConnect(DownloadService.class);
        openCabinet();
        Intent start = startedService(DownloadService.class);
        assertNotNull(start);
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());

        // The existing file is marked complete, and its cached bytes equal the uploaded picture
        // byte for byte.
        assertEquals(Files.DOWNLOAD_COMPLETE, db.getFilesById(image).getAllowDownload());
        assertArrayEquals(FilesUtils.readBytesFromFile(picture), FilesUtils.readBytesFromFile(new File(cacheDir() + image + ".png")));
        // The deleted file is marked not found, and nothing is cached for it.
        assertEquals(Files.DOWNLOAD_NOT_FOUND, db.getFilesById(gone).getAllowDownload());
        assertFalse(FilesUtils.isDownloaded(cacheDir(), gone));
    }

    /** Uploads a picture straight to the server; returns its id. */
    private String upload(String title, File picture) throws Exception {
        // The picture is sent as Base64 in the IMAGE parameter; the reply names the new file under
        // fileid.
        return post(RestApi.METHODS.UPLOAD_NEW_FILE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.DRAWER_ID, drawerId, RestApi.PARAMETERS.TITLE, title,
                RestApi.PARAMETERS.IMAGE, Base64.encodeToString(FilesUtils.readBytesFromFile(picture), Base64.DEFAULT)).getString("fileid");
    }

    /** A one-page PDF made with iText. */
    static File pdf(File file) throws Exception {
        Document document = new Document();
        // The writer has to be attached before open(); close() finishes the PDF in the file.
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("Statement"));
        document.close();
        return file;
    }
}
