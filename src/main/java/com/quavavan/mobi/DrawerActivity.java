/*
 * Lists the drawers of one cabinet, chosen by the cabinetId and cabinetTitle intent extras, and
 * hosts the side menu, image capture for new files, and three server tasks. onCreate builds the
 * views and calls invalidate(), which reloads drawerList from DB and swaps in a new adapter.
 * refreshCabinet, createNewDrawer and deleteDrawer each post to a RestApi endpoint, write the
 * outcome through DB, and call invalidate() again on success. A new file comes from the camera
 * (request 5) or the gallery (request 6), is size-checked in onActivityResult and handed to
 * UploadActivity. setAlarm starts pending upload and download services and schedules a repeating
 * broadcast to SyncReceiver.
 */
package com.quavavan.mobi;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quavavan.mobi.adapter.DrawerAdapter;
import com.quavavan.mobi.common.CircleTransform;
import com.quavavan.mobi.common.CommonClass;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Cabinet;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.service.DownloadService;
import com.quavavan.mobi.service.LockScreenService;
import com.quavavan.mobi.service.SyncReceiver;
import com.quavavan.mobi.service.UploadService;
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
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawerActivity extends BaseActivity {

    private static final String TAG = "DrawerActivity";

    private CommonClass CC;

    private LoginQuavaVan mLogin;

    private DatabaseHelper DB;

    private Typeface mTypeface;

    /**
     * Read from the intent in onCreate and passed on as extras to every screen started from here.
     * They are prefixed with "" when passed, so a missing value travels as the text "null" rather
     * than as a null extra.
     */
    private String CABINET_ID, CABINET_TITLE;

    /**
     * Full-screen coach-mark overlay. While it is visible, list taps are ignored. Touching it
     * hides it and stores false through Preferences.setCoachMarks2, so it is not shown on later
     * launches.
     */
    private ImageView CoachMarks2;

    private Preferences mPreferences;

    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;

    private TextView mErrorMessage;

    private EditText mSearchEdit;

    private ToggleButton mSidebarPinLock;

    private ListView mDrawerList;

    private SwipeRefreshLayout mDrawerSwipeLayout;

    /**
     * Rows of the list in adapter order. Positions from item clicks and context menus index
     * straight into it, so it must be replaced together with the adapter, as invalidate() does.
     */
    private List<Drawer> drawerList = new ArrayList<>();

    private Tracker mTracker;

    /**
     * Pixel size of the last image measured by getDropBoxIMGSize. onActivityResult reads these
     * right after that call to reject images narrower or shorter than 200 pixels.
     */
    private int imageHeight = 0, imageWidth = 0;

    /**
     * Static, so the path chosen before the camera is launched is still readable in
     * onActivityResult if this activity instance is recreated while the process lives.
     * imageCacheDir is set in onCreate and must be set before pickFromCamera or the gallery branch
     * build file names from it.
     */
    private static String imageCacheFile = null, imageCacheDir = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        // One screen-view hit is sent each time the activity is created, not on each resume.
        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_drawer));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // The title is a custom TextView inside the toolbar. The toolbar's add-file icon opens the
        // camera/gallery chooser in addNewFile().
        if (getSupportActionBar() != null) {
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

        // These helpers must exist before invalidate(), navigationDrawerMenu() and setAlarm() run
        // further down, since all three read mLogin, mPreferences or DB.
        DB = new DatabaseHelper(this);
        CC = new CommonClass(this);
        mLogin = new LoginQuavaVan(this);
        mPreferences = new Preferences(this);

        // Must be created before the footer view and the list adapter below, which both apply this
        // typeface.
        mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        // The toolbar title defaults to the activity title and is replaced only when the
        // cabinetTitle extra passes Utility.isNotNull.
        CABINET_TITLE = getIntent().getStringExtra("cabinetTitle");
        if (Utility.isNotNull(CABINET_TITLE)) {
            if (mTitle != null) {
                mTitle.setText(CABINET_TITLE);
            }
        }

        // Stored as the last cabinet only when the extra is present, so a launch without it leaves
        // the saved value untouched.
        CABINET_ID = getIntent().getStringExtra("cabinetId");
        if (Utility.isNotNull(CABINET_ID)) {
            Preferences.setLastCabinet(this, CABINET_ID, CABINET_TITLE);
        }

        CoachMarks2 = (ImageView) findViewById(R.id.coach_marks_2);
        // Returning true consumes the touch, so the first touch anywhere on the overlay only
        // dismisses it and does not reach the list underneath.
        CoachMarks2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                CoachMarks2.setVisibility(View.GONE);
                Preferences.setCoachMarks2(getApplicationContext(), false);

                if (Preferences.isDisplayNewFeature(getApplicationContext()))
                    CC.displayNewFeature();


                return true;
            }
        });

        // Either path ends by showing the new-feature notice when Preferences.isDisplayNewFeature
        // says so: now if the overlay is already dismissed, or later when it is touched away.
        if (Preferences.getCoachMarks2(getApplicationContext())) {
            CoachMarks2.setVisibility(View.VISIBLE);
        } else {
            CoachMarks2.setVisibility(View.GONE);
            if (Preferences.isDisplayNewFeature(getApplicationContext()))
                CC.displayNewFeature();

        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Passed the toolbar so its navigation icon becomes the drawer toggle. Registering it as
        // the drawer listener keeps the icon in step as the drawer slides.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.srl_drawerList);
        mDrawerSwipeLayout.setColorSchemeResources(R.color.swipe0, R.color.swipe1, R.color.swipe2, R.color.swipe3,
                R.color.swipe4, R.color.swipe5, R.color.swipe6, R.color.swipe7, R.color.swipe8, R.color.swipe9);
        // A pull-to-refresh fetches the cabinet's drawers from the server. The spinner is stopped
        // in refreshCabinet.onPostExecute, and again by invalidate() on success.
        mDrawerSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new refreshCabinet(CABINET_ID).execute();
            }
        });

        mErrorMessage = (TextView) findViewById(R.id.errorMessage);

        mDrawerList = (ListView) findViewById(R.id.drawerList);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the coach-mark overlay is showing. Otherwise the tapped
                // row opens TagsActivity and this activity stays on the back stack, unlike the
                // context-menu Open, which finishes it.
                if (CoachMarks2.getVisibility() != View.VISIBLE) {
                    Intent intDrawer = new Intent(getApplicationContext(), TagsActivity.class);
                    intDrawer.putExtra("cabinetId", "" + CABINET_ID);
                    intDrawer.putExtra("cabinetTitle", "" + CABINET_TITLE);
                    intDrawer.putExtra("drawerId", "" + drawerList.get(position).getId());
                    intDrawer.putExtra("drawerName", "" + drawerList.get(position).getName());
                    startActivity(intDrawer);
                }
            }
        });
        // The add-new footer is added before invalidate() sets the adapter. On older platform
        // releases a footer cannot be added after an adapter is set. Passing false makes the
        // footer row itself not selectable.
        mDrawerList.addFooterView(setDrawerFooterView(), null, false);

        // First load comes only from local records. The server is contacted only on a
        // pull-to-refresh.
        invalidate();

        mSearchEdit = (EditText) findViewById(R.id.drawerSearchEdit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a search. Returning false leaves the
                // editor's default action handling in place.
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

        // Fills the side menu. It also assigns mSidebarPinLock, which onActivityResult uses for
        // request 7.
        navigationDrawerMenu();

        // Image cache folder under FilesUtils.getMemoryPath with a leading dot in its name. mkdir
        // creates only this last level, so the parent path must already exist.
        imageCacheDir = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;

        File folder = new File(imageCacheDir);
        if (!folder.exists())
            folder.mkdir();

        // Runs on each creation. Re-scheduling with the same PendingIntent replaces the earlier
        // alarm rather than adding a second one.
        setAlarm();
        // The Open/Remove context menu is offered only if the device is online when the activity
        // is created. Connectivity changes afterwards do not re-register it.
        if (Utility.isOnline(DrawerActivity.this))
            registerForContextMenu(mDrawerList);
        else
            unregisterForContextMenu(mDrawerList);

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // When Play services connect while the device is offline, the list is redrawn from local
        // records. A pending re-login request signs the user out of Google.
        super.onConnected(connectionHint);

        boolean isSyncChecked = false, isSyncProcess = false;
        if (!isSyncChecked && !isSyncProcess && !Utility.isOnline(DrawerActivity.this))
            invalidate();

        if (mPreferences.isLoginAgainRequire())
            signOutFromGoogle();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionsItemSelected;
        switch (item.getItemId()) {
            // The toolbar home button acts as Back. Other items fall through to the base class.
            case android.R.id.home:
                onBackPressed();
                isOptionsItemSelected = true;
                break;
            default:
                isOptionsItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return isOptionsItemSelected;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Long-pressing the footer gives a position equal to drawerList.size(), so no items are
        // added and no menu opens for it.
        if (info.position < drawerList.size()) {
            menu.setHeaderTitle(R.string.action_drawer_action);
            // Item ids 114 and 115 are matched in onContextItemSelected.
            menu.add(Menu.NONE, 114, Menu.NONE, R.string.action_open);
            menu.add(Menu.NONE, 115, Menu.NONE, R.string.action_remove);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 114:
                analyticsEventHit("Menu", "Open");
                // Opening is allowed only while online. openDrawer also finishes this activity.
                if (Utility.isOnline(DrawerActivity.this)) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    int index = info.position;
                    openDrawer(drawerList.get(index));
                } else {
                    showToast(R.string.msg_no_internet);
                }
                return true;
            case 115:
                analyticsEventHit("Menu", "Remove");

                if (Utility.isOnline(DrawerActivity.this)) {

                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    final int index = info.position;

                    // Removal rules: only the user who owns the cabinet, meaning the cabinet's
                    // email equals the logged-in email, may remove drawers. The owner's own drawer
                    // can go only when it is the last one left, and then the whole cabinet goes
                    // with it. Example: with two drawers listed and the owner long-pressing their
                    // own row, size is 2, so the more-users toast is shown.
                    if (drawerList.size() > 0) {
                        Cabinet cabinet = DB.getCabinetById(CABINET_ID);

                        if (cabinet.getEmail().equalsIgnoreCase(mLogin.getUserEmail())) {

                            if (drawerList.get(index).getEmail().equalsIgnoreCase(mLogin.getUserEmail())) {
                                if (drawerList.size() > 1) {
                                    showToast(R.string.drawer_delete_more_user);
                                } else {
                                    // The owner's own drawer is the only drawer, so it is deleted
                                    // with goBack true. On success deleteDrawer also removes the
                                    // cabinet locally and leaves this screen.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
                                    builder.setTitle(R.string.drawer_delete_confirm_title);
                                    builder.setMessage(R.string.drawer_delete_confirm_msg);
                                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            new deleteDrawer(drawerList.get(index).getCabinetId(),
                                                    drawerList.get(index).getId(),
                                                    drawerList.get(index).getName(),
                                                    drawerList.get(index).getEmail(), true).execute();
                                        }
                                    });

                                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }
                            } else {
                                // Another user's drawer in a cabinet this user owns. goBack is
                                // false, so on success the list is just reloaded.
                                AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
                                builder.setTitle(R.string.drawer_delete_confirm_title);
                                builder.setMessage(R.string.drawer_delete_confirm_msg);
                                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new deleteDrawer(drawerList.get(index).getCabinetId(),
                                                drawerList.get(index).getId(),
                                                drawerList.get(index).getName(),
                                                drawerList.get(index).getEmail(), false).execute();
                                    }
                                });

                                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        } else {
                            // Not the cabinet owner: the toast differs only by whether the
                            // long-pressed drawer's role is "Owner".
                            if (drawerList.get(index).getRole().equalsIgnoreCase("Owner"))
                                showToast(R.string.drawer_delete_permission_denied);
                            else
                                showToast(R.string.drawer_delete_not_allow);
                        }
                    }
                } else {
                    showToast(R.string.msg_no_internet);
                }

                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Bitmap bitmap = null;
        if (requestCode == 7) {
            // Request 7 is the PIN screen started from the lock toggle. If it returns OK the
            // toggle is set to checked, which it already is, so no change event fires. Otherwise
            // unchecking fires the listener with false, which clears the password flag in
            // preferences.
            mPreferences.refreshIsPassword();
            if (resultCode == Activity.RESULT_OK) {
                mSidebarPinLock.setChecked(true);
            } else {
                mSidebarPinLock.setChecked(false);
            }
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // Camera result. The capture was written to imageCacheFile through EXTRA_OUTPUT, so
            // the path is read from there and not from data.
            String picturePath = "" + imageCacheFile;

            // Dimensions are taken from the original capture before it is re-encoded. The
            // 200-pixel check below therefore applies to the camera's full size.
            getDropBoxIMGSize(new File(picturePath));

            try {
                System.gc();

                BitmapFactory.Options options = new BitmapFactory.Options();

                System.gc();

                // Sample size 2 halves each side and RGB_565 uses 2 bytes per pixel. Example: a
                // 4000x3000 capture decodes to 2000x1500, which is 6,000,000 bytes. A decoding
                // failure or OutOfMemoryError leaves bitmap null.
                options.inSampleSize = 2;

                System.gc();

                options.inPreferredConfig = Bitmap.Config.RGB_565;

                System.gc();

                options.inJustDecodeBounds = false;

                System.gc();

                try {

                    System.gc();

                    FileInputStream is = new FileInputStream(new File(picturePath));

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
                // Only a decoded bitmap rewrites the file, since opening the stream truncates it. A
                // failed decode leaves the capture as it was.
                if (bitmap != null) {
                    FileOutputStream out = new FileOutputStream(new File(picturePath));
                    try {
                        // The file is rewritten as PNG at the halved size. PNG is lossless, so the
                        // quality value 90 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    } finally {
                        out.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Integer division gives whole kilobytes before conversion to float. Example: a
            // 1,500-byte file gives 1, which fails the check of at least 2 below and shows the
            // first toast.
            float file_size = new File(picturePath).length() / 1024; // Size in KB

            if (imageWidth >= 200 & imageHeight >= 200) {
                if (file_size >= 2) {
                    // Request 9 is not handled in this method and falls through to
                    // super.onActivityResult.
                    Intent intAddFile = new Intent(getApplicationContext(), UploadActivity.class);
                    intAddFile.putExtra("uri", "" + picturePath);
                    intAddFile.putExtra("cabinetId", "" + CABINET_ID);
                    intAddFile.putExtra("cabinetTitle", "" + CABINET_TITLE);
                    startActivityForResult(intAddFile, 9);
                } else {
                    showToast("Please select another picture 1");

                }
            } else {
                showToast("Please select another picture 2");
            }


        } else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            // Gallery result. The content URI is turned into a file path by
            // FilesUtils.getRealPathFromURI, and the size is read from that file.
            String picturePath = FilesUtils.getRealPathFromURI(this, data.getData());
            getDropBoxIMGSize(new File(picturePath));

            // A copy of the picked image is placed in the cache folder under a new Camera-prefixed
            // name, and imageCacheFile is set to it. The upload screen is given the original path.
            File mediaFile = new File(imageCacheDir, "Camera" + Utility.getCurrentDateTimeMix() + ".png");

            imageCacheFile = "" + mediaFile;

            System.gc();
            // Same whole-kilobyte rule as the camera branch. A file under 2 KB gets the first
            // toast, and an image under 200 pixels on either side gets the second.
            float file_size = new File(picturePath).length() / 1024;

            if (imageWidth >= 200 & imageHeight >= 200) {
                if (file_size >= 2) {
                    try {
                        FilesUtils.copyDirectory(new File(picturePath), mediaFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Intent intAddFile = new Intent(getApplicationContext(), UploadActivity.class);
                    intAddFile.putExtra("uri", "" + picturePath);
                    intAddFile.putExtra("cabinetId", "" + CABINET_ID);
                    intAddFile.putExtra("cabinetTitle", "" + CABINET_TITLE);
                    startActivityForResult(intAddFile, 9);

                } else {
                    showToast("Image size is large,please select another small size picture");
                }
            } else {
                showToast("Image size is small,please select another large size picture");
            }

        }

        // Called for every request code, so codes not handled above, such as 9, still reach the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request 10 comes from addNewFile. Only a toast is shown; the camera is not opened
            // from here, so the user has to choose Camera again.
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showToast(R.string.msg_permissions_camera_granted);
                } else {
                    showToast(R.string.msg_permissions_camera_rejected);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void addNewFile() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(DrawerActivity.this);
        dialog.setTitle(R.string.new_file_dialog_title);
        // Item 0 of the dialog array is the camera and item 1 is the gallery. Without camera
        // permission, the permission is requested and the method returns before the camera is
        // launched.
        dialog.setItems(R.array.new_file_dialog_selection, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (ContextCompat.checkSelfPermission(DrawerActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(DrawerActivity.this, new String[]{Manifest.permission.CAMERA}, 10);
                        return;
                    }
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
        // The file name is built from Utility.getCurrentDateTimeMix under imageCacheDir. The path
        // is kept in the static imageCacheFile for the request 5 result.
        File mediaFile = new File(imageCacheDir, "Camera" + Utility.getCurrentDateTimeMix() + ".png");

        imageCacheFile = "" + mediaFile;

        Uri mImageCaptureUri = Uri.fromFile(mediaFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("cabinetId", "" + CABINET_ID);
        intent.putExtra("cabinetTitle", "" + CABINET_TITLE);
        // With EXTRA_OUTPUT the camera writes the full image to this file URI instead of returning
        // it in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(intent, 5);
    }

    @RequiresPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    private void pickFromGallery() {
        Intent intImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intImage.putExtra("cabinetId", "" + CABINET_ID);
        intImage.putExtra("cabinetTitle", "" + CABINET_TITLE);
        startActivityForResult(intImage, 6);
    }

    private void getDropBoxIMGSize(File file) {
        // With inJustDecodeBounds only the header is read and no bitmap is allocated; the sizes
        // land in outWidth and outHeight. A file that cannot be decoded does not yield sizes of
        // 200 or more, so the callers reject it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;
    }

    private void invalidate() {

        // Rows come only from DB.getDrawerDisplayList for this cabinet and the logged-in email. A
        // null or empty result shows the no-records message instead of the list.
        drawerList = DB.getDrawerDisplayList(CABINET_ID, mLogin.getUserEmail());

        if (drawerList != null && drawerList.size() > 0) {
            mDrawerList.setAdapter(new DrawerAdapter(this, drawerList, mTypeface));
            mErrorMessage.setVisibility(View.GONE);
            mDrawerList.setVisibility(View.VISIBLE);
        } else {
            mErrorMessage.setText(R.string.tags_no_records_found);
            mErrorMessage.setVisibility(View.VISIBLE);
            mDrawerList.setVisibility(View.GONE);

        }

        // Ends any pull-to-refresh spinner, so every caller that reloads the list also clears it.
        if (mDrawerSwipeLayout != null && mDrawerSwipeLayout.isRefreshing()) {
            mDrawerSwipeLayout.setRefreshing(false);
        }

    }

    /**
     * Builds the add-new footer. It has a view layout with the "add new" label and an edit layout
     * with an email field and add/cancel buttons; exactly one of the two is shown at a time.
     * Adding goes to createNewDrawer with the cabinet id, the typed email and the user's name.
     */
    private View setDrawerFooterView() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.custom_drawer_item_add, mDrawerList, false);

        TextView mTitleView = (TextView) v.findViewById(android.R.id.title);
        mTitleView.setText(R.string.drawer_add_new);
        mTitleView.setTypeface(mTypeface);
        mTitleView.setVisibility(View.VISIBLE);

        final LinearLayout mViewLayout = (LinearLayout) v.findViewById(R.id.cabinet_view_layout);
        final LinearLayout mEditLayout = (LinearLayout) v.findViewById(R.id.cabinet_edit_layout);
        mEditLayout.setVisibility(View.GONE);

        final EditText titleEdit = (EditText) v.findViewById(R.id.titleEdit);
        titleEdit.setTypeface(mTypeface);

        ImageView btnAdd = (ImageView) v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                titleEdit.setError(null);

                // Checks run in order: empty, not a valid email, the user's own email after
                // trimming, then not a Gmail address. Only the first three stop the request. A
                // non-Gmail address still creates the drawer after a toast.
                if (titleEdit.getText().toString().length() <= 0) {
                    titleEdit.setError(getString(R.string.drawer_new_enter_email));
                } else if (!Utility.checkEmail(titleEdit.getText().toString())) {
                    titleEdit.setError(getString(R.string.drawer_new_valid_email));
                } else if (titleEdit.getText().toString().trim().equalsIgnoreCase(mLogin.getUserEmail())) {
                    titleEdit.setError(getString(R.string.drawer_new_invite_shelf));
                } else if (!Utility.checkEmailGmail(titleEdit.getText().toString())) {

                    mEditLayout.setVisibility(View.GONE);
                    mViewLayout.setVisibility(View.VISIBLE);

                    Toast.makeText(getApplicationContext(), R.string.drawer_new_not_google_id, Toast.LENGTH_SHORT).show();

                    // The raw text, not the trimmed text, is sent as the invitee email.
                    new createNewDrawer(CABINET_ID, titleEdit.getText().toString(), mLogin.getUserName()).execute();
                } else {
                    mEditLayout.setVisibility(View.GONE);
                    mViewLayout.setVisibility(View.VISIBLE);
                    new createNewDrawer(CABINET_ID, titleEdit.getText().toString(), mLogin.getUserName()).execute();
                }

                try {
                    // Hides the keyboard after every add attempt, including ones that failed
                    // validation.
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

        RelativeLayout mAddNew = (RelativeLayout) v.findViewById(R.id.drawer_item_add_new);
        mAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit form opens only while online. The field is cleared and its error reset
                // so a previous attempt does not show.
                if (Utility.isOnline(DrawerActivity.this)) {
                    titleEdit.setText("");
                    mEditLayout.setVisibility(View.VISIBLE);
                    mEditLayout.requestFocus();
                    mViewLayout.setVisibility(View.INVISIBLE);
                    titleEdit.setText("");
                    titleEdit.setError(null);
                } else {
                    showToast(R.string.drawer_no_internet);
                }
            }
        });
        return v;
    }

    /**
     * Opens the chosen drawer in TagsActivity and finishes this activity, so Back from there does
     * not return here.
     */
    private void openDrawer(Drawer drawer) {
        Intent intDrawer = new Intent(getApplicationContext(), TagsActivity.class);
        intDrawer.putExtra("cabinetId", "" + CABINET_ID);
        intDrawer.putExtra("cabinetTitle", "" + CABINET_TITLE);
        intDrawer.putExtra("drawerId", "" + drawer.getId());
        intDrawer.putExtra("drawerName", "" + drawer.getName());
        startActivity(intDrawer);
        finish();
    }

    private void searchFiles(String searchQuery) {
        // Queries rejected by Utility.isNotNull only show a toast. Otherwise SearchActivity
        // receives the query as searchString.
        if (Utility.isNotNull(searchQuery)) {
            Intent intSearch = new Intent(getApplicationContext(), SearchActivity.class);
            intSearch.putExtra("searchString", searchQuery);
            startActivity(intSearch);
        } else {
            showToast(R.string.search_enter_keyword);
        }
    }

    private void navigationDrawerMenu() {
        ImageView mProfilePic = (ImageView) findViewById(R.id.profile_pic);
        // A profile URL is loaded and cropped to a circle. The placeholder is shown while it loads
        // and on failure. Without a URL the placeholder itself is drawn through the same circle
        // transform.
        if (Utility.isNotNull(mLogin.getUserProfile())) {
            Picasso.with(this)
                    .load(mLogin.getUserProfile())
                    .error(R.drawable.ic_no_profile_picture)
                    .placeholder(R.drawable.ic_no_profile_picture)
                    .transform(new CircleTransform())
                    .into(mProfilePic);
        } else {
            Picasso.with(this)
                    .load(R.drawable.ic_no_profile_picture)
                    .transform(new CircleTransform())
                    .into(mProfilePic);
        }

        TextView mProfileName = (TextView) findViewById(R.id.profile_name);
        mProfileName.setText(mLogin.getUserName());

        TextView mProfileEmail = (TextView) findViewById(R.id.profile_email);
        mProfileEmail.setText(mLogin.getUserEmail());

        TextView mSidebarReportEmail = (TextView) findViewById(R.id.sidebar_report_email);
        mSidebarReportEmail.setText(mLogin.getUserEmail());

        TextView mSidebarMyHome = (TextView) findViewById(R.id.sidebar_my_home);
        mSidebarMyHome.setTypeface(mTypeface);
        mSidebarMyHome.setText(Html.fromHtml("Current Cabinet : <b>" + CABINET_TITLE + "</b>"));

        TextView mSidebarSwitchCabinet = (TextView) findViewById(R.id.sidebar_switch_cabinet);
        mSidebarSwitchCabinet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns to the cabinet list and finishes this screen, so Back does not come back
                // to it.
                Intent intCabinet = new Intent(getApplicationContext(), CabinetActivity.class);

                startActivity(intCabinet);

                finish();

            }
        });

        RelativeLayout sidebar_pin_lock = (RelativeLayout) findViewById(R.id.sidebar_pin_lock);

        sidebar_pin_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        TextView mSidebarPinLockText = (TextView) findViewById(R.id.sidebar_pin_lock_text);

        // Flips the toggle rather than acting directly, so the lock logic runs once, in the
        // toggle's change listener. mSidebarPinLock is assigned below, but the listener reads it
        // only when clicked.
        mSidebarPinLockText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);

                if (mSidebarPinLock.isChecked()) {
                    mSidebarPinLock.setChecked(false);
                } else {
                    mSidebarPinLock.setChecked(true);

                }
            }

        });

        mSidebarPinLock = (ToggleButton) findViewById(R.id.sidebar_pin_lock_toggle);

        // The initial state is set before the listener is attached, so restoring it does not open
        // the PIN screen.
        mSidebarPinLock.setChecked(mPreferences.isPasswordSet());
        mSidebarPinLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);

                // Turning the lock on opens PasswordActivity with screenType 1 under request 7.
                // The toggle stays checked until onActivityResult settles it. Turning it off
                // clears the password flag at once, without a PIN prompt.
                if (isChecked == true) {
                    Intent intPassword = new Intent(getApplicationContext(), PasswordActivity.class);
                    intPassword.putExtra("screenType", 1);
                    startActivityForResult(intPassword, 7);
                } else {
                    mPreferences.setIsPasswordSet(false);
                }
            }
        });

        TextView mSidebarAutoImport = (TextView) findViewById(R.id.sidebar_auto_imported_files);
        mSidebarAutoImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);

                try {
                    // The import screen is opened only when CC.isOnline() is true.
                    if (CC.isOnline()) {
                        Intent intImport = new Intent(getApplicationContext(), EmailImportActivity.class);
                        startActivity(intImport);
                    } else {
                        showToast(R.string.msg_no_internet);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextView mSidebarRateQuavavan = (TextView) findViewById(R.id.sidebar_rate_quavavan);
        mSidebarRateQuavavan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);

                try {
                    // A missing handler for the rating intent gives a toast instead of a crash.
                    // Other failures are only logged.
                    startActivity(CC.getRateNowIntent());
                } catch (ActivityNotFoundException e) {
                    showToast(R.string.msg_activity_not_exception);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextView mSidebarFeedbackComments = (TextView) findViewById(R.id.sidebar_feedback_comments);
        mSidebarFeedbackComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);


                startActivity(CC.getFeedbackIntent());

            }
        });

        TextView mSidebarFAQ = (TextView) findViewById(R.id.sidebar_faq);
        mSidebarFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);


                // The FAQ, terms and privacy entries open the same HelpActivity and differ only in
                // screenType: 21, 22 and 23 respectively. Each needs a connection.
                if (CC.isOnline()) {

                    Intent intHelp = new Intent(getApplicationContext(), HelpActivity.class);
                    intHelp.putExtra("screenType", 21);
                    startActivity(intHelp);
                } else {
                    showToast(R.string.msg_no_internet);
                }

            }
        });


        TextView mSidebarTerms = (TextView) findViewById(R.id.sidebar_terms);
        mSidebarTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);


                if (CC.isOnline()) {

                    Intent intHelp = new Intent(getApplicationContext(), HelpActivity.class);
                    intHelp.putExtra("screenType", 22);
                    startActivity(intHelp);

                } else {
                    showToast(R.string.msg_no_internet);
                }

            }
        });
        TextView mSidebarPrivacy = (TextView) findViewById(R.id.sidebar_privacy);
        mSidebarPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);


                if (CC.isOnline()) {

                    Intent intHelp = new Intent(getApplicationContext(), HelpActivity.class);
                    intHelp.putExtra("screenType", 23);
                    startActivity(intHelp);

                } else {
                    showToast(R.string.msg_no_internet);
                }

            }
        });

        TextView mSidebarShare = (TextView) findViewById(R.id.sidebar_share);
        mSidebarShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);


                // Shares a fixed invitation text through the chooser intent from CC.shareIntent.
                startActivity(CC.shareIntent("I'd like you to try this new, joyful way of sharing important family information. Safe, quick, easy & free: click to install http://www.appshare.example/link.php"));
            }
        });

        TextView mSidebarSignOut = (TextView) findViewById(R.id.sidebar_sign_out);
        mSidebarSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);


                AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
                builder.setTitle(R.string.signout_title);
                builder.setMessage(R.string.signout_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Sign-out clears state in this order: login, preferences, DB contents,
                        // then the saved last cabinet, which is set to empty values. Only after
                        // that is the base class's onSignOutClick called.
                        mLogin.logout();
                        mPreferences.resetAll();
                        DB.removeAll();
                        Preferences.setLastCabinet(DrawerActivity.this, "", "");
                        onSignOutClick();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

            }
        });
    }

    private void analyticsEventHit(String hitAction, String hitLabel) {
        // Events use this screen's name as their category, so the Open and Remove menu hits group
        // under the drawer screen.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.activity_drawer))
                .setAction(hitAction)
                .setLabel(hitLabel)
                .build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // LockScreenService is started on every onStart and stopped only in onDestroy. Starting an
        // already-running service does not create a second one.
        startService(new Intent(this, LockScreenService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            stopService(new Intent(this, LockScreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Start pending upload/download services and schedule the repeating sync alarm
    public void setAlarm() {
        // Each service starts only if it has queued files, the device is online and that service
        // is not already running. Otherwise nothing is started here and the alarm below handles
        // later syncs.
        if (DB.getOfflineFilesList().size() > 0) {
            if (Utility.isOnline(DrawerActivity.this)) {
                if (!Utility.isMyServiceRunning(this, UploadService.class)) {
                    Intent mIntent = new Intent(this, UploadService.class);
                    startService(mIntent);
                }
            }
        }
        if (DB.getDownloadFilesList().size() > 0) {
            if (Utility.isOnline(DrawerActivity.this)) {
                if (!Utility.isMyServiceRunning(this, DownloadService.class)) {
                    Intent mIntent = new Intent(this, DownloadService.class);
                    startService(mIntent);
                }
            }
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, SyncReceiver.class);
        // Request code 0 with the same SyncReceiver intent returns the same PendingIntent each
        // time, which is what lets setRepeating replace the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        Calendar alarmStartTime = Calendar.getInstance();
        // The first broadcast fires one minute from now, then repeats every
        // Utility.getServiceInterval() milliseconds. RTC does not wake the device, so a due alarm
        // waits until it is awake.
        alarmStartTime.add(Calendar.MINUTE, 1);

        alarmManager.setRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(),
                Utility.getServiceInterval(), pendingIntent);
    }

    /**
     * Fetches the cabinet's drawers from the server on pull-to-refresh and adds each to DB before
     * reloading the list.
     */
    private class refreshCabinet extends AsyncTask<Void, Void, Void> {

        /**
         * Status from the server's status field, where 1 means success. Local codes: 901 when the
         * field is missing, 902 for a ConnectException, 903 for any other exception. It stays 0 if
         * the response is empty, and then onPostExecute shows nothing.
         */
        private int errorCode = 0;

        private String errorMessage, result = "";

        private String PARAM_CABINET_ID;

        private refreshCabinet(String cabinetId) {
            this.PARAM_CABINET_ID = cabinetId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (mDrawerSwipeLayout != null && mDrawerSwipeLayout.isRefreshing()) {
                mDrawerSwipeLayout.setRefreshing(false);
            }

            if (errorCode == 1) {
                invalidate();
            } else {
                // A failure with no message, such as an empty response, closes the spinner
                // silently.
                if (Utility.isNotNull(errorMessage)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DrawerActivity.this);
                    alertDialogBuilder.setMessage(errorMessage);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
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
                // The request runs on a separate thread and join() waits for it. The fields it
                // sets are therefore complete before onPostExecute reads them on the main thread.
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();
                            String uri = RestApi.createURI(RestApi.METHODS.CABINET_REFRESH);

                            List<NameValuePair> nameValuePairs = new ArrayList<>();

                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, CABINET_ID));

                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            if (Utility.isNotNull(result)) {

                                JSONObject resultObject = new JSONObject(result);

                                // optInt returns 901 when status is missing. A non-numeric status
                                // also gives 901.
                                errorCode = resultObject.optInt("status", 901); // 901 = JSON Object Error

                                if (errorCode == 1) {

                                    JSONObject dataObject = resultObject.optJSONObject("data");

                                    JSONArray drawerObj = dataObject.optJSONArray("drawers");

                                    // A missing data object or drawers array throws inside this
                                    // block, and the generic catch reports it as 903.
                                    for (int i = 0; i < drawerObj.length(); i++) {
                                        // Each drawer is built from its JSON entry, tagged with
                                        // SYNC_WEB and the current user id, then passed to
                                        // DB.addDrawer.
                                        Drawer drawer = new Drawer(drawerObj.optJSONObject(i), Drawer.SYNC_WEB);
                                        drawer.setUserId(mLogin.getUserId());
                                        DB.addDrawer(drawer);
                                    }
                                } else {
                                    errorMessage = resultObject.optString("message");
                                }
                            }
                        } catch (ConnectException e) {
                            errorCode = 902; // 902 = Server not connecting error
                            errorMessage = getString(R.string.msg_request_timeout);
                            e.printStackTrace();
                        } catch (Exception e) {
                            errorCode = 903; // 903 = Server not responding properly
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
     * Deletes one drawer on the server, then removes it through DB, under a non-cancelable
     * progress dialog. The same status codes as refreshCabinet apply.
     */
    private class deleteDrawer extends AsyncTask<Void, Void, Void> {

        private int errorCode = 0;

        private String errorMessage, result = "";

        /**
         * True only when the owner deletes their own, last drawer. In that case success also
         * removes the cabinet and leaves the screen.
         */
        private boolean PARAM_GO_BACK = false;

        private String PARAM_DRAWER_ID, PARAM_CABINET_ID, PARAM_DRAWER_NAME, PARAM_DRAWER_EMAIL;

        private ProgressDialog mLoader;

        private deleteDrawer(String cabinetId, String drawerId, String drawerName, String email, boolean goBack) {
            this.PARAM_DRAWER_ID = drawerId;
            this.PARAM_CABINET_ID = cabinetId;
            this.PARAM_DRAWER_NAME = drawerName;
            this.PARAM_DRAWER_EMAIL = email;
            this.PARAM_GO_BACK = goBack;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(DrawerActivity.this);
            mLoader.setMessage(getString(R.string.msg_deleting));
            mLoader.setCancelable(false);
            // The dialog is shown only while the activity is not finishing. onPostExecute checks
            // isShowing before dismissing it.
            if (!isFinishing())
                mLoader.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (mLoader != null && mLoader.isShowing())
                mLoader.dismiss();

            if (errorCode == 1) {
                showToast(getString(R.string.drawer_delete_successful, PARAM_DRAWER_NAME));
                // The cabinet is removed locally before onBackPressed, so the cabinet screen no
                // longer lists it.
                if (PARAM_GO_BACK) {
                    DB.removeCabinet(PARAM_CABINET_ID);
                    onBackPressed();
                } else {
                    invalidate();
                }
            } else {
                if (Utility.isNotNull(errorMessage)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DrawerActivity.this);
                    alertDialogBuilder.setMessage(errorMessage);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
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
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();
                            String uri = RestApi.createURI(RestApi.METHODS.DRAWER_DELETE);

                            List<NameValuePair> nameValuePairs = new ArrayList<>();

                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                            // The drawer's email goes as EMAIL and its id as PERMISSION_ID.
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.EMAIL, PARAM_DRAWER_EMAIL));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, CABINET_ID));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.PERMISSION_ID, PARAM_DRAWER_ID));

                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            if (Utility.isNotNull(result)) {

                                JSONObject resultObject = new JSONObject(result);

                                errorCode = resultObject.optInt("status", 901); // 901 = JSON Object Error

                                if (errorCode == 1) {
                                    // The local record is removed on the worker thread before
                                    // onPostExecute runs, so invalidate() there already sees the
                                    // drawer gone.
                                    DB.removeDrawer(PARAM_CABINET_ID, PARAM_DRAWER_ID);
                                } else {
                                    errorMessage = resultObject.optString("message");
                                }
                            }
                        } catch (ConnectException e) {
                            errorCode = 902; // 902 = Server not connecting error
                            errorMessage = getString(R.string.msg_request_timeout);
                            e.printStackTrace();
                        } catch (Exception e) {
                            errorCode = 903; // 903 = Server not responding properly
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
     * Invites an email into this cabinet by creating a drawer on the server, then stores the
     * returned drawer through DB and reloads the list. The status codes match refreshCabinet.
     */
    private class createNewDrawer extends AsyncTask<Void, Void, Void> {

        private int errorCode = 0;

        private String errorMessage, result = "";

        private ProgressDialog mLoader;

        /**
         * These fields shadow the activity's CABINET_ID. Inside this task, including its Runnable,
         * CABINET_ID means the value passed to the constructor. INVITEE_EMAIL is sent as EMAIL.
         */
        private String CABINET_ID, INVITEE_EMAIL, USER_NAME;

        createNewDrawer(String cabinetId, String email, String userName) {
            this.CABINET_ID = cabinetId;
            this.INVITEE_EMAIL = email;
            this.USER_NAME = userName;
        }

        @Override
        protected void onPreExecute() {

            mLoader = new ProgressDialog(DrawerActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            // The loader is shown before the request. onPostExecute dismisses it whether or not
            // the request succeeded.
            if (!isFinishing())
                mLoader.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (mLoader != null && mLoader.isShowing())
                mLoader.dismiss();

            if (errorCode == 1) {
                invalidate();
            } else {
                if (Utility.isNotNull(errorMessage)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DrawerActivity.this);
                    alertDialogBuilder.setMessage(errorMessage);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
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
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();
                            String uri = RestApi.createURI(RestApi.METHODS.DRAWER_CREATE);

                            List<NameValuePair> nameValuePairs = new ArrayList<>();

                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, CABINET_ID));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.EMAIL, INVITEE_EMAIL));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.NAME, USER_NAME));

                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            if (Utility.isNotNull(result)) {

                                JSONObject resultObject = new JSONObject(result);

                                errorCode = resultObject.optInt("status", 901); // 901 = JSON Object Error

                                if (errorCode == 1) {

                                    // drawer_detail is read as a string and parsed again. If it is
                                    // missing, optString gives an empty string, the parse throws,
                                    // and the task ends with 903.
                                    JSONObject drawerObject = new JSONObject(resultObject.optString("drawer_detail"));

                                    Drawer drawer = new Drawer(drawerObject, Drawer.CREATE_WEB);
                                    // The cabinet id is set from this task's own field rather than
                                    // taken from the response. The user id is that of the
                                    // logged-in user.
                                    drawer.setCabinetId(CABINET_ID);
                                    drawer.setUserId(mLogin.getUserId());
                                    DB.addDrawer(drawer);

                                } else {
                                    errorMessage = resultObject.optString("message");
                                }
                            }
                        } catch (ConnectException e) {
                            errorCode = 902; // 902 = Server not connecting error
                            errorMessage = getString(R.string.msg_request_timeout);
                            e.printStackTrace();
                        } catch (Exception e) {
                            errorCode = 903; // 903 = Server not responding properly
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
}
