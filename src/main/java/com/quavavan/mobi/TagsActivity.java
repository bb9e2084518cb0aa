/*
 * Shows the tags of one drawer inside a cabinet, loaded from the local database, and lets the user
 * open, rename, delete or create tags and add photos to the drawer. The cabinet and drawer
 * identifiers arrive as intent extras in onCreate and are forwarded unchanged to every activity
 * launched from here. invalidate() rebuilds the list from the database on each resume and after
 * any tag or upload change succeeds. Photos come from the camera (request 5) or gallery (request
 * 6), are checked for size in onActivityResult, and go to UploadActivity (request 9). New tags are
 * posted to the server by the createNewTag task and stored locally before the list is reloaded.
 */
package com.quavavan.mobi;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavan.mobi.adapter.TagsAdapter;
import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.service.LockScreenService;
import com.quavavan.mobi.task.DeleteTags;
import com.quavavan.mobi.task.RenameTags;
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
import java.util.List;

import org.json.JSONObject;

public class TagsActivity extends BaseActivity {

    /**
     * Log tag used by every Log.e call in this activity.
     */
    private static final String TAG = "TagsActivity";
    /**
     * Copied from intent extras in onCreate, except DRAWER_EMAIL, which is read from the drawer's
     * database record; all are forwarded to other activities and tag tasks.
     */
    private String CABINET_ID, CABINET_TITLE, DRAWER_ID, DRAWER_NAME, DRAWER_EMAIL;
    private LoginQuavaVan mLogin;
    private EditText mSearchEdit;
    private TextView mErrorMessage;
    private RelativeLayout mMessageLayout;
    private Typeface mTypeface;
    private ListView mTagsList;

    private Tracker mTracker;
    /**
     * Context menu item ids; onContextItemSelected switches on these to choose open, rename or
     * delete.
     */
    private final int MENU_TAG_OPEN = 112,
            MENU_TAG_RENAME = 113,
            MENU_TAG_DELETE = 114;

