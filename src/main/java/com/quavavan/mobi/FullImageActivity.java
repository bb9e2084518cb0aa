/*
 * Shows one stored document image and keeps its decoded bitmap in mBitmap1 for sharing. The image
 * is taken from a PNG cache on disk if present, then from image bytes in the local database, and
 * otherwise downloaded from the server once online. A right-hand info drawer, filled by
 * infoSidebarValue, shows title, drawer, upload date, tags and description and offers rename,
 * delete, share and tag add/remove; changeString draws the tags as clickable chips. Rename, delete
 * and download are AsyncTasks whose background step starts and joins a plain Thread that writes
 * status fields, which onPostExecute then reads on the UI thread. Tapping the image toggles the
 * low-profile system UI flag, and a listener on that flag hides or shows the overlay layout.
 */
package com.quavavan.mobi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavan.mobi.common.BitmapUtility;
import com.quavavan.mobi.common.CommonClass;
import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.imageloader.ImageLoaderFiles;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.service.LockScreenService;
import com.quavavan.mobi.task.AddNewTag;
import com.quavavan.mobi.task.DeleteFileTag;
import com.quavavan.mobi.task.EditDescription;
import com.quavavan.mobi.widget.AllTouchImageView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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

/**
 * Implementing View.OnClickListener lets onCreate register the activity itself on the image view,
 * so the onClick method below handles image taps.
 */
