/*
 * Lists the files of one drawer, optionally narrowed to one tag, from the local database, and lets
 * the user add, open, rename, delete, tag and share them. New images come from the camera or the
 * gallery. Each is measured and size-checked in onActivityResult, then handed to UploadActivity;
 * when that returns, the list is reloaded. Rename and delete call the REST API from AsyncTasks and
 * update the database on success, and invalidate() then rebuilds filesList and the adapter from
 * the database. Tapping an item's info opens a right-hand sidebar whose tags are drawn as
 * clickable image spans. Sharing works only from the local preview cache.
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
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavan.mobi.adapter.FilesAdapter;
import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.RestApi.PARAMETERS;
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
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FilesActivity extends BaseActivity implements QuavaVanInterfaces.OnFileItemClickListener{

    private static final String TAG = "FilesActivity";
    private DatabaseHelper DB;
    private Typeface mTypeface;
    private LoginQuavaVan mLogin;

    /**
     * Read once from the launching Intent in onCreate and passed on to every screen this one
     * starts. A non-empty TAG_TITLE makes this a tag view, which changes the toolbar title, the
     * back target, the tagbar line and what Delete does in the context menu.
     */
    private String CABINET_ID, CABINET_TITLE, DRAWER_ID, DRAWER_NAME, TAG_TITLE;
    /**
     * Taken from the drawer record in onCreate and sent with the rename, delete and tag-removal
     * requests.
     */
    private String DRAWER_EMAIL;

    private EditText mSearchEdit;
    private TextView mErrorMessage;
    private RelativeLayout mMessageLayout;
    private ListView mFilesList;
    private ImageView mTagbarLine;
    private Handler mHandler;

    /**
     * Replaced as a whole by invalidate(). Item clicks and context menu actions index it by
     * adapter position, so it has to be the same list the current adapter was built from.
     */
    private List<Files> filesList = new ArrayList<>();
    /**
     * Being static, these keep their values across instances of this class in the same process.
     * imageCacheFile is written by pickFromCamera and the gallery branch, and read back when
     * request 5 returns.
     */
    private static String imageCacheDir, imageCacheFile;
    /**
     * Filled by getDropBoxIMGSize just before each size check in onActivityResult; 0 until the
     * first measurement.
     */
    private int imageHeight = 0;
    private int imageWidth = 0;

    private DrawerLayout mDrawerLayout;
    private TextView mInfoTitle, mFileName, mDrawerName, mUploadedDate, mTags, mDescription;
    private LinearLayout mFileNameRow, mDrawerNameRow, mUploadedDateRow;
    private TextView mRenameButton, mDeleteButton, mShareButton;
    private ImageView mInfoPreview;
    /**
     * Tag names shown in the sidebar for the selected file, plus a trailing "+" entry while there
     * are fewer than five. It is shared by infoSidebarValue and changeString, and the tag click
     * handlers index it.
     */
    private ArrayList<String> sidebarTagsList = new ArrayList<>();
    /**
     * Same path as imageCacheDir. Previews are cached here as id + ".png", and sharing looks for
     * the local copy under the same name.
     */
    private String IMG_CACHE_DIR;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        DB = new DatabaseHelper(this);
        mLogin = new LoginQuavaVan(this);
        // The trailing separator lets a bare file name be appended directly, for example
        // IMG_CACHE_DIR + id + ".png".
        IMG_CACHE_DIR = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;
        mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        CABINET_ID = getIntent().getStringExtra("cabinetId");
        CABINET_TITLE = getIntent().getStringExtra("cabinetTitle");
        DRAWER_ID = getIntent().getStringExtra("drawerId");
        DRAWER_NAME = getIntent().getStringExtra("drawerName");
        // When Utility.isNotNull accepts this extra, the screen behaves as a tag view throughout.
        TAG_TITLE = getIntent().getStringExtra("tags");

        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_files));
        // A screen view hit is sent once for each creation of the activity, not on each resume.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        if (getSupportActionBar() != null) {
            // Shows the custom title view together with the up arrow. The up arrow arrives as
            // android.R.id.home in onOptionsItemSelected.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
            mTitle.setText(getTitle());
            mTitle.setTypeface(mTypeface);

            ImageView toolbarNewFiles = (ImageView) toolbar.findViewById(R.id.toolbar_add_file);
            toolbarNewFiles.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNewFile();
                }
            });
        }
        // mTitle is looked up outside the null check above, so a tag title replaces the toolbar
        // text whenever one was passed.
        if (Utility.isNotNull(TAG_TITLE)) {
            mTitle.setText(TAG_TITLE);
        }

        // The bottom camera button and the toolbar add button both open the same camera-or-gallery
        // chooser.
        ImageView btnAddCamera = (ImageView) findViewById(R.id.btnAddCamera);
        btnAddCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewFile();
            }
        });

        // The drawer row is loaded by the id from the Intent; its photo fills the header image and
        // its email is kept in DRAWER_EMAIL.
        Drawer drawer = DB.getDrawerById(DRAWER_ID);
        TextView tag_drawer_item_title = (TextView) findViewById(R.id.tag_drawer_item_title);
        tag_drawer_item_title.setText(DRAWER_NAME);

        ImageView tag_drawer_item_pic = (ImageView) findViewById(R.id.tag_drawer_item_pic);
        // Picasso shows the placeholder while loading and the same default picture if the photo
        // URL fails.
        if (Utility.isNotNull(drawer.getPhoto())) {
            Picasso.with(this).load(drawer.getPhoto()).error(R.drawable.ic_no_profile_picture).placeholder(R.drawable.ic_no_profile_picture).into(tag_drawer_item_pic);
        } else {
            Picasso.with(this).load(R.drawable.ic_no_profile_picture).into(tag_drawer_item_pic);
        }
        DRAWER_EMAIL = drawer.getEmail();

        mSearchEdit = (EditText) findViewById(R.id.drawerSearchEdit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning false leaves the
                // editor's default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFiles(mSearchEdit.getText().toString());
                }
                return false;
            }
        });
        ImageView mSearchButton = (ImageView) findViewById(R.id.drawerSearchButton);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFiles(mSearchEdit.getText().toString());

            }
        });
        mTagbarLine = (ImageView) findViewById(R.id.filesListTagbar);
        mTagbarLine.setVisibility(View.GONE);

        mErrorMessage = (TextView) findViewById(R.id.errorMessage);
        mMessageLayout = (RelativeLayout) findViewById(R.id.messageLayout);
        mFilesList = (ListView) findViewById(R.id.filesList);
        mFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used directly as the index into filesList.
                openFiles(filesList.get(position));
            }
        });
        // Online state is checked only here. A screen created offline has no long-press menu until
        // it is created again, even after the connection returns.
        if (Utility.isOnline(this)) {
            registerForContextMenu(mFilesList);
        } else
            unregisterForContextMenu(mFilesList);

        // Created on the main thread, so anything posted to it runs on the UI thread.
        mHandler = new Handler();

        TextView mFooterTag = (TextView) findViewById(R.id.footer_tab_tag);
        mFooterTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intDrawer = new Intent(getApplicationContext(), TagsActivity.class);
                // String concatenation turns a missing extra into the text "null" rather than a
                // null value.
                intDrawer.putExtra("cabinetId", "" + CABINET_ID);
                intDrawer.putExtra("cabinetTitle", "" + CABINET_TITLE);
                intDrawer.putExtra("drawerId", "" + DRAWER_ID);
                intDrawer.putExtra("drawerName", "" + DRAWER_NAME);
                startActivity(intDrawer);
                // Finishing makes the tab switch replace this screen instead of stacking it under
                // the new one.
                finish();
            }
        });


        TextView mFooterDrawer = (TextView) findViewById(R.id.footer_tab_drawer);
        mFooterDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intDrawer = new Intent(getApplicationContext(), DrawerActivity.class);
                intDrawer.putExtra("cabinetId", "" + CABINET_ID);
                intDrawer.putExtra("cabinetTitle", "" + CABINET_TITLE);
                intDrawer.putExtra("drawerId", "" + DRAWER_ID);
                intDrawer.putExtra("drawerName", "" + DRAWER_NAME);
                startActivity(intDrawer);
                finish();
            }
        });


        TextView mFooterFiles = (TextView) findViewById(R.id.footer_tab_file);
        mFooterFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        // The info sidebar's width is a percentage of the screen width. For example, a 1080 px
        // wide screen with a resource value of 80 gives 1080 * 80 / 100 = 864 px. The integer math
        // truncates any fraction.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int widthPercentage = getResources().getInteger(R.integer.info_sidebar_width_percentage);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.rightDrawer);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
        params.width = width * widthPercentage / 100;
        linearLayout.setLayoutParams(params);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
        // Locked closed, the sidebar can't be swiped open by the user. It opens only through
        // openDrawer in onFileItemClick.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        mInfoPreview = (ImageView) findViewById(R.id.info_preview);
        ImageView mBackButton = (ImageView) findViewById(R.id.info_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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


        // The cache directory is created here if it is missing, because camera output and gallery
        // copies are written into it.
        imageCacheDir = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;
        File folder = new File(imageCacheDir);
        if (!folder.exists()) {
            folder.mkdir();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list from the database each time the screen becomes visible, so changes made
        // on other screens show up on return.
        invalidate();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (the up arrow) is handled exactly like the back key. Other items go to the
        // superclass.
        boolean mResult = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                mResult = true;
                break;
            default:
                mResult = super.onOptionsItemSelected(item);
                break;
        }
        return mResult;
    }

    // Request codes: 5 = camera, 6 = gallery, 9 = upload screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null if decoding fails, and then the camera file is left as the camera wrote it.
        Bitmap bitmap = null;
        // Request 5 is the camera. The camera app wrote the full image to the path kept in the
        // static imageCacheFile by pickFromCamera.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            String picturePath = "" + imageCacheFile;
            // Dimensions are measured from the camera output before it is re-encoded below, so the
            // 200 px check uses the full-size image.
            getDropBoxIMGSize(new File(picturePath));

            try {
                System.gc();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each side. A 4000x3000 photo decodes to 2000x1500, and
                // RGB_565 stores 2 bytes per pixel, about 6 MB instead of 24 MB at full size in
                // ARGB_8888.
                options.inSampleSize = 2;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(new File(picturePath));
                    System.gc();
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    } finally {
                        inputStream.close();
                    }
                    System.gc();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                e.printStackTrace();
            }
            FileOutputStream out;
            try {
                // Opening the stream truncates the file, so only a decoded bitmap replaces the
                // camera output at the same path. PNG is lossless, and Bitmap.compress ignores the
                // quality value 90 for it.
                if (bitmap != null) {
                    out = new FileOutputStream(new File(picturePath));
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    } finally {
                        out.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            File mFileName = new File(picturePath);
            // length() / 1024 is integer division before the float conversion. A 2047-byte file
            // gives 1.0 and is rejected, while 2048 bytes gives 2.0 and passes the check below.
            float file_size = mFileName.length() / 1024;
            // Images must be at least 200x200 px and 2 KB
            if (imageWidth >= 200
                    && imageHeight >= 200) {
                if (file_size >= 2.0F) {
                    // The upload screen is started for result with request 9, whose RESULT_OK
                    // reloads this list.
                    Intent intAddFile = new Intent(getApplicationContext(), UploadActivity.class);
                    intAddFile.putExtra("uri", "" + picturePath);
                    intAddFile.putExtra("cabinetId", "" + CABINET_ID);
                    intAddFile.putExtra("cabinetTitle", "" + CABINET_TITLE);
                    intAddFile.putExtra("drawerId", "" + DRAWER_ID);
                    intAddFile.putExtra("drawerName", "" + DRAWER_NAME);
                    intAddFile.putExtra("tags", "" + TAG_TITLE);
                    startActivityForResult(intAddFile, 9);
                } else {
                    showToast("Please select another picture 1");
                }
            } else {
                showToast("Please select another picture 2");
            }
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            // Request 6 is the gallery. The returned content Uri is turned into a filesystem path
            // by FilesUtils so its bounds and length can be read.
            Uri mImageUri = data.getData();
            String picturePath = FilesUtils.getRealPathFromURI(this, mImageUri);
            getDropBoxIMGSize(new File(picturePath));

            // A fresh timestamped cache name is made, and imageCacheFile is updated to point at
            // it, before the picked image is copied there.
            File mediaFile = new File(imageCacheDir, "Camera" + Utility.getCurrentDateTimeMix() + ".png");
            imageCacheFile = "" + mediaFile;
            System.gc();
            File mFileName = new File(picturePath);
            // The same integer kilobyte rule as the camera branch applies to the picked file's own
            // length.
            float file_size = mFileName.length() / 1024;

            if (imageWidth >= 200
                    && imageHeight >= 200) {
                if (file_size >= 2.0F) {
                    try {
                        // A failed copy is only logged; the upload screen is still started.
                        FilesUtils.copyDirectory(new File(picturePath), mediaFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Intent intAddFile = new Intent(getApplicationContext(), UploadActivity.class);
                    intAddFile.putExtra("uri", "" + picturePath);
                    intAddFile.putExtra("cabinetId", "" + CABINET_ID);
                    intAddFile.putExtra("cabinetTitle", "" + CABINET_TITLE);
                    intAddFile.putExtra("drawerId", "" + DRAWER_ID);
                    intAddFile.putExtra("drawerName", "" + DRAWER_NAME);
                    intAddFile.putExtra("tags", "" + TAG_TITLE);
                    startActivityForResult(intAddFile, 9);
                } else {
                    showToast("Image size is large,please select another small size picture");
                }
            } else {
                showToast("Image size is small,please select another large size picture");
            }
        } else if (requestCode == 9 && resultCode == RESULT_OK) {
            // Request 9 is the upload screen. Success reloads the list so the new file appears.
            invalidate();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Long presses beyond the list's end, such as on a footer row, get no menu at all.
        if (((AdapterView.AdapterContextMenuInfo) menuInfo).position < filesList.size()) {
            menu.setHeaderTitle(R.string.action_tags_action);
            menu.add(Menu.NONE, 119, Menu.NONE, R.string.action_open);
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int index = info.position;
                Log.e(TAG, "MenuInfo   Position==" + index);
                Log.e(TAG, "MenuInfo   Tag==" + filesList.get(index));
                // Ids containing "Offline" get only the Open entry. Rename and delete are offered
                // for other non-empty ids.
                if (Utility.isNotNull(filesList.get(index).getId())) {
                    if (!filesList.get(index).getId().contains("Offline")) {
                        menu.add(Menu.NONE, 120, Menu.NONE, R.string.action_rename);
                        menu.add(Menu.NONE, 121, Menu.NONE, R.string.action_delete);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                menu.add(Menu.NONE, 120, Menu.NONE, R.string.action_rename);
                menu.add(Menu.NONE, 121, Menu.NONE, R.string.action_delete);
            }
        }
    }

    // Context menu ids: 119 = open, 120 = rename, 121 = delete
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean mResult = false;
        switch (item.getItemId()) {
            case 119:
                analyticsEventHit("Menu", "Open");
                // Online state is checked again when the item is chosen, not only when the menu
                // was built.
                if (Utility.isOnline(FilesActivity.this)) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    int index = info.position;
                    openFiles(filesList.get(index));
                } else {
                    showToast(R.string.msg_no_internet);
                }
                mResult = true;
                break;

            case 120:
                analyticsEventHit("Menu", "Rename");
                if (Utility.isOnline(FilesActivity.this)) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    int index = info.position;
                    // The size check guards against an empty list. The index itself comes from the
                    // menu's own position info.
                    if (filesList.size() > 0) {
                        renameFile(filesList.get(index).getId(), filesList.get(index).getTitle());
                    }
                } else {
                    showToast(R.string.msg_no_internet);
                }
                mResult = true;
                break;

            case 121:
                analyticsEventHit("Menu", "Delete");
                if (Utility.isOnline(FilesActivity.this)) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    int index = info.position;
                    if (filesList.size() > 0) {
                        // In the "UNTAG" view (case ignored) the file itself is deleted after
                        // confirmation. In any other view only the current tag is removed from the
                        // file.
                        if ("UNTAG".equalsIgnoreCase(TAG_TITLE)) {
                            fileDeleteConfirmation(filesList.get(index), DRAWER_EMAIL);
                        } else {
                            new DeleteFileTag(FilesActivity.this)
                                    .setFile(filesList.get(index))
                                    .setTag(TAG_TITLE)
                                    .setDrawerEmail(DRAWER_EMAIL)
                                    .setListener(new QuavaVanInterfaces.OnFileTagDeleteListener() {
                                        @Override
                                        public void onSuccess(Files file, String tag) {
                                            // Only success reloads the list; cancel and failure
                                            // leave the screen as it is.
                                            invalidate();
                                        }

                                        @Override
                                        public void onCancel(Files file, String tag) {

                                        }

                                        @Override
                                        public void onFail(Files file, String tag) {

                                        }
                                    })
                                    .execute();
                        }
                    }
                } else {
                    showToast(R.string.msg_no_internet);
                }
                mResult = true;
                break;
        }
        return mResult;
    }


    private void addNewFile() {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setTitle(R.string.new_file_dialog_title);
        // Item 0 opens the camera and item 1 the gallery. Any other index only dismisses the
        // dialog.
        dialog.setItems(R.array.new_file_dialog_selection,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            pickFromCamera();
                        } else if (which == 1) {
                            pickFromGallery();
                        }
                        dialog.dismiss();
                    }
                });
        dialog.setCancelable(true);
        dialog.show();

    }

    private void pickFromCamera() {
        // The timestamped name is kept in the static imageCacheFile so the request 5 handler can
        // find the output.
        File mediaFile = new File(imageCacheDir, "Camera" + Utility.getCurrentDateTimeMix() + ".png");
        imageCacheFile = "" + mediaFile;

        Uri mImageCaptureUri = Uri.fromFile(mediaFile);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("cabinetId", "" + CABINET_ID);
        intent.putExtra("cabinetTitle", "" + CABINET_TITLE);
        // EXTRA_OUTPUT makes the camera app write the full image to this file instead of returning
        // a small thumbnail in the result Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(intent, 5);
    }

    private void pickFromGallery() {
        // Picks from the shared external image store; the result arrives as request 6 with the
        // chosen item's Uri.
        Intent intImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intImage.putExtra("cabinetId", "" + CABINET_ID);
        intImage.putExtra("cabinetTitle", "" + CABINET_TITLE);
        startActivityForResult(intImage, 6);
    }

    /**
     * inJustDecodeBounds reads only the image header, so no pixel memory is allocated. If the file
     * can't be decoded, BitmapFactory reports -1 for both sides, which fails the 200 px check.
     */
    private void getDropBoxIMGSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;
    }

    private void openFiles(Files file) {
        Intent intAddFile = new Intent(getApplicationContext(), FullImageActivity.class);
        // Every value goes as a string, and a null becomes "null" through concatenation.
        intAddFile.putExtra("image_id", "" + file.getId());
        intAddFile.putExtra("image_title", "" + file.getTitle());
        intAddFile.putExtra("image_url", "" + file.getDownloadLink());
        intAddFile.putExtra("drawerName", "" + DRAWER_NAME);
        startActivity(intAddFile);
    }

    private void searchFiles(String searchQuery) {
        // A query rejected by Utility.isNotNull only shows a toast. Otherwise searching hands off
        // to SearchActivity with the raw text.
        if (Utility.isNotNull(searchQuery)) {
            Intent intSearch = new Intent(getApplicationContext(), SearchActivity.class);
            intSearch.putExtra("searchString", searchQuery);
            startActivity(intSearch);
        } else {
            showToast(R.string.search_enter_keyword);
        }
    }

    private void renameFile(final String fileId, final String fileTitle) {
        final EditText nameEdit = new EditText(getApplicationContext());
        // Only the capitalise-words flag is set, not a text class.
        nameEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameEdit.setHint(R.string.files_rename_name);
        nameEdit.setText(fileTitle);
        nameEdit.setHintTextColor(ContextCompat.getColor(FilesActivity.this, android.R.color.darker_gray));
        nameEdit.setTextColor(ContextCompat.getColor(FilesActivity.this, android.R.color.black));

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.files_rename_title);
        alert.setMessage(R.string.files_rename_message);
        alert.setView(nameEdit);
        alert.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Checks run in order. "" asks for a name, "ab" is too short, a name equal
                        // to the current title counts as cancelled, and only "abc" or longer and
                        // different starts the request.
                        if (nameEdit.getText().toString().length() <= 0) {
                            showToast(R.string.files_new_enter_name);
                        } else if (nameEdit.getText().toString().length() < 3) {
                            showToast(R.string.files_new_valid_name);
                        } else if (fileTitle.equals(nameEdit.getText().toString())) {
                            showToast(R.string.files_rename_cancel);
                        } else {
                            new renameFile(fileId, nameEdit.getText().toString()).execute();
                        }
                        // The keyboard is hidden whichever branch ran, because the dialog closes
                        // after the positive button in every case.
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        alert.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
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
     * Renames one file on the server and, on success, in the local database. The request runs on a
     * separate thread, and that thread leaves its outcome in result, errorCode and errorMessage
     * for onPostExecute.
     */
    private class renameFile extends AsyncTask<Void, Void, Void> {

        private String result = "";
        private String errorMessage;
        /**
         * 0 means no answer was parsed, 1 success, another server status as returned, 901 no
         * status field, 902 connection failure, 903 any other exception.
         */
        private int errorCode = 0;
        private ProgressDialog mLoader;
        private String PARAM_TAG_FILE_ID;
        private String PARAM_TITLE;

        private renameFile(String fileId, String title) {
            PARAM_TAG_FILE_ID = fileId;
            PARAM_TITLE = title;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(FilesActivity.this);
            mLoader.setMessage(getString(R.string.msg_rename));
            mLoader.setCancelable(false);
            // The progress dialog is not shown for an activity that is already finishing, since
            // the window would be going away.
            if (!FilesActivity.this.isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }

            // The database is updated before invalidate(), so the reload already carries the new
            // title.
            if (errorCode == 1) { // Success
                DB.renameFile(PARAM_TAG_FILE_ID, PARAM_TITLE);
                showToast(R.string.files_rename_successful);
                invalidate();
            } else if (Utility.isNotNull(errorMessage)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FilesActivity.this);
                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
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
                // The worker thread is joined, so doInBackground returns only after the request
                // ends. The join also makes the thread's writes to the result fields visible to
                // onPostExecute.
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();

                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.DRAWER_EMAIL, DRAWER_EMAIL));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.TITLE, PARAM_TITLE));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.CABINET_ID, CABINET_ID));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.USER_ID, mLogin.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.TAG_FILE_ID, PARAM_TAG_FILE_ID));

                            String uri = RestApi.createURI(RestApi.METHODS.FILE_RENAME);
                            result = RestApi.getDataFromURL(uri, nameValuePairs);
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                // A response without "status" counts as 901. The server's
                                // "message" is kept only for statuses other than 1.
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode != 1)
                                    errorMessage = resultObject.optString("message");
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
     * Asks before deleting. Only "yes" with a non-null file starts deleteFile, and cancel just
     * dismisses.
     */
    private void fileDeleteConfirmation(final Files file, final String drawerEmail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.files_delete_confirm_title);
        builder.setMessage(R.string.files_delete_confirm_msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (file != null) {
                    new deleteFile(file,drawerEmail).execute();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Deletes a file through the REST API, then from the local database. It follows the same
     * thread-and-join pattern and status codes as renameFile.
     */
    private class deleteFile extends AsyncTask<Void, Void, Void> {

        private String result = "";
        private String errorMessage;
        private int errorCode = 0;
        private ProgressDialog mLoader;
        private Files PARAM_FILES;
        private String PARAM_DRAWER_EMAIL;

        private deleteFile(Files file, String drawerEmail) {
            PARAM_FILES = file;
            PARAM_DRAWER_EMAIL = drawerEmail;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(FilesActivity.this);
            mLoader.setMessage(getString(R.string.msg_deleting));
            mLoader.setCancelable(false);
            if (!FilesActivity.this.isFinishing()) {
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
                // The success toast is formatted with the deleted file's title from the object
                // passed in.
                Utility.showToast(FilesActivity.this,getString(R.string.files_delete_successful,PARAM_FILES.getTitle()));
                invalidate();
            } else if (Utility.isNotNull(errorMessage)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FilesActivity.this);
                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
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
                    public void run() {
                        try {
                            String PARAM_ACCESS_TOKEN = getAccessToken();
                            String PARAM_TIMESTAMP = getCreateTimestamp();
                            // The stored record is read back so the cabinet and drawer ids sent
                            // come from the database. Any exception here becomes status 903.
                            Files file = DB.getFilesById(PARAM_FILES.getId());
                            Log.e(TAG, "file=" + file.getId());


                            String uri = RestApi.createURI(RestApi.METHODS.FILE_DELETE_2);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.ACCESS_TOKEN, PARAM_ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.TOKEN_CREATE, PARAM_TIMESTAMP));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.FILE_ID, file.getId()));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.CABINET_ID, file.getCabinetId()));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.DRAWER_ID, file.getDrawerId()));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.DRAWER_EMAIL,PARAM_DRAWER_EMAIL));
                            nameValuePairs.add(new BasicNameValuePair(PARAMETERS.USER_ID, mLogin.getUserId()));
                            result = RestApi.getDataFromURL(uri, nameValuePairs);
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                errorCode = resultObject.optInt("status", 901);
                                // The local row is removed on the worker thread before
                                // onPostExecute reloads, so the reloaded list no longer contains
                                // the file.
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

    @Override
    public void onBackPressed() {
        // Back first closes an open sidebar. Otherwise it goes to the tag list in a tag view or to
        // the drawer screen, and finishes this one either way.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else if (Utility.isNotNull(TAG_TITLE)) {
            Intent intDrawer = new Intent(getApplicationContext(), TagsActivity.class);
            intDrawer.putExtra("cabinetId", "" + CABINET_ID);
            intDrawer.putExtra("cabinetTitle", "" + CABINET_TITLE);
            intDrawer.putExtra("drawerId", "" + DRAWER_ID);
            intDrawer.putExtra("drawerName", "" + DRAWER_NAME);
            startActivity(intDrawer);
            finish();
        } else {
            Intent intDrawer = new Intent(getApplicationContext(), DrawerActivity.class);
            intDrawer.putExtra("cabinetId", "" + CABINET_ID);
            intDrawer.putExtra("cabinetTitle", "" + CABINET_TITLE);
            intDrawer.putExtra("drawerId", "" + DRAWER_ID);
            intDrawer.putExtra("drawerName", "" + DRAWER_NAME);
            startActivity(intDrawer);
            finish();
        }
    }

    private void startRepeatingTask() {
        mStatusChecker.run();
    }

    private void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            DatabaseHelper data = new DatabaseHelper(FilesActivity.this);
            invalidate();
            mHandler.postDelayed(mStatusChecker, 1000);
            data.close();
        }
    };


    /**
     * Rebuilds filesList and a new adapter from the database with the current cabinet, drawer and
     * tag. Both branches issue the same query.
     */
    private void invalidate() {
        if (Utility.isNotNull(TAG_TITLE)) {
            filesList = DB.getFilesList(CABINET_ID, DRAWER_ID, TAG_TITLE, DRAWER_NAME);
        } else {
            filesList = DB.getFilesList(CABINET_ID, DRAWER_ID, TAG_TITLE, DRAWER_NAME);
        }

        // A null or empty result swaps the list for the "no records" message and hides the tagbar
        // line.
        if (filesList != null && filesList.size() > 0) {
            // This activity is passed as the adapter's OnFileItemClickListener argument.
            mFilesList.setAdapter(new FilesAdapter(FilesActivity.this, filesList, mTypeface,this));
            mMessageLayout.setVisibility(View.GONE);
            mFilesList.setVisibility(View.VISIBLE);
            // The tagbar line appears only in a tag view that has files.
            if (Utility.isNotNull(TAG_TITLE))
                mTagbarLine.setVisibility(View.VISIBLE);
        } else {
            mErrorMessage.setText(R.string.files_no_records_found);
            mMessageLayout.setVisibility(View.VISIBLE);
            mTagbarLine.setVisibility(View.GONE);
            mFilesList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFileItemClick(final Files file) {
        infoSidebarValue(file);
        if(!mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.openDrawer(GravityCompat.END);
        }
    }

    private void infoSidebarValue(final Files file){
        // The preview choice goes in order: PDFs use the thumbnail or a PDF icon, files marked
        // DOWNLOAD_NOT_FOUND get a no-preview image, and any other file with an id is loaded
        // through the image cache.
        if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
            if(Utility.isNotNull(file.getThumbnail())){
                Picasso.with(this).load(file.getThumbnail()).error(R.drawable.sidebar_pdf).into(mInfoPreview);
            }else{
                Picasso.with(this).load(R.drawable.sidebar_pdf).into(mInfoPreview);
            }
        } else if (file.getAllowDownload() == Files.DOWNLOAD_NOT_FOUND) {
            Picasso.with(this).load(R.drawable.ic_no_document_preview_image).into(mInfoPreview);
        } else if (Utility.isNotNull(file.getId())) {
            ImageLoaderFiles mImageLoader = new ImageLoaderFiles(getApplicationContext());
            mImageLoader.setImageNotFound(R.drawable.ic_no_document_preview_image);
            // The preview is cached at IMG_CACHE_DIR + id + ".png", the same path
            // showSharePopupMenu and shareImage look for.
            mImageLoader.DisplayImage(file.getThumbnail(), IMG_CACHE_DIR + file.getId() + ".png", mInfoPreview);
        }

        if (Utility.isNotNull(file.getTitle())) {
            mInfoTitle.setText("" + file.getTitle());
            mFileName.setText("" + file.getTitle());
            mFileNameRow.setVisibility(View.VISIBLE);

        } else {
            // Rows with no value are hidden, and shown again for a later file that has one.
            mFileNameRow.setVisibility(View.GONE);
        }

        // The drawer is looked up by the file's own drawer id, not by the one this screen was
        // opened with.
        Drawer drawer = DB.getDrawerById(file.getDrawerId());
        if (Utility.isNotNull(drawer.getName())) {
            mDrawerName.setText(drawer.getName() + "'s Drawer");
            mDrawerNameRow.setVisibility(View.VISIBLE);
        } else {
            mDrawerNameRow.setVisibility(View.GONE);
        }

        // Rows with no value are hidden, as with the file name row above.
        String time = Utility.sqlDateToInfoTime(file.getCreatedDate());
        if (Utility.isNotNull(time)) {
            mUploadedDate.setText("" + time);
            mUploadedDateRow.setVisibility(View.VISIBLE);
        } else {
            mUploadedDateRow.setVisibility(View.GONE);
        }
        // The list is emptied first, so a file without tags does not show the previous file's
        // tags.
        if (sidebarTagsList != null) sidebarTagsList.clear();
        String tags = DB.getTagsCommaSeparated(file.getId());
        if (Utility.isNotNull(tags)) {
            mTags.setText("" + tags);
            String[] tagArray = tags.split(",");
            sidebarTagsList = new ArrayList<>(Arrays.asList(tagArray));
        }

        // Three tags become four entries with "+" last. Five tags get no "+", so the sidebar
        // offers adding only while a file has fewer than five.
        if(sidebarTagsList.size() < 5)  sidebarTagsList.add("+");
        changeString(file);

        if (Utility.isNotNull(file.getDescription())) {
            mDescription.setText("" + file.getDescription());
        } else {
            mDescription.setText(" ");
        }
        // The sidebar's listeners are replaced on each call, so they always act on the file last
        // shown.
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new EditDescription(FilesActivity.this)
                        .setFile(file)
                        .setListener(new QuavaVanInterfaces.OnFileDescriptionListener() {
                            @Override
                            public void onSuccess(Files file) {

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

        mRenameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renameFile(file.getId(), file.getTitle());
                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sidebar's delete always deletes the whole file, even in a tag view.
                fileDeleteConfirmation(file,DRAWER_EMAIL);
                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs a connection even though it reads the local cached copy.
                if (Utility.isOnline(FilesActivity.this)) {
                    showSharePopupMenu(view, file);
                } else {
                    showToast(R.string.msg_no_internet);
                }
            }
        });
    }

    /**
     * Builds the sidebar tag line from sidebarTagsList. Each entry becomes an image span over its
     * text plus a clickable span: "+" starts AddNewTag, and any other tag starts DeleteFileTag for
     * that tag.
     */
    private void changeString(final Files files) {
        if (sidebarTagsList.size() <= 0) {
            mTags.setText("");
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            for (int i = 0; i < sidebarTagsList.size(); i++) {
                // The loop index is copied into a final variable so the click handlers can capture
                // it and look up their own entry later.
                final int finalK = i;
                String item = sidebarTagsList.get(i).trim();
                if (Utility.isNotNull(item)) {
                    // "+" gets the add-tag image only while the list holds at most five entries.
                    if (item.equalsIgnoreCase("+") && sidebarTagsList.size() <= 5) {
                        View tv = Utility.createTagViewAdd(getApplicationContext());
                        BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
                        bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
                        sb.append(item).append(", ");
                        // The span covers the item and its comma but not the trailing space. For a
                        // first item "+", sb is "+, " (length 3), so the span runs from 3 - 3 = 0
                        // to 2.
                        sb.setSpan(new ImageSpan(bd), sb.length() - (item.length() + 2), sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View v) {
                                Log.e(TAG, "AL=" + sidebarTagsList.get(finalK));
                                new AddNewTag(FilesActivity.this)
                                        .setFile(files)
                                        .setListener(new QuavaVanInterfaces.OnTagCreateListener() {
                                            @Override
                                            public void onSuccess(Files file, Tags tag) {
                                                // After a tag is added, the list and the sidebar
                                                // tags are rebuilt from the database, again adding
                                                // "+" while there are fewer than five.
                                                invalidate();
                                                if (sidebarTagsList != null) sidebarTagsList.clear();
                                                String tags = DB.getTagsCommaSeparated(file.getId());
                                                mTags.setText("" + tags);
                                                String[] tagArray = tags.split(",");
                                                sidebarTagsList = new ArrayList<>(Arrays.asList(tagArray));

                                                if(sidebarTagsList.size() < 5)  sidebarTagsList.add("+");
                                                changeString(file);
                                            }

                                            @Override
                                            public void onCancel(Files file) {

                                            }

                                            @Override
                                            public void onFail(String error) {

                                            }
                                        })
                                        .execute();
                                // The sidebar closes as soon as the add task starts, before it
                                // completes.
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
                        // The same range rule applies. After "+, " an item "work" makes sb "+,
                        // work, " (length 9), and the span runs from 9 - 6 = 3 to 8, covering
                        // "work,".
                        sb.setSpan(new ImageSpan(bd), sb.length() - (item.length() + 2), sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View v) {
                                Log.e(TAG, "AL=" + sidebarTagsList.get(finalK));
                                new DeleteFileTag(FilesActivity.this)
                                        .setFile(files)
                                        .setTag(sidebarTagsList.get(finalK))
                                        .setDrawerEmail(DRAWER_EMAIL)
                                        .setListener(new QuavaVanInterfaces.OnFileTagDeleteListener() {
                                            @Override
                                            public void onSuccess(Files file, String tag) {
                                                // The removed tag is taken out by its index at build
                                                // time, then the list is reloaded and the sidebar
                                                // closed, so it is rebuilt on the next open.
                                                sidebarTagsList.remove(finalK);
                                                invalidate();
                                                if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                                                    mDrawerLayout.closeDrawer(GravityCompat.END);
                                                }
                                            }

                                            @Override
                                            public void onCancel(Files file, String tag) {

                                            }

                                            @Override
                                            public void onFail(Files file, String tag) {

                                            }
                                        })
                                        .execute();
                            }
                        }, sb.length() - (item.length() + 2), sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // The text is set on each pass with the builder so far; the last pass leaves the
                // full line.
                mTags.setText(sb);
                // LinkMovementMethod is what delivers taps on a TextView to its ClickableSpans;
                // without it the tags would not respond.
                mTags.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }


    private void showSharePopupMenu(View view, final Files file) {
        try {
            String FILE_PATH;
            // A PDF is looked for as id + ".pdf" and anything else as id + ".png" in the preview
            // cache.
            if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
                FILE_PATH = IMG_CACHE_DIR + file.getId() + ".pdf";
            } else {
                FILE_PATH = IMG_CACHE_DIR + file.getId() + ".png";
            }
            File f = new File(FILE_PATH);
            // The menu appears only if the file is already cached locally. Otherwise a toast says
            // it is not downloaded.
            if (f.exists()) {
                // The popup is anchored to the share button, above it and centred.
                PopupMenu popup = new PopupMenu(this, view, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_full_image, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        boolean mResult = false;
                        switch (menuItem.getItemId()) {
                            case R.id.menu_whatsapp:
                                shareImage(file, Utility.SHARE_MENU.WHATSAPP);
                                mResult = true;
                                break;
                            case R.id.menu_email:
                                shareImage(file, Utility.SHARE_MENU.EMAIL);
                                mResult = true;
                                break;
                            case R.id.menu_sms:
                                shareImage(file, Utility.SHARE_MENU.MESSAGE);
                                mResult = true;
                                break;
                            case R.id.menu_save_image:
                                shareImage(file, Utility.SHARE_MENU.SAVE_IMAGE);
                                mResult = true;
                                break;
                            default:
                                mResult = onMenuItemClick(menuItem);
                                break;
                        }
                        return mResult;
                    }
                });
                popup.show();
            } else {
                showToast(R.string.msg_share_file_not_downloaded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-checks the cached file, then builds the share intent for the chosen target from the local
     * file Uri and a message with the user's name.
     */
    private void shareImage(Files file, Utility.SHARE_MENU type) {
        try {
            String FILE_PATH;
            if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
                FILE_PATH = IMG_CACHE_DIR + file.getId() + ".pdf";
            } else {
                FILE_PATH = IMG_CACHE_DIR + file.getId() + ".png";
            }
            File f = new File(FILE_PATH);
            if (f.exists()) {
                // A plain file Uri is shared, with a read-permission grant flag added to each
                // intent.
                Uri uri = Uri.fromFile(f);
                String message = "Hi, " + mLogin.getUserName() + " has shared an important document with you on QuavaVan.";

                switch (type) {
                    case WHATSAPP:
                        analyticsEventHit("Share", "WhatsApp");
                        try {
                            // The fixed package is checked first. If it is missing, the user gets
                            // a toast instead of an empty chooser.
                            if (Utility.isInstalled(this, "com.whatsapp")) {
                                Intent shrIntWhatsapp = new Intent(Intent.ACTION_SEND);
                                shrIntWhatsapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shrIntWhatsapp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shrIntWhatsapp.setPackage("com.whatsapp");
                                shrIntWhatsapp.setType("image/*");
                                shrIntWhatsapp.putExtra(Intent.EXTRA_STREAM, uri);
                                shrIntWhatsapp.putExtra(Intent.EXTRA_TEXT, message);
                                startActivity(Intent.createChooser(shrIntWhatsapp, "Share Document With"));
                            } else {
                                showToast(R.string.msg_app_not_install);
                            }
                        } catch (Exception e) {
                            showToast(R.string.msg_sms_app_not_found);
                        }
                        break;
                    case EMAIL:
                        analyticsEventHit("Share", "Email");
                        try {
                            Intent shrIntEmail = new Intent(android.content.Intent.ACTION_SEND);
                            shrIntEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shrIntEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shrIntEmail.setType("image/*");
                            Uri data = Uri.parse("mailto:");
                            // The mailto selector limits the chooser to apps that handle email,
                            // while the main SEND intent still carries the attached stream.
                            shrIntEmail.setSelector(new Intent(Intent.ACTION_SENDTO, data));
                            shrIntEmail.putExtra(Intent.EXTRA_STREAM, uri);
                            shrIntEmail.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(Intent.createChooser(shrIntEmail, "Share Document With"));
                        } catch (Exception e) {
                            showToast(R.string.msg_configure_email);
                        }
                        break;
                    case MESSAGE:
                        analyticsEventHit("Share", "SMS/MMS");
                        try {

                            Intent shrIntSMS = new Intent(Intent.ACTION_SEND);
                            shrIntSMS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shrIntSMS.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            String smsStr = "com.android.mms";
                            shrIntSMS.setPackage(smsStr);
                            // The messaging app is named by an explicit package and class. If it
                            // is missing, the exception gives a toast.
                            shrIntSMS.setClassName(smsStr, "com.android.mms.ui.ComposeMessageActivity");
                            shrIntSMS.setType("image/*");
                            shrIntSMS.putExtra("sms_body", message);
                            shrIntSMS.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(shrIntSMS, "Share Document With"));
                        } catch (Exception e) {
                            showToast(R.string.msg_sms_app_not_found);
                        }
                        break;
                    case SAVE_IMAGE:
                        analyticsEventHit("Share", "Save to Gallery");
                        try {
                            File galleryDir = new File(Environment.getExternalStorageDirectory() + File.separator + FilesUtils.IMAGE_PICTURES_DIR);
                            // The destination is the file's title plus ".png" inside the pictures
                            // folder on external storage.
                            String GALLERY_DIR = galleryDir + File.separator + file.getTitle() + ".png";

                            File saveGallery = new File(GALLERY_DIR);
                            // Both paths are made canonical and compared, so a title that leaves
                            // the folder is refused. A title such as "../x" resolves outside
                            // galleryDir and goes to the error toast.
                            if (!saveGallery.getCanonicalPath().startsWith(galleryDir.getCanonicalPath() + File.separator)) {
                                throw new IOException("Invalid file name");
                            }
                            FilesUtils.copyDirectory(f, saveGallery);
                            if (saveGallery.exists()) {
                                showToast(R.string.msg_save_image_success);
                                // After a successful copy the gallery is told about the new file
                                // so it shows up there.
                                FilesUtils.refreshGallery(this, saveGallery);
                            }
                        } catch (Exception e) {
                            showToast(R.string.msg_save_image_error);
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


    private void analyticsEventHit(String hitAction, String hitLabel) {
        // Every event uses this screen's name as its category, with the caller's action and label.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.activity_files))
                .setAction(hitAction)
                .setLabel(hitLabel)
                .build());
    }

    @Override
    protected void onStart() {
        // LockScreenService is started on every start of this activity.
        startService(new Intent(this, LockScreenService.class));
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Any analytics hits still queued locally are sent before the activity goes away.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
        stopRepeatingTask();
        super.onDestroy();
        try {
            // The service stop is wrapped so a failure here is only logged after the superclass
            // has already run.
            stopService(new Intent(this, LockScreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
