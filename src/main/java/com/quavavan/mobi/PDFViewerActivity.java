/*
 * Shows one stored document as a PDF, keeping a copy on the device and offering an info side
 * drawer to rename, delete, share, retag or redescribe it. onCreate loads the Files record named
 * by the "fileId" extra, fills the drawer through infoSidebarValue, and opens the copy at
 * mFilePath if it is already there. If it is not, onConnected starts getFileFromServer, whose
 * onPostExecute calls openPDF once the file is on disk. Tag chips are drawn by changeString from
 * sidebarTagsList, and each tag add or delete reloads the record and redraws the drawer. Rename,
 * delete and upload each run as an AsyncTask that sends name/value pairs through RestApi, reads a
 * JSON "status" where 1 means success, and reports the outcome in onPostExecute.
 */
package com.quavavan.mobi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.imageloader.ImageLoaderFiles;
import com.quavavan.mobi.objects.Cabinet;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.service.LockScreenService;
import com.quavavan.mobi.task.AddNewTag;
import com.quavavan.mobi.task.DeleteFileTag;
import com.quavavan.mobi.task.EditDescription;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.itextpdf.text.pdf.PdfReader;
import com.joanzapata.pdfview.PDFView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class PDFViewerActivity extends BaseActivity {
    private static final String TAG = "PDFViewerActivity";
    private TextView mActionBarTitle;
    private Typeface mTypeface;
    private ArrayList<Character> delimiterList = new ArrayList<>();
    private DatabaseHelper DB;
    private List<Drawer> drawerList = new ArrayList<>();
    private Cabinet CABINET;
    private DrawerLayout mDrawerLayout;
    /**
     * These three rows are hidden by infoSidebarValue when the file name, drawer name or upload
     * date is empty.
     */
    private LinearLayout mFileNameRow, mDrawerNameRow, mUploadedDateRow;
    /**
     * The button fields are TextViews, and infoSidebarValue sets their click listeners again each
     * time it runs.
     */
    private TextView mFileName, mDrawerName, mUploadedDate, mTags, mDescription, mRenameButton, mDeleteButton, mShareButton;
    private TextView mInfoTitle;
    private ImageView mInfoPreview;
    private LoginQuavaVan mLogin;
    /**
     * Only createNewFiles reads this, dismissing it on a successful upload when it is showing.
     */
    private AlertDialog mUploadDialog = null;
    /**
     * Tag names shown as chips in the drawer, plus a trailing "+" entry while fewer than five tags
     * exist. The refresh paths replace it with a new list. The chip click handlers read this field
     * at tap time, not a copy taken when the spans were built, so the list must still line up with
     * the chips on screen.
     */
    private ArrayList<String> sidebarTagsList = new ArrayList<String>();
    /**
     * The record on display. It is reloaded from the database after a rename or a description
     * edit, so later reads see the new values.
     */
    private Files mFile;
    private String mFilePath, mFileCacheDir;
    private Tracker mTracker;
    /**
     * openPDF switches between mPdfView and mErrorLayout, so only one of them is visible at a
     * time.
     */
    private PDFView mPdfView;
    private LinearLayout mErrorLayout;
    private TextView mErrorMessage;
    private Button mErrorButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfviewer);
        DB = new DatabaseHelper(this);
        mLogin = new LoginQuavaVan(this);
        // Loaded once from assets and reused for the toolbar title and the rename dialog text.
        mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        // A hidden ".imgdoc" folder under the FilesUtils memory path. The trailing separator lets
        // callers append "<id>.pdf" or "<id>.png" directly, e.g. id "abc" gives
        // ".../.imgdoc/abc.pdf".
        mFileCacheDir = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;
        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        mTracker = mApplication.getAnalyticsTracker();
        // The screen name is set before the screen-view hit is built, so the hit carries it.
        mTracker.setScreenName(getString(R.string.activity_pdf_upload));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The caller passes the record id as the "fileId" string extra, and the record is then
        // read from the local database.
        final String filesId = getIntent().getStringExtra("fileId");
        mFile = DB.getFilesById(filesId);
        // The cache path is built from the loaded record's id, which is the extra's value when the
        // lookup finds the record.
        mFilePath = mFileCacheDir + mFile.getId() + ".pdf";
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // DISPLAY_SHOW_CUSTOM lets the toolbar's own title TextView show. DISPLAY_HOME_AS_UP
            // adds the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
            ViewCompat.setElevation(toolbar, 10f);
            mActionBarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            mActionBarTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
            // When the record has no title, the activity's own label is shown instead.
            if (Utility.isNotNull(mFile.getTitle())) {
                mActionBarTitle.setText(mFile.getTitle());
            } else {
                mActionBarTitle.setText(getTitle());
            }
            mActionBarTitle.setTypeface(mTypeface);
            ViewCompat.setElevation(mActionBarTitle, 10f);
        }
        if (mFile != null) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // The drawer width is a percentage of the screen width. Example: a 1080 px screen and
            // a value of 75 give 1080 * 75 / 100 = 810 px. Multiplying before the integer division
            // keeps the result exact to the pixel.
            int widthPercentage = getResources().getInteger(R.integer.info_sidebar_width_percentage);
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.rightDrawer);
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            params.width = (width * widthPercentage) / 100;
            linearLayout.setLayoutParams(params);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
            // With the end drawer locked closed, a swipe cannot open it. Only the info button
            // below opens it, from code.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
            mInfoPreview = (ImageView) findViewById(R.id.info_preview);
            // The drawer's back arrow only closes the drawer; it never leaves the activity.
            ImageView mBackButton = (ImageView) findViewById(R.id.info_back);
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                        mDrawerLayout.closeDrawer(GravityCompat.END);
                    }
                }
            });
            mInfoTitle = (TextView) findViewById(R.id.info_title);
            mFileName = (TextView) findViewById(R.id.infoFileName);
            mDrawerName = (TextView) findViewById(R.id.infoDrawerName);
            mUploadedDate = (TextView) findViewById(R.id.infoDateUploaded);
            mTags = (TextView) findViewById(R.id.infoTags);
            mDescription = (TextView) findViewById(R.id.infoDescription);
            mFileNameRow = (LinearLayout) findViewById(R.id.infoRowFileName);
            mDrawerNameRow = (LinearLayout) findViewById(R.id.infoRowDrawerName);
            mUploadedDateRow = (LinearLayout) findViewById(R.id.infoRowDateUploaded);
            mRenameButton = (TextView) findViewById(R.id.info_btn_rename);
            mDeleteButton = (TextView) findViewById(R.id.info_btn_remove);
            mShareButton = (TextView) findViewById(R.id.info_btn_share);
            // This must run after every info view above has been found, because it writes into all
            // of them.
            infoSidebarValue(mFile);

            // The viewer and error views are looked up after infoSidebarValue, because only
            // openPDF uses them.
            mPdfView = (PDFView) findViewById(R.id.pdfview);
            mErrorLayout = (LinearLayout) findViewById(R.id.errorLayout);
            mErrorMessage = (TextView) findViewById(R.id.errorMessage);
            mErrorButton = (Button) findViewById(R.id.errorButton);

            ImageView mInfoButton = (ImageView) findViewById(R.id.action_info);
            mInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                        mDrawerLayout.openDrawer(GravityCompat.END);
                    }
                }
            });

            // Only a copy already on disk is opened here. A missing file waits for onConnected to
            // download it.
            File f = new File(mFilePath);
            if (f.exists()) {
                openPDF(f);
            }
        }
    }

    /**
     * Shows the file in the PDFView, or on any failure shows the error layout instead. Its button
     * hands the file to another app.
     */
    private void openPDF(final File file) {
        try {
            // Parsing with PdfReader first rejects damaged files before showing them
            PdfReader reader = new PdfReader(file.getPath());
            // Pages scroll vertically with swipe enabled and the minimap off, starting from the
            // library's page 1.
            mPdfView.fromFile(file)
                    .defaultPage(1)
                    .showMinimap(false)
                    .swipeVertical(true)
                    .enableSwipe(true)
                    .load();
            // The views are switched only after both the PdfReader parse and the load call return
            // without throwing.
            mPdfView.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(TAG, "PDF NOT OPEN");
            e.printStackTrace();
            mPdfView.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.VISIBLE);
            // Each failure sets a new listener, which replaces any earlier one on the same button.
            mErrorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent carries a file Uri for the local copy with the PDF MIME type, so
                    // the system can offer apps that view PDFs.
                    Uri path = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        // The parent's handling runs first, then the download check.
        super.onConnected(connectionHint);

        // A download starts only when the record loaded, no local copy exists and the device is
        // online. Otherwise nothing happens here, and the screen stays as onCreate left it.
        if (mFile != null) {
            File f = new File(mFilePath);
            if (!f.exists()) {
                if (Utility.isOnline(this)) {
                    new getFileFromServer(mFile.getId(), mFilePath).execute();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; it acts like the back button and consumes the event.
        // Every other item goes to the parent.
        boolean superCalled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                superCalled = true;
                break;
        }
        return (superCalled) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Fills the info drawer from a Files record and rewires every drawer button. It runs in
     * onCreate and again after tag changes, each time with a freshly loaded record. Because
     * setOnClickListener replaces the earlier listener, repeated calls do not stack handlers.
     */
    private void infoSidebarValue(final Files file) {
        // PDFs show their thumbnail URL through Picasso, with the PDF drawable as the error
        // fallback. Without a thumbnail they show the PDF drawable directly.
        if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
            if (Utility.isNotNull(file.getThumbnail())) {
                Picasso.with(this).load(file.getThumbnail()).error(R.drawable.sidebar_pdf).into(mInfoPreview);
            } else {
                Picasso.with(this).load(R.drawable.sidebar_pdf).into(mInfoPreview);
            }
        } else {
            // For other types, a DOWNLOAD_NOT_FOUND status shows the no-preview image. Otherwise
            // ImageLoaderFiles loads the thumbnail, with "<id>.png" in the same cache folder as
            // its local path.
            if (file.getAllowDownload() == Files.DOWNLOAD_NOT_FOUND) {
                Picasso.with(this).load(R.drawable.ic_no_document_preview_image).into(mInfoPreview);
            } else {
                if (Utility.isNotNull(file.getId())) {
                    ImageLoaderFiles mImageLoader = new ImageLoaderFiles(getApplicationContext());
                    mImageLoader.setImageNotFound(R.drawable.ic_no_document_preview_image);
                    mImageLoader.DisplayImage(file.getThumbnail(), mFileCacheDir + file.getId() + ".png", mInfoPreview);
                }
            }
        }

        // The title fills both the drawer header and the file-name row. When it is empty, only the
        // row is hidden and the header keeps its earlier text.
        if (Utility.isNotNull(file.getTitle())) {
            mInfoTitle.setText(file.getTitle());
            mFileName.setText(file.getTitle());
        } else {
            mFileNameRow.setVisibility(View.GONE);
        }

        // The drawer record is read here and captured by the delete listener for its email.
        // Example: a drawer named "Work" shows as "Work's Drawer".
        final Drawer drawer = DB.getDrawerById(file.getDrawerId());
        if (Utility.isNotNull(drawer.getName())) {
            String DrawName = String.format("%s's Drawer", drawer.getName());
            mDrawerName.setText(DrawName);
        } else {
            mDrawerNameRow.setVisibility(View.GONE);
        }

        // The stored creation date is reformatted by Utility. When it yields nothing, the row is
        // hidden.
        String time = Utility.sqlDateToInfoTime(file.getCreatedDate());
        if (Utility.isNotNull(time)) {
            mUploadedDate.setText(time);
        } else {
            mUploadedDateRow.setVisibility(View.GONE);
        }

        // Clearing covers the no-tag case, where no new list replaces the old one. Without it,
        // chips from an earlier record would stay.
        if (sidebarTagsList != null) {
            sidebarTagsList.clear();
        }
        // The comma-separated string is split into the chip list. Entries may keep surrounding
        // spaces, which changeString trims. Example: "tax,bills" gives ["tax", "bills"], then "+"
        // is added for a size of 3.
        String tags = DB.getTagsCommaSeparated(file.getId());
        if (Utility.isNotNull(tags)) {
            mTags.setText(tags);
            final String[] tagArray = tags.split(",");
            sidebarTagsList = new ArrayList<String>(Arrays.asList(tagArray));

        }

        // "+" entry becomes the add-tag chip while fewer than five tags exist
        if (sidebarTagsList.size() < 5) {
            sidebarTagsList.add("+");
        }
        // changeString replaces the plain text set on mTags above with the chip spans.
        changeString(file);

        // An empty description shows a single space, and the same rule is applied after an edit.
        if (Utility.isNotNull(file.getDescription())) {
            mDescription.setText(file.getDescription());
        } else {
            mDescription.setText(" ");
        }
        // Tapping the description starts EditDescription for this record. Only success reloads
        // mFile and the text; cancel and fail leave both as they were. The drawer closes as soon
        // as the task starts, not when it finishes.
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EditDescription(PDFViewerActivity.this).setFile(file).setListener(new QuavaVanInterfaces.OnFileDescriptionListener() {
                    @Override
                    public void onSuccess(Files file) {
                        // mFile comes from the database, but the text comes from the record the
                        // callback supplied.
                        mFile = DB.getFilesById(file.getId());
                        if (Utility.isNotNull(file.getDescription())) {
                            mDescription.setText(file.getDescription());
                        } else {
                            mDescription.setText(" ");
                        }
                    }

                    @Override
                    public void onCancel(Files file) {

                    }

                    @Override
                    public void onFail(Files file) {

                    }
                }).execute();
                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });

        // Rename uses the inflated dialog in renameFiles2, then closes the drawer while the dialog
        // stays open.
        mRenameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameFiles2(file);
                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete flow gets the drawer email read above, because deleteFile sends it to
                // the server along with the ids.
                fileDeleteConfirmation(file, drawer.getEmail());
                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });
        // Sharing needs both a connection and a local copy. Offline it shows a toast. When online
        // with no copy, it does nothing. The chooser gets the file Uri as the stream and a text
        // line naming the signed-in user.
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isOnline(PDFViewerActivity.this)) {
                    File f = new File(mFilePath);
                    if (f.exists()) {
                        String message = "Hi, " + mLogin.getUserName() + " has shared an important document with you on QuavaVan";
                        Uri uri = Uri.fromFile(f);
                        Intent shrIntPDF = new Intent(android.content.Intent.ACTION_SEND);
                        shrIntPDF.setType("application/pdf");
                        shrIntPDF.putExtra(Intent.EXTRA_STREAM, uri);
                        shrIntPDF.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(Intent.createChooser(shrIntPDF, "Share via"));
                    }
                } else {
                    showToast(R.string.msg_no_internet);
                }
            }
        });
    }

    /**
     * Turns sidebarTagsList into one spannable string in which each entry's text is covered by an
     * image of a chip and made clickable. An empty list clears the text. Blank entries after
     * trimming are skipped.
     */
    private void changeString(final Files files) {
        if (sidebarTagsList.size() <= 0) {
            mTags.setText("");
        } else {

            SpannableStringBuilder sb = new SpannableStringBuilder();
            for (int k = 0; k < sidebarTagsList.size(); k++) {
                final String item = sidebarTagsList.get(k).trim();
                if (Utility.isNotNull(item)) {
                    // "+" is only added when there were at most four tags, so whenever it is
                    // present the list holds at most five entries and this test passes. Example:
                    // four tags plus "+" is size 5.
                    if (item.equalsIgnoreCase("+") && sidebarTagsList.size() <= 5) {
                        View tv = Utility.createTagViewAdd(getApplicationContext());
                        BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
                        bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
                        sb.append(item).append(", ");
                        // The span covers the item and its comma but not the trailing space.
                        // Example: on an empty builder, appending "+, " gives length 3, so the
                        // span is 3 - (1 + 2) = 0 to 3 - 1 = 2, which is "+,", and the space stays
                        // as a gap between chips.
                        sb.setSpan(new ImageSpan(bd), sb.length() - (item.length() + 2), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The loop index is copied into a final local so the anonymous span can
                        // use it.
                        final int finalK = k;
                        sb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Log.e(TAG, "AL=" + sidebarTagsList.get(finalK));
                                // Tapping the add chip starts AddNewTag for this record. Only
                                // onSuccess changes anything on screen.
                                new AddNewTag(PDFViewerActivity.this).setFile(files).setListener(new QuavaVanInterfaces.OnTagCreateListener() {
                                    @Override
                                    public void onSuccess(Files file, Tags tag) {
                                        if (sidebarTagsList != null) {
                                            sidebarTagsList.clear();
                                        }
                                        // The text and visibility are first set from the cabinet,
                                        // drawer and file lookup. The text is then replaced by the
                                        // plain comma list below, so only the visibility choice
                                        // from this step remains.
                                        String tags = DB.getTagsSpaceCommaSeparated(files.getCabinetId(), files.getDrawerId(), files.getId());
                                        if (Utility.isNotNull(tags)) {
                                            mTags.setText(tags);
                                            mTags.setVisibility(View.VISIBLE);
                                        } else {
                                            mTags.setVisibility(View.GONE);
                                        }
                                        tags = DB.getTagsCommaSeparated(file.getId());
                                        mTags.setText(tags);

                                        final String[] tagArray = tags.split(",");
                                        // The list is rebuilt from the database the same way
                                        // infoSidebarValue does, including the "+" entry while
                                        // fewer than five tags exist.
                                        sidebarTagsList = new ArrayList<String>(Arrays.asList(tagArray));

                                        if (sidebarTagsList.size() < 5) {
                                            sidebarTagsList.add("+");
                                        }
                                        changeString(file);
                                        // changeString redraws the chips at once, and
                                        // infoSidebarValue then redraws the whole drawer from the
                                        // reloaded record, tags included.
                                        infoSidebarValue(DB.getFilesById(file.getId()));
                                    }

                                    @Override
                                    public void onCancel(Files file) {

                                    }

                                    @Override
                                    public void onFail(String message) {

                                    }
                                }).execute();
                                // The drawer closes right after the task starts, before any
                                // result.
                                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                                    mDrawerLayout.closeDrawer(GravityCompat.END);
                                }
                            }
                        }, sb.length() - (item.length() + 2), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // Ordinary tags are drawn from Utility's tag view with the trimmed name,
                        // using the same span range arithmetic as the add chip.
                        View tv = Utility.createTagView(getApplicationContext(), item);
                        BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
                        bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
                        sb.append(item).append(", ");
                        sb.setSpan(new ImageSpan(bd), sb.length() - (item.length() + 2), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        final int finalK = k;
                        sb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Log.e(TAG, "AL=" + sidebarTagsList.get(finalK));
                                // The tag name comes from the current sidebarTagsList at the saved
                                // index when the chip is tapped, and goes to DeleteFileTag with
                                // the record.
                                new DeleteFileTag(PDFViewerActivity.this).setFile(files).setTag(sidebarTagsList.get(finalK)).setListener(new QuavaVanInterfaces.OnFileTagDeleteListener() {
                                    @Override
                                    public void onSuccess(Files files, String tag) {
                                        // finalK is the position the tag had when these spans were
                                        // built. Removing it here shifts every later entry down by
                                        // one, so the chips are rebuilt from the database.
                                        sidebarTagsList.remove(finalK);
                                        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                                            mDrawerLayout.closeDrawer(GravityCompat.END);
                                        }
                                        // The drawer is redrawn from the reloaded record, so the
                                        // chips come back in database order.
                                        infoSidebarValue(DB.getFilesById(files.getId()));
                                    }

                                    @Override
                                    public void onCancel(Files files, String tag) {

                                    }

                                    @Override
                                    public void onFail(Files files, String tag) {

                                    }
                                }).execute();
                            }
                        }, sb.length() - (item.length() + 2), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // The text is set on every pass, so after the last pass the view holds all the
                // chips. LinkMovementMethod is what delivers taps to the ClickableSpans.
                mTags.setText(sb);
                mTags.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Builds a plain rename dialog around an EditText. It applies the same checks as renameFiles2
     * but to the untrimmed text, so " ab " counts as 4 characters and passes the length test.
     */
    private void renameFile(final Files file) {
        final EditText input = new EditText(getApplicationContext());
        input.setInputType(android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setHint(R.string.files_rename_name);
        input.setText(file.getTitle());
        // The hint and text colors are set explicitly on the EditText, which is built from the
        // application context.
        input.setHintTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        input.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.files_rename_title);
        alert.setMessage(R.string.files_rename_message);
        alert.setView(input);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before validation, so every error is shown as a toast
                // rather than in the dialog.
                dialog.dismiss();
                // The checks run in order: empty, then shorter than 3, then unchanged. Example:
                // "ab" fails the second check and shows the valid-name toast. "Report" equal to
                // the current title shows the cancel toast and sends nothing.
                if (input.getText().toString().length() <= 0) {
                    showToast(R.string.files_new_enter_name);
                } else if (input.getText().toString().length() < 3) {
                    showToast(R.string.files_new_valid_name);
                } else if (input.getText().toString().equals(file.getTitle())) {
                    showToast(R.string.files_rename_cancel);
                } else {
                    new renameFile(file, input.getText().toString()).execute();
                }
                // The soft keyboard is hidden after either button. Any exception from the input
                // manager is only logged.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        alert.create();
        alert.show();
    }

    @SuppressWarnings("deprecation")
    private void renameFiles2(final Files file) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.files_rename_title);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_edit_detail, null, false);
        dialog.setView(v);
        TextView mHint = (TextView) v.findViewById(R.id.tv_message);
        mHint.setTypeface(mTypeface);
        mHint.setText(R.string.files_rename_message);
        final EditText mDetail = (EditText) v.findViewById(R.id.et_detail);
        mDetail.setTypeface(mTypeface);
        mDetail.setInputType(android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mDetail.setHint(R.string.files_rename_name);
        if (Utility.isNotNull(file.getTitle())) {
            mDetail.setText(file.getTitle());
            mDetail.setSelection(file.getTitle().length());
        }
        ViewCompat.setElevation(mDetail, 10f);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The same order of checks as renameFile: empty, fewer than 3 characters, or equal
                // to the current title each stop with a toast. Anything else starts the renameFile
                // task.
                String detail = mDetail.getText().toString().trim();
                if (detail.length() <= 0) {
                    showToast(R.string.files_new_enter_name);
                } else if (detail.length() < 3) {
                    showToast(R.string.files_new_valid_name);
                } else if (detail.equals(file.getTitle())) {
                    showToast(R.string.files_rename_cancel);
                } else {
                    new renameFile(file, detail).execute();
                }
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mDetail.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mDetail.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        AlertDialog renameDialog = dialog.create();
        // The dialog is shown only while the activity is not finishing, because showing it on a
        // window that is going away throws.
        if (!isFinishing()) {
            renameDialog.show();
        }
    }

    /**
     * Renames a file on the server, then locally. errorCode starts at 0. It becomes the server's
     * "status" (1 is success), 901 when the response has no status, 902 on ConnectException, or
     * 903 on any other exception. errorMessage holds the server message or a string resource.
     */
    private class renameFile extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private String result = "";
        private int errorCode = 0;
        private String errorMessage;
        private Files PARAM_FILE;
        private String PARAM_TITLE;

        private renameFile(Files files, String newFileName) {
            this.PARAM_FILE = files;
            this.PARAM_TITLE = newFileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(PDFViewerActivity.this);
            mLoader.setMessage(getString(R.string.msg_rename));
            // The loader cannot be cancelled, so the user waits for the request to finish.
            mLoader.setCancelable(false);
            if (!isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // Only after server success is the local record renamed and mFile reloaded, so the
            // toolbar shows the stored title.
            if (errorCode == 1) {
                DB.renameFile(PARAM_FILE.getId(), PARAM_TITLE);
                mFile = DB.getFilesById(PARAM_FILE.getId());
                if (Utility.isNotNull(mFile.getTitle())) {
                    mActionBarTitle.setText(mFile.getTitle());
                } else {
                    mActionBarTitle.setText(getTitle());
                }
                showToast(R.string.files_rename_successful);
            } else if (Utility.isNotNull(errorMessage)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PDFViewerActivity.this);
                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The request runs on its own thread, and doInBackground waits for it with join.
                // The join also makes every field written in run visible before onPostExecute
                // reads it.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The drawer email sent with the request comes from the local drawer
                            // record of the file being renamed.
                            Drawer drawer = DB.getDrawerById(PARAM_FILE.getDrawerId());
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawer.getEmail()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, PARAM_TITLE));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_FILE.getCabinetId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, PARAM_FILE.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.FILE_ID, PARAM_FILE.getId()));

                            String uri = RestApi.createURI(RestApi.METHODS.FILE_RENAME);
                            result = RestApi.getDataFromURL(uri, nameValuePairs);
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                // A missing status becomes 901. Example: a body holding only
                                // "message" gives 901, and that message is shown in the dialog.
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode != 1) {
                                    errorMessage = resultObject.optString("message");
                                }
                            }
                        } catch (ConnectException e) {
                            errorCode = 902;
                            errorMessage = getString(R.string.msg_request_timeout);
                            e.printStackTrace();
                        } catch (Exception e) {
                            errorCode = 903;
                            errorMessage = getString(R.string.msg_try_again);
                            e.printStackTrace();
                        }
                    }
                });
                th.start();
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Asks for confirmation before deleting. Yes starts deleteFile with the record and drawer
     * email, or does nothing for a null record. Cancel just closes the dialog.
     */
    private void fileDeleteConfirmation(final Files file, final String drawerEmail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.files_delete_confirm_title);
        builder.setMessage(R.string.files_delete_confirm_msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (file != null) {
                    new deleteFile(file, drawerEmail).execute();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Deletes a file on the server and then from the local database. It uses the same status and
     * error codes as renameFile: 1 success, 901 no status, 902 connection failure, 903 other
     * failure.
     */
    private class deleteFile extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private LoginQuavaVan mLogin;
        private String result = "";
        private int errorCode = 0;
        private String errorMessage;
        private Files PARAM_FILES;
        private String PARAM_DRAWER_EMAIL;

        private deleteFile(Files file, String drawerEmail) {
            this.PARAM_FILES = file;
            this.PARAM_DRAWER_EMAIL = drawerEmail;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The task makes its own LoginQuavaVan on the main thread before the request; it
            // supplies the user id below.
            mLogin = new LoginQuavaVan(PDFViewerActivity.this);
            mLoader = new ProgressDialog(PDFViewerActivity.this);
            mLoader.setMessage(getString(R.string.msg_deleting));
            mLoader.setCancelable(false);
            if (!isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            if (errorCode == 1) {
                // The success toast formats the file title into the delete message.
                Utility.showToast(PDFViewerActivity.this, getString(R.string.files_delete_successful, PARAM_FILES.getTitle()));
            } else if (Utility.isNotNull(errorMessage)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PDFViewerActivity.this);
                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String PARAM_ACCESS_TOKEN = getAccessToken();
                            String PARAM_TIMESTAMP = getCreateTimestamp();
                            // The record is read again by id, so the ids sent are the database's
                            // current values. The drawer email still comes from the caller.
                            Files file = DB.getFilesById(PARAM_FILES.getId());
                            Log.e(TAG, "file=" + file.getId());
                            String uri = RestApi.createURI(RestApi.METHODS.FILE_DELETE_2);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, PARAM_ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, PARAM_TIMESTAMP));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.FILE_ID, file.getId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, file.getCabinetId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, file.getDrawerId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, PARAM_DRAWER_EMAIL));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                errorCode = resultObject.optInt("status", 901);
                                // The local row is removed only after the server reports status 1,
                                // and this happens on the worker thread.
                                if (errorCode == 1) {
                                    DB.removeFile(file.getId());
                                } else {
                                    errorMessage = resultObject.optString("message");
                                }
                            }
                        } catch (ConnectException e) {
                            errorCode = 902;
                            errorMessage = getString(R.string.msg_request_timeout);
                            e.printStackTrace();
                        } catch (Exception e) {
                            errorCode = 903;
                            errorMessage = getString(R.string.msg_try_again);
                            e.printStackTrace();
                        }
                    }
                });
                th.start();
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends an event hit in the upload category string with the given action and label.
     */
    private void analyticsEventHit(String hitAction, String hitLabel) {
        mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.activity_upload)).setAction(hitAction).setLabel(hitLabel).build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The lock-screen service is started on every onStart but stopped only in onDestroy.
        // Starting a running service just delivers another start command to it.
        startService(new Intent(this, LockScreenService.class));
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This pairs with reportActivityStart in onStart, so analytics sees when the screen is
        // visible.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from stopping the service is logged and does not break teardown.
            stopService(new Intent(this, LockScreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the document's bytes to saveFilePath, then opens them if the file exists
     * afterwards. The file's existence is the only success signal: a failed transfer deletes any
     * partial file, and onPostExecute checks the disk rather than a flag.
     */
    private class getFileFromServer extends AsyncTask<Void, String, Void> {
        private String FILE_ID, saveFilePath;
        private boolean isFileNotFound = false;
        private ProgressDialog mLoader;

        getFileFromServer(String fileId, String filePath) {
            this.FILE_ID = fileId;
            this.saveFilePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            // The indeterminate horizontal loader cannot be cancelled. onProgressUpdate is empty
            // and nothing publishes progress, so it never shows a percentage.
            mLoader = new ProgressDialog(PDFViewerActivity.this);
            mLoader.setMessage(getString(R.string.msg_downloading));
            mLoader.setCancelable(false);
            mLoader.setIndeterminate(true);
            mLoader.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            if (!isFinishing()) {
                mLoader.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // On success the file is opened straight away. When it is missing, the screen keeps
            // its earlier state apart from a log line.
            File f = new File(saveFilePath);
            if (f.exists()) {
                Log.e(TAG, "File Exist = YES");
                openPDF(f);
            } else {
                Log.e(TAG, "File Exist = NO");
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String ACCESS_TOKEN = getAccessToken();
                            // The URL is built from RestApi.GOOGLE_API_URL and the drive/v2 files
                            // path with the file id. alt=media asks for the file content rather
                            // than its metadata.
                            String fileUrl = RestApi.GOOGLE_API_URL + "drive/v2/files/" + FILE_ID + "?alt=media";
                            URL url = new URL(fileUrl);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            // The same access token used by the other requests is sent as a Bearer
                            // authorization header.
                            urlConnection.addRequestProperty("Authorization", "Bearer " + ACCESS_TOKEN);
                            // Both timeouts are in milliseconds: 30 seconds, as the image
                            // loader's.
                            urlConnection.setReadTimeout(30000);
                            urlConnection.setConnectTimeout(30000);
                            urlConnection.setDoInput(true);
                            // setFollowRedirects is static, so it applies to every
                            // HttpURLConnection the process creates, not just this one.
                            HttpURLConnection.setFollowRedirects(true);
                            Log.e(TAG, "Property=" + urlConnection.getRequestProperties().keySet().toString());
                            urlConnection.connect();
                            Log.e(TAG, "ContentEncoding=" + urlConnection.getContentEncoding());
                            Log.e(TAG, "ContentType=" + urlConnection.getContentType());
                            Log.e(TAG, "ResponseCode=" + urlConnection.getResponseCode());
                            // The content length is only logged. It is -1 when the server does not
                            // send one.
                            int lengthOfFile = urlConnection.getContentLength();
                            Log.e(TAG, "ContentLength=" + lengthOfFile);

                            InputStream input = urlConnection.getInputStream();
                            File file = new File(saveFilePath);
                            // createNewFile is a no-op for an existing file, and FileOutputStream
                            // truncates it anyway, so an old copy is overwritten.
                            file.createNewFile();
                            OutputStream output = new FileOutputStream(file);
                            // Bytes are copied in 1024-byte chunks until read returns -1. Example:
                            // a 2500-byte body may arrive as 1024, 1024 and 452.
                            byte data[] = new byte[1024];
                            long total = 0;
                            int count;
                            while ((count = input.read(data)) != -1) {
                                total += count;
                                output.write(data, 0, count);
                            }
                            output.flush();
                            // 2 marks the file as downloaded
                            DB.updateFileDownloadStatus(FILE_ID, Files.DOWNLOAD_COMPLETE);
                            output.close();
                            input.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A broken download leaves no partial file to be opened as the
                            // document.
                            new File(saveFilePath).delete();
                        }
                    }
                });
                th.start();
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Uploads the local file at FILE_PATH as Base64 together with the record's ids, MIME type,
     * title and a tags string. On success it returns RESULT_OK to the caller and finishes. Status
     * and error codes follow the same scheme as the other tasks.
     */
    private class createNewFiles extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private String result = "";
        private int errorCode = 0;
        private String errorMessage;
        private Files PARAM_FILES;
        private String PARAM_TAG, FILE_PATH;

        private createNewFiles(Files file, String tag, String filePath) {
            this.PARAM_FILES = file;
            this.PARAM_TAG = tag;
            this.FILE_PATH = filePath;
        }

        @Override
        protected void onPreExecute() {
            mLoader = new ProgressDialog(PDFViewerActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!isFinishing()) {
                mLoader.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // Success also dismisses the upload dialog if it is showing, before the result is set
            // and the activity finishes.
            if (errorCode == 1) {
                showToast(R.string.upload_file_success);
                if (mUploadDialog != null && mUploadDialog.isShowing()) {
                    mUploadDialog.dismiss();
                }
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else if (errorMessage != null && errorMessage.trim().length() > 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PDFViewerActivity.this);
                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                Log.e(TAG, "Error while uploading images ELSE");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PDFViewerActivity.this);
                alertDialogBuilder.setMessage(R.string.upload_file_error);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File file = new File(FILE_PATH);
                            // The whole file is read into memory and encoded. Base64 grows it by
                            // about a third, e.g. 3 MB becomes about 4 MB, and Base64.DEFAULT also
                            // inserts line breaks.
                            String file_data = Base64.encodeToString(FilesUtils.readBytesFromFile(file), Base64.DEFAULT);
                            // An empty encoding skips the request, keeping errorCode 0 with a
                            // literal message, so onPostExecute shows that message.
                            if (Utility.isNotNull(file_data)) {
                                Drawer drawer = DB.getDrawerById(PARAM_FILES.getDrawerId());
                                String ACCESS_TOKEN = getAccessToken();
                                String TIMESTAMP = getCreateTimestamp();
                                String uri = RestApi.createURI(RestApi.METHODS.UPLOAD_NEW_FILE_2);
                                List<NameValuePair> nameValuePairs = new ArrayList<>();
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_FILES.getCabinetId()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, PARAM_FILES.getDrawerId()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.MIME_TYPE, PARAM_FILES.getMimeType()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawer.getEmail()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, PARAM_FILES.getTitle()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DATA, file_data));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAGS, PARAM_TAG));
                                // The user id comes from the activity's own LoginQuavaVan, unlike
                                // deleteFile, which builds its own.
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

                                result = RestApi.getDataFromURL(uri, nameValuePairs);
                                if (Utility.isNotNull(result)) {
                                    JSONObject resultObject = new JSONObject(result);
                                    errorCode = resultObject.optInt("status", 901);
                                    if (errorCode != 1) {
                                        errorMessage = resultObject.optString("message");
                                    }
                                }
                            } else {
                                errorCode = 0;
                                errorMessage = "Error while uploading Images.";
                            }
                        } catch (ConnectException e) {
                            e.printStackTrace();
                            errorCode = 902;
                            errorMessage = getString(R.string.msg_request_timeout);
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorCode = 903;
                            errorMessage = getString(R.string.msg_try_again);
                        }
                    }
                });
                th.start();
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