public class FullImageActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "FullImageActivity";
    private Tracker mTracker;
    /**
     * Image view that every load path resets with setZoom(1) after a new image is set; it is also
     * the click target that toggles the overlay.
     */
    private AllTouchImageView mImageView;
    private DatabaseHelper DB;
    /**
     * Record loaded in onCreate from the "image_id" extra; rename, tag and description callbacks
     * replace it with a fresh database read so later calls see the edited values.
     */
    private Files mImageFile;
    private CommonClass CC;

    /**
     * Cache folder path ending in a separator, so callers append an id plus ".png" to get the
     * per-file cache name used by onCreate, onConnected, getImageFromServer and the sidebar
     * preview.
     */
    private String IMG_CACHE_DIR;
    /**
     * Drawer name from the "drawerName" intent extra; it is only used to build the share message
     * text.
     */
    private String mFooterDrawerName;

    private RelativeLayout mHiddenLayout;
    private TextView mImageTitle, mTags;
    private ImageView mInfoPreview;
    private TextView mInfoTitle, mFileName, mDrawerName, mUploadedDate, mDescription;
    private LinearLayout mFileNameRow, mDrawerNameRow, mUploadedDateRow;
    private TextView mRenameButton, mDeleteButton, mShareButton;

    /**
     * Bitmap currently shown in mImageView, set by the decode paths; every share entry point
     * checks it for null, so nothing can be shared until an image has loaded.
     */
    private Bitmap mBitmap1;
    /**
     * Tag strings behind the sidebar chips, plus a trailing "+" entry while fewer than five tags
     * exist; click spans in changeString hold indexes into this list, so it has to be rebuilt
     * together with the spans.
     */
    private ArrayList<String> sidebarTagsList = new ArrayList<String>();
    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full);

        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_full_image));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        DB = new DatabaseHelper(FullImageActivity.this);
        CC = new CommonClass(FullImageActivity.this, FullImageActivity.this);
        TAG = this.getClass().getSimpleName();
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        IMG_CACHE_DIR = FilesUtils.getMemoryPath(getApplicationContext())
                + File.separator + ".imgdoc" + File.separator;
        Log.e(TAG, "IMG_CACHE_DIR==" + IMG_CACHE_DIR);

        mHiddenLayout = (RelativeLayout) findViewById(R.id.hiddenLayout);
        // The overlay starts hidden to match the low-profile flag set at the end of onCreate.
        mHiddenLayout.setVisibility(View.GONE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Drawer pane width is a percentage of the screen width, multiplied before dividing so
        // integer maths keeps precision: 1080 px at 80 gives 1080*80/100 = 864, whereas 80/100
        // first would give 0.
        int sidebarWidthPercentage = getResources().getInteger(R.integer.info_sidebar_width_percentage);
        LinearLayout drawerPane = (LinearLayout) findViewById(R.id.rightDrawer);
        ViewGroup.LayoutParams paneParams = drawerPane.getLayoutParams();
        paneParams.width = width * sidebarWidthPercentage / 100;
        drawerPane.setLayoutParams(paneParams);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
        // Locking the end drawer closed stops swipe gestures from opening it; the info button
        // opens it with openDrawer, and back, the header arrow and the action handlers close it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END | GravityCompat.END);

        mInfoPreview = (ImageView) findViewById(R.id.info_preview);
        ImageView mBackButton = (ImageView) findViewById(R.id.info_back);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow in the drawer header only closes the drawer and never leaves the
                // activity.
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

        mImageTitle = (TextView) findViewById(R.id.image_title);
        mImageTitle.setTypeface(mTypeface, Typeface.BOLD);

        // This local mTags is the footer's image_tags view and hides the field of the same name,
        // which holds the sidebar's infoTags view; the footer text set below goes here, while
        // infoSidebarValue and changeString write the field.
        TextView mTags = (TextView) findViewById(R.id.image_tags);
        mTags.setTypeface(mTypeface, Typeface.BOLD_ITALIC);

        TextView mTime = (TextView) findViewById(R.id.image_time);
        mTime.setTypeface(mTypeface, Typeface.ITALIC);

        ImageView mFooterShareButton = (ImageView) findViewById(R.id.action_share);
        mFooterShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share does nothing until a bitmap is loaded, and the popup is only offered when
                // CommonClass reports a connection; otherwise a no-internet toast appears.
                if (mBitmap1 != null) {
                    if (FullImageActivity.this.CC.isOnline()) {
                        showSharePopupMenu(v);
                    } else {
                        FullImageActivity.this.CC.showToast(R.string.msg_no_internet);
                    }
                }
            }
        });

        ImageView mInfoButton = (ImageView) findViewById(R.id.action_info);
        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info button opens the drawer programmatically, which the locked-closed mode
                // still allows.
                if (!mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.openDrawer(GravityCompat.END);
                }
            }
        });

        TextView mDoneButton = (TextView) findViewById(R.id.doneButton);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mImageView = (AllTouchImageView) findViewById(R.id.imageView);
        mImageView.setOnClickListener(this);

        Intent intent = getIntent();
        String mImageId = intent.getStringExtra("image_id");
        mFooterDrawerName = intent.getStringExtra("drawerName");
        // Record lookup by the "image_id" extra; every later step in onCreate reads mImageFile
        // directly.
        mImageFile = DB.getFilesById(mImageId);

        // Footer labels and the info sidebar are only filled when the file has a title; without
        // one all three footer labels are hidden and infoSidebarValue is not called here.
        if (Utility.isNotNull(mImageFile.getTitle())) {
            mImageTitle.setText(mImageFile.getTitle());
            mImageTitle.setVisibility(View.VISIBLE);
            infoSidebarValue(mImageFile);

            // The footer line uses getTagsSpaceCommaSeparated with cabinet, drawer and file ids,
            // while the sidebar uses getTagsCommaSeparated with the file id only and splits it on
            // commas.
            String tags = DB.getTagsSpaceCommaSeparated(mImageFile.getCabinetId(), mImageFile.getDrawerId(), mImageFile.getId());
            if (Utility.isNotNull(tags)) {
                mTags.setText(tags);
                mTags.setVisibility(View.VISIBLE);
            } else {
                mTags.setVisibility(View.GONE);
            }

            String time = Utility.sqlDateToRelativeTimeSpan(FullImageActivity.this, mImageFile.getCreatedDate());
            if (Utility.isNotNull(time)) {
                mTime.setText(time);
                mTime.setVisibility(View.GONE);
            } else {
                mTime.setVisibility(View.GONE);
            }
        } else {
            mImageTitle.setVisibility(View.GONE);
            mTags.setVisibility(View.GONE);
            mTime.setVisibility(View.GONE);
        }

        // The overlay follows the low-profile flag: when the flag is set the overlay is hidden,
        // and when it is cleared the overlay fades to full alpha and becomes visible. onClick only
        // toggles the flag and leaves the showing and hiding to this listener.
        mImageView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                    mHiddenLayout.animate().alphaBy(0);
                    mHiddenLayout.setVisibility(View.GONE);
                } else {
                    mHiddenLayout.animate().alpha(1);
                    mHiddenLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Starting in low-profile mode means the first tap on the image reveals the overlay.
        mImageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Load order: a cached PNG named after the file id wins; otherwise a record marked
        // DOWNLOAD_NOT_FOUND shows the placeholder; otherwise image bytes stored in the database
        // are decoded. When online with no usable bytes, onCreate leaves the view as it is and
        // onConnected starts the download.
        final String FILE_PATH = IMG_CACHE_DIR + mImageFile.getId() + ".png";
        File cachedFile = new File(FILE_PATH);
        if (cachedFile.exists()) {
            fileDisplay(cachedFile);
        } else {
            if (mImageFile.getAllowDownload() == Files.DOWNLOAD_NOT_FOUND) {
                mImageView.setImageResource(R.drawable.ic_no_document_preview_image);
            } else {
                byte[] mImageBinary = DB.getFilesData(mImageFile.getId());
                if (mImageBinary != null) {
                    Log.e(TAG, "image.length==" + mImageBinary.length);
                    // Five bytes or fewer count as no stored image and fall through to the
                    // connectivity check.
                    if (mImageBinary.length > 5) {
                        mBitmap1 = BitmapUtility.getImage(mImageBinary);
                        if (mBitmap1 != null) {
                            mImageView.setImageBitmap(mBitmap1);
                            mImageView.setZoom(1);
                            // Decoded bytes are written to the cache folder so the next open takes
                            // the cachedFile branch; the saved name is recorded against the file
                            // id only if the save returned a file.
                            File savedFile = FilesUtils.saveBitmapImage(mBitmap1, IMG_CACHE_DIR, mImageFile.getId());
                            if (savedFile != null) {
                                DB.addFilesImage(mImageFile.getId(), savedFile.getName());
                            }
                        }
                    } else {
                        if (!Utility.isOnline(FullImageActivity.this)) {
                            showToast(R.string.msg_no_internet);
                            mImageView.setImageResource(R.drawable.ic_no_document_preview_image);
                        }
                    }
                } else {
                    if (!Utility.isOnline(FullImageActivity.this)) {
                        showToast(R.string.msg_no_internet);
                        mImageView.setImageResource(R.drawable.ic_no_document_preview_image);
                    }
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
        final String FILE_PATH = IMG_CACHE_DIR + mImageFile.getId() + ".png";
        File cachedFile = new File(FILE_PATH);
        if (cachedFile.exists()) {
            fileDisplay(cachedFile);
        } else {
            if (mImageFile.getAllowDownload() == Files.DOWNLOAD_NOT_FOUND) {
                mImageView.setImageResource(R.drawable.ic_no_document_preview_image);
            } else {
                byte[] image = DB.getFilesData(mImageFile.getId());
                if (image != null) {
                    Log.e(TAG, "image.length==" + image.length);
                    if (image.length > 5) {
                        mBitmap1 = BitmapUtility.getImage(image);

                        if (mBitmap1 != null) {
                            mImageView.setImageBitmap(mBitmap1);
                            mImageView.setZoom(1);
                            File savedFile = FilesUtils.saveBitmapImage(mBitmap1, IMG_CACHE_DIR, mImageFile.getId());
                            if (savedFile != null) {
                                DB.addFilesImage(mImageFile.getId(), savedFile.getName());
                            }
                        }
                    } else {
                        if (Utility.isOnline(FullImageActivity.this)) {
                            // The download task gets the file id; its onPostExecute shows the
                            // newly cached file or falls back to the database bytes.
                            new getImageFromServer(mImageFile.getId()).execute();
                        } else {
                            showToast(R.string.msg_no_internet);
                            mImageView.setImageResource(R.drawable.ic_no_document_preview_image);
                        }
                    }
                } else {
                    if (Utility.isOnline(FullImageActivity.this)) {
                        new getImageFromServer(mImageFile.getId()).execute();
                    } else {
                        showToast(R.string.msg_no_internet);
                        mImageView.setImageResource(R.drawable.ic_no_document_preview_image);
                    }
                }
            }
        }
    }

    /**
     * Decodes a cached PNG into mBitmap1 and shows it at zoom 1, doing nothing when a bitmap is
     * already held. If a full-size decode runs out of memory it retries with inSampleSize 8, which
     * divides each side by 8, so 4000x3000 becomes 500x375. That smaller bitmap is kept for
     * sharing, while Picasso loads the file into the view, fitted to its size, with the no-preview
     * drawable as placeholder and on error.
     */
    private void fileDisplay(File cachedFile) {
        if (mBitmap1 == null) {
            try {
                // decodeFile returns null for an unreadable file instead of throwing; mBitmap1
                // then stays null and the share paths keep reporting that the file isn't
                // downloaded.
                mBitmap1 = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                mImageView.setImageBitmap(mBitmap1);
                mImageView.setZoom(1);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;

                mBitmap1 = BitmapFactory.decodeFile(cachedFile.getAbsolutePath(), options);
                Picasso.with(FullImageActivity.this)
                        .load(cachedFile)
                        .error(R.drawable.ic_no_document_preview_image) //same as placeholder image
                        .placeholder(R.drawable.ic_no_document_preview_image)
                        .fit()
                        .into(mImageView);

                mImageView.setZoom(1);
            }
        }
    }

    /**
     * Writes the bitmap to the cache folder under the file id, wraps it as a file Uri and sends
     * it, with a fixed message naming mFooterDrawerName, to the target picked in the popup. Each
     * case logs an analytics event first and has its own catch with a target-specific toast. A
     * null bitmap gives the not-downloaded toast, and anything thrown outside the cases gives a
     * generic error toast.
     */
    private void shareImage(Bitmap btnShareBitmap, Utility.SHARE_MENU shareTarget) {
        try {
            if (btnShareBitmap != null) {
                File savedImage = FilesUtils.saveBitmapImage(btnShareBitmap, IMG_CACHE_DIR, mImageFile.getId());
                Uri uri = Uri.fromFile(savedImage);
                String message = "Hi, " + mFooterDrawerName + " has shared an important document with you on QuavaVan.";
                switch (shareTarget) {
                    case WHATSAPP:
                        analyticsEventHit("Share", "WhatsApp");
                        try {
                            // The WHATSAPP case checks that the package is installed first, so a
                            // missing app gets msg_app_not_install instead of an empty chooser.
                            if (CC.isInstalled("com.whatsapp")) {
                                Intent shrIntWhatsapp = new Intent(Intent.ACTION_SEND);
                                shrIntWhatsapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shrIntWhatsapp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shrIntWhatsapp.setPackage("com.whatsapp");
                                shrIntWhatsapp.setType("image/*");
                                shrIntWhatsapp.putExtra(Intent.EXTRA_STREAM, uri);
                                shrIntWhatsapp.putExtra(Intent.EXTRA_TEXT, message);
                                startActivity(Intent.createChooser(shrIntWhatsapp, "Share Document With"));
                            } else {
                                CC.showToast(R.string.msg_app_not_install);
                            }
                        } catch (Exception e) {
                            CC.showToast(R.string.msg_sms_app_not_found);
                        }
                        break;
                    case EMAIL:
                        analyticsEventHit("Share", "Email");
                        try {
                            Intent shrIntEmail = new Intent(Intent.ACTION_SEND);
                            shrIntEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shrIntEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shrIntEmail.setType("image/*");
                            Uri data = Uri.parse("mailto:");
                            // The selector limits resolution to apps that handle mailto: URIs,
                            // while the outer ACTION_SEND still carries the image stream and
                            // message text.
                            shrIntEmail.setSelector(new Intent(Intent.ACTION_SENDTO, data));
                            shrIntEmail.putExtra(Intent.EXTRA_STREAM, uri);
                            shrIntEmail.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(Intent.createChooser(shrIntEmail, "Share Document With"));
                        } catch (Exception e) {
                            CC.showToast(R.string.msg_configure_email);
                        }
                        break;
                    case MESSAGE:
                        analyticsEventHit("Share", "SMS/MMS");
                        try {
                            Intent shrIntSMS = new Intent(Intent.ACTION_SEND);
                            shrIntSMS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shrIntSMS.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shrIntSMS.setPackage("com.android.mms");
                            // The MESSAGE case names one package and compose activity directly and
                            // passes the message under the "sms_body" extra as well as the stream;
                            // any exception while building or starting it shows the SMS-app toast.
                            shrIntSMS.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
                            shrIntSMS.setType("image/*");
                            shrIntSMS.putExtra("sms_body", message);
                            shrIntSMS.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(shrIntSMS, "Share Document With"));
                        } catch (Exception e) {
                            CC.showToast(R.string.msg_sms_app_not_found);
                        }
                        break;
                    case SAVE_IMAGE:
                        analyticsEventHit("Share", "Save to Gallery");
                        try {
                            // The gallery copy goes under external storage in
                            // FilesUtils.IMAGE_PICTURES_DIR, named by the file title rather than
                            // its id; the success toast and gallery refresh only happen when the
                            // saved file exists.
                            String GALLERY_DIR = Environment.getExternalStorageDirectory() + File.separator + FilesUtils.IMAGE_PICTURES_DIR + File.separator;
                            File saveGallery = FilesUtils.saveBitmapImage(btnShareBitmap, GALLERY_DIR, mImageFile.getTitle());
                            if (saveGallery != null && saveGallery.exists()) {
                                CC.showToast(R.string.msg_save_image_success);
                                FilesUtils.refreshGallery(FullImageActivity.this, saveGallery);
                            }
                        } catch (Exception e) {
                            CC.showToast(R.string.msg_save_image_error);
                        }
                        break;
                    default:
                        analyticsEventHit("Share", "Others");
                        try {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            sendIntent.setType("image/*");
                            startActivity(Intent.createChooser(sendIntent, "Share Document With"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } else {
                showToast(R.string.msg_share_file_not_downloaded);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast("Error while sharing documents.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_full_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        int vis = mImageView.getSystemUiVisibility();
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mImageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mImageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * The popup is anchored at the tapped view and filled from menu_full_image, the same resource
     * the options menu inflates. The four share items each re-check mBitmap1 before calling
     * shareImage, and unknown ids return false so the click isn't consumed.
     */
    private void showSharePopupMenu(View view) {
        if (mBitmap1 != null) {
            PopupMenu popup = new PopupMenu(FullImageActivity.this, view, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_full_image, popup.getMenu());

            //register listener for popup
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean result = true;
                    switch (item.getItemId()) {
                        case R.id.menu_whatsapp:
                            if (mBitmap1 != null) {
                                shareImage(mBitmap1, Utility.SHARE_MENU.WHATSAPP);
                            }
                            break;
                        case R.id.menu_email:
                            if (mBitmap1 != null) {
                                shareImage(mBitmap1, Utility.SHARE_MENU.EMAIL);
                            }
                            break;
                        case R.id.menu_sms:
                            if (mBitmap1 != null) {
                                shareImage(mBitmap1, Utility.SHARE_MENU.MESSAGE);
                            }
                            break;
                        case R.id.menu_save_image:
                            if (mBitmap1 != null) {
                                shareImage(mBitmap1, Utility.SHARE_MENU.SAVE_IMAGE);
                            }
                            break;
                        default:
                            result = false;
                    }
                    return result;
                }
            });
            popup.show();//showing popup menu
        } else {
            showToast(R.string.msg_share_file_not_downloaded);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open info drawer and leaves the activity only when the drawer is
        // already closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the info drawer for a file and rebinds its buttons, so calling it again after an edit
     * refreshes both the texts and the file captured by the click handlers. PDFs preview their
     * thumbnail or a PDF drawable, other DOWNLOAD_NOT_FOUND records show the placeholder, and the
     * remaining files go through ImageLoaderFiles with the same cache path the main view uses.
     */
    private void infoSidebarValue(final Files file) {
        if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
            if (Utility.isNotNull(file.getThumbnail())) {
                Picasso.with(FullImageActivity.this)
                        .load(file.getThumbnail())
                        .error(R.drawable.sidebar_pdf)
                        .into(mInfoPreview);
            } else {
                Picasso.with(FullImageActivity.this)
                        .load(R.drawable.sidebar_pdf)
                        .into(mInfoPreview);
            }
        } else {
            if (file.getAllowDownload() == Files.DOWNLOAD_NOT_FOUND) {
                Picasso.with(FullImageActivity.this)
                        .load(R.drawable.ic_no_document_preview_image)
                        .into(mInfoPreview);
            } else {
                if (Utility.isNotNull(file.getId())) {
                    ImageLoaderFiles mImageLoader = new ImageLoaderFiles(getApplicationContext());
                    mImageLoader.setImageNotFound(R.drawable.ic_no_document_preview_image);
                    mImageLoader.DisplayImage(file.getThumbnail(), IMG_CACHE_DIR + file.getId() + ".png", mInfoPreview);
                }
            }
        }
        // The title fills both the drawer header and the file-name row; a missing title hides only
        // the row.
        if (Utility.isNotNull(file.getTitle())) {
            mInfoTitle.setText("" + file.getTitle());
            mFileName.setText("" + file.getTitle());
        } else {
            mFileNameRow.setVisibility(View.GONE);
        }

        // The drawer record supplies the "'s Drawer" label, and its email is captured for the
        // delete request bound below.
        final Drawer drawer = DB.getDrawerById(file.getDrawerId());
        if (Utility.isNotNull(drawer.getName())) {
            mDrawerName.setText(drawer.getName() + "'s Drawer");
        } else {
            mDrawerNameRow.setVisibility(View.GONE);
        }

        // The upload date is formatted by sqlDateToInfoTime, and an empty result hides the row.
        String time = Utility.sqlDateToInfoTime(file.getCreatedDate());
        if (Utility.isNotNull(time)) {
            mUploadedDate.setText("" + time);
        } else {
            mUploadedDateRow.setVisibility(View.GONE);
        }

        // Tags are rebuilt from the database on every call: the list is cleared, replaced by the
        // comma-split tags if any exist, and "+" is appended while there are fewer than five
        // entries. For example, "tax,bank" gives ["tax","bank","+"] and no tags give ["+"]; spaces
        // after commas are trimmed later in changeString.
        if (sidebarTagsList != null) {
            sidebarTagsList.clear();
        }
        String tags = DB.getTagsCommaSeparated(file.getId());
        if (Utility.isNotNull(tags)) {
            mTags.setText("" + tags);
            String[] tagArray = tags.split(",");
            sidebarTagsList = new ArrayList<>(Arrays.asList(tagArray));
        }
        if (sidebarTagsList.size() < 5) {
            sidebarTagsList.add("+");
        }
        changeString(file);

        // An empty description shows a single space; tapping the description text opens the
        // EditDescription editor.
        if (Utility.isNotNull(file.getDescription())) {
            mDescription.setText("" + file.getDescription());
        } else {
            mDescription.setText(" ");
        }
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the file is reread from the database and the whole sidebar is
                // rebuilt; cancel and fail leave it unchanged. The drawer is closed as soon as the
                // editor is started.
                new EditDescription(FullImageActivity.this).setFile(file).setListener(new QuavaVanInterfaces.OnFileDescriptionListener() {
                    @Override
                    public void onSuccess(Files editedFile) {
                        mImageFile = DB.getFilesById(editedFile.getId());
                        if (Utility.isNotNull(editedFile.getDescription())) {
                            mDescription.setText("" + editedFile.getDescription());
                        } else {
                            mDescription.setText(" ");
                        }

                        infoSidebarValue(mImageFile);
                    }

                    @Override
                    public void onCancel(Files editedFile) {

                    }

                    @Override
                    public void onFail(Files editedFile) {

                    }
                }).execute();
                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });

        mRenameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameFile(file);
                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete confirmation receives the drawer email looked up above, which the
                // server request sends as DRAWER_EMAIL.
                fileDeleteConfirmation(file, drawer.getEmail());
                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });

        // The sidebar share button makes the same checks as the footer button, and also shows the
        // not-downloaded toast when no bitmap exists.
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBitmap1 != null) {
                    if (FullImageActivity.this.CC.isOnline()) {
                        showSharePopupMenu(v);
                    } else {
                        showToast(R.string.msg_no_internet);
                    }
                } else {
                    showToast(R.string.msg_share_file_not_downloaded);
                }
            }
        });
    }

    /**
     * Turns sidebarTagsList into one spannable string in which each entry, including "+", becomes
     * a chip image with a click span over it. Each entry appends "item, ", and both spans cover
     * the item and its comma but not the trailing space: "tax" in an empty builder gives "tax, "
     * of length 5, with spans from 0 to 4. Real tags start DeleteFileTag for that tag, and "+"
     * starts AddNewTag.
     */
    private void changeString(final Files files) {
        if (sidebarTagsList.size() <= 0) {
            mTags.setText("");
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            for (int k = 0; k < sidebarTagsList.size(); k++) {
                String item = sidebarTagsList.get(k).trim();
                if (Utility.isNotNull(item)) {
                    // The add chip needs both the "+" text and a list of at most five entries;
                    // otherwise the entry is drawn as an ordinary tag chip.
                    if (item.equalsIgnoreCase("+") && (sidebarTagsList.size() <= 5)) {
                        View tv = Utility.createTagViewAdd(getApplicationContext());
                        BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
                        bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
                        sb.append(item).append(", ");
                        sb.setSpan(new ImageSpan(bd), sb.length() - (item.length() + 2), sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // finalK lets the click handler read the entry at that index when tapped,
                        // so the list must not change between drawing and the tap without the
                        // chips being redrawn.
                        final int finalK = k;
                        sb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View v) {
                                Log.e(TAG, "AL=" + FullImageActivity.this.sidebarTagsList.get(finalK));
                                new AddNewTag(FullImageActivity.this).setFile(files).setListener(new QuavaVanInterfaces.OnTagCreateListener() {
                                    @Override
                                    public void onSuccess(Files files, Tags tags) {
                                        // After a tag is added, the file is reread, the sidebar
                                        // tag view is set from getTagsSpaceCommaSeparated and then
                                        // from the comma list, and the list and chips are rebuilt;
                                        // infoSidebarValue then rebuilds everything again from the
                                        // database.
                                        mImageFile = DB.getFilesById(files.getId());
                                        if (sidebarTagsList != null) {
                                            sidebarTagsList.clear();
                                        }

                                        String tags1 = DB.getTagsSpaceCommaSeparated(mImageFile.getCabinetId(), mImageFile.getDrawerId(), mImageFile.getId());
                                        if (Utility.isNotNull(tags1)) {
                                            mTags.setText("" + tags1);
                                            mTags.setVisibility(View.VISIBLE);
                                        } else {
                                            mTags.setVisibility(View.GONE);
                                        }

                                        String tags2 = DB.getTagsCommaSeparated(files.getId());
                                        mTags.setText("" + tags2);
                                        String[] tagArray = tags2.split(",");
                                        sidebarTagsList = new ArrayList<>(Arrays.asList(tagArray));
                                        if (sidebarTagsList.size() < 5) {
                                            sidebarTagsList.add("+");
                                        }
                                        changeString(files);
                                        infoSidebarValue(mImageFile);
                                    }

                                    @Override
                                    public void onCancel(Files files) {

                                    }

                                    @Override
                                    public void onFail(String error) {

                                    }
                                }).execute();

                                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                                    mDrawerLayout.closeDrawer(GravityCompat.END);
                                }
                            }
                        }, sb.length() - (item.length() + 2), sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        View tv = Utility.createTagView(getApplicationContext(), item);
                        BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
                        bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
                        sb.append(item).append(", ");
                        sb.setSpan(new ImageSpan(bd), sb.length() - (item.length() + 2), sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        final int finalK = k;
                        sb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Log.e(TAG, "AL=" + FullImageActivity.this.sidebarTagsList.get(finalK));
                                    // Tapping a real tag asks DeleteFileTag to remove that tag
                                    // from this file; on success the entry is dropped, the drawer
                                    // is closed and the sidebar is rebuilt from the reread record.
                                    // Any exception while starting the task is only logged.
                                    new DeleteFileTag(FullImageActivity.this).setFile(files).setTag(FullImageActivity.this.sidebarTagsList.get(finalK)).setListener(new QuavaVanInterfaces.OnFileTagDeleteListener() {
                                        @Override
                                        public void onSuccess(Files files, String tag) {
                                            mImageFile = DB.getFilesById(files.getId());
                                            FullImageActivity.this.sidebarTagsList.remove(finalK);
                                            if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                                                mDrawerLayout.closeDrawer(GravityCompat.END);
                                            }
                                            infoSidebarValue(mImageFile);
                                        }

                                        @Override
                                        public void onCancel(Files files, String tag) {

                                        }

                                        @Override
                                        public void onFail(Files files, String tag) {

                                        }
                                    }).execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, sb.length() - (item.length() + 2), sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // The builder is set on the view after each entry, so after the last pass it shows
                // every chip; LinkMovementMethod is what routes taps on the text to the
                // ClickableSpans.
                mTags.setText(sb);
                mTags.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Shows an edit box prefilled with the current title and validates the text on confirm. Empty
     * text gives files_new_enter_name, one or two characters (e.g. "ab") give
     * files_new_valid_name, an unchanged title gives files_rename_cancel, and only otherwise does
     * the renameFile AsyncTask run. Both buttons try to hide the soft keyboard and only log a
     * failure.
     */
    private void renameFile(final Files file) {
        final EditText input = new EditText(getApplicationContext());
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setHint(R.string.files_rename_name);
        input.setText(file.getTitle());
        input.setHintTextColor(ContextCompat.getColor(FullImageActivity.this, android.R.color.darker_gray));
        input.setTextColor(ContextCompat.getColor(FullImageActivity.this, android.R.color.black));

        AlertDialog.Builder alert = new AlertDialog.Builder(FullImageActivity.this);
        alert.setTitle(R.string.files_rename_title);
        alert.setMessage(R.string.files_rename_message);
        alert.setView(input);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The checks use the raw text, so spaces count toward the length: "  a" has length
                // 3 and passes the three-character rule.
                if (input.getText().toString().length() <= 0) {
                    showToast(R.string.files_new_enter_name);
                } else if (input.getText().toString().length() < 3) {
                    showToast(R.string.files_new_valid_name);
                } else if (input.getText().toString().equals(file.getTitle())) {
                    showToast(R.string.files_rename_cancel);
                } else {
                    new renameFile(file, input.getText().toString()).execute();
                }

                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Yes starts the deleteFile task only for a non-null file; Cancel just dismisses the dialog.
     */
    private void fileDeleteConfirmation(final Files file, final String drawerEmail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FullImageActivity.this);
        builder.setTitle(R.string.files_delete_confirm_title);
        builder.setMessage(R.string.files_delete_confirm_msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (file != null) {
                    new deleteFile(file, drawerEmail).execute();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sends the delete request and, on server status 1, removes the file from the local database.
     * errorCode starts at 0 and becomes the JSON "status" (901 if absent), 902 on ConnectException
     * or 903 on any other exception. An empty response leaves it at 0 with no message, so
     * onPostExecute shows neither toast nor alert.
     */
    private class deleteFile extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private String result = "";
        private int errorCode = 0;
        private String errorMessage;
        private LoginQuavaVan mLogin;
        private Files PARAM_FILES;
        private String PARAM_DRAWER_EMAIL;

        private deleteFile(Files files, String drawerEmail) {
            this.PARAM_FILES = files;
            this.PARAM_DRAWER_EMAIL = drawerEmail;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLogin = new LoginQuavaVan(FullImageActivity.this);
            mLoader = new ProgressDialog(FullImageActivity.this);
            mLoader.setMessage(getString(R.string.msg_deleting));
            mLoader.setCancelable(false);
            // The loader is only shown while the activity isn't finishing, so no dialog is
            // attached to a window that is closing.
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
            // Status 1 shows the success toast with the title; any other code shows the server or
            // fallback message, but only when one was set.
            if (errorCode == 1) {
                Utility.showToast(FullImageActivity.this, getString(R.string.files_delete_successful, PARAM_FILES.getTitle()));
            } else {
                if (Utility.isNotNull(errorMessage)) {
                    CC.showAlert(errorMessage);
                }
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The request runs on a separate thread that this worker joins, so every field
                // written in run() is visible to onPostExecute once doInBackground returns.
                // Exceptions from start or join are only logged.
                final Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            final String PARAM_ACCESS_TOKEN = getAccessToken();
                            final String PARAM_TIMESTAMP = getCreateTimestamp();
                            // The request uses a fresh record read by id rather than PARAM_FILES,
                            // with token and timestamp from getAccessToken and getCreateTimestamp
                            // and the user id from LoginQuavaVan.
                            final Files file = DB.getFilesById(PARAM_FILES.getId());
                            Log.e(TAG, "file=" + file.getId());

                            String uri = RestApi.createURI(RestApi.METHODS.FILE_DELETE_2);
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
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
     * Uses the same status scheme as deleteFile (1, 901, 902, 903, or 0 for an empty response),
     * but the local rename happens in onPostExecute on the UI thread and only after status 1.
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
            mLoader = new ProgressDialog(FullImageActivity.this);
            mLoader.setMessage(getString(R.string.msg_rename));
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
                // After the database rename, the record is reread and the header and sidebar are
                // refreshed; the success toast depends on the reread record having a title.
                DB.renameFile(PARAM_FILE.getId(), PARAM_TITLE);
                mImageFile = DB.getFilesById(PARAM_FILE.getId());
                if (Utility.isNotNull(mImageFile.getTitle())) {
                    mImageTitle.setText(mImageFile.getTitle());
                    mImageTitle.setVisibility(View.VISIBLE);
                    infoSidebarValue(mImageFile);
                    showToast(R.string.files_rename_successful);
                }
            } else {
                if (Utility.isNotNull(errorMessage)) {
                    CC.showAlert(errorMessage);
                }
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The drawer is looked up to send its email; the user id here comes
                            // from the file record, unlike deleteFile, which takes it from
                            // LoginQuavaVan.
                            final Drawer drawer = DB.getDrawerById(PARAM_FILE.getDrawerId());
                            final String ACCESS_TOKEN = getAccessToken();
                            final String TIMESTAMP = getCreateTimestamp();

                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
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
     * Downloads the file's bytes to IMG_CACHE_DIR plus the id and ".png" behind a progress dialog,
     * then shows the result through the same display paths as onCreate.
     */
    private class getImageFromServer extends AsyncTask<Void, String, Void> {
        private ProgressDialog mLoader;
        private Bitmap mBitmap;
        private String IMAGE_ID;
        private boolean isFileNotFound = false;
        String saveFilePath = "";

        getImageFromServer(String imageId) {
            this.IMAGE_ID = imageId;
            this.saveFilePath = IMG_CACHE_DIR + IMAGE_ID + ".png";
        }

        @Override
        protected void onPreExecute() {
            // The dialog is a horizontal bar with max 100 that stays indeterminate until the
            // download loop knows the content length.
            mLoader = new ProgressDialog(FullImageActivity.this);
            mLoader.setMessage(getString(R.string.msg_downloading));
            mLoader.setCancelable(false);
            mLoader.setIndeterminate(true);
            mLoader.setMax(100);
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

            // Results are handled in order: a cached file on disk goes through fileDisplay;
            // otherwise a bitmap held by the task; otherwise the not-found alert when
            // isFileNotFound is set; otherwise the database bytes under the same
            // more-than-five-byte rule as onCreate, with the placeholder whenever no bitmap can be
            // decoded.
            File cachedFile = new File(saveFilePath);
            if (cachedFile.exists()) {
                fileDisplay(cachedFile);
            } else {
                if (mBitmap != null) {
                    mBitmap1 = mBitmap;
                    mImageView.setImageBitmap(mBitmap);
                    mImageView.setZoom(1);
                } else {
                    if (isFileNotFound) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullImageActivity.this);
                        alertDialogBuilder.setTitle(R.string.sorry);
                        alertDialogBuilder.setMessage(R.string.msg_image_remove_from_drive);
                        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                        mImageView.setImageResource(R.drawable.ic_no_document_preview_image);
                        mImageView.setZoom(1);
                    } else {
                        byte[] mImageBinary = DB.getFilesData(IMAGE_ID);
                        if (mImageBinary != null) {
                            Log.e(TAG, "image.length==" + mImageBinary.length);
                            if (mImageBinary.length > 5) {
                                mBitmap1 = BitmapUtility.getImage(mImageBinary);
                                if (mBitmap1 != null) {
                                    mImageView.setImageBitmap(mBitmap1);
                                    mImageView.setZoom(1);
                                } else {
                                    mImageView.setImageResource(R.drawable.ic_no_document_preview_image);
                                    mImageView.setZoom(1);
                                }
                            } else {
                                mImageView.setImageResource(R.drawable.ic_no_document_preview_image);
                                mImageView.setZoom(1);
                            }
                        } else {
                            mImageView.setImageResource(R.drawable.ic_no_document_preview_image);
                            mImageView.setZoom(1);
                        }
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            mBitmap = null;
            try {
                final  Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String ACCESS_TOKEN = getAccessToken();
                            // Requests the raw content of file IMAGE_ID from the Drive v2 files
                            // endpoint with alt=media, sending the access token as a Bearer
                            // authorization header.
                            String fileUrl = RestApi.GOOGLE_API_URL + "drive/v2/files/"+ IMAGE_ID +"?alt=media";
                            URL url = new URL(fileUrl);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.addRequestProperty("Authorization", "Bearer " + ACCESS_TOKEN);
                            urlConnection.setRequestMethod("GET");
                            Log.e(TAG, "Method=" + urlConnection.getRequestMethod());
                            urlConnection.connect();
                            Log.e(TAG, "ResponseCode=" + urlConnection.getResponseCode());
                            // A content length of zero or less (-1 when the server doesn't report
                            // one) skips the copy entirely, so no cache file appears and
                            // onPostExecute falls back to the database bytes.
                            int lengthOfFile = urlConnection.getContentLength();
                            Log.e(TAG, "ContentLength=" + lengthOfFile);
                            if (lengthOfFile > 0) {
                                // Changes to the progress dialog have to happen on the UI thread,
                                // hence runOnUiThread from this worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoader.setIndeterminate(false);
                                        mLoader.setProgress(0);
                                    }
                                });
                                // getInputStream throws for HTTP error responses, which sends
                                // control to the catch below.
                                InputStream input = urlConnection.getInputStream();
                                File file = new File(saveFilePath);
                                // createNewFile only creates the file if it is absent; the
                                // FileOutputStream then truncates any existing content.
                                file.createNewFile();
                                OutputStream output = new FileOutputStream(file);

                                byte data[] = new byte[1024];
                                long total = 0;
                                int count;
                                // Copies in 1 KB chunks. Progress is total*100/length computed in
                                // long, so a 250,000-byte file reports 50 after 125,000 bytes, and
                                // files past about 21 MB don't overflow the way an int product
                                // would.
                                while ((count = input.read(data)) != -1) {
                                    total += count;
                                    // publishing the progress....
                                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                                    output.write(data, 0, count);
                                }
                                output.flush();
                                // The download status is marked complete once all bytes have been
                                // written and flushed.
                                DB.updateFileDownloadStatus(IMAGE_ID, Files.DOWNLOAD_COMPLETE);
                                output.close();
                                input.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A broken download leaves no partial file to be decoded later.
                            new File(saveFilePath).delete();
                        }
                    }
                });
                th.start();
                th.join();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread with the percentage string published by the download loop.
            mLoader.setProgress(Integer.parseInt(progress[0]));
        }
    }

    /**
     * Sends an analytics event whose category is the screen-name string; shareImage uses it to
     * record which share target was picked.
     */
    private void analyticsEventHit(String hitAction, String hitLabel) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.activity_full_image))
                .setAction(hitAction)
                .setLabel(hitLabel)
                .build());
    }

    @Override
    protected void onStart() {
        // Reports the activity start to analytics and starts LockScreenService each time the
        // activity becomes visible; onDestroy stops that service.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        startService(new Intent(this, LockScreenService.class));
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // dispatchLocalHits sends queued analytics hits before the activity is destroyed; a
        // failure to stop the service is only logged.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
        super.onDestroy();
        try {
            stopService(new Intent(this, LockScreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
