package com.quavavan.mobi;

import static com.quavavan.mobi.TestSupport.findEditText;
import static com.quavavan.mobi.TestSupport.cacheDir;
import static com.quavavan.mobi.TestSupport.latestDialog;
import static com.quavavan.mobi.TestSupport.post;
import static com.quavavan.mobi.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavavan.mobi.adapter.FJMailAdapter;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Cabinet;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.FJMail;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Documents coming in from other apps: a shared image, a viewed PDF, and the PDF attachments of
 * recent mails.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportsTest {

    /**
     * Used both to sign in and as the To header of every mail that mail() writes.
     */
    private static final String EMAIL = "owner@gmail.com";

    /**
     * Gives each test a fresh folder, removed afterwards, for the mail folder and the generated
     * PNG and PDF files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StandInServer server;
    private DatabaseHelper db;
    /**
     * Handed to the server at start and filled by mail() with .eml files.
     */
    private File mailDir;
    private String userId;
    private String cabinetId;
    /**
     * A drawer other than the cabinet's first one, so finding its id on a filed document shows the
     * user's choice was kept.
     */
    private String friendDrawerId;

    /**
     * The order matters: the server must run before signIn and the posts, the drawer needs the
     * cabinet's id, and syncAll comes after both so the local database already holds them when the
     * screens load their spinners.
     */
    @Before
    public void setUp() throws Exception {
        mailDir = temp.newFolder("mail");
        server = TestSupport.startServer(mailDir);
        userId = TestSupport.signIn(EMAIL);
        cabinetId = post(RestApi.METHODS.CABINET_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.TITLE, "Home")
                .getString("cabinet_id");
        friendDrawerId = post(RestApi.METHODS.DRAWER_CREATE, RestApi.PARAMETERS.USER_ID, userId, RestApi.PARAMETERS.CABINET_ID, cabinetId,
                RestApi.PARAMETERS.EMAIL, "friend@gmail.com").getJSONObject("drawer_detail").getString("id");
        db = new DatabaseHelper(TestSupport.context());
        TestSupport.syncAll(db);
        Preferences.setLastCabinet(TestSupport.context(), cabinetId, "Home");
        // The app has been used before: the cabinet screen has made the cache folder
        new File(cacheDir()).mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Selects the spinner entry that is this drawer. */
    private static void chooseDrawer(Spinner spinner, String drawerId) {
        // The loop does not stop at a match; when no entry has the id, the selection stays as it
        // was. Every item is cast to Drawer, so the spinner must hold only drawers.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Drawer) spinner.getItemAtPosition(i)).getId().equals(drawerId)) {
                spinner.setSelection(i);
            }
        }
        // Runs the selection listener and anything it posts before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Appends one character at a time so text watchers see each keystroke as from a keyboard;
     * callers end with a space, and the stored tags ("Contract" from "Contract ") show that the
     * space closes a tag.
     */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /** Types into the latest dialog's text field (when text is given) and presses its positive button. */
    private static void answer(String text) {
        // Works on whichever dialog was shown last, so it must be called right after the tap that
        // opens it.
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Null skips typing, for confirm dialogs with no text field such as the remove dialog.
        if (text != null) {
            findEditText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The short class name starts with a dot when the activity sits in the app's package, which is
     * why the asserts compare with ".TutorialActivity" and similar.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getShortClassName();
    }

    @Test
    public void sharedImageIsFiledOfflineIntoTheChosenDrawerOrAsksToSignIn() throws Exception {
        // Shared from the gallery: a media Uri whose file the media provider knows
        Robolectric.setupContentProvider(DocumentsTest.MediaProvider.class, MediaStore.AUTHORITY);
        // A 240 by 240 PNG, so its width can be checked again after it has been cached.
        DocumentsTest.MediaProvider.picked = DocumentsTest.png(temp.newFile("photo.png"), 240, 240, true);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
        // setup() takes the screen through create, start and resume with the send intent, so it
        // reads the stream extra at once.
        ShareUploadActivity share = Robolectric.buildActivity(ShareUploadActivity.class, send).setup().get();
        ((EditText) share.findViewById(R.id.upload_title)).setText("Lease");
        type(share.findViewById(R.id.upload_tags), "Contract ");
        chooseDrawer(share.findViewById(R.id.upload_drawers), friendDrawerId);
        share.findViewById(R.id.toolbar_addFileUpload).performClick();
        // Filing ends by finishing the screen; waitUntil polls until then rather than relying on
        // one looper pass.
        waitUntil(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        Files file = db.getOfflineFilesList().get(0);
        assertEquals("Lease", file.getTitle());
        assertEquals(friendDrawerId, file.getDrawerId());
        assertEquals(userId, file.getUserId());
        assertEquals("Uploading..", file.getStatus());
        assertEquals("Contract", db.getTagsCommaSeparated(file.getId()));
        // The cached copy is named by the new file's id plus ".png"; a width of 240 shows the
        // picture was stored at the size it was shared.
        assertEquals(240, BitmapFactory.decodeFile(cacheDir() + file.getId() + ".png").getWidth());

        // A cabinet whose drawers are not on the device yet: the picture is filed all the same
        db.addCabinet(new Cabinet("c9", "Trip"));
        // "c9" has no drawers in the database, and no drawer is chosen below, yet the count goes
        // from one file to two.
        Preferences.setLastCabinet(TestSupport.context(), "c9", "Trip");
        share = Robolectric.buildActivity(ShareUploadActivity.class, send).setup().get();
        ((EditText) share.findViewById(R.id.upload_title)).setText("Tickets");
        share.findViewById(R.id.toolbar_addFileUpload).performClick();
        waitUntil(share::isFinishing);
        assertEquals(2, db.getOfflineFilesList().size());

        // Once signed out, the share screen sends the user on instead of showing the form: first
        // to the tutorial, and once the tutorial is marked as seen, to login, finishing itself.
        LoginQuavaVan.logout(TestSupport.context());
        Activity signedOut = Robolectric.buildActivity(ShareUploadActivity.class, send).setup().get();
        assertEquals(".TutorialActivity", screen(shadowOf(signedOut).getNextStartedActivity()));
        new Preferences(TestSupport.context()).setTutorialDisplay(false);
        signedOut = Robolectric.buildActivity(ShareUploadActivity.class, send).setup().get();
        assertEquals(".LoginActivity", screen(shadowOf(signedOut).getNextStartedActivity()));
        assertTrue(signedOut.isFinishing());
    }

    @Test
    public void viewedPdfShowsAndIsFiledOffline() throws Exception {
        File pdf = DocumentsTest.pdf(temp.newFile("lease.pdf"));
        // No provider serves this authority yet; the shadow content resolver hands out the
        // registered stream for it.
        Uri attachment = Uri.parse("content://com.example.mail.attachments/42");
        shadowOf(TestSupport.context().getContentResolver()).registerInputStream(attachment, new FileInputStream(pdf));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "application/pdf");
        SharePDFActivity screen = Robolectric.buildActivity(SharePDFActivity.class, view).setup().get();
        // A content Uri carries no file name, so only the end of the drawn text is fixed.
        assertTrue(ViewersTest.drawnText(screen.findViewById(R.id.pdfview)).endsWith(".pdf\nPage 1 of 1\n"));

        screen.findViewById(R.id.toolbar_addFileUpload).performClick();
        // Unlike the share screen, this screen asks for title, tags and drawer in a dialog.
        View dialog = latestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.upload_title)).setText("Lease");
        type(dialog.findViewById(R.id.upload_tags), "Contract Home ");
        chooseDrawer(dialog.findViewById(R.id.upload_drawers), friendDrawerId);
        dialog.findViewById(R.id.btnUpload).performClick();
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Files file = db.getOfflineFilesList().get(0);
        assertEquals("application/pdf", file.getMimeType());
        assertEquals(friendDrawerId, file.getDrawerId());
        assertEquals(userId, file.getUserId());
        // Two tags entered in order come back joined by a comma without spaces.
        assertEquals("Contract,Home", db.getTagsCommaSeparated(file.getId()));
        // The cached ".pdf" must match the viewed file byte for byte.
        assertArrayEquals(FilesUtils.readBytesFromFile(pdf), FilesUtils.readBytesFromFile(new File(cacheDir() + file.getId() + ".pdf")));

        Intent viewFile = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        screen = Robolectric.buildActivity(SharePDFActivity.class, viewFile).setup().get();
        // A file Uri carries its name, so the whole drawn text is exact: "lease.pdf" and one page.
        assertEquals("lease.pdf\nPage 1 of 1\n", ViewersTest.drawnText(screen.findViewById(R.id.pdfview)));

        // A mail app that gives the type only through its provider
        Robolectric.setupContentProvider(AttachmentProvider.class, attachment.getAuthority());
        // The earlier stream has been read by the first screen, so a fresh one is registered for
        // the next.
        shadowOf(TestSupport.context().getContentResolver()).registerInputStream(attachment, new FileInputStream(pdf));
        // This intent has no MIME type; only the provider's getType says it is a PDF.
        screen = Robolectric.buildActivity(SharePDFActivity.class, new Intent(Intent.ACTION_VIEW, attachment)).setup().get();
        assertTrue(ViewersTest.drawnText(screen.findViewById(R.id.pdfview)).endsWith(".pdf\nPage 1 of 1\n"));
    }

    /** A mail app's attachment provider, as far as the type of its PDFs goes. */
    public static class AttachmentProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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

    /** Writes a mail from a shop with one PDF attachment, sent this many days ago. */
    private File mail(String name, String subject, int daysAgo) throws Exception {
        byte[] pdf = FilesUtils.readBytesFromFile(DocumentsTest.pdf(temp.newFile(name + ".pdf")));
        Date sent = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        String text = "From: Shop <shop@example.com>\r\nTo: " + EMAIL + "\r\nSubject: " + subject + "\r\n"
                + "Date: " + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(sent) + "\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"part\"\r\n\r\n"
                + "--part\r\nContent-Type: text/plain\r\n\r\nYour document is attached.\r\n"
                + "--part\r\nContent-Type: application/pdf; name=\"" + name + ".pdf\"\r\n"
                + "Content-Disposition: attachment; filename=\"" + name + ".pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(pdf) + "\r\n--part--\r\n";
        File file = new File(mailDir, name + ".eml");
        java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    /** Taps the list entry and returns the PDF screen it opens once the attachment is downloaded. */
    private static PDFActivity open(Activity importScreen, int position) throws Exception {
        ListView list = list(importScreen);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(importScreen).getNextStartedActivity()) != null);
        assertEquals(".PDFActivity", screen(started[0]));
        return Robolectric.buildActivity(PDFActivity.class, started[0]).setup().get();
    }

    @Test
    public void mailAttachmentsAreListedAndFiledOffline() throws Exception {
        // delete() returns true only for a folder that exists and is empty, so this both checks
        // and undoes setUp's folder; the filing below must create it again.
        assertTrue(new File(cacheDir()).delete()); // right after a first sign-in: no cabinet has made the cache folder
        mail("invoice", "Invoice March", 3);
        mail("old", "Old statement", 40);
        ActivityController<EmailImportActivity> controller = Robolectric.buildActivity(EmailImportActivity.class).setup();
        EmailImportActivity importScreen = controller.get();
        // Only the three-day-old invoice is listed; the forty-day-old statement is left out.
        waitUntil(() -> list(importScreen).getCount() == 1);
        // Lets the list lay out its rows so getChildAt(0) is not null.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list(importScreen).getChildAt(0);
        assertEquals("invoice", ((TextView) row.findViewById(R.id.mailFileName)).getText().toString());
        assertEquals("Invoice March", ((TextView) row.findViewById(R.id.mailSubject)).getText().toString());

        // Written after the first load, so it appears only once the list is refreshed.
        mail("receipt", "Receipt", 1);
        pullToRefresh(importScreen);
        // Refreshing is already on right after the gesture, and the wait then lasts until the
        // reload turns it off.
        assertTrue(((SwipeRefreshLayout) importScreen.findViewById(R.id.activity_main_swipe_refresh_layout)).isRefreshing());
        waitUntil(() -> !((SwipeRefreshLayout) importScreen.findViewById(R.id.activity_main_swipe_refresh_layout)).isRefreshing());
        assertEquals(2, list(importScreen).getCount());

        // Row 0 is now the receipt, sent one day ago, ahead of the three-day-old invoice.
        PDFActivity pdf = open(importScreen, 0);
        assertTrue(ViewersTest.drawnText(pdf.findViewById(R.id.pdfview)).endsWith(".pdf\nPage 1 of 1\n"));
        assertEquals("receipt", ((TextView) pdf.findViewById(R.id.info_title)).getText().toString());
        assertEquals("Receipt", ((TextView) pdf.findViewById(R.id.infoSubject)).getText().toString());
        assertEquals("Shop <shop@example.com>", ((TextView) pdf.findViewById(R.id.infoFrom)).getText().toString());
        Spinner cabinets = pdf.findViewById(R.id.infoSpinnerCabinet);
        // Entry 0 counts as no choice, as attachmentNeedsACabinetAndADrawer shows, so 1 is the
        // first real cabinet; idling lets the drawer spinner fill for that cabinet.
        cabinets.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        chooseDrawer(pdf.findViewById(R.id.infoSpinnerDrawer), friendDrawerId);
        pdf.findViewById(R.id.infoDescription).performClick();
        answer("Paid in cash");
        TextView tags = pdf.findViewById(R.id.infoTags);
        ((Spanned) tags.getText()).getSpans(0, tags.length(), ClickableSpan.class)[0].onClick(tags);
        answer("Bills");
        pdf.findViewById(R.id.infoButtonUpload).performClick();
        waitUntil(pdf::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pdf).getResultCode());
        Files file = db.getOfflineFilesList().get(0);
        assertEquals("receipt", file.getTitle());
        assertEquals(userId, file.getUserId());
        assertEquals("Paid in cash", file.getDescription());
        assertEquals(friendDrawerId, file.getDrawerId());
        assertEquals("Bills", db.getTagsCommaSeparated(file.getId()));
        // The cache folder deleted at the start of this test was made again for this copy.
        assertTrue(new File(cacheDir() + file.getId() + ".pdf").exists());

        // Row 1 is the invoice.
        pdf = open(importScreen, 1);
        pdf.findViewById(R.id.btn_remove).performClick();
        // The remove dialog has no text field, so only its positive button is pressed.
        answer(null);
        assertEquals("Mail Removed.", ShadowToast.getTextOfLatestToast());
        assertTrue(pdf.isFinishing());
        // Taking the screen back through pause, stop, restart and resume makes it reload; with the
        // receipt filed and the invoice removed, it hides the list and shows the no-records text.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list(importScreen).getVisibility());
        assertEquals(importScreen.getString(R.string.email_no_records_found),
                ((TextView) importScreen.findViewById(R.id.errorMessage)).getText().toString());
    }

    /**
     * Drags the list down well past the refresh distance, as a finger pulling to refresh. The
     * spinner then animates into place and the end of that animation calls the refresh listener;
     * Robolectric draws no frames, so that end is played here.
     */
    private static void pullToRefresh(Activity activity) throws Exception {
        ViewGroup layout = activity.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Every event shares this down time, with event times offset from it as a real gesture's
        // would be.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves run from y 60 to 450 in steps of 30, fourteen moves in all, the last landing
        // exactly at 450 where the finger lifts.
        for (int y = 60; y <= 450; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
        // View.onAnimationEnd is protected, so it is reached by reflection and opened with
        // setAccessible.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Only the child that is animating, the refresh spinner, gets the call.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getAnimation() != null) {
                animationEnd.invoke(layout.getChildAt(i));
            }
        }
    }

    @Test
    public void mailRowReboundToAMailWithoutHeadersShowsNoneOfTheOldOnes() {
        FJMail invoice = new FJMail();
        invoice.setFileName("invoice");
        invoice.setFrom("Shop <shop@example.com>");
        invoice.setSubject("Invoice March");
        invoice.setDate("Mon, 3 Mar 2025 10:00:00 +0000");
        FJMail scan = new FJMail();
        scan.setFileName("scan");
        FJMailAdapter adapter = new FJMailAdapter(TestSupport.context(), Arrays.asList(invoice, scan));
        // The recycled call passes a null parent, which the adapter must accept.
        View row = adapter.getView(1, adapter.getView(0, null, new ListView(TestSupport.context())), null);
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.mailFileName, R.id.mailFrom, R.id.mailSubject, R.id.mailDate}) {
            shown.add(((TextView) row.findViewById(id)).getText().toString());
        }
        assertEquals(List.of("scan", "", "", ""), shown);
    }

    @Test
    public void attachmentThatCannotBeFetchedOpensNothing() throws Exception {
        mail("invoice", "Invoice March", 3);
        EmailImportActivity importScreen = Robolectric.buildActivity(EmailImportActivity.class).setup().get();
        waitUntil(() -> list(importScreen).getCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The list has already loaded, so only the attachment download meets the stopped server.
        server.stop(); // the network drops before the tap
        list(importScreen).performItemClick(list(importScreen).getChildAt(0), 0, 0);
        // The progress dialog closes once the fetch fails; the toast asks to try again and no PDF
        // screen is started.
        waitUntil(() -> !latestDialog().isShowing());
        assertEquals(importScreen.getString(R.string.msg_try_again), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(importScreen).getNextStartedActivity());
    }

    /** The PDF screen as the mail import opens it for a downloaded attachment. */
    private PDFActivity attachmentScreen() throws Exception {
        // Message, thread and part ids are what mark the attachment; the intent carries the local
        // PDF path as "uri" and this mail as "attachmentParts", the same extras the import screen
        // sends.
        FJMail mail = new FJMail();
        mail.setMessageId("m1");
        mail.setThreadId("m1");
        mail.setPartId("1");
        mail.setFileName("invoice");
        Intent intent = new Intent(TestSupport.context(), PDFActivity.class)
                .putExtra("uri", DocumentsTest.pdf(temp.newFile("invoice.pdf")).getPath()).putExtra("attachmentParts", mail);
        return Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
    }

    @Test
    public void attachmentTakesFiveTagsAndAnotherAfterADelete() throws Exception {
        PDFActivity pdf = attachmentScreen();
        TextView tags = pdf.findViewById(R.id.infoTags);
        String[] five = {"Bills", "Home", "Bank", "Taxes", "Work"};
        // After i tags the chip at index i is the add chip, so each pass opens the tag dialog and
        // answers it.
        for (int i = 0; i < five.length; i++) {
            ViewersTest.tapChip(tags, i); // the add chip after the tags so far
            answer(five[i]);
        }
        // After five tags the text ends without a "+" chip, so no sixth tag can be added.
        assertEquals("Bills, Home, Bank, Taxes, Work, ", tags.getText().toString());
        // Tapping the first tag chip deletes "Bills", and the add chip comes back at the end.
        ViewersTest.tapChip(tags, 0);
        assertEquals("Home, Bank, Taxes, Work, +, ", tags.getText().toString());
    }

    @Test
    public void attachmentNeedsACabinetAndADrawer() throws Exception {
        PDFActivity pdf = attachmentScreen();
        pdf.findViewById(R.id.infoButtonUpload).performClick();
        assertEquals(pdf.getString(R.string.msg_please_select_cabinet), ShadowToast.getTextOfLatestToast());
        ((Spinner) pdf.findViewById(R.id.infoSpinnerCabinet)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        pdf.findViewById(R.id.infoButtonUpload).performClick();
        assertEquals(pdf.getString(R.string.msg_please_select_drawer), ShadowToast.getTextOfLatestToast());
        assertFalse(pdf.isFinishing());
        assertTrue(db.getOfflineFilesList().isEmpty());
    }
}