    /**
     * Replaced wholesale by invalidate(); list and context-menu positions index into it directly,
     * so it must match the adapter's current data.
     */
    private List<String> tagsList = new ArrayList<>();
    private DatabaseHelper DB;
    /**
     * Static so the capture path set in pickFromCamera is still readable when onActivityResult
     * runs, even if this activity instance was recreated while the camera was open, as long as the
     * process lives.
     */
    private static String imageCacheDir, imageCacheFile;
    /**
     * Written by getDropBoxIMGSize and read right after in onActivityResult; they hold the most
     * recently measured image's size.
     */
    private int imageHeight = 0, imageWidth = 0;
    private LinearLayout mFooterDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);

        // Database and login helpers must exist before the drawer lookup below and before
        // invalidate() runs in onResume.
        DB = new DatabaseHelper(this);
        mLogin = new LoginQuavaVan(this);

        mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        // Extras may be absent, leaving these null; forwarding code prefixes "" so a missing value
        // travels as the text "null".
        CABINET_ID = getIntent().getStringExtra("cabinetId");
        CABINET_TITLE = getIntent().getStringExtra("cabinetTitle");

        DRAWER_ID = getIntent().getStringExtra("drawerId");
        DRAWER_NAME = getIntent().getStringExtra("drawerName");

        // Google Tracker
        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        // Reports one screen view each time the activity is created.
        mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_tags));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        if (getSupportActionBar() != null) {

            // Shows the custom title view plus the up arrow, which onOptionsItemSelected routes to
            // onBackPressed.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

            mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
            mTitle.setText(getTitle());
            mTitle.setTypeface(mTypeface);

            // A non-empty cabinet title replaces the activity title set just above.
            if (Utility.isNotNull(CABINET_TITLE)) {
                mTitle.setText(CABINET_TITLE);
            }

            // Toolbar add button and the bottom camera button both open the same camera/gallery
            // chooser.
            final ImageView toolbarNewFiles = (ImageView) toolbar.findViewById(R.id.toolbar_add_file);

            toolbarNewFiles.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNewFile();
                }
            });
        }

        ImageView btnAddCamera = (ImageView) findViewById(R.id.btnAddCamera);
        btnAddCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewFile();
            }
        });

        // The drawer record supplies the photo and the email used later by tag create and delete
        // requests.
        Drawer drawer = DB.getDrawerById(DRAWER_ID);

        TextView tag_drawer_item_title = (TextView) findViewById(R.id.tag_drawer_item_title);
        tag_drawer_item_title.setText(DRAWER_NAME);

        mFooterDrawer = (LinearLayout) findViewById(R.id.tag_footer_drawer);

        ImageView tag_drawer_item_pic = (ImageView) findViewById(R.id.tag_drawer_item_pic);

        // Picasso shows the default picture while loading and if the photo URL fails; with no
        // photo URL it loads the default directly.
        if (Utility.isNotNull(drawer.getPhoto())) {
            Picasso.with(this)
                    .load(drawer.getPhoto())
                    .error(R.drawable.ic_no_profile_picture)
                    .placeholder(R.drawable.ic_no_profile_picture).into(tag_drawer_item_pic);
        } else {
            Picasso.with(this)
                    .load(R.drawable.ic_no_profile_picture)
                    .into(tag_drawer_item_pic);
        }

        DRAWER_EMAIL = drawer.getEmail();

        mSearchEdit = (EditText) findViewById(R.id.drawerSearchEdit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a search; returning false leaves the
                // event unconsumed so the keyboard keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFiles(mSearchEdit.getText().toString().trim());
                }
                return false;
            }
        });
        ImageView mSearchButton = (ImageView) findViewById(R.id.drawerSearchButton);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFiles(mSearchEdit.getText().toString().trim());
            }
        });

        mErrorMessage = (TextView) findViewById(R.id.errorMessage);
        mMessageLayout = (RelativeLayout) findViewById(R.id.messageLayout);

        mTagsList = (ListView) findViewById(R.id.tagsList);
        mTagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into tagsList because the list has no header views.
                openTags(tagsList.get(position));
            }
        });

        // The "add new tag" row is a footer, so it sits at position tagsList.size(), after every
        // tag.
        mTagsList.addFooterView(setTagFooterView(), null, true);

        // The context menu is registered only if online when the activity is created; its state is
        // not rechecked later.
        if (Utility.isOnline(this)) {
            registerForContextMenu(mTagsList);
        } else {
            unregisterForContextMenu(mTagsList);
        }

        TextView mFooterTag = (TextView) findViewById(R.id.footer_tab_tag);
        // Tag tab does nothing because this screen already shows tags.
        mFooterTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Drawer tab reuses the back behaviour, which reopens DrawerActivity for the same cabinet
        // and drawer.
        TextView mFooterDrawer = (TextView) findViewById(R.id.footer_tab_drawer);
        mFooterDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView mFooterFiles = (TextView) findViewById(R.id.footer_tab_file);
        // Files tab opens FilesActivity with no "tags" extra and closes this activity, so files
        // appear without a tag filter.
        mFooterFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intFiles = new Intent(getApplicationContext(), FilesActivity.class);
                intFiles.putExtra("cabinetId", "" + CABINET_ID);
                intFiles.putExtra("cabinetTitle", "" + CABINET_TITLE);
                intFiles.putExtra("drawerId", "" + DRAWER_ID);
                intFiles.putExtra("drawerName", "" + DRAWER_NAME);
                startActivity(intFiles);
                finish();
            }
        });

        // Hidden folder (leading dot) under the app's storage path where camera captures and
        // gallery copies are written.
        imageCacheDir = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;

        File folder = new File(imageCacheDir);

        boolean success;
        // mkdir creates only the last folder level, so the storage path returned above must
        // already exist.
        if (!folder.exists()) {
            success = folder.mkdir();

            if (success) {
                Log.e(TAG, "");
            }
        }
    }

    @Override
    protected void onResume() {
        // Reloading here means tag changes made in other screens show up whenever this activity
        // returns to the foreground.
        invalidate();
        super.onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Intent intAddFile;
        Bitmap bitmap = null;
        // Camera result: the photo was written to imageCacheFile through EXTRA_OUTPUT, so the
        // returned intent is not used.
        if (requestCode == 5 && resultCode == RESULT_OK) {

            String picturePath = "" + imageCacheFile;

            // Measures the capture before it is downscaled, so the 200-pixel check below applies
            // to the original size.
            getDropBoxIMGSize(new File(picturePath));

            try {
                System.gc();
                BitmapFactory.Options options = new BitmapFactory.Options();
                System.gc();
                // A sample size of 2 halves each side; a 4000x3000 capture decodes to 2000x1500, a
                // quarter of the pixels, and RGB_565 uses 2 bytes per pixel.
                options.inSampleSize = 2;
                System.gc();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                System.gc();
                options.inJustDecodeBounds = false;
                System.gc();
                FileInputStream is;
                try {
                    System.gc();
                    is = new FileInputStream(new File(picturePath));
                    System.gc();
                    try {
                        bitmap = BitmapFactory.decodeStream(is, null, options);
                    } finally {
                        is.close();
                    }
                    System.gc();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {

                // Overwrites the captured file in place with the downscaled image. If decoding
                // failed, bitmap is null and the original file stays as it was.
                if (bitmap != null) {
                    FileOutputStream out = new FileOutputStream(new File(picturePath));
                    try {
                        // PNG is lossless, so the quality value of 90 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    } finally {
                        out.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            File checkfile = new File(picturePath);
            // Integer division happens before the float conversion: 2047 bytes gives 1 and is
            // refused, 2048 bytes gives 2 and passes.
            float fileSize = checkfile.length() / 1024;

            // Both sides must be at least 200 pixels; a 199x400 image is refused even though its
            // other side is large.
            if (imageWidth >= 200 && imageHeight >= 200) {

                if (fileSize >= 2.00) {
                    intAddFile = new Intent(getApplicationContext(), UploadActivity.class);
                    intAddFile.putExtra("uri", "" + picturePath);
                    intAddFile.putExtra("cabinetId", "" + CABINET_ID);
                    intAddFile.putExtra("cabinetTitle", "" + CABINET_TITLE);
                    intAddFile.putExtra("drawerId", "" + DRAWER_ID);
                    intAddFile.putExtra("drawerName", "" + DRAWER_NAME);
                    // Request code 9 makes a successful upload reload the tag list below.
                    startActivityForResult(intAddFile, 9);
                } else {
                    showToast("Please select another picture 1");
                }

            } else {
                showToast("Please select another picture 2");
            }

        } else if (requestCode == 6 && resultCode == RESULT_OK) {

            Uri uri = data.getData();
            String picturePath = FilesUtils.getRealPathFromURI(TagsActivity.this, uri);
            getDropBoxIMGSize(new File(picturePath));

            // A timestamped copy in the cache folder is made, but the upload intent below carries
            // the gallery's own path.
            File mediaFile = new File(imageCacheDir, "Camera" + Utility.getCurrentDateTimeMix() + ".png");
            imageCacheFile = "" + mediaFile;
            System.gc();

            // Same size rules as the camera branch, measured on the gallery file without any
            // downscaling.
            File checkfile = new File(picturePath);
            float fileSize = checkfile.length() / 1024;

            if (imageWidth >= 200 && imageHeight >= 200) {

                if (fileSize >= 2.00) {

                    try {
                        // A failed copy is only printed; the upload still starts with the gallery
                        // path.
                        FilesUtils.copyDirectory(new File(picturePath), mediaFile);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    intAddFile = new Intent(getApplicationContext(), UploadActivity.class);
                    intAddFile.putExtra("uri", "" + picturePath);
                    intAddFile.putExtra("cabinetId", "" + CABINET_ID);
                    intAddFile.putExtra("cabinetTitle", "" + CABINET_TITLE);
                    intAddFile.putExtra("drawerId", "" + DRAWER_ID);
                    intAddFile.putExtra("drawerName", "" + DRAWER_NAME);
                    startActivityForResult(intAddFile, 9);
                } else {
                    showToast("Image size is large,please select another small size picture");
                }


            } else {
                showToast("Image size is small,please select another large size picture");
            }

        } else if (requestCode == 9 && resultCode == RESULT_OK) {
            invalidate();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the footer row that switches between an "add new" label and an inline text field for
     * creating a tag.
     */
    private View setTagFooterView() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.custom_tag_item_add, mTagsList, false);

        TextView mTitleView = (TextView) v.findViewById(android.R.id.title);
        mTitleView.setText(R.string.tags_add_new);
        mTitleView.setTypeface(mTypeface);
        mTitleView.setVisibility(View.VISIBLE);


        final RelativeLayout mViewLayout = (RelativeLayout) v.findViewById(R.id.tag_view_layout);
        final RelativeLayout mEditLayout = (RelativeLayout) v.findViewById(R.id.tag_edit_layout);
        // Starts in view mode; the add-new row switches to edit mode, and add or cancel switch
        // back.
        mEditLayout.setVisibility(View.GONE);

        final EditText titleEdit = (EditText) v.findViewById(R.id.titleEdit);
        titleEdit.setTypeface(mTypeface);

        ImageView btnAdd = (ImageView) v.findViewById(R.id.btnAdd);

        // Hides the bottom tab bar while the tag field has focus, so it does not crowd the
        // keyboard, and shows it again afterwards.
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    mFooterDrawer.setVisibility(View.GONE);
                } else {
                    mFooterDrawer.setVisibility(View.VISIBLE);
                }
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any earlier error so only the current check's message is shown.
                titleEdit.setError(null);

                // Empty text gets one message and 1 or 2 characters another; "ab" is refused and
                // "abc" is sent. Length counts the untrimmed text.
                if (titleEdit.getText().toString().length() <= 0) {
                    titleEdit.setError(getString(R.string.tags_new_enter_tag));
                } else if (titleEdit.getText().toString().length() < 3) {
                    titleEdit.setError(getString(R.string.tags_new_valid_value));
                } else {
                    mEditLayout.setVisibility(View.GONE);
                    mViewLayout.setVisibility(View.VISIBLE);
                    // The task posts the tag to the server and reloads the list when the server
                    // reports status 1.
                    new createNewTag(titleEdit.getText().toString()).execute();
                }

                // The keyboard is hidden after every press, whether or not the text passed.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageView btnCancel = (ImageView) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditLayout.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);

                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        RelativeLayout mAddNew = (RelativeLayout) v.findViewById(R.id.tags_item_add_new);
        mAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing starts only when online, because creating a tag needs the server; the
                // field is cleared of old text and errors.
                if (Utility.isOnline(TagsActivity.this)) {
                    mEditLayout.setVisibility(View.VISIBLE);
                    mViewLayout.setVisibility(View.INVISIBLE);
                    titleEdit.setText("");
                    titleEdit.setError(null);
                } else {
                    showToast(R.string.tags_no_internet);
                }
            }
        });
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            // The up arrow follows the same path as the back button instead of the default parent
            // navigation.
            case android.R.id.home:
                onBackPressed();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Positions equal to tagsList.size() or above are the footer row, so long-pressing it
        // builds no menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position;
        if (index < tagsList.size()) {
            menu.setHeaderTitle(R.string.action_tags_action);
            menu.add(SubMenu.NONE, MENU_TAG_OPEN, SubMenu.NONE, R.string.action_open);
            try {
                info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                index = info.position;
                Log.e(TAG, "MenuInfo   Position==" + index);
                Log.e(TAG, "MenuInfo   Tag==" + tagsList.get(index));
                // Rename and delete are offered only for a non-null tag that is not "UNTAG" (any
                // letter case); open is always offered.
                if (Utility.isNotNull(tagsList.get(index)) && !tagsList.get(index).equalsIgnoreCase("UNTAG")) {
                    menu.add(SubMenu.NONE, MENU_TAG_RENAME, SubMenu.NONE, R.string.action_rename);
                    menu.add(SubMenu.NONE, MENU_TAG_DELETE, SubMenu.NONE, R.string.action_delete);
                }
            } catch (Exception e) {
                e.printStackTrace();
                menu.add(SubMenu.NONE, MENU_TAG_RENAME, SubMenu.NONE, R.string.action_rename);
                menu.add(SubMenu.NONE, MENU_TAG_DELETE, SubMenu.NONE, R.string.action_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info;
        boolean result = true;
        int index;
        switch (item.getItemId()) {           //switch case for open or rename or delete
            case MENU_TAG_OPEN:
                analyticsEventHit("Menu", "Open");
                if (Utility.isOnline(this)) {
                    // The menu info carries the list position of the row that was long-pressed.
                    info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    index = info.position;
                    openTags(tagsList.get(index));
                } else {
                    showToast(R.string.msg_no_internet);
                }

                break;
            case MENU_TAG_RENAME:
                analyticsEventHit("Menu", "Rename");

                // When offline the rename case shows nothing and leaves the menu.
                if (Utility.isOnline(this)) {
                    info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    index = info.position;

                    if (tagsList.size() > 0) {
                        // RenameTags gets the current tag text and drawer id; only success reloads
                        // the list, while cancel and failure leave it unchanged.
                        new RenameTags(this).setOldTagValue(tagsList.get(index)).setDrawerId(DRAWER_ID)
                                .setListener(new QuavaVanInterfaces.OnTagRenameListener() {
                                    @Override
                                    public void onSuccess(String message) {
                                        invalidate();
                                    }

                                    @Override
                                    public void onCancel(String message) {

                                    }

                                    @Override
                                    public void onFail(String errorMessage, String message) {

                                    }
                                }).execute();
                    } else {
                        showToast(R.string.msg_no_internet);
                    }
                }
                break;
            case MENU_TAG_DELETE:
                analyticsEventHit("Menu", "Delete");
                if (Utility.isOnline(this)) {

                    info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    index = info.position;
                    if (tagsList.size() > 0) {

                        Log.e(TAG, "tag key=" + tagsList.get(index));

                        // DeleteTags needs the tag plus the cabinet and drawer identity, including
                        // the email read from the database in onCreate; success reloads the list.
                        new DeleteTags(this).setTag(tagsList.get(index)).setCabinetId(CABINET_ID).setDrawerId(DRAWER_ID).setDrawerName(DRAWER_NAME)
                                .setDrawerEmail(DRAWER_EMAIL).setListener(new QuavaVanInterfaces.OnTagDeleteListener() {
                            @Override
                            public void onSuccess(String message) {
                                invalidate();
                            }

                            @Override
                            public void onCancel(String message) {

                            }

                            @Override
                            public void onFail(String message) {

                            }
                        }).execute();
                    }
                } else {
                    showToast(R.string.msg_no_internet);
                }
                break;
            default:
                // Unknown items return false so other handlers may process them.
                result = false;
        }
        return result;
    }

    private void addNewFile() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.new_file_dialog_title);

        dialog.setItems(R.array.new_file_dialog_selection, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 of the dialog array starts the camera, item 1 the gallery; any other
                // index only dismisses.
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

    @RequiresPermission(Manifest.permission.CAMERA)
    private void pickFromCamera() {

        // A new timestamped file name is chosen for every capture; storing it in imageCacheFile
        // lets onActivityResult find the file.
        File mediaFile = new File(imageCacheDir, "Camera" + Utility.getCurrentDateTimeMix() + ".png");
        imageCacheFile = "" + mediaFile;
        // A file URI is passed as EXTRA_OUTPUT so the camera app writes the full image there.
        Uri mImageCaptureUri = Uri.fromFile(mediaFile);
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("cabinetId", "" + CABINET_ID);
        intent.putExtra("cabinetTitle", "" + CABINET_TITLE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(intent, 5);

    }

    private void pickFromGallery() {

        // Pick from the shared image store; the result returns under request code 6.
        Intent intImage = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intImage.putExtra("cabinetId", "" + CABINET_ID);
        intImage.putExtra("cabinetTitle", "" + CABINET_TITLE);
        startActivityForResult(intImage, 6);

    }

    /**
     * Reads only the image header, so no pixels are loaded; if the file cannot be decoded, both
     * sizes are -1 and fail the 200-pixel check.
     */
    private void getDropBoxIMGSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;
    }

    /**
     * Opens FilesActivity filtered by the given tag and closes this activity, so back from there
     * does not return here.
     */
    private void openTags(String tag) {
        Intent intFiles = new Intent(getApplicationContext(), FilesActivity.class);
        intFiles.putExtra("cabinetId", "" + CABINET_ID);
        intFiles.putExtra("cabinetTitle", "" + CABINET_TITLE);
        intFiles.putExtra("drawerId", "" + DRAWER_ID);
        intFiles.putExtra("drawerName", "" + DRAWER_NAME);
        intFiles.putExtra("tags", "" + tag);
        startActivity(intFiles);
        finish();
    }

    private void searchFiles(String searchQuery) {
        // Blank queries show a prompt instead of starting a search; only the query text is
        // forwarded, not the cabinet or drawer.
        if (Utility.isNotNull(searchQuery)) {
            Intent intSearch = new Intent(getApplicationContext(), SearchActivity.class);
            intSearch.putExtra("searchString", searchQuery);
            startActivity(intSearch);
        } else {
            showToast(R.string.search_enter_keyword);
        }
    }

    /**
     * Rebuilds the adapter from the database; any exception is printed and the previous list and
     * message stay on screen.
     */
    private void invalidate() {

        try {

            // With no files in the drawer the empty message is shown even if tags exist; both
            // counts come from the same cabinet and drawer.
            int fileCount = DB.getFilesCount(CABINET_ID, DRAWER_ID);
            tagsList = DB.getTagList(CABINET_ID, DRAWER_ID);
            if (tagsList != null && fileCount > 0) {

                // A new adapter is made on every reload instead of updating the old one.
                TagsAdapter adapter = new TagsAdapter(this, tagsList, mTypeface, DB, CABINET_ID, DRAWER_ID, DRAWER_NAME);
                mTagsList.setAdapter(adapter);

                mMessageLayout.setVisibility(View.GONE);
                mTagsList.setVisibility(View.VISIBLE);

            } else {

                mErrorMessage.setText(R.string.tags_no_records_found);

                mMessageLayout.setVisibility(View.VISIBLE);
                mTagsList.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a Google Analytics event under this screen's name as category, with the given action
     * and label.
     */
    private void analyticsEventHit(String hitAction, String hitLabel) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.activity_tags))
                .setAction(hitAction)
                .setLabel(hitLabel).build());
    }

    /**
     * Creates a tag on the server, and on success stores it locally with a "tmp" key so the list
     * shows it before a full sync.
     */
    private class createNewTag extends AsyncTask<Void, Void, Void> {

        private ProgressDialog mLoader;
        /**
         * Written on the worker thread and read in onPostExecute; errorCode stays 0 when the
         * server returns no body.
         */
        private String result = "", errorMessage;
        private int errorCode = 0;
        private String TAG_VALUE;

        createNewTag(String tag_value) {
            this.TAG_VALUE = tag_value;
        }

        protected void onPreExecute() {

            mLoader = new ProgressDialog(TagsActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);

            // The dialog is not shown if the activity is already closing, which avoids attaching a
            // window to a finishing activity.
            if (!TagsActivity.this.isFinishing()) {
                mLoader.show();
            }

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The loader is dismissed before any result handling, whether the call succeeded or
            // failed.
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }

            // Status 1 reloads the list to show the stored tag; otherwise a dialog appears only if
            // a message was set, so an empty response ends silently.
            if (errorCode == 1) {
                invalidate();
            } else {
                if (Utility.isNotNull(errorMessage)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TagsActivity.this);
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
            }

            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The request runs on an extra thread that this background thread waits on; join
                // makes the fields written there visible to onPostExecute.
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();

                            String uri = RestApi.createURI(RestApi.METHODS.TMP_TAGS_CREATE);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.VALUE, TAG_VALUE));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, CABINET_ID));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, DRAWER_EMAIL));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, DRAWER_ID));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            if (Utility.isNotNull(result)) {
                                final JSONObject resultObject = new JSONObject(result);
                                // A missing "status" becomes 901, which is treated as a failure
                                // and reports the server's "message" field.
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode == 1) {
                                    String tmpTagKey = resultObject.optString("temp_tag_id");

                                    Tags tag = new Tags();
                                    // The server's temporary id is stored with a "tmp" prefix and
                                    // an empty file id, linking it to this cabinet, drawer and
                                    // user.
                                    tag.setKey("tmp" + tmpTagKey);
                                    tag.setValue(TAG_VALUE);
                                    tag.setFileId("");
                                    tag.setCabinetId(CABINET_ID);
                                    tag.setDrawerId(DRAWER_ID);
                                    tag.setUserId(mLogin.getUserId());

                                    DB.addTags(tag);

                                } else {
                                    errorMessage = resultObject.optString("message");
                                }
                            }
                        } catch (ConnectException e) {
                            // Connection failures become code 902 with the timeout text; other
                            // errors, including bad JSON, become 903 with a retry message.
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
                // An interrupted join is printed, and onPostExecute then reads whatever the fields
                // hold at that moment.
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground; starting an already running service only
        // delivers another start request to it.
        startService(new Intent(this, LockScreenService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stopping is wrapped so a failure while the activity is being destroyed is printed
            // instead of thrown.
            stopService(new Intent(this, LockScreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reopens DrawerActivity for the same cabinet and drawer and closes this
        // activity, instead of returning to whatever screen came before.
        Intent intDrawer = new Intent(getApplicationContext(), DrawerActivity.class);
        intDrawer.putExtra("cabinetId", "" + CABINET_ID);
        intDrawer.putExtra("cabinetTitle", "" + CABINET_TITLE);
        intDrawer.putExtra("drawerId", "" + DRAWER_ID);
        intDrawer.putExtra("drawerName", "" + DRAWER_NAME);
        startActivity(intDrawer);
        finish();
    }
}
