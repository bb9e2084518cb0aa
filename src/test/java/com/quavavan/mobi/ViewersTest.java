/*
 * Robolectric tests that drive the full-screen image viewer and the PDF viewer against a local
 * server. setUp signs a user in, creates a cabinet and keeps its first drawer. Each test uploads a
 * file through the REST methods and syncs it into the local database, then opens a viewer on that
 * file's id. Tests wait for the content to reach the cache folder, work the info drawer through
 * the dialog and tag-chip helpers, and check both the local database and the server's own sync
 * reply. Two tests instead point the Drive URL at a socket that cuts downloads short, or upload a
 * malformed PDF, to check that no partial cache file remains and that the error panel appears.
 */
package com.quavavan.mobi;

import static com.quavavan.mobi.TestSupport.findEditText;
import static com.quavavan.mobi.TestSupport.cacheDir;
import static com.quavavan.mobi.TestSupport.latestDialog;
import static com.quavavan.mobi.TestSupport.post;
import static com.quavavan.mobi.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.database.DatabaseHelper;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The image and PDF viewers: content downloaded from Drive when not cached, and the info drawer's
 * actions against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    /**
     * Account the tests sign in with; the user id it yields is sent with every REST call below.
     */
    private static final String EMAIL = "owner@gmail.com";

    /**
     * Gives each test fresh files for the generated PNG and PDF content, and JUnit deletes them
     * after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Started in setUp before any post, and stopped in tearDown.
     */
    private StandInServer server;
    private DatabaseHelper db;
    private String userId;
    private String cabinetId;
    private String drawerId;

    @Before
    public void setUp() throws Exception {
        // Started first, because signing in and creating the cabinet both go through posts that
        // follow.
        server = TestSupport.startServer(null);
        userId = TestSupport.signIn(EMAIL);
        // The CABINET_CREATE reply carries the cabinet id and a drawer_detail array, and the first
        // drawer in it receives every uploaded file.
        JSONObject cabinet = post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.TITLE, "Home");
        cabinetId = cabinet.getString("cabinet_id");
        drawerId = cabinet.getJSONArray("drawer_detail").getJSONObject(0).getString("id");
        // Same database that syncAll fills and that the assertions read, opened on the test
        // application context.
        db = new DatabaseHelper(TestSupport.context());
        // The viewers open from the cabinet screen, which has made the cache folder by then
        new File(cacheDir()).mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Puts a file on the server (image or PDF bytes) with one tag and syncs it down; returns its id. */
    private String serverFile(String title, File content, boolean pdf) throws Exception {
        // Base64.DEFAULT wraps its output with line breaks, so the upload field carries wrapped
        // base64 text.
        String data = Base64.encodeToString(FilesUtils.readBytesFromFile(content), Base64.DEFAULT);
        // PDFs go through UPLOAD_NEW_FILE_2 in the DATA field, and images go through
        // UPLOAD_NEW_FILE in the IMAGE field. Each file gets the single tag "Bills", which becomes
        // chip 0 on the info drawer's tag line.
        String id = post(pdf ? RestApi.METHODS.UPLOAD_NEW_FILE_2 : RestApi.METHODS.UPLOAD_NEW_FILE, RestApi.PARAMETERS.USER_ID, userId,
                RestApi.PARAMETERS.CABINET_ID, cabinetId, RestApi.PARAMETERS.DRAWER_ID, drawerId, RestApi.PARAMETERS.TITLE, title,
                RestApi.PARAMETERS.TAGS, "Bills", pdf ? RestApi.PARAMETERS.DATA : RestApi.PARAMETERS.IMAGE, data).getString("fileid");
        // Pulls the new file into the local database, so a viewer started with its id can find the
        // row.
        TestSupport.syncAll(db);
        return id;
    }

    /** The user's files as the server has them, without touching the local database. */
    private JSONArray serverFiles() throws Exception {
        // The reply's data field is itself JSON text, so it is parsed a second time to reach the
        // files array.
        JSONObject reply = post(RestApi.METHODS.SYNC_ACCOUNT, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.UPDATED_DATE, "");
        return new JSONObject(reply.getString("data")).getJSONArray("files");
    }

    /** Types into the latest dialog's text field (when text is given) and presses its positive button. */
    private static void answer(String text) {
        // Whatever dialog was shown last is taken as the one to answer, so this must run right
        // after the action that opens it.
        AlertDialog dialog = (AlertDialog) latestDialog();
        if (text != null) {
            // The text is set before the click so the positive handler reads the typed value.
            // Passing null suits confirm-only dialogs such as remove.
            findEditText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the tag chip at this position of the info drawer's tag line. */
    static void tapChip(TextView tags, int position) {
        Spanned text = (Spanned) tags.getText();
        // Each chip is a ClickableSpan on the tag line, and clicking one runs its own onClick
        // against the TextView.
        ClickableSpan[] chips = text.getSpans(0, text.length(), ClickableSpan.class);
        // getSpans does not promise text order, so the spans are sorted by start offset. For a
        // line reading "Bills, +, ", position 0 is the Bills chip and position 1 is the "+" chip
        // that opens the add-tag dialog.
        Arrays.sort(chips, Comparator.comparingInt(text::getSpanStart));
        chips[position].onClick(tags);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers moving apart over the middle of the view, from 200 px to 300 px apart. */
    private static void pinchOut(View view) {
        // Every event shares this down time, and later events add 20 ms per move step.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float mid = view.getWidth() / 2f;
        view.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, y, mid - 100));
        // Adds the second finger at mid + 100. The pointer index 1 sits above
        // ACTION_POINTER_INDEX_SHIFT, so both fingers start 200 px apart.
        view.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, mid - 100, mid + 100));
        // Each step moves each finger 5 px outward. After 10 steps they sit at mid - 150 and mid +
        // 150, which is 300 px apart, a 1.5 spread ratio.
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(touch(down, down + step * 20, MotionEvent.ACTION_MOVE, y, mid - 100 - step * 5, mid + 100 + step * 5));
        }
        // Lifts pointer index 1 while both pointers are still listed, and only then ends with a
        // one-pointer ACTION_UP.
        view.dispatchTouchEvent(touch(down, down + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, mid - 150, mid + 150));
        view.dispatchTouchEvent(touch(down, down + 240, MotionEvent.ACTION_UP, y, mid - 150));
    }

    /**
     * Builds one event with a pointer per x value. Pointer ids equal their array positions, and
     * all pointers share the same y. The trailing arguments of obtain are meta state, button
     * state, x and y precision, device id, edge flags, source and flags.
     */
    private static MotionEvent touch(long down, long time, int action, float y, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Opens the footer's share menu and taps its entry at this position (1 e-mail, 3 save). */
    private static void shareMenu(Activity viewer, int position) {
        // The click is followed by an idle so the popup is shown before Robolectric's shadow
        // application is asked for the latest one.
        viewer.findViewById(R.id.action_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(viewer.getApplication()).getLatestPopupWindow();
        // The list is searched for because the popup's content view may wrap it inside other
        // groups.
        ListView list = findList(popup.getContentView());
        // No row view is passed, and the position also serves as the item id.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView found, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test is part of the loop condition, so a leaf view runs no iterations and
        // the method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts the view draws, as Robolectric records them (the PDF stand-in writes its file name and page). */
    static String drawnText(View view) {
        // The view must already be laid out with a non-zero size, because Bitmap.createBitmap
        // rejects zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder text = new StringBuilder();
        // The Robolectric canvas shadow records each drawText call. Each text is followed by a
        // newline, so two draws give "a.pdf\nPage 1 of 1\n".
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            text.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
        }
        return text.toString();
    }

    /**
     * Reads only the horizontal scale of the image matrix. The zoom check compares it before and
     * after the pinch.
     */
    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void imageViewerDownloadsZoomsSharesAndSaves() throws Exception {
        // The PNG is 260 px wide, and the viewer's drawable is later matched on that width.
        String id = serverFile("Passport", DocumentsTest.png(temp.newFile("p.png"), 260, 180, true), false);
        // drawerName is the name that appears in the share text checked at the end ("owner has
        // shared").
        Intent intent = new Intent(TestSupport.context(), FullImageActivity.class).putExtra("image_id", id).putExtra("drawerName", "owner");
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.imageView);
        // The download happens off the main thread, so the test polls until the drawable's
        // intrinsic width matches the uploaded image.
        waitUntil(() -> image.getDrawable().getIntrinsicWidth() == 260);
        assertTrue(new File(cacheDir() + id + ".png").exists());
        assertEquals("Passport", ((TextView) viewer.findViewById(R.id.image_title)).getText().toString());

        // The scale before the gesture. The pinch spreads the fingers 1.5 times, while the check
        // asks only for more than 1.2 times.
        float fitted = scale(image);
        pinchOut(image);
        assertTrue(scale(image) > fitted * 1.2f);

        // Menu entry 3 saves a copy under the external Pictures folder, named after the title.
        // Entry 1 starts an e-mail share through a chooser.
        shareMenu(viewer, 3);
        assertEquals(viewer.getString(R.string.msg_save_image_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), FilesUtils.IMAGE_PICTURES_DIR + "/Passport.png").exists());
        shareMenu(viewer, 1);
        // The started activity is the chooser, and the actual ACTION_SEND intent travels inside
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The stream points at the cached copy named after the id, not at the saved copy named
        // after the title.
        assertEquals(Uri.fromFile(new File(cacheDir() + id + ".png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("owner has shared"));
    }

    @Test
    public void imageInfoDrawerRenamesDescribesTagsAndRemoves() throws Exception {
        String id = serverFile("Passport", DocumentsTest.png(temp.newFile("p.png"), 260, 180, true), false);
        Intent intent = new Intent(TestSupport.context(), FullImageActivity.class).putExtra("image_id", id).putExtra("drawerName", "owner");
        FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        TextView tags = viewer.findViewById(R.id.infoTags);

        // Each info-drawer action opens a dialog, answer confirms it, and waitUntil lets the
        // server round trip finish before the next action.
        viewer.findViewById(R.id.info_btn_rename).performClick();
        answer("Passport 2030");
        waitUntil(() -> ((TextView) viewer.findViewById(R.id.image_title)).getText().toString().equals("Passport 2030"));
        viewer.findViewById(R.id.infoDescription).performClick();
        answer("Renewed in May");
        waitUntil(() -> ((TextView) viewer.findViewById(R.id.infoDescription)).getText().toString().equals("Renewed in May"));
        // Chip 1 is the "+" chip, so answering adds "Travel". Chip 0 is then "Bills", and
        // confirming with no text removes it.
        tapChip(tags, 1);
        answer("Travel");
        waitUntil(() -> db.isTagAdded(id, "Travel"));
        tapChip(tags, 0);
        answer(null);
        waitUntil(() -> !db.isTagAdded(id, "Bills"));
        // Read from the server reply rather than the database, and index 0 is used because only
        // one file was uploaded.
        JSONObject onServer = serverFiles().getJSONObject(0);
        assertEquals("Passport 2030", onServer.getString("file_title"));
        assertEquals("Renewed in May", onServer.getString("file_description"));
        assertEquals("Travel", onServer.getJSONArray("tags").getJSONObject(0).getString("tag_value"));
        assertEquals(1, onServer.getJSONArray("tags").length());

        viewer.findViewById(R.id.info_btn_remove).performClick();
        answer(null);
        // A missing row comes back from getFilesById as a Files object whose id is null, so that
        // is the condition polled.
        waitUntil(() -> db.getFilesById(id).getId() == null);
        assertEquals(0, serverFiles().length());
    }

    @Test
    public void pdfViewerDownloadsShowsAndEditsThePdf() throws Exception {
        File statement = DocumentsTest.pdf(temp.newFile("s.pdf"));
        String id = serverFile("Statement", statement, true);
        Intent intent = new Intent(TestSupport.context(), PDFViewerActivity.class).putExtra("fileId", id);
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
        // Waits until the latest dialog has been dismissed, which this test takes as the end of
        // the download.
        waitUntil(() -> !latestDialog().isShowing());
        // The drawn text names the file id.pdf, which shows the viewer opened the cached copy and
        // not another path.
        assertEquals(id + ".pdf\nPage 1 of 1\n", drawnText(viewer.findViewById(R.id.pdfview)));
        assertEquals(View.GONE, viewer.findViewById(R.id.errorLayout).getVisibility());
        File cached = new File(cacheDir() + id + ".pdf");
        // Byte-for-byte equality shows the base64 upload and the download together lose nothing.
        assertArrayEquals(FilesUtils.readBytesFromFile(statement), FilesUtils.readBytesFromFile(cached));
        // The viewer records the finished download in the file's row.
        assertEquals(com.quavavan.mobi.objects.Files.DOWNLOAD_COMPLETE, db.getFilesById(id).getAllowDownload());

        TextView tags = viewer.findViewById(R.id.infoTags);
        viewer.findViewById(R.id.info_btn_rename).performClick();
        answer("Statement 2024");
        // The PDF viewer shows its title in toolbar_title, where the image viewer uses
        // image_title.
        waitUntil(() -> ((TextView) viewer.findViewById(R.id.toolbar_title)).getText().toString().equals("Statement 2024"));
        viewer.findViewById(R.id.infoDescription).performClick();
        answer("From the bank");
        waitUntil(() -> ((TextView) viewer.findViewById(R.id.infoDescription)).getText().toString().equals("From the bank"));
        tapChip(tags, 1);
        answer("Bank");
        waitUntil(() -> db.isTagAdded(id, "Bank"));
        tapChip(tags, 0);
        answer(null);
        waitUntil(() -> !db.isTagAdded(id, "Bills"));
        // Waits again so the tag line has been redrawn after the removal before its text is read.
        waitUntil(() -> !latestDialog().isShowing());
        // Chips are separated by ", ", and the "+" chip always trails the real tags.
        assertEquals("Bank, +, ", tags.getText().toString());
        JSONObject onServer = serverFiles().getJSONObject(0);
        assertEquals("Statement 2024", onServer.getString("file_title"));
        assertEquals("From the bank", onServer.getString("file_description"));
        assertEquals("Bank", onServer.getJSONArray("tags").getJSONObject(0).getString("tag_value"));
        assertEquals(1, onServer.getJSONArray("tags").length());

        // The PDF viewer shares straight from the info drawer button instead of a popup menu.
        viewer.findViewById(R.id.info_btn_share).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        assertEquals(Uri.fromFile(cached), share.getParcelableExtra(Intent.EXTRA_STREAM));
        viewer.findViewById(R.id.info_btn_remove).performClick();
        answer(null);
        waitUntil(() -> db.getFilesById(id).getId() == null);
        assertEquals(0, serverFiles().length());
    }

    /**
     * A Drive whose connection drops partway: each download gets the whole file's length and its
     * first kilobyte, then a reset.
     */
    private static ServerSocket droppingDrive() throws Exception {
        // Port 0 lets the system pick a free port, the backlog is 5, and the socket binds only to
        // loopback.
        ServerSocket drive = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            while (true) {
                try (Socket s = drive.accept()) {
                    // Reads one buffer of the request without parsing it, just enough to get past
                    // the request before replying.
                    s.getInputStream().read(new byte[8192]);
                    // The header promises 5000 bytes but only 1000 are sent, so a client honouring
                    // Content-Length sees a short body.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n" + "x".repeat(1000)).getBytes(StandardCharsets.US_ASCII));
                    // The pause lets the client take in the partial body before the connection
                    // drops.
                    Thread.sleep(500);
                    // A zero linger time makes the close at the end of try-with-resources send a
                    // reset instead of a normal close.
                    s.setSoLinger(true, 0);
                } catch (Exception e) {
                    // Any failure ends the thread, including the accept that throws once the test
                    // closes the server socket.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM running if it is still blocked in accept.
        serve.setDaemon(true);
        serve.start();
        return drive;
    }

    @Test
    public void downloadsCutOffMidwayLeaveNoCachedFile() throws Exception {
        String image = serverFile("Passport", DocumentsTest.png(temp.newFile("p.png"), 260, 180, true), false);
        String pdf = serverFile("Statement", DocumentsTest.pdf(temp.newFile("s.pdf")), true);
        server.stop(); // the app's server is out of reach too, so the picture comes from Drive alone
        try (ServerSocket drive = droppingDrive()) {
            // A static field, so the Drive base URL now points at the dropping socket for every
            // later download.
            RestApi.GOOGLE_API_URL = "http://127.0.0.1:" + drive.getLocalPort() + "/";
            Robolectric.buildActivity(FullImageActivity.class, new Intent(TestSupport.context(), FullImageActivity.class).putExtra("image_id", image)).setup();
            // latestDialog can still be null before the activity shows its first dialog, so null
            // is checked before isShowing.
            waitUntil(() -> latestDialog() != null && !latestDialog().isShowing());
            // After the reset, the cache must hold no file for this id at all, not even a
            // truncated one.
            assertFalse(new File(cacheDir() + image + ".png").exists());
            Robolectric.buildActivity(PDFViewerActivity.class, new Intent(TestSupport.context(), PDFViewerActivity.class).putExtra("fileId", pdf)).setup();
            waitUntil(() -> !latestDialog().isShowing());
            assertFalse(new File(cacheDir() + pdf + ".pdf").exists());
        }
    }

    @Test
    public void damagedPdfShowsTheErrorPanelWithTheExternalViewer() throws Exception {
        File damaged = temp.newFile("d.pdf");
        // The content starts like a PDF header but has no body, which the viewer cannot render.
        Files.write(damaged.toPath(), "%PDF-1.4 not really".getBytes(StandardCharsets.US_ASCII));
        String id = serverFile("Broken", damaged, true);
        Intent intent = new Intent(TestSupport.context(), PDFViewerActivity.class).putExtra("fileId", id);
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
        // Polls because the failure is reported only after the download and the parse attempt.
        waitUntil(() -> viewer.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, viewer.findViewById(R.id.pdfview).getVisibility());

        // The error button hands the cached file to another app with ACTION_VIEW. The data URI
        // check shows the damaged file stays cached under its id.
        viewer.findViewById(R.id.errorButton).performClick();
        Intent external = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("application/pdf", external.getType());
        assertEquals(Uri.fromFile(new File(cacheDir() + id + ".pdf")), external.getData());
    }
}
