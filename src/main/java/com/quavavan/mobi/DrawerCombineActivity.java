/*
 * Shows one cabinet's drawers, a drawer's tags and files, search results and a file-detail side
 * panel inside a single activity, switching screens by visibility and animation. CURRENT_SCREEN
 * records which screen is up. openDrawer, openTags, changeUI and onBackPressed move between
 * screens, and invalidate reloads that screen's list from DatabaseHelper. DRAWER_ID, DRAWER_NAME,
 * DRAWER_EMAIL and TAG_TITLE carry the current selection into list queries and server calls. Inner
 * AsyncTasks post to RestApi on a joined worker thread, write the results to the database, then
 * refresh on the UI thread. Camera and gallery images are size-checked in onActivityResult and
 * passed to UploadActivity.
 */
package com.quavavan.mobi;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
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
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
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
import com.quavavan.mobi.adapter.FilesAdapter;
import com.quavavan.mobi.adapter.TagsListAdapter;
import com.quavavan.mobi.common.CircleTransform;
import com.quavavan.mobi.common.CommonClass;
import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.imageloader.ImageLoaderFiles;
import com.quavavan.mobi.objects.Cabinet;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.objects.TagsList;
import com.quavavan.mobi.service.DownloadService;
import com.quavavan.mobi.service.LockScreenService;
import com.quavavan.mobi.service.SyncReceiver;
import com.quavavan.mobi.service.UploadService;
import com.quavavan.mobi.task.AddNewTag;
import com.quavavan.mobi.task.DeleteFileTag;
import com.quavavan.mobi.task.DeleteTags;
import com.quavavan.mobi.task.EditDescription;
import com.quavavan.mobi.task.RenameTags;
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
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnFileItemClickListener so that each FilesAdapter built here, which receives this
 * activity as its listener, can pass a file to onFileItemClick. That method fills and opens the
 * right-hand info panel.
 */
@SuppressLint({"DefaultLocale"})
public class DrawerCombineActivity extends BaseActivity implements QuavaVanInterfaces.OnFileItemClickListener {

	// Signed-in account. Its email is compared, ignoring case, with cabinet and drawer owners when
	// deciding whether a drawer may be removed. Its user id goes into every server request made
	// here.
	private LoginQuavaVan mLogin;
	private Preferences mPreferences;
	// Local store behind every list on screen. The server tasks write their results here, and the
	// screens only read from it.
	private DatabaseHelper DB;
	// Shared helper for alerts, the online check, the rate, feedback and share intents, and the
	// new-feature popup.
	private CommonClass CC;
	// VIEWS
	private	SwipeRefreshLayout mDrawerSwipeLayout;
	// Hosts the left navigation sidebar and the right file-info panel. The right side is locked
	// closed, so only code opens it.
	private	DrawerLayout		mDrawerLayout;
	private	ListView			mDrawerList;
	private	RelativeLayout		mDrawerScreenLayout;
	private	LinearLayout		mFooterBarLayout;
	// Overlay that briefly holds a copy of the tapped drawer row while openDrawer scales it. It is
	// emptied and hidden when the scale ends or the user goes back.
	private	RelativeLayout		animate_layout;

	private	TextView			mFooterTag;
	private	TextView			mFooterFiles;
	private	TextView			mErrorMessage;
	private	TextView			mErrorMessage2;
	private	TextView			mSearchErrorMessage;
	// Empty-state holder shared by the tag list and the file list, so its text is whatever
	// invalidateTag or invalidateFiles wrote last.
	private	RelativeLayout		mMessageLayout2;

	private	ListView 			mSearchList;
	private	ListView 			mFilesList;

	private EditText			mSearchEdit;
	private	Typeface 			mTypeface;
	private ActionBarDrawerToggle mDrawerToggle;

	// Tutorial overlay. While it is visible, every list click listener ignores taps, and touching
	// it dismisses it for good.
	private ImageView			CoachMarks2;
	private	RelativeLayout		mSearchLayout;

	// Filled from the default display in openDrawer.
	private Rect 				mDisplaySize = new Rect();
	// Pixel size of the last image read by getDropBoxIMGSize. onActivityResult needs both values
	// to be at least 200 before an image may be uploaded.
	private int 				imageHeight = 0;
	private int 				imageWidth = 0;

	// Container for the tag list and the file list, shown once a drawer is open. It slides down
	// from the tapped row on opening and back up on leaving.
	private	RelativeLayout		mTagFileLayout;
	private	ImageView			mTagBarLine;

	private	ListView 			mTagsList;
	// Height of mTagFileLayout, used for slide distances. The value read in onCreate comes before
	// layout, so openDrawer reads it again once the layout is visible.
	private	int					mTagFileHeight;
	// Row copy made by openDrawer. onBackPressed animates it again when leaving the all-files
	// screen.
	private RelativeLayout view_animated;
	// Bottom edge of the tapped drawer row, kept so that onBackPressed slides the tag/file layout
	// back up to where it came from.
	private int viewBottom;

	// VARIABLES
	private int 			CURRENT_SCREEN = SCREEN_DRAWER;
	// Screen codes held in CURRENT_SCREEN. SCREEN_FILE_TO_TAG is only a request to changeUI, which
	// animates back from a tag's files and then stores SCREEN_TAG, so CURRENT_SCREEN never keeps
	// it. isDrawerOpen depends on SCREEN_DRAWER being the lowest code.
	private static final int	SCREEN_DRAWER = 0;
	private static final int	SCREEN_TAG = 1;
	private static final int	SCREEN_TAG_FILE = 2;
	private static final int	SCREEN_FILE = 3;
	private static final int	SCREEN_FILE_TO_TAG = 4;

	// Cabinet named by the cabinetId extra. onCreate leaves for CabinetActivity when it is missing
	// or untitled, so the rest of the class dereferences it without checks.
	private Cabinet				CABINET;
	// Drawer chosen in openDrawer, blanked by changeUI(SCREEN_DRAWER). It is passed to the
	// database and to server calls for tags and files.
	private	String 				DRAWER_ID;
	private String 				DRAWER_NAME;
	private String 				DRAWER_EMAIL;
	// Tag filter for the file list. An empty value means every file in the drawer. The value UNTAG
	// makes a context-menu delete remove the file itself instead of one tag from it.
	private String 				TAG_TITLE;
	// Cache folder for previews and downloaded copies. Files are looked up here by file id plus
	// .png or .pdf.
	private String				IMG_CACHE_DIR;
	private static String imageCacheDir;
	// Path of the image being captured or copied. pickFromCamera and the gallery branch set it
	// before the image is processed.
	private static String imageCacheFile;

	// Rows behind the four lists. List click positions index straight into them, and each
	// invalidate method replaces the list object, so a new adapter is always set along with it.
	private List<Drawer>			drawerList = new ArrayList<>();
	private List<Files>				filesList = new ArrayList<>();
	private List<Files> 			searchList = new ArrayList<>();
	private List<TagsList>			tagsList = new ArrayList<>();

	private	TextView			mShareButton;
	private	TextView			mRenameButton;
	private	TextView			mDeleteButton;

	private	ImageView			mInfoPreview;
	private	TextView			mInfoTitle;
	private	TextView			mFileName;
	private	TextView			mDrawerName;
	private	TextView			mUploadedDate;
	private	TextView			mTags;
	private	TextView			mDescription;

	private	LinearLayout		mFileNameRow;
	private	LinearLayout		mDrawerNameRow;
	private	LinearLayout		mUploadedDateRow;

	// Tag chips for the file in the info panel, with a trailing + entry when the file has fewer
	// than five tags.
	private ArrayList<String>   sidebarTagsList = new ArrayList<>();
	// Mirrors whether an app password is set. Turning it on opens PasswordActivity, and the result
	// for request 7 sets the toggle to match what happened.
	private ToggleButton		mSidebarPinLock;

	// GoogleAnalytics
	private Tracker mTracker;


	// Builds the whole screen in this order: helpers and analytics, toolbar, cabinet lookup, coach
	// marks, the three lists with their click and refresh listeners, footer tabs, search, the
	// right info panel and the sidebar. It then loads the drawers and starts background sync.
	// Everything after the cabinet lookup assumes CABINET is set.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawer_combine);

		DB = new DatabaseHelper(DrawerCombineActivity.this);
		CC = new CommonClass(DrawerCombineActivity.this);
		mLogin = new LoginQuavaVan(DrawerCombineActivity.this);
		mPreferences = new Preferences(DrawerCombineActivity.this);
		// The bundled typeface is loaded once from assets and passed to every adapter and text
		// view that sets a font.
		mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
		// Same folder as imageCacheDir below. Both end with a separator, so a file name can be
		// appended directly.
		IMG_CACHE_DIR = FilesUtils.getMemoryPath(getApplicationContext())+ File.separator +".imgdoc"+File.separator;

		// Obtain the shared Tracker instance.
		QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
		// One screen-view hit per activity creation, under the activity's screen-name string.
		mTracker = mApplication.getAnalyticsTracker();
		mTracker.setScreenName(getString(R.string.activity_drawer_combine));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// TOOLBAR
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
		ActionBar actionBar = this.getSupportActionBar();
		// Custom title view plus up arrow. The toolbar's add-file icon is wired only when an
		// action bar exists.
		if (actionBar!= null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
			ViewCompat.setElevation(toolbar, 10.0f);
			mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
			mTitle.setText(getTitle());
			mTitle.setTypeface(mTypeface);
			ImageView toolbarNewFiles = toolbar.findViewById(R.id.toolbar_add_file);
			toolbarNewFiles.setOnClickListener(new	View.OnClickListener(){
				@Override
				public void onClick(View v) {
					addNewFile();
				}
			});
		}

		// The camera button opens the same camera-or-gallery chooser as the toolbar icon.
		ImageView btnAddCamera = findViewById(R.id.btnAddCamera);
		btnAddCamera.setOnClickListener(new	View.OnClickListener(){
			@Override
			public void onClick(View v) {
				addNewFile();
			}
		});

		try {
			String CABINET_ID = getIntent().getStringExtra("cabinetId");
			Log.e("DrawerCombineActivity", "CABINET_ID="+CABINET_ID);

			// The cabinet comes from the local database. A found, titled cabinet is stored as the
			// last one opened. Anything else sends the user back to the cabinet list, and the
			// return stops onCreate before the code that needs CABINET.
			CABINET = DB.getCabinetById(CABINET_ID);
			if (CABINET != null && Utility.isNotNull(CABINET.getTitle()))
				Preferences.setLastCabinet(DrawerCombineActivity.this, CABINET.getId(), CABINET.getTitle());
			else {
				startActivity(new Intent(getApplicationContext(),CabinetActivity.class)); finish(); return;
			}

			if (CABINET != null && Utility.isNotNull(CABINET.getTitle()) && mTitle != null)
				mTitle.setText(CABINET.getTitle());

			// A stored flag can force the rate prompt on entry.
			if(QuavaVanApplication.preferences.getForceToRate())
				CC.openRateUs(DrawerCombineActivity.this,"Let others know how you like QuavaVan, rate the app now");

		} catch (Exception e) {
			// Any failure during the lookup takes the same way back to the cabinet list.
			e.printStackTrace();
			Log.e("DrawerCombineActivity","CABINET NOT FOUND EXCEPTION");
			startActivity(new Intent(getApplicationContext(),CabinetActivity.class)); finish(); return;
		}

		/* Register CoachMarks2 */
		CoachMarks2 = (ImageView) findViewById(R.id.coach_marks_2);
		// Touching the overlay hides it, stores that it was seen, then shows the new-feature popup
		// if that is still pending. Returning true keeps the touch from reaching the lists
		// beneath.
		CoachMarks2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				CoachMarks2.setVisibility(View.GONE); Preferences.setCoachMarks2(getApplicationContext(), false);
				if (Preferences.isDisplayNewFeature(getApplicationContext()))
					CC.displayNewFeature();
				return true;
			}
		});
		/*IF COACH MARKS 2 EXISTS*/
		if (Preferences.getCoachMarks2(getApplicationContext()))
			CoachMarks2.setVisibility(View.VISIBLE);
		else { CoachMarks2.setVisibility(View.GONE);
			// The new-feature popup appears here only when the overlay is not shown. Otherwise it
			// waits for the overlay to be dismissed, so the two never stack.
			if (Preferences.isDisplayNewFeature(getApplicationContext()))
				CC.displayNewFeature();
		}

		// NAVIGATION DRAWER
		mDrawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// The toggle links the toolbar's hamburger icon to the left drawer. Both of its
		// description strings are the app name.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mErrorMessage = findViewById(R.id.errorMessage);
		mErrorMessage2 = findViewById(R.id.errorMessage2);
		mSearchErrorMessage = findViewById(R.id.errorMessage3);
		mMessageLayout2 = findViewById(R.id.messageLayout2);

		mDrawerList = findViewById(R.id.drawerList);
		// A tap opens the drawer into its tag screen, passing the tapped row so openDrawer can
		// animate from it.
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				if(CoachMarks2.getVisibility() != View.VISIBLE)
					openDrawer(drawerList.get(position),SCREEN_TAG,view);
			}
		});
		// The invite footer is added as a non-selectable row. Its position equals
		// drawerList.size(), which is why the context menu checks the position against the list
		// size.
		mDrawerList.addFooterView(setDrawerFooterView(), null, false);

		mDrawerSwipeLayout = findViewById(R.id.srl_drawerList);
		mDrawerSwipeLayout.setColorSchemeResources(R.color.swipe0,R.color.swipe1,R.color.swipe2,R.color.swipe3,R.color.swipe4,R.color.swipe5,R.color.swipe6,R.color.swipe7,R.color.swipe8,R.color.swipe9);
		// Pull-to-refresh reloads the cabinet's drawers from the server. refreshCabinet stops the
		// spinner when it finishes.
		mDrawerSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new refreshCabinet(CABINET.getId()).execute();
			}
		});

		mTagsList = findViewById(R.id.tagsList);
		// A tag tap shows that tag's files.
		mTagsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				if(CoachMarks2.getVisibility() != View.VISIBLE)
					openTags(tagsList.get(position).getTag());
			}
		});
		// Footer row for adding a tag. It is also non-selectable and is also excluded by the size
		// check in onCreateContextMenu.
		mTagsList.addFooterView(setTagFooterView(), null, false);


		//SEARCH LAYOUT
		mSearchLayout = findViewById(R.id.search_list_layout);
		mSearchLayout.setVisibility(View.GONE);



		mFilesList = findViewById(R.id.filesList);
		// Taps read filesList, which invalidateFiles keeps in step with the adapter.
		mFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				if(CoachMarks2.getVisibility() != View.VISIBLE)
					openFiles(filesList.get(position));
			}
		});

		mSearchList = findViewById(R.id.searchList);
		// Search results open the same viewers as normal file rows, but they index into
		// searchList.
		mSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				if(CoachMarks2.getVisibility() != View.VISIBLE)
					openFiles(searchList.get(position));
			}
		});

		mDrawerScreenLayout = findViewById(R.id.drawerScreenLayout);
		// Starting layout: the drawer screen is shown, and the tag/file layout, footer, tag bar
		// line and animation overlay are hidden.
		mDrawerScreenLayout.setVisibility(View.VISIBLE);


		mTagFileLayout = findViewById(R.id.tag_file_layout);
		mTagFileHeight = mTagFileLayout.getHeight();
		// INVISIBLE keeps the layout measured and placed, so openDrawer can read its height after
		// the first layout pass.
		mTagFileLayout.setVisibility(View.INVISIBLE);


		mFooterBarLayout = findViewById(R.id.tag_footer_tab);
		mFooterBarLayout.setVisibility(View.INVISIBLE);


		// Raised above the hidden layouts that share its parent, so it is drawn and touched first.
		mDrawerScreenLayout.bringToFront();


		mTagBarLine = findViewById(R.id.filesListTagbar);
		mTagBarLine.setVisibility(View.GONE);

		animate_layout = findViewById(R.id.animate_layout);
		animate_layout.setVisibility(View.GONE);

		/*********FOOTER TABS**********/
		mFooterTag = (TextView) findViewById(R.id.footer_tab_tag);
		// From a single tag's files, SCREEN_FILE_TO_TAG animates the file list out and the tag
		// list in. From anywhere else the tag list is simply shown. The tag list is reloaded in
		// both cases.
		mFooterTag.setOnClickListener(new	View.OnClickListener(){
			@Override
            public void onClick(View view) {
				if (CURRENT_SCREEN == SCREEN_TAG_FILE) {
					CURRENT_SCREEN = SCREEN_FILE_TO_TAG;
					changeUI(CURRENT_SCREEN);
				} else {
					CURRENT_SCREEN = SCREEN_TAG; changeUI(CURRENT_SCREEN);
				}
				invalidateTag();
            }
        });

		TextView mFooterDrawer = (TextView) findViewById(R.id.footer_tab_drawer);
		// Both branches call onBackPressed. On a tag's file list, CURRENT_SCREEN is first set to
		// SCREEN_TAG, so back takes the tag-to-drawer branch. The tab then returns straight to the
		// drawer list instead of stopping at the tags.
		mFooterDrawer.setOnClickListener(new	View.OnClickListener(){
			@Override
            public void onClick(View view) {
				if (CURRENT_SCREEN == SCREEN_TAG_FILE) {
					CURRENT_SCREEN = SCREEN_TAG; onBackPressed();
				} else onBackPressed();
            }
        });
		mFooterFiles = (TextView) findViewById(R.id.footer_tab_file);
		// Clearing TAG_TITLE before invalidateFiles makes the list show every file in the drawer.
		mFooterFiles.setOnClickListener(new	View.OnClickListener(){
			@Override
            public void onClick(View view) {
				CURRENT_SCREEN = SCREEN_FILE;
				TAG_TITLE = "";
		        changeUI(CURRENT_SCREEN);
		        invalidateFiles();
            }
        });
		/*********FOOTER TABS**********/


		mSearchEdit = findViewById(R.id.drawerSearchEdit);
		/*IF CLICKED ON SOFT KEYBOARD SEARCH BUTTON*/
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the keyboard's search action runs a search and reports the event as
		        // handled. Any other action hides an open results layout and lets default handling
		        // continue.
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	try {
						// Hiding the keyboard is best effort. A failure is only logged, so the
						// search still runs.
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        		imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
		        	}catch(Exception e){e.printStackTrace();}
		        	searchFiles(mSearchEdit.getText().toString());
		            handled = true;
		        }else {
		        	if (mSearchLayout.getVisibility() == View.VISIBLE)
		        		mSearchLayout.setVisibility(View.GONE);
		        }
		        return handled;
		    }
		});
		ImageView mSearchButton = (ImageView) findViewById(R.id.drawerSearchButton);
		// The search icon runs the same search as the keyboard action. An empty box is handled by
		// searchFiles.
		mSearchButton.setOnClickListener(new	View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
                }catch(Exception e){e.printStackTrace();}
				searchFiles(mSearchEdit.getText().toString());
			}
		});


		imageCacheDir = FilesUtils.getMemoryPath(getApplicationContext())+File.separator+".imgdoc"+File.separator;

		// The cache folder is created on first use. Camera captures and gallery copies are written
		// here.
		File folder = new File(imageCacheDir);
		if (!folder.exists()){
			if (folder.mkdir()) Log.e("DrawerCombineActivity", "");
		}

		// The right info panel takes a resource-defined percentage of the screen width. For
		// example, 80 percent of a 1080-pixel screen gives 864 pixels.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		int widthPercentage = getResources().getInteger(R.integer.info_sidebar_width_percentage);
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.rightDrawer);
		ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
		params.width = width* widthPercentage /100;
		linearLayout.setLayoutParams(params);

		// Locked closed at the end edge, so a swipe cannot open the info panel.
		// openDrawer(GravityCompat.END) in onFileItemClick still can.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
		mInfoPreview = findViewById(R.id.info_preview);
		ImageView mBackButton = findViewById(R.id.info_back);
		// The panel's back arrow only closes the panel.
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
					mDrawerLayout.closeDrawer(GravityCompat.END);
			}
		});
		mInfoTitle = findViewById(R.id.info_title);
		mFileName = findViewById(R.id.infoFileName);
		mDrawerName = findViewById(R.id.infoDrawerName);
		mUploadedDate = findViewById(R.id.infoDateUploaded);
		mTags = findViewById(R.id.infoTags);
		mDescription = findViewById(R.id.infoDescription);

		mFileNameRow = findViewById(R.id.infoRowFileName);
		mDrawerNameRow = findViewById(R.id.infoRowDrawerName);
		mUploadedDateRow = findViewById(R.id.infoRowDateUploaded);

		mRenameButton = findViewById(R.id.info_btn_rename);
		mDeleteButton = findViewById(R.id.info_btn_remove);
		mShareButton = findViewById(R.id.info_btn_share);

		// Fills the sidebar, loads the drawer list for this cabinet, then starts pending transfers
		// and the sync alarm.
		navigationDrawerMenu();
		invalidateDrawer();

		setAlarm();

		// Long-press menus exist only when the device is online at creation. Offline, they are
		// unregistered, so a long press shows nothing until the activity is created again.
		if (Utility.isOnline(this)) {
			registerForContextMenu(mDrawerList);
			registerForContextMenu(mFilesList);
			registerForContextMenu(mTagsList);
		}else {
			unregisterForContextMenu(mDrawerList);
			unregisterForContextMenu(mFilesList);
			unregisterForContextMenu(mTagsList);
		}
	}



	// Runs once the sign-in connection is ready. It reloads the current screen, and signs out when
	// the stored preferences ask for a fresh login.
	@Override
	public void onConnected(Bundle connectionHint) {
		super.onConnected(connectionHint);
		invalidate();

		if (mPreferences.isLoginAgainRequire()) signOutFromGoogle();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after restore makes the hamburger icon match whether the drawer was open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle sees the item first, but its result is not used. The home item always goes
		// through onBackPressed, so the up arrow steps back through the drawer, tag and file
		// screens.
		mDrawerToggle.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

		// Item ids 114 to 121 are the ones onContextItemSelected switches on. Each list checks the
		// position against its data size, so long-pressing a footer row builds no menu.
		if(v.getId() == mDrawerList.getId()){
			/*CHECK POSITION IS LESS THAN MANY THEN SHOW ITS OPTIONS*/
			if(((AdapterView.AdapterContextMenuInfo) menuInfo).position < drawerList.size()){
				menu.setHeaderTitle(R.string.action_drawer_action);
				menu.add(Menu.NONE, 114, Menu.NONE, R.string.action_open);
				menu.add(Menu.NONE, 115, Menu.NONE, R.string.action_remove);
			}
		}else if(v.getId() == mTagsList.getId()){
			/*CHECK POSITION IS LESS THAN MANY THEN SHOW ITS OPTIONS */
			if(((AdapterView.AdapterContextMenuInfo) menuInfo).position < tagsList.size()){
				menu.setHeaderTitle(R.string.action_tags_action);
				menu.add(Menu.NONE, 116, Menu.NONE, R.string.action_open);

				try{
					/*GET THE POSITION AT WHICH USER ACTION IS PERFORMED*/
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					int index = info.position;

					// Every tag can be opened, but the UNTAG entry cannot be renamed or deleted.
					if(Utility.isNotNull(tagsList.get(index).getTag()) && !tagsList.get(index).getTag().equalsIgnoreCase("UNTAG")){
						menu.add(Menu.NONE, 117, Menu.NONE, R.string.action_rename);
						menu.add(Menu.NONE, 118, Menu.NONE, R.string.action_delete);
					}

				}catch(Exception e) {
					e.printStackTrace();
					// If reading the row fails, rename and delete are offered anyway.
					menu.add(Menu.NONE, 117, Menu.NONE, R.string.action_rename);
					menu.add(Menu.NONE, 118, Menu.NONE, R.string.action_delete);
				}
			}
		}else if(v.getId() == mFilesList.getId()){
			if(((AdapterView.AdapterContextMenuInfo) menuInfo).position < filesList.size()){
				menu.setHeaderTitle(R.string.action_files_action);
				menu.add(Menu.NONE, 119, Menu.NONE, R.string.action_open);

				try{
					/*GET THE POSITION AT WHICH USER ACTION IS PERFORMED*/
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					int index = info.position;

					// Files whose id contains Offline only get Open. Other rows also get rename
					// and delete.
					if(Utility.isNotNull(filesList.get(index).getId()) && !filesList.get(index).getId().contains("Offline")){
						menu.add(Menu.NONE, 120, Menu.NONE, R.string.action_rename);
						menu.add(Menu.NONE, 121, Menu.NONE, R.string.action_delete);
					}

				}catch(Exception e) {
					e.printStackTrace();
					menu.add(Menu.NONE, 120, Menu.NONE, R.string.action_rename);
					menu.add(Menu.NONE, 121, Menu.NONE, R.string.action_delete);
				}
			}
		}
    }

	@SuppressWarnings("deprecation")
	@SuppressLint("DefaultLocale")
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each case sends an analytics event, needs a connection, and reads the row position from
        // the menu info. When offline it only shows a toast.
        switch (item.getItemId()) {
			/****************** DRAWER ********************/
			case 114: /*DRAWER OPEN*/

				analyticsEventHit("Menu","Drawer Open");

				/*CHECK INTERNET CONNECTION*/
				if (Utility.isOnline(DrawerCombineActivity.this)) {

					/*GET THE POSITION AT WHICH USER ACTION IS PERFORMED*/
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					int index = info.position;

					// getViewByPosition supplies the row view that openDrawer animates from.
					openDrawer(drawerList.get(index),SCREEN_TAG,Utility.getViewByPosition(index, mDrawerList));
				}else {
					showToast(R.string.msg_no_internet);
				}
				return true;

			case 115: /*DRAWER REMOVE*/

				analyticsEventHit("Menu","Drawer Remove");

				/*CHECK INTERNET CONNECTION*/
				if (Utility.isOnline(DrawerCombineActivity.this)) {
					/*GET THE POSITION AT WHICH USER ACTION IS PERFORMED*/
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					int index = info.position;

					// Who may remove a drawer depends on two owners. Cabinet owner, own drawer:
					// allowed only when it is the only drawer, and the removal also drops the
					// cabinet. Cabinet owner, someone else's drawer: removed and the list
					// refreshed. Non-owner, own drawer: removed and the user leaves the cabinet.
					// Non-owner, another drawer: refused, with a different message when that
					// drawer's role is Owner.
					if (drawerList.size() > 0) {
						// Ownership is read from the stored cabinet rather than from CABINET, and
						// is compared with the signed-in email ignoring case.
						Cabinet cabinet = DB.getCabinetById(CABINET.getId());
						if (cabinet.getEmail().equalsIgnoreCase(mLogin.getUserEmail())) {
							/*CABINET OWNER*/

							if (drawerList.get(index).getEmail().equalsIgnoreCase(mLogin.getUserEmail())) {
								/*DRAWER OWNER*/

								if (drawerList.size() > 1) {
									/*SELECT OTHER EMAIL ACCOUNT FIRST ONLY FOR DELETING THEIR DRAWER */
									showToast(R.string.drawer_delete_more_user);
								}else{
									// Last drawer left: confirming deletes it with goBack true, so
									// deleteDrawer also removes the cabinet locally and opens the
									// cabinet list.
									AlertDialog.Builder builder = new AlertDialog.Builder(DrawerCombineActivity.this);
									builder.setTitle(R.string.drawer_delete_confirm_title);
									builder.setMessage(R.string.drawer_delete_confirm_msg);
									builder.setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// The row is read when Yes is tapped, using the
													// index captured from the long press.
													new deleteDrawer(drawerList.get(index).getCabinetId(),
															drawerList.get(index).getId(),
															drawerList.get(index).getName(),
															drawerList.get(index).getEmail(),
															true).execute();
												}
											});
									builder.setNegativeButton(android.R.string.cancel,
											new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
								    		});
									builder.create().show();
								}
							}else{

								// Another member's drawer in the owner's cabinet: goBack false
								// keeps this screen and reloads the drawer list.
								AlertDialog.Builder builder = new AlertDialog.Builder(DrawerCombineActivity.this);
								builder.setTitle(R.string.drawer_delete_confirm_title);
								builder.setMessage(R.string.drawer_delete_confirm_msg);
								builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										new deleteDrawer(drawerList.get(index).getCabinetId(),
												drawerList.get(index).getId(),
												drawerList.get(index).getName(),
												drawerList.get(index).getEmail(),
												false).execute();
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
						}else{
							/*CABINET NOT OWNER*/

							if (drawerList.get(index).getEmail().equalsIgnoreCase(mLogin.getUserEmail())) {

								// A member removing their own drawer leaves the cabinet, so goBack
								// is true.
								AlertDialog.Builder builder = new AlertDialog.Builder(DrawerCombineActivity.this);
								builder.setTitle(R.string.drawer_delete_confirm_title);
								builder.setMessage(R.string.drawer_delete_confirm_msg);
								builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										new deleteDrawer(drawerList.get(index).getCabinetId(),
												drawerList.get(index).getId(),
												drawerList.get(index).getName(),
												drawerList.get(index).getEmail(),
												true).execute();
									}
								});
								builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.create().show();
							} else if (drawerList.get(index).getRole().equalsIgnoreCase("Owner")) {
								// Drawers whose role is Owner and drawers of other members get
								// different refusal messages.
								showToast(R.string.drawer_delete_permission_denied);
							}else {
								showToast(R.string.drawer_delete_not_allow);
							}
						}
					}
				} else {
					showToast(R.string.msg_no_internet);
				}
				return true;

			/****************** TAGS ********************/
			case 116: /*TAG OPEN*/

				analyticsEventHit("Menu","Tag Open");

				/*CHECK INTERNET CONNECTION*/
				if (Utility.isOnline(DrawerCombineActivity.this)) {

					/*GET THE POSITION AT WHICH USER ACTION IS PERFORMED*/
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					int index = info.position;

					openTags(tagsList.get(index).getTag());

				}else {
					showToast(R.string.msg_no_internet);
				}
				return true;


			case 117: /*TAG RENAME*/
				analyticsEventHit("Menu","Tag Rename");

				/*CHECK INTERNET CONNECTION*/
				if (Utility.isOnline(DrawerCombineActivity.this)) {

					/*GET THE POSITION AT WHICH USER ACTION IS PERFORMED*/
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					int index = info.position;

					if (tagsList.size() > 0) {

						// RenameTags takes the old value and the drawer. On success the current
						// screen is reloaded; cancel and failure leave it unchanged.
						new RenameTags(DrawerCombineActivity.this)
								.setOldTagValue(tagsList.get(index).getTag())
								.setDrawerId(DRAWER_ID)
								.setListener(new QuavaVanInterfaces.OnTagRenameListener() {
									@Override
									public void onSuccess(String newTagValue) {

										invalidate();
									}

									@Override
									public void onCancel(String oldTagValue) {

									}

									@Override
									public void onFail(String oldTagValue, String error) {

									}
								})
								.execute();

					}
				}else{
					showToast(R.string.msg_no_internet);
				}
				return true;

			case 118: /*TAG DELETE*/

				analyticsEventHit("Menu","Tag Delete");

				/*CHECK INTERNET CONNECTION*/
				if (Utility.isOnline(DrawerCombineActivity.this)) {

					/*GET THE POSITION AT WHICH USER ACTION IS PERFORMED*/
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					int index = info.position;

					if (tagsList.size() > 0) { /*IF TAGS AVAILABLE*/
						// DeleteTags gets the full drawer context as well as the cabinet id. Only
						// success reloads.
						new DeleteTags(DrawerCombineActivity.this)
								.setTag(tagsList.get(index).getTag())
								.setCabinetId(CABINET.getId())
								.setDrawerId(DRAWER_ID)
								.setDrawerName(DRAWER_NAME)
								.setDrawerEmail(DRAWER_EMAIL)
								.setListener(new QuavaVanInterfaces.OnTagDeleteListener() {
									@Override
									public void onSuccess(String tagValue) {
										invalidate();
									}

									@Override
									public void onCancel(String tagValue) {

									}

									@Override
									public void onFail(String tagValue) {

									}
								})
								.execute();


					}
				}else{
					showToast(R.string.msg_no_internet);
				}
				return true;

			/****************** FILES ********************/
			case 119: /*FILE OPEN*/

				analyticsEventHit("Menu","File Open");

				/*CHECK INTERNET CONNECTION*/
				if (Utility.isOnline(DrawerCombineActivity.this)) {

					/*GET THE POSITION AT WHICH USER ACTION IS PERFORMED*/
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					int index = info.position;

					openFiles(filesList.get(index));
				}else {
					showToast(R.string.msg_no_internet);
				}
				return true;

			case 120: /*FILE RENAME*/

				analyticsEventHit("Menu","File Rename");

				/*CHECK INTERNET CONNECTION*/
				if (Utility.isOnline(DrawerCombineActivity.this)) {

					/*GET THE POSITION AT WHICH USER ACTION IS PERFORMED*/
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					int index = info.position;

					if (filesList.size() > 0) {
						// Opens the rename dialog with the current title filled in.
						renameFile(filesList.get(index).getId(), filesList.get(index).getTitle());
					}
				}else{
					showToast(R.string.msg_no_internet);
				}
				return true;

			case 121: /*FILE DELETE*/

				analyticsEventHit("Menu","File Delete");

				/*CHECK INTERNET CONNECTION*/
				if (Utility.isOnline(DrawerCombineActivity.this)) {

					/*GET THE POSITION AT WHICH USER ACTION IS PERFORMED*/
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					int index = info.position;
					if (filesList.size() > 0) { /*IF FILES SELECTED*/
						// On the UNTAG list, delete asks to remove the file itself. With any other
						// TAG_TITLE, including the empty one of the all-files screen,
						// DeleteFileTag is sent that tag for this file.
						if (TAG_TITLE.equalsIgnoreCase("UNTAG")) {
							fileDeleteConfirmation(filesList.get(index),DRAWER_EMAIL);
						}else {

							new DeleteFileTag(DrawerCombineActivity.this)
									.setFile(filesList.get(index))
									.setTag(TAG_TITLE)
									.setDrawerEmail(DRAWER_EMAIL)
									.setListener(new QuavaVanInterfaces.OnFileTagDeleteListener() {
										@Override
										public void onSuccess(Files file, String tag) {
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
				}else{
					showToast(R.string.msg_no_internet);
				}
				return true;


			default:
				// Unknown ids return false so that other handlers may take them.
				return false;
		
		}
    }

	// Handles four request codes: 7 from PasswordActivity, 5 from the camera, 6 from the gallery
	// and 9 from UploadActivity. The base class is called last for every code.
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		/*IF ACTIVITY RESULT RETURN FROM PASSWORD*/
		if (requestCode == 7) {
			// Preferences are re-read before the toggle is set. A canceled result unchecks the
			// toggle, which fires its listener and clears the password flag. A successful result
			// leaves the already-checked toggle as it is.
			mPreferences.refreshIsPassword();
			if (resultCode == Activity.RESULT_OK) {
				/*USER SET PASSWORD SUCCESSFULLY*/

				mSidebarPinLock.setChecked(true);
			}else{
				/*USER DID NOT SET PASSWORD*/


				mSidebarPinLock.setChecked(false);
			}

		}else if (requestCode == 5 && resultCode == Activity.RESULT_OK) { /*CAMERA*/

			// Camera branch: the camera app wrote the capture to imageCacheFile. Its bounds are
			// read before downsampling, so the 200-pixel rule below checks the original size.
			Bitmap bitmap = null;
			String picturePath = imageCacheFile+"";
			File imagePath = new File(picturePath);

			getDropBoxIMGSize(imagePath);

			try {
				System.gc();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Half-size decode at 2 bytes per pixel. A 4000 by 3000 capture decodes to 2000 by
				// 1500, about 6,000,000 bytes.
				options.inSampleSize = 2;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inJustDecodeBounds = false;
				try {
					System.gc();
					FileInputStream is = new FileInputStream(new File(picturePath));
					try { bitmap = BitmapFactory.decodeStream(is, null, options); } finally { is.close(); }
				} catch (IOException e) {
					e.printStackTrace();
				}
			}catch (IllegalArgumentException | OutOfMemoryError e){
				e.printStackTrace();
			}

			try {
				// The downsampled image overwrites the capture at the same path. Opening the
				// stream truncates the file first, so only a decoded image opens it; if decoding
				// gave null the capture stays as it was.
				if (bitmap!=null) {
					FileOutputStream out = new FileOutputStream(new File(picturePath));
					try { bitmap.compress(Bitmap.CompressFormat.PNG, 90, out); } finally { out.close(); }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Size in kilobytes, from integer division before the float conversion. 1000 bytes
			// gives 0, 2047 gives 1 and 2048 gives 2.
			float file_size = new File(picturePath).length() / 1024;

			// Both original dimensions must be at least 200, and the rewritten file at least 2 KB.
			// Every extra is prefixed with an empty string, so a null field arrives as the text
			// null. Request 9 brings the upload result back here.
			if (imageWidth >= 200 && imageHeight >= 200) {
				if (file_size >= 2) {
					Intent intAddFile = new Intent(getApplicationContext(), UploadActivity.class);
					intAddFile.putExtra("uri", ""+picturePath);
					intAddFile.putExtra("cabinetId", ""+CABINET.getId());
					intAddFile.putExtra("cabinetTitle", ""+CABINET.getTitle());
					intAddFile.putExtra("drawerId", ""+DRAWER_ID);
					intAddFile.putExtra("drawerName", ""+DRAWER_NAME);
					intAddFile.putExtra("tags",""+TAG_TITLE);
					startActivityForResult(intAddFile, 9);
				}else {
					showToast("Please select another picture 1");
				}
			} else {
				showToast("Please select another picture 2");
			}

		}else if (requestCode == 6 && resultCode == Activity.RESULT_OK) { /*GALLERY*/

			// Gallery branch: the content URI is turned into a file path, and an empty result ends
			// with a toast.
			String picturePath = FilesUtils.getRealPathFromURI(this, data.getData());
			if (Utility.isNotNull(picturePath)) {
				getDropBoxIMGSize(new File(picturePath));

				// A timestamped copy target is made in the cache folder and remembered in
				// imageCacheFile. The upload intent still passes the original picturePath.
				File mediaFile = new File(imageCacheDir, "Camera" + Utility.getCurrentDateTimeMix() + ".png");
				imageCacheFile = mediaFile + "";

				System.gc();
				// Same kilobyte rule as the camera branch, measured on the original file.
				float file_size = new File(picturePath).length() / 1024;

				if (imageWidth >= 200 && imageHeight >= 200) {
					if (file_size >= 2) {
						try {
							// A failed copy is only logged. The upload screen opens anyway.
							FilesUtils.copyDirectory(new File(picturePath), mediaFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Intent intAddFile = new Intent(getApplicationContext(), UploadActivity.class);
						intAddFile.putExtra("uri", "" + picturePath);
						intAddFile.putExtra("cabinetId", "" + CABINET.getId());
						intAddFile.putExtra("cabinetTitle", "" + CABINET.getTitle());
						intAddFile.putExtra("drawerId", "" + DRAWER_ID);
						intAddFile.putExtra("drawerName", "" + DRAWER_NAME);
						intAddFile.putExtra("tags", "" + TAG_TITLE);
						startActivityForResult(intAddFile, 9);
					}else{
						showToast("Image size is large, please select another small size picture");
					}
				} else {
					showToast("Image size is small, please select another large size picture");
				}
			}else{
				showToast("No Image found on your local path.");
			}
		}else if (requestCode == 9 && resultCode == Activity.RESULT_OK) { /*UPLOAD*/


			/*START UPLOAD SERVICE FOR PENDING OFFLINE FILES*/
			if(CC.isOnline() && DB.getOfflineFilesList().size() > 0) {

				if (Utility.isOnline(this) && !Utility.isMyServiceRunning(this, UploadService.class)) {
					Intent mIntent = new Intent(this, UploadService.class);
					startService(mIntent);
				}
			}
			invalidate();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Only the camera request code is handled here. After a grant the camera is not launched,
		// so the user picks Camera again.
		switch (requestCode) {
			case 10: /*CAMERA PERMISSION*/
				// Only CAMERA is requested under code 10, so index 0 is that permission's result. An
				// interrupted request delivers empty arrays and counts as rejected.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					showToast(R.string.msg_permissions_camera_granted);
				}else{
					showToast(R.string.msg_permissions_camera_rejected);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	// Reloads only the list that belongs to the current screen. A tag screen and the all-files
	// screen both reload files, because TAG_TITLE decides the filter.
	private void invalidate() {

		if (CURRENT_SCREEN == SCREEN_DRAWER) invalidateDrawer();

		else if (CURRENT_SCREEN == SCREEN_TAG) invalidateTag();

		else if (CURRENT_SCREEN == SCREEN_FILE) invalidateFiles();

		else if (CURRENT_SCREEN == SCREEN_TAG_FILE) invalidateFiles();
	}

	private void addNewFile(){
		// Item 0 of the chooser array is the camera and item 1 is the gallery. Without camera
		// permission, the request uses code 10 and returns early, so this listener does not
		// dismiss the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.new_file_dialog_title);
		dialog.setItems(R.array.new_file_dialog_selection,new  DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if(which == 0){

					if (ContextCompat.checkSelfPermission(DrawerCombineActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(DrawerCombineActivity.this, new String[]{Manifest.permission.CAMERA}, 10);
						return;
					}
					pickFromCamera();


				}else if (which == 1){
					pickFromGallery();
				}
				dialog.dismiss();
			}});
		dialog.setCancelable(true);
		dialog.show();
	}


	@RequiresPermission(Manifest.permission.CAMERA)
	private void pickFromCamera() {
		// Timestamped target in the cache folder. Its path is kept in imageCacheFile because the
		// code-5 branch reads the image from that path. The file URI tells the camera app where to
		// write.
		File mediaFile = new File(imageCacheDir,"Camera"+Utility.getCurrentDateTimeMix()+".png");
		imageCacheFile = mediaFile+"";
		Uri mImageCaptureUri = Uri.fromFile(mediaFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("cabinetId", ""+CABINET.getId());
		intent.putExtra("cabinetTitle", ""+CABINET.getTitle());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		startActivityForResult(intent, 5);
	}

	@RequiresPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
	private void pickFromGallery(){
		// Lets the user pick from the shared image collection. The result comes back as code 6
		// with a content URI.
		Intent intImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intImage.putExtra("cabinetId", ""+CABINET.getId());
		intImage.putExtra("cabinetTitle", ""+CABINET.getTitle());
		startActivityForResult(intImage, 6);
	}

	/*READ ONLY THE IMAGE BOUNDS*/
	private void getDropBoxIMGSize(File uri)
	{
		// Bounds-only decode: no pixels are loaded, only outWidth and outHeight, which are copied
		// into imageWidth and imageHeight. A file that cannot be decoded leaves them at -1, so it
		// fails the 200-pixel check.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri.getAbsolutePath(), options);
		imageHeight = options.outHeight;
		imageWidth = options.outWidth;
	}

	private void invalidateDrawer() {
		// Drawers are read for this cabinet as seen by the signed-in email. A null or empty result
		// shows the no-records message instead of the list.
		drawerList = DB.getDrawerDisplayList(CABINET.getId(), mLogin.getUserEmail());
        if (drawerList != null && drawerList.size() > 0) {
        	mDrawerList.setAdapter(new DrawerAdapter(DrawerCombineActivity.this, drawerList, mTypeface));
			mErrorMessage.setVisibility(View.GONE);
			mDrawerList.setVisibility(View.VISIBLE);
        }else {
			mErrorMessage.setText(R.string.tags_no_records_found);
			mErrorMessage.setVisibility(View.VISIBLE);
			mDrawerList.setVisibility(View.GONE);
		}

		// Also ends the pull-to-refresh spinner, so a refresh that lands here stops it too.
		if (mDrawerSwipeLayout != null && mDrawerSwipeLayout.isRefreshing())
			mDrawerSwipeLayout.setRefreshing(false);
	}

	// Builds the invite row under the drawer list. Tapping it while online swaps in an email
	// field. Add validates the address and sends the invite; Cancel swaps back.
	private View setDrawerFooterView() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		View v = mInflater.inflate(R.layout.custom_drawer_item_add, mDrawerList, false);

		TextView mTitleView = v.findViewById(android.R.id.title);
		mTitleView.setText(R.string.drawer_add_new);
		mTitleView.setTypeface(mTypeface);
		mTitleView.setVisibility(View.VISIBLE);

		final LinearLayout mViewLayout = v.findViewById(R.id.cabinet_view_layout);
		final LinearLayout mEditLayout = v.findViewById(R.id.cabinet_edit_layout);

		mEditLayout.setVisibility(View.GONE);

		final EditText titleEdit = v.findViewById(R.id.titleEdit);
		titleEdit.setTypeface(mTypeface);
		ImageView btnAdd = v.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new	View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Checks run in order: empty, not an email, the user's own email, then failing
				// Utility.checkEmailGmail. Every branch closes the edit row. An address that fails
				// the last check only gets a toast and is invited anyway, like a valid one.
				titleEdit.setError(null);

				/*CHECK EMAIL EXTRAS*/
				if(titleEdit.getText().toString().length() <= 0){
					mEditLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.VISIBLE);
					showToast(R.string.drawer_new_enter_email);
				}else if (!Utility.checkEmail(titleEdit.getText().toString())) {
					mEditLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.VISIBLE);
					showToast(R.string.drawer_new_valid_email);
				}else if (titleEdit.getText().toString().trim().equalsIgnoreCase(mLogin.getUserEmail())){
					mEditLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.VISIBLE);
					showToast(R.string.drawer_new_invite_shelf);
				} else if (!Utility.checkEmailGmail(titleEdit.getText().toString())) {
					mEditLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(),R.string.drawer_new_not_google_id,Toast.LENGTH_SHORT).show();
					new createNewDrawer(CABINET.getId(), titleEdit.getText().toString(),mLogin.getUserName()).execute();
				} else{
					mEditLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.VISIBLE);
					new createNewDrawer(CABINET.getId(), titleEdit.getText().toString(),mLogin.getUserName()).execute();
				}
				try {
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
				}catch(Exception e){e.printStackTrace();}
			}
		});

		ImageView btnCancel = v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new	View.OnClickListener(){
			@Override
			public void onClick(View view) {
				mEditLayout.setVisibility(View.GONE);
				mViewLayout.setVisibility(View.VISIBLE);
				try {
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
				}catch(Exception e){e.printStackTrace();}
			}
		});
		RelativeLayout mAddNew = v.findViewById(R.id.drawer_item_add_new);
		mAddNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utility.isOnline(DrawerCombineActivity.this)) {
					// Clears the field and shows it. When offline, the row only shows a toast.
					titleEdit.setText(""); mEditLayout.setVisibility(View.VISIBLE); mViewLayout.setVisibility(View.GONE);
				}else{ showToast(R.string.drawer_no_internet); }
			}
		});
		return v;
	}

	// Switches from the drawer list to the chosen drawer. The selection fields are set and
	// TAG_TITLE cleared before anything loads. Both lists get empty adapters, so the previous
	// drawer's rows never show during the animation.
	private void openDrawer(Drawer drawer,int screen,View view){

		Display display = getWindowManager().getDefaultDisplay();
		// mDisplaySize, metrics and size are filled from the display here.
		display.getRectSize(mDisplaySize);
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		Point size = new Point();
		display.getSize(size);

		CURRENT_SCREEN = screen;
		DRAWER_ID = drawer.getId();
		DRAWER_NAME = drawer.getName();
		DRAWER_EMAIL = drawer.getEmail();
		TAG_TITLE = "";

		tagsList.clear();
		TagsListAdapter adapter = new TagsListAdapter(DrawerCombineActivity.this, tagsList, mTypeface);
		mTagsList.setAdapter(adapter);

		filesList.clear();
		mFilesList.setAdapter(new FilesAdapter(DrawerCombineActivity.this, filesList, mTypeface, this));

		TextView	tag_drawer_item_title = (TextView) findViewById(R.id.tag_drawer_item_title);
		tag_drawer_item_title.setText(drawer.getName());

		ImageView	tag_drawer_item_pic = (ImageView) findViewById(R.id.tag_drawer_item_pic);
		if(Utility.isNotNull(drawer.getPhoto())){
			Picasso.with(DrawerCombineActivity.this)
					.load(drawer.getPhoto())
					.error(R.drawable.ic_no_profile_picture)
					.placeholder(R.drawable.ic_no_profile_picture)
					.into(tag_drawer_item_pic);
		} else{
			Picasso.with(DrawerCombineActivity.this)
					.load(R.drawable.ic_no_profile_picture)
					.into(tag_drawer_item_pic);
		}

		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			getResources().getDimensionPixelSize(resourceId);
		}

		// SCREEN_FILE loads all files. Any other screen loads the tag list.
		if (screen == SCREEN_FILE) invalidateFiles();
			else invalidateTag();

		mFooterBarLayout.getHeight();

		LayoutInflater inflate = LayoutInflater.from(this);
		// A copy of the tapped row is inflated into the overlay, so the real list row is not
		// moved.
		View animate_view = inflate.inflate(R.layout.custom_drawer_item_animate, null);

		RelativeLayout animatedRow = (RelativeLayout) animate_view.findViewById(R.id.rel);

		TextView title = (TextView) animate_view.findViewById(android.R.id.title);
		title.setText(drawer.getName());

		ImageView pic = (ImageView) animate_view.findViewById(R.id.drawer_item_pic);
		if(Utility.isNotNull(drawer.getPhoto())){
			Picasso.with(DrawerCombineActivity.this)
					.load(drawer.getPhoto())
					.error(R.drawable.ic_no_profile_picture)
					.placeholder(R.drawable.ic_no_profile_picture)
					.into(pic);
		} else{
			Picasso.with(DrawerCombineActivity.this)
					.load(R.drawable.ic_no_profile_picture)
					.into(pic);
		}

		animatedRow.setVisibility(View.GONE);
		// Places the copy over the tapped row: row top plus the swipe layout's top, minus one
		// divider. With a row top of 240, a swipe top of 56 and a 2-pixel divider, y is 294.
		animatedRow.setY(view.getTop() + mDrawerSwipeLayout.getTop() - mDrawerList.getDividerHeight());
		viewBottom = view.getBottom();

		view_animated = animatedRow;
		animate_layout.setVisibility(View.VISIBLE);
		animate_layout.removeAllViews();
		animate_layout.addView(animatedRow);
		animate_layout.bringToFront();
		animatedRow.setVisibility(View.VISIBLE);
		// The copy grows from 90 percent to full width in 300 ms. The rest of the transition runs
		// when that ends.
		animatedRow.setScaleX(.9f);
		animatedRow.animate().scaleX(1).setDuration(300).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {

				animate_layout.setVisibility(View.GONE);

				// CURRENT_SCREEN is read when the scale ends, so a screen change during those 300
				// ms decides which branch runs.
				if (CURRENT_SCREEN == SCREEN_DRAWER) {
					if (mFooterBarLayout.getVisibility() == View.VISIBLE) {
						footerTabBarVisibility(View.GONE);
					}
				} else if (CURRENT_SCREEN == SCREEN_TAG) {
					if (mFooterBarLayout.getVisibility() != View.VISIBLE) {
						footerTabBarVisibility(View.VISIBLE);
					}

					mTagFileLayout.setVisibility(View.VISIBLE);
					mTagFileLayout.bringToFront();
					// The height is read here, after layout, and reused by onBackPressed.
					mTagFileHeight = mTagFileLayout.getHeight();
					invalidateTag();
					// Starts the layout with its bottom at the tapped row's bottom and slides it
					// down into place in 700 ms. With height 1600, row bottom 400 and swipe top
					// 56, the start offset is -1144. The drawer screen is hidden when the slide
					// ends.
					TranslateAnimation tar = new TranslateAnimation( 0, 0, -mTagFileHeight + view.getBottom() + mDrawerSwipeLayout.getTop(), 0);
					tar.setDuration(700);
					tar.setAnimationListener(new TranslateAnimation.AnimationListener() {
						public void onAnimationStart(Animation animation) {

						}
						public void onAnimationEnd(Animation animation) {
							mDrawerScreenLayout.setVisibility(View.GONE);
						}
						public void onAnimationRepeat(Animation animation) {

						}
					});

					mTagFileLayout.startAnimation(tar);
				} else if (CURRENT_SCREEN == SCREEN_FILE) {

					if (mFooterBarLayout.getVisibility() != View.VISIBLE) {
						footerTabBarVisibility(View.VISIBLE);
					}

				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});

		// The file list starts hidden, and the footer highlights the tab for the new screen.
		mFilesList.setVisibility(View.GONE);
		if (mTagBarLine.getVisibility()==View.VISIBLE) mTagBarLine.setVisibility(View.GONE);
		changeFooter(CURRENT_SCREEN);
	} /*openDrawer*/

	private void invalidateTag() {
		Log.e("DrawerCombineActivity", "invalidateTag");

		try{
			// Tags are listed only when the drawer has at least one file. With no files, the
			// no-records message shows even if tags exist. Any database failure is logged and
			// leaves the views as they were.
			int fileCount = DB.getFilesCount(CABINET.getId(), DRAWER_ID);
			tagsList = DB.getTagListWithCount(CABINET.getId(), DRAWER_ID,DRAWER_NAME);

			if (tagsList != null && fileCount > 0) {
				TagsListAdapter adapter = new TagsListAdapter(DrawerCombineActivity.this, tagsList, mTypeface);
				mTagsList.setAdapter(adapter);
				mMessageLayout2.setVisibility(View.GONE);
				mTagsList.setVisibility(View.VISIBLE);
			}else {
				mErrorMessage2.setText(R.string.tags_no_records_found);
				mMessageLayout2.setVisibility(View.VISIBLE);
				mTagsList.setVisibility(View.GONE);
			}

		}catch(Exception e){e.printStackTrace();}
	}


	// Builds the add-tag row under the tag list, with the same swap between label and edit field
	// as the invite row.
	private View setTagFooterView() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		View v = mInflater.inflate(R.layout.custom_tag_item_add, null, false);

		TextView mTitleView = v.findViewById(android.R.id.title);
		mTitleView.setText(R.string.tags_add_new);
		mTitleView.setTypeface(mTypeface);
		mTitleView.setVisibility(View.VISIBLE);

		final RelativeLayout mViewLayout = v.findViewById(R.id.tag_view_layout);
		final RelativeLayout mEditLayout = v.findViewById(R.id.tag_edit_layout);

		mEditLayout.setVisibility(View.GONE);

		final EditText titleEdit = v.findViewById(R.id.titleEdit);
		titleEdit.setTypeface(mTypeface);
		ImageView btnAdd = v.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.setError(null);
				/*VALIDATE TAG VALUE*/
				String tagValue = titleEdit.getText().toString().trim();
				// The value is trimmed, then must be at least 3 characters, must not be UNTAG in
				// any letter case, and must not already exist in this drawer. For example, "  ab "
				// is rejected and " tax " is sent as tax. Only a valid value closes the edit row.
				if (tagValue.length() <= 0) {
					showToast(R.string.tags_new_enter_tag);
				} else if (tagValue.length() < 3) {
					showToast(R.string.tags_new_valid_value);
				} else if (tagValue.equalsIgnoreCase("UNTAG")) {
					showToast(R.string.tags_new_untag_not_allow);
				} else if (DB.isTagAvailable(CABINET.getId(), DRAWER_ID,DRAWER_NAME, tagValue)) {
					showToast(R.string.tags_new_duplicate_tag);
				} else {
					mEditLayout.setVisibility(View.GONE);
					mViewLayout.setVisibility(View.VISIBLE);
					new createNewTag(tagValue).execute();
				}
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ImageView btnCancel = v.findViewById(R.id.btnCancel);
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
		RelativeLayout mAddNew = v.findViewById(R.id.tags_item_add_new);
		mAddNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utility.isOnline(DrawerCombineActivity.this)) {
					mEditLayout.setVisibility(View.VISIBLE); mViewLayout.setVisibility(View.INVISIBLE); titleEdit.setText("");
				} else {
					showToast(R.string.tags_no_internet);
				}
			}
		});
		return v;
	}

	private void openTags(String tag){
		// Selecting a tag filters the file list by it and swaps the lists.
		CURRENT_SCREEN = SCREEN_TAG_FILE;
		TAG_TITLE = tag;
        changeUI(CURRENT_SCREEN);
        invalidateFiles();
	}

	@Override
	public void onFileItemClick(Files file) {
		// The file is re-read from the database by id, so the panel shows stored values. The end
		// panel is then opened in code, which its lock mode allows.
		infoSidebarValue(DB.getFilesById(file.getId()));
		if (!mDrawerLayout.isDrawerOpen(GravityCompat.END))
			mDrawerLayout.openDrawer(GravityCompat.END);
	}

	private void openFiles(Files file){

		/*IF FILE TYPE IS PDF*/
		if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")){
			// PDFs open by id alone. Other files also pass their title, download link and drawer
			// name to the image viewer.
			Intent intAddFile = new Intent(getApplicationContext(), PDFViewerActivity.class);
			intAddFile.putExtra("fileId", ""+file.getId());
			startActivity(intAddFile);
		}else {
			Intent intAddFile = new Intent(getApplicationContext(), FullImageActivity.class);
			intAddFile.putExtra("image_id", "" + file.getId());
			intAddFile.putExtra("image_title", "" + file.getTitle());
			intAddFile.putExtra("image_url", "" + file.getDownloadLink());
			intAddFile.putExtra("drawerName", "" + DRAWER_NAME);
			startActivity(intAddFile);
		}
	}

	// Sends a new tag for the selected drawer to the server, and stores it locally when the server
	// accepts it.
	private class createNewTag extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mLoader;
		private String result = "", errorMessage;
		/**
		 * Result code shared by these tasks. 0 means no response body came back, 1 success, 901 a
		 * response without a status, 902 a connection failure and 903 any other failure. Only 1
		 * reloads; the others show errorMessage when one was set, so code 0 ends silently.
		 */
		private int errorCode = 0;
		private String TAG_VALUE;

		createNewTag(String tag_value)
		{
			TAG_VALUE = tag_value;
		}

		@Override
		protected void onPreExecute() {

			mLoader = new ProgressDialog(DrawerCombineActivity.this);
			mLoader.setMessage(getString(R.string.msg_loading));
			mLoader.setCancelable(false);
			// The loader is shown only while the activity is not finishing. onPostExecute
			// dismisses it only if it is showing, so both cases are covered.
			if (!isFinishing())
				mLoader.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			if (mLoader != null && mLoader.isShowing()){
				mLoader.dismiss();
			}

			if (errorCode == 1){
				invalidate();
			}else {
				if (Utility.isNotNull(errorMessage))
					CC.showAlert(errorMessage);
			}
			super.onPostExecute(aVoid);
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				// The request runs on a second thread that doInBackground joins, so onPostExecute
				// starts only after errorCode and errorMessage are set. Activity fields such as
				// CABINET and DRAWER_ID are read from that thread when it runs.
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
                            /*GET PARAMETERS VALUE*/
							String ACCESS_TOKEN =  getAccessToken();
							String TIMESTAMP =  getCreateTimestamp();


							/*SEND DATA TO SERVER*/
							String uri = RestApi.createURI(RestApi.METHODS.TMP_TAGS_CREATE);

							List<NameValuePair> nameValuePairs = new ArrayList<>();
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.VALUE, TAG_VALUE));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, CABINET.getId()));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, DRAWER_ID));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, DRAWER_EMAIL));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

							result = RestApi.getDataFromURL(uri, nameValuePairs);

							if (Utility.isNotNull(result)) {
								JSONObject resultObject = new JSONObject(result);

								// A missing status counts as 901.
								errorCode = (resultObject.optInt("status", 901));
								if (errorCode == 1) {

                                    String TEMP_TAG_ID = resultObject.optString("temp_tag_id");

                                    Tags tag = new Tags();
                                    // The local tag key is tmp followed by the server's temporary
                                    // id. The file id is empty, so the tag is attached to no file.
                                    tag.setKey("tmp" + TEMP_TAG_ID);
                                    tag.setValue(TAG_VALUE);
                                    tag.setFileId("");
                                    tag.setCabinetId(CABINET.getId());
                                    tag.setDrawerId(DRAWER_ID);
                                    tag.setUserId(mLogin.getUserId());

									DB.addTags(tag);
								} else errorMessage = resultObject.optString("message");
							}

						} catch (ConnectException e) {
							errorCode = 902; errorMessage = getString(R.string.msg_request_timeout); e.printStackTrace();
						} catch (Exception e) {
							errorCode = 903; errorMessage = getString(R.string.msg_try_again); e.printStackTrace();
						}
					}
				});

				th.start();
				th.join();
			}catch(Exception e){e.printStackTrace();}

			return null;
		}

	}


	// Renames one file on the server. Unlike the other tasks, this one updates the database in
	// onPostExecute on the UI thread, and only after the server reports success.
	private class renameFile extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mLoader;
		private String result = "", errorMessage;
		private int errorCode = 0;
		private String PARAM_TAG_FILE_ID, PARAM_TITLE;

		private renameFile(String fileId, String title)
		{
			PARAM_TAG_FILE_ID = fileId;
			PARAM_TITLE = title;

		}

		@Override
		protected void onPreExecute() {

			mLoader = new ProgressDialog(DrawerCombineActivity.this);
			mLoader.setMessage(getString(R.string.msg_rename));
			mLoader.setCancelable(false);
			if (!isFinishing())
				mLoader.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			if (mLoader != null && mLoader.isShowing()){ mLoader.dismiss(); }

			if (errorCode == 1){
				// The new title is stored locally only on success, then the list reloads.
				DB.renameFile(PARAM_TAG_FILE_ID, PARAM_TITLE);
				showToast(R.string.files_rename_successful);
				invalidate();
			}else {
				if (Utility.isNotNull(errorMessage))
					CC.showAlert(errorMessage);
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
							String ACCESS_TOKEN = getAccessToken();
							String TIMESTAMP = getCreateTimestamp();

							/*SEND DATA TO SERVER*/
							String uri = RestApi.createURI(RestApi.METHODS.FILE_RENAME);

							List<NameValuePair> nameValuePairs = new ArrayList<>();
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, DRAWER_EMAIL));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, PARAM_TITLE));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, CABINET.getId()));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.FILE_ID, PARAM_TAG_FILE_ID));

							result = RestApi.getDataFromURL(uri, nameValuePairs);

							if (Utility.isNotNull(result)) {
								JSONObject resultObject = new JSONObject(result);
								errorCode = (resultObject.optInt("status", 901));
								// On failure the server's message is kept for the alert.
								if (errorCode != 1) errorMessage = resultObject.optString("message");
							}

						} catch (ConnectException e) {
							errorCode = 902; errorMessage = getString(R.string.msg_request_timeout); e.printStackTrace();
						} catch (Exception e) {
							errorCode = 903; errorMessage = getString(R.string.msg_try_again); e.printStackTrace();
						}
					}
				});

				th.start();
				th.join();
			}catch(Exception e){e.printStackTrace();}

			return null;
		}

	}


	// Rename dialog used from the info panel, built from a layout with a hint and a prefilled
	// field. The input is trimmed, must be at least 3 characters and must differ from the old
	// title before the renameFile task runs.
	@SuppressLint("StringFormatInvalid")
	private void renameFiles2(final String fileId, final String fileTitle) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.files_rename_title);

		View v = LayoutInflater.from(this).inflate(R.layout.dialog_edit_detail,null,false);
		dialog.setView(v);

		TextView mHint = (TextView)v.findViewById(R.id.tv_message);
		mHint.setTypeface(mTypeface); mHint.setText(R.string.files_rename_message);

		final EditText mDetail = (EditText)v.findViewById(R.id.et_detail);
		mDetail.setTypeface(mTypeface);
		mDetail.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		mDetail.setHint(R.string.files_rename_name);
		if (Utility.isNotNull(fileTitle)) { mDetail.setText(fileTitle); mDetail.setSelection(fileTitle.length()); }
		ViewCompat.setElevation(mDetail, 10.0f);

		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				String detail = mDetail.getText().toString().trim();
				if (detail.length() <= 0) {
					showToast(R.string.files_new_enter_name);
				} else if (detail.length() < 3) {
					showToast(R.string.files_new_valid_name);
				} else if (fileTitle.equals(detail)){
					showToast(R.string.files_rename_cancel);
				} else {
					new renameFile(fileId, detail).execute();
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

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mDetail.getWindowToken(), 0);

				}catch(Exception e){e.printStackTrace();}
				dialog.dismiss();
			}
		});
		AlertDialog renameDialog = dialog.create();
		if (!isFinishing())
			renameDialog.show();
	}


	// Rename dialog used from the long-press menu. It has the same rules as renameFiles2 but
	// checks the untrimmed text, so "  ab " counts 5 characters and passes. The new renameFile
	// here creates the inner task and does not call this method.
	private void renameFile(final String fileId, final String fileTitle){

		final EditText renameInput = new EditText(getApplicationContext());
		renameInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		renameInput.setHint(R.string.files_rename_name);
		renameInput.setText(fileTitle);
		renameInput.setHintTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
		renameInput.setTextColor(ContextCompat.getColor(this, android.R.color.black));


		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.files_rename_title);
		alert.setMessage(R.string.files_rename_message);
		alert.setView(renameInput);
		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		dialog.dismiss();

        		if (renameInput.getText().toString().length()<=0) {
    				showToast(R.string.files_new_enter_name);
        		}else if (renameInput.getText().toString().length()<3) {
        			showToast(R.string.files_new_valid_name);
        		}else if(fileTitle.equals(renameInput.getText().toString())){
                    showToast(R.string.files_rename_cancel);
                } else {
            		new renameFile(fileId, renameInput.getText().toString()).execute();
        		}
        		 try {
        		      InputMethodManager imm = (InputMethodManager)getSystemService(
        		        Context.INPUT_METHOD_SERVICE);
        		      imm.hideSoftInputFromWindow(renameInput.getWindowToken(), 0);
        		 }catch(Exception e){e.printStackTrace();}
        	}
        });
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        	       try {
         		      InputMethodManager imm = (InputMethodManager)getSystemService(
         		        Context.INPUT_METHOD_SERVICE);
         		      imm.hideSoftInputFromWindow(renameInput.getWindowToken(), 0);
	       	       }catch(Exception e){e.printStackTrace();}
        	    dialog.dismiss();
        	}
		});
		alert.create();
		alert.show();
	}

	// Confirms before deleting the whole file. drawerEmail is sent with the request.
	private void fileDeleteConfirmation(final Files files, final String drawerEmail) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.files_delete_confirm_title);
		builder.setMessage(R.string.files_delete_confirm_msg);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (files != null) {
					new deleteFile(files, drawerEmail).execute();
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

	private void invalidateFiles(){

		// The tag filter is passed to the database query; the empty value of the all-files screen
		// is passed the same way.
		if (Utility.isNotNull(TAG_TITLE)) filesList = DB.getFilesList(CABINET.getId(), DRAWER_ID, TAG_TITLE, DRAWER_NAME);
		else filesList = DB.getFilesList(CABINET.getId(), DRAWER_ID, TAG_TITLE, DRAWER_NAME);

		if (filesList != null && filesList.size() > 0) {
			mFilesList.setAdapter(new FilesAdapter(DrawerCombineActivity.this, filesList, mTypeface, this));
			mMessageLayout2.setVisibility(View.GONE);
			mFilesList.setVisibility(View.VISIBLE);
			// The tag bar line shows only for a tag's file list that has at least one file.
			if (Utility.isNotNull(TAG_TITLE))
				mTagBarLine.setVisibility(View.VISIBLE);
			else
				mTagBarLine.setVisibility(View.GONE);
		}else{
			mErrorMessage2.setText(R.string.files_no_records_found);
			mMessageLayout2.setVisibility(View.VISIBLE);
			mFilesList.setVisibility(View.GONE);
			mTagBarLine.setVisibility(View.GONE);
		}
	}

	private void searchFiles(String searchQuery){

		// A non-empty query shows results. An empty one shows a toast and, if results were open,
		// closes them and reloads the current screen's list.
		if (Utility.isNotNull(searchQuery)) {
			Log.e("DrawerCombineActivity", "searchQuery="+searchQuery);
			invalidateSearch(searchQuery);
		}else{
			showToast(R.string.search_enter_keyword);
			if (mSearchLayout.getVisibility() == View.VISIBLE) {
				mSearchLayout.setVisibility(View.GONE);
				if (CURRENT_SCREEN == SCREEN_DRAWER) invalidateDrawer();
				else if (CURRENT_SCREEN == SCREEN_TAG) invalidateTag();
				else if (CURRENT_SCREEN == SCREEN_FILE) invalidateFiles();
				else if (CURRENT_SCREEN == SCREEN_TAG_FILE) invalidateFiles();
			}
		}
	}

	private void invalidateSearch(String searchQuery){
		// If a drawer was open, the UI first returns to the drawer screen, which also clears the
		// selected drawer and tag. The search covers the whole cabinet. The adapter is set before
		// the empty check, so old results are replaced either way.
		if (isDrawerOpen()){ changeUI(SCREEN_DRAWER); }
		Log.e("DrawerCombineActivity","invalidateSearch="+searchQuery);
		if (mSearchLayout.getVisibility() ==  View.GONE) mSearchLayout.setVisibility(View.VISIBLE);
		mSearchLayout.bringToFront();

		searchList = DB.searchFilesList(searchQuery, CABINET.getId());
		Log.e("DrawerCombineActivity","searchList="+searchList.size());

		mSearchList.setAdapter(new FilesAdapter(DrawerCombineActivity.this, searchList, mTypeface, this));
		if (searchList != null && searchList.size() > 0) {
			mSearchErrorMessage.setVisibility(View.GONE);
			mSearchList.setVisibility(View.VISIBLE);
		}else {
			mSearchErrorMessage.setText(R.string.search_no_records_found);
			mSearchErrorMessage.setVisibility(View.VISIBLE);
			mSearchList.setVisibility(View.GONE);
		}
	}

	private void navigationDrawerMenu() {

		// Fills the left sidebar with the user's profile and cabinet, and wires each row. Most
		// rows close the sidebar first. Rows that open web pages or import need a connection.
		ImageView mProfilePic = (ImageView) findViewById(R.id.profile_pic);
		if (Utility.isNotNull(mLogin.getUserProfile())) {
			// The profile photo is cropped to a circle, with a placeholder while loading and on
			// error.
			Picasso.with(DrawerCombineActivity.this).load(mLogin.getUserProfile()).error(R.drawable.ic_no_profile_picture).placeholder(R.drawable.ic_no_profile_picture).transform(new CircleTransform()).into(mProfilePic);
		} else {
			Picasso.with(DrawerCombineActivity.this).load(R.drawable.ic_no_profile_picture).transform(new CircleTransform()).into(mProfilePic);
		}
		TextView mProfileName = (TextView) findViewById(R.id.profile_name);
		mProfileName.setText(mLogin.getUserName());

		TextView mProfileEmail = (TextView) findViewById(R.id.profile_email);
		mProfileEmail.setText(mLogin.getUserEmail());

		TextView mSidebarReportEmail = (TextView) findViewById(R.id.sidebar_report_email);
		mSidebarReportEmail.setText(mLogin.getUserEmail());

		TextView mSidebarMyHome = (TextView) findViewById(R.id.sidebar_my_home);
		mSidebarMyHome.setTypeface(mTypeface);
		// The cabinet title is bolded through HTML markup.
		mSidebarMyHome.setText(Html.fromHtml("Current Cabinet : <b>"+ CABINET.getTitle() +"</b>"));


		TextView mSidebarSwitchCabinet = (TextView) findViewById(R.id.sidebar_switch_cabinet);
		mSidebarSwitchCabinet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/*CLOSE NAVIGATION DRAWER*/
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}
				/*OPEN CABINET SCREEN*/
				Intent intCabinet = new Intent(getApplicationContext(), CabinetActivity.class);
				// Finishing here means the cabinet list replaces this screen instead of sitting
				// above it.
				startActivity(intCabinet); finish();
			}
		});

		/*PIN LOCK*/
		RelativeLayout sidebar_pin_lock = (RelativeLayout) findViewById(R.id.sidebar_pin_lock);
		// The row itself does nothing on click; the text and the toggle take input.
		sidebar_pin_lock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});

		TextView mSidebarPinLockText = (TextView) findViewById(R.id.sidebar_pin_lock_text);
		mSidebarPinLockText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
					mDrawerLayout.closeDrawer(GravityCompat.START);

				// Flips the toggle, which fires its change listener below.
				if (mSidebarPinLock.isChecked()) mSidebarPinLock.setChecked(false); else mSidebarPinLock.setChecked(true);
			}
		});

		mSidebarPinLock = (ToggleButton) findViewById(R.id.sidebar_pin_lock_toggle);
		// The saved state is set before the listener is attached, so restoring it does not open
		// the password screen.
		mSidebarPinLock.setChecked(mPreferences.isPasswordSet());
		mSidebarPinLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}
                // Turning the toggle on opens PasswordActivity with screenType 1 and waits for
                // request 7. Turning it off clears the flag at once.
                if (isChecked) {
                    /*OPEN PASSWORD SCREEN*/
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

				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}
				try {
					if (CC.isOnline()) {
						Intent intImport = new Intent(getApplicationContext(), EmailImportActivity.class);
						startActivity(intImport);
					} else
						showToast(R.string.msg_no_internet);
				}catch(Exception e){e.printStackTrace();}
			}
		});

		TextView mSidebarRateQuavavan = (TextView) findViewById(R.id.sidebar_rate_quavavan);
		mSidebarRateQuavavan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}
				try {
					// With no app to handle the rate intent, the user gets a toast. Other failures
					// are logged.
					startActivity(CC.getRateNowIntent());
				} catch (ActivityNotFoundException e) {
					showToast(R.string.msg_activity_not_exception);
				}catch(Exception e){e.printStackTrace();}
			}
		});

		TextView mSidebarFeedbackComments = (TextView) findViewById(R.id.sidebar_feedback_comments);
		mSidebarFeedbackComments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}
				startActivity(CC.getFeedbackIntent());
			}
		});

		TextView mSidebarHelpSupport = (TextView) findViewById(R.id.sidebar_faq);
		mSidebarHelpSupport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}
				if (CC.isOnline()) {
					Intent intHelp = new Intent(getApplicationContext(), HelpActivity.class);
					// HelpActivity receives 21 for the FAQ row, 22 for terms and 23 for privacy.
					intHelp.putExtra("screenType", 21);
					startActivity(intHelp);
				} else
					showToast(R.string.msg_no_internet);
			}
		});

		TextView mSidebarTerms = (TextView) findViewById(R.id.sidebar_terms);
		mSidebarTerms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}
				if (CC.isOnline()) {
					Intent intHelp = new Intent(getApplicationContext(), HelpActivity.class);
					intHelp.putExtra("screenType", 22);
					startActivity(intHelp);
				} else
					showToast(R.string.msg_no_internet);
			}
		});

		TextView mSidebarPrivacy = (TextView) findViewById(R.id.sidebar_privacy);
		mSidebarPrivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}
				if (CC.isOnline()) {
					Intent intHelp = new Intent(getApplicationContext(), HelpActivity.class);
					intHelp.putExtra("screenType", 23);
					startActivity(intHelp);
				} else
					showToast(R.string.msg_no_internet);
			}
		});

		TextView mSidebarShare = (TextView) findViewById(R.id.sidebar_share);
		mSidebarShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}

				// Shares a fixed invitation text through the intent CC builds.
				startActivity(CC.shareIntent("I'd like you to try this new, joyful way of sharing important family information. Safe, quick, easy & free: click to install http://www.share.example/link.php"));
			}
		});

		TextView mSidebarSignOut = (TextView) findViewById(R.id.sidebar_sign_out);
		mSidebarSignOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}

                AlertDialog.Builder builder = new AlertDialog.Builder(DrawerCombineActivity.this);
                builder.setTitle(R.string.signout_title);
                builder.setMessage(R.string.signout_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Sign-out order: end the login, reset preferences, wipe the database, and
                    // clear the remembered cabinet so the next launch does not reopen it. Control
                    // then passes to onSignOutClick.
                    public void onClick(DialogInterface dialog, int whichButton) {
	                    mLogin.logout();
	                    mPreferences.resetAll();
	    				DB.removeAll();
                        Preferences.setLastCabinet(DrawerCombineActivity.this,"","");
	                    onSignOutClick();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

            }
        });

	}

	/*                   SIDEBAR                       */
	private void infoSidebarValue(final Files file){

		/*LOAD FILE PREVIEW IMAGE*/
		if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")){
			// Fills the info panel for one file and rebinds its buttons to that file. For the
			// preview, PDFs show their thumbnail or a PDF icon. Other files show a placeholder
			// when DOWNLOAD_NOT_FOUND, and otherwise the thumbnail through ImageLoaderFiles,
			// cached as the file id plus .png, the same path sharing looks for.
			if(Utility.isNotNull(file.getThumbnail())){
				Picasso.with(DrawerCombineActivity.this)
						.load(file.getThumbnail())
						.error(R.drawable.sidebar_pdf)
						.into(mInfoPreview);
			}else{
				Picasso.with(DrawerCombineActivity.this).load(R.drawable.sidebar_pdf)
						.into(mInfoPreview);
			}
		}else {
			if (file.getAllowDownload() == Files.DOWNLOAD_NOT_FOUND) Picasso.with(DrawerCombineActivity.this).load(R.drawable.ic_no_document_preview_image).into(mInfoPreview);
			else {
				if (Utility.isNotNull(file.getId())) {
					ImageLoaderFiles mImageLoader = new ImageLoaderFiles(getApplicationContext());
					mImageLoader.setImageNotFound(R.drawable.ic_no_document_preview_image);
					mImageLoader.DisplayImage(file.getThumbnail(), IMG_CACHE_DIR + file.getId() + ".png", mInfoPreview);
				}
			}
		}

		if (Utility.isNotNull(file.getTitle())){
			mInfoTitle.setText(file.getTitle());
			mFileName.setText(file.getTitle());
			mFileNameRow.setVisibility(View.VISIBLE);
		}else{ mFileNameRow.setVisibility(View.GONE); }

		/*LOAD DRAWER DATA*/
		Drawer drawer = DB.getDrawerById(file.getDrawerId());
		// The drawer is looked up by the file's drawer id and shown as the owner's name followed
		// by 's Drawer.
		if (Utility.isNotNull(drawer.getName())) {
			mDrawerName.setText(String.format("%s's Drawer",drawer.getName()));
			mDrawerNameRow.setVisibility(View.VISIBLE);
		} else{ mDrawerNameRow.setVisibility(View.GONE); }

		/*UPLOAD DATE*/
		String time = Utility.sqlDateToInfoTime(file.getCreatedDate());
		// The stored creation date is formatted for display. An empty result hides the row.
		if (Utility.isNotNull(time)) {
			mUploadedDate.setText(time);
			mUploadedDateRow.setVisibility(View.VISIBLE);
		} else{ mUploadedDateRow.setVisibility(View.GONE); }

		// The chip list is rebuilt from the comma-separated tags: "tax,home" gives tax, home and
		// +. The + add chip is appended only while there are fewer than five tags, and with no
		// tags the list is just the + chip.
		if (sidebarTagsList != null) { sidebarTagsList.clear(); }
		String tags = DB.getTagsCommaSeparated(file.getId());
		if (Utility.isNotNull(tags)) {
			mTags.setText(tags);
			String[] tagArray = tags.split(",");
			sidebarTagsList = new ArrayList<>(Arrays.asList(tagArray));
		}
		if (sidebarTagsList.size() < 5) sidebarTagsList.add("+");

		changeString(file);

		if (Utility.isNotNull(file.getDescription()))
			mDescription.setText(file.getDescription());
		else{ mDescription.setText(" "); }
		// Tapping the description edits it through EditDescription and updates the text on
		// success. The panel closes right away, before the edit finishes.
		mDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new EditDescription(DrawerCombineActivity.this)
						.setFile(file)
						.setListener(new QuavaVanInterfaces.OnFileDescriptionListener() {
							@Override
							public void onSuccess(Files files) {
								if (Utility.isNotNull(files.getDescription()))
									mDescription.setText(files.getDescription());
								else{ mDescription.setText(" "); }
							}

							@Override
							public void onCancel(Files files) {

							}

							@Override
							public void onFail(Files files) {

							}
						})
						.execute();

				if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
					mDrawerLayout.closeDrawer(GravityCompat.END);
			}
		});
		mRenameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				renameFiles2(file.getId(), file.getTitle());

				if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
					mDrawerLayout.closeDrawer(GravityCompat.END);

			}
		});
		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				fileDeleteConfirmation(file,DRAWER_EMAIL);

				if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
					mDrawerLayout.closeDrawer(GravityCompat.END);

			}
		});
		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String FILE_PATH;
				// PDF sharing needs the downloaded copy at the file id plus .pdf, and does nothing
				// if it is absent. Other types go to the share popup, which checks its own cached
				// copy.
				FILE_PATH = IMG_CACHE_DIR + file.getId() + ".pdf";
				if(Utility.isOnline(DrawerCombineActivity.this)) {

					if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")){
						File f = new File(FILE_PATH);
						if (f.exists()) {
							String message =  String.format("Hi, %s has shared an important document with you on QuavaVan",mLogin.getUserName());
							Uri uri = Uri.fromFile(f);
							Intent shrIntPDF = new Intent(Intent.ACTION_SEND);
							shrIntPDF.setType("application/pdf");
							shrIntPDF.putExtra(Intent.EXTRA_STREAM, uri);
							shrIntPDF.putExtra(Intent.EXTRA_TEXT, message);
							startActivity(Intent.createChooser(shrIntPDF, "Share via"));
						}
					}else{
						showSharePopupMenu(view,file);
					}

				}else{
					showToast(R.string.msg_no_internet);
				}

			}
		});
	}

	/*BUILD CLICKABLE TAG CHIPS FOR THE SIDEBAR*/
	private void changeString(final Files files)
	{
		// Turns sidebarTagsList into a row of image chips. Each entry is appended as its text plus
		// ", ", and both spans cover the text and comma but not the space: "tax" at the start
		// gives "tax, " with spans from 0 to 4. The + chip opens AddNewTag; any other chip sends
		// that tag to DeleteFileTag for this file.
		if (sidebarTagsList.size() <= 0) { mTags.setText(""); }
		else {
			SpannableStringBuilder sb = new SpannableStringBuilder();

			for (int k = 0; k < sidebarTagsList.size(); k++) {
				String item = sidebarTagsList.get(k).trim();
				if (Utility.isNotNull(item)) {
					if (item.equalsIgnoreCase("+") && sidebarTagsList.size() <= 5)
					{
						View tv = Utility.createTagViewAdd(getApplicationContext());

						BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
						// Bounds are set to the drawable's own size so that the image span
						// measures and draws it at that size.
						bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());

						sb.append(item).append(", ");

						sb.setSpan(new ImageSpan(bd), sb.length() - (item.length() + 2), sb.length() - 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

						final int finalK = k;
						ClickableSpan clickableSpan = new ClickableSpan() {
							@Override
							public void onClick(View view) {
								Log.e("DrawerCombineActivity", "AL=" + sidebarTagsList.get(finalK));
								new AddNewTag(DrawerCombineActivity.this)
										.setFile(files)
										.setListener(new QuavaVanInterfaces.OnTagCreateListener() {
											@Override
											public void onSuccess(Files files, Tags tag) {

												// After adding, the current list is reloaded and the
												// chips are rebuilt from the database, with a new +
												// chip if there is still room.
												invalidate();

												if (sidebarTagsList != null) {
													sidebarTagsList.clear();
												}
												String tags = DB.getTagsCommaSeparated(files.getId());
												mTags.setText(tags);

												String[] tagArray = tags.split(",");
												sidebarTagsList = new ArrayList<>(Arrays.asList(tagArray));
												if (sidebarTagsList.size() < 5) sidebarTagsList.add("+");

												changeString(files);
											}

											@Override
											public void onCancel(Files files) {

											}

											@Override
											public void onFail(String error) {

											}
										})
										.execute();


								if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
									mDrawerLayout.closeDrawer(GravityCompat.END);
							}
						};
						sb.setSpan(clickableSpan, sb.length() - (item.length() + 2), sb.length() - 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

					} else {
						View tv = Utility.createTagView(getApplicationContext(), item);

						BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
						bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());

						sb.append(item).append(", ");

						sb.setSpan(new ImageSpan(bd), sb.length() - (item.length() + 2), sb.length() - 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);


						final int finalK = k;
						ClickableSpan clickableSpan = new ClickableSpan() {
							@Override
							public void onClick(View view) {
								Log.e("DrawerCombineActivity", "AL=" + sidebarTagsList.get(finalK));
								new DeleteFileTag(DrawerCombineActivity.this)
										.setFile(files)
										.setTag(sidebarTagsList.get(finalK))
										.setDrawerEmail(DRAWER_EMAIL)
										.setListener(new QuavaVanInterfaces.OnFileTagDeleteListener() {
											@Override
											public void onSuccess(Files file, String tag) {

												invalidate();

												// The deleted tag is dropped from sidebarTagsList by
												// its index and the panel is closed. The chips are
												// rebuilt the next time infoSidebarValue runs.
												sidebarTagsList.remove(finalK);

												if (mDrawerLayout.isDrawerOpen(GravityCompat.END))
													mDrawerLayout.closeDrawer(GravityCompat.END);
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
						};
						sb.setSpan(clickableSpan, sb.length() - (item.length() + 2), sb.length() - 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

					}
				}
				mTags.setText(sb);
				// LinkMovementMethod is what routes taps to the ClickableSpans.
				mTags.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	// Shows the share targets only when a cached copy exists, .pdf for PDFs and .png otherwise. If
	// there is none, a toast says the file is not downloaded.
	private void showSharePopupMenu(View view, final Files file) {
		try{
			String FILE_PATH;
			if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")){
				FILE_PATH = IMG_CACHE_DIR + file.getId() + ".pdf";
			}else{
				FILE_PATH = IMG_CACHE_DIR + file.getId() + ".png";
			}

			File f = new File(FILE_PATH);
			if(f.exists()) {

				PopupMenu popup = new PopupMenu(DrawerCombineActivity.this, view, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.menu_full_image, popup.getMenu());

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.menu_whatsapp:
								shareImage(file, Utility.SHARE_MENU.WHATSAPP);
								break;
							case R.id.menu_email:
								shareImage(file, Utility.SHARE_MENU.EMAIL);
								break;
							case R.id.menu_sms:
								shareImage(file, Utility.SHARE_MENU.MESSAGE);
								break;
							case R.id.menu_save_image:
								shareImage(file, Utility.SHARE_MENU.SAVE_IMAGE);
								break;

							default:
								return onMenuItemClick(item);
						}
						return true;
					}

				});
				popup.show();
			}else{
				showToast(R.string.msg_share_file_not_downloaded);
			}
		} catch(Exception e) { e.printStackTrace(); }
	}

	// Shares or saves the cached copy of a file. Every target gets the same message naming the
	// user, plus a file URI with read permission granted. A failure inside a target shows that
	// target's toast.
	@SuppressLint("DefaultLocale")
	@SuppressWarnings("deprecation")
	private void shareImage(Files file, Utility.SHARE_MENU menuSelection) {
		try {
			String FILE_PATH;
			if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
				FILE_PATH = IMG_CACHE_DIR + file.getId() + ".pdf";
			} else {
				FILE_PATH = IMG_CACHE_DIR + file.getId() + ".png";
			}

			File f = new File(FILE_PATH);
			if(f.exists()) {

				Uri uri = Uri.fromFile(f);
				String message = "Hi, "+mLogin.getUserName()+" has shared an important document with you on QuavaVan";

				switch (menuSelection) {
					case WHATSAPP:
						analyticsEventHit("Share","WhatsApp");
						try {
							// Runs only when the named package is installed, and setPackage limits
							// the chooser to it.
							if (Utility.isInstalled(this, "com.whatsapp")) {
								Intent shrIntWhatsApp = new Intent(Intent.ACTION_SEND);
								shrIntWhatsApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								shrIntWhatsApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								shrIntWhatsApp.setPackage("com.whatsapp");
								shrIntWhatsApp.setType("image/*");
								shrIntWhatsApp.putExtra(Intent.EXTRA_STREAM, uri);
								shrIntWhatsApp.putExtra(Intent.EXTRA_TEXT,message);
								startActivity(Intent.createChooser(shrIntWhatsApp, "Share Document With"));
							} else {
								showToast(R.string.msg_app_not_install);
							}
						} catch (Exception e) {
							showToast(R.string.msg_sms_app_not_found);
						}

						break;

					case EMAIL:
						analyticsEventHit("Share","Email");
						try {
							Intent shrIntEmail = new Intent(Intent.ACTION_SEND);
							shrIntEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shrIntEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							shrIntEmail.setType("image/*");
							// Email sends the image with ACTION_SEND, and a mailto: selector keeps
							// the choice to mail apps. If no app handles it, the exception branch
							// asks the user to configure email.
							Uri data = Uri.parse("mailto:");
							shrIntEmail.setSelector(new Intent(Intent.ACTION_SENDTO, data));
							shrIntEmail.putExtra(Intent.EXTRA_STREAM, uri);
							shrIntEmail.putExtra(Intent.EXTRA_TEXT,message);
							startActivity(Intent.createChooser(shrIntEmail, "Share Document With"));
						} catch (Exception e) {
							showToast(R.string.msg_configure_email);
						}
						break;

					case MESSAGE:
						analyticsEventHit("Share","SMS/MMS");
						try {
							Intent shrIntSMS = new Intent(Intent.ACTION_SEND);
							shrIntSMS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shrIntSMS.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// Targets the platform messaging app by explicit class. If it is
							// absent the launch throws and the no-app toast shows.
							shrIntSMS.setPackage("com.android.mms");
							shrIntSMS.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
							shrIntSMS.setType("image/*");
							shrIntSMS.putExtra("sms_body", message);
							shrIntSMS.putExtra(Intent.EXTRA_STREAM, uri);
							startActivity(Intent.createChooser(shrIntSMS, "Share Document With"));
						} catch (Exception e) {
							showToast(R.string.msg_sms_app_not_found);
						}

						break;

					case SAVE_IMAGE:
						analyticsEventHit("Share","Save to Gallery");
						try {
							// Copies into the pictures folder under the file's title. A title
							// whose resolved path leaves that folder, such as one containing ../,
							// is refused with the error toast before any copy. A successful copy
							// is announced and added to the gallery.
							String GALLERY_DIR = Environment.getExternalStorageDirectory() + File.separator + FilesUtils.IMAGE_PICTURES_DIR + File.separator + file.getTitle() + ".png";
							File galleryBase = new File(Environment.getExternalStorageDirectory() + File.separator + FilesUtils.IMAGE_PICTURES_DIR);
							File saveGallery = new File(GALLERY_DIR);
							if (!saveGallery.getCanonicalPath().startsWith(galleryBase.getCanonicalPath() + File.separator)) {
								throw new IOException("Invalid file name: " + file.getTitle());
							}
							FilesUtils.copyDirectory(f, saveGallery);

							if (saveGallery.exists()) {
								showToast(R.string.msg_save_image_success);
								FilesUtils.refreshGallery(DrawerCombineActivity.this, saveGallery);
							}
						}catch(Exception e){
							showToast(R.string.msg_save_image_error);
						}
						break;

					default:
						analyticsEventHit("Share","Others");
						try {
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
							sendIntent.putExtra(Intent.EXTRA_TEXT,message);
							sendIntent.setType("image/*");
							startActivity(Intent.createChooser(sendIntent, "Share Document With"));
						}catch(Exception e){
							e.printStackTrace();
						}
						break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			showToast("Error while sharing documents.");
		}
	}


	// Removes a drawer on the server, then locally. With goBack, the cabinet is also removed
	// locally and the cabinet list opens in place of this screen. Without it, only the drawer list
	// reloads.
	private class deleteDrawer extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mLoader;
		private String result = "", errorMessage;
		private int errorCode = 0;
		private boolean PARAM_GO_BACK = false;
		private String PARAM_DRAWER_ID, PARAM_CABINET_ID, PARAM_DRAWER_NAME, PARAM_DRAWER_EMAIL;

		private deleteDrawer(String cabinetId, String drawerId, String name, String email, boolean isGoBack)
		{
			PARAM_DRAWER_ID = drawerId;
			PARAM_CABINET_ID = cabinetId;
			PARAM_DRAWER_NAME = name;
			PARAM_DRAWER_EMAIL = email;
			PARAM_GO_BACK = isGoBack;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoader = new ProgressDialog(DrawerCombineActivity.this);
			mLoader.setMessage(getString(R.string.msg_deleting));
			mLoader.setCancelable(false);
			if (!isFinishing())
				mLoader.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (mLoader != null && mLoader.isShowing()){
				mLoader.dismiss();
			}

			if (errorCode == 1){
				showToast(getString(R.string.drawer_delete_successful,PARAM_DRAWER_NAME));
				if (PARAM_GO_BACK) {
					// The whole cabinet is removed from the local database before the cabinet list
					// opens.
					DB.removeCabinet(PARAM_CABINET_ID);

					Intent intCabinet = new Intent(getApplicationContext(), CabinetActivity.class);
					startActivity(intCabinet); finish();

				}else {
					invalidateDrawer();
				}

			}else {
				if (Utility.isNotNull(errorMessage))
					CC.showAlert(errorMessage);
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
							/*GET PARAMETERS VALUE*/
							String ACCESS_TOKEN =  getAccessToken();
							String TIMESTAMP =  getCreateTimestamp();

							/*SEND DATA TO SERVER*/
							String uri = RestApi.createURI(RestApi.METHODS.DRAWER_DELETE);

							List<NameValuePair> nameValuePairs = new ArrayList<>();
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.EMAIL, PARAM_DRAWER_EMAIL));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_CABINET_ID));
							// The drawer id travels as PERMISSION_ID.
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.PERMISSION_ID, PARAM_DRAWER_ID));

							result = RestApi.getDataFromURL(uri, nameValuePairs);

							if (Utility.isNotNull(result)) {
								JSONObject resultObject = new JSONObject(result);
								errorCode = (resultObject.optInt("status", 901));
								if (errorCode == 1) {
									// The local removal runs on the worker thread, before
									// onPostExecute reloads.
									DB.removeDrawer(PARAM_CABINET_ID,PARAM_DRAWER_ID);
								} else errorMessage = resultObject.optString("message");
							}

						} catch (ConnectException e) {
							errorCode = 902; errorMessage = getString(R.string.msg_request_timeout); e.printStackTrace();
						} catch (Exception e) {
							errorCode = 903; errorMessage = getString(R.string.msg_try_again); e.printStackTrace();
						}
					}
				});

				th.start();
				th.join();
			}catch(Exception e){e.printStackTrace();}

			return null;
		}

	}

	// Invites an email to the cabinet. On success the server's drawer_detail is stored as a new
	// local drawer and the list reloads.
	private class createNewDrawer extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mLoader;
		private String result = "", errorMessage;
		private int errorCode = 0;
		private String PARAM_CABINET_ID, INVITEE_EMAIL, USER_NAME;

		/**
		 * Callers pass the cabinet id first and the invitee email second. These are sent as
		 * CABINET_ID and EMAIL.
		 */
		createNewDrawer(String cabinetId, String email, String user_name)
		{
			PARAM_CABINET_ID = cabinetId;
			INVITEE_EMAIL = email;
			USER_NAME = user_name;
		}

		@Override
		protected void onPreExecute() {

			mLoader = new ProgressDialog(DrawerCombineActivity.this);
			mLoader.setMessage(getString(R.string.msg_loading));
			mLoader.setCancelable(false);
			if (!isFinishing())
				mLoader.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			if (mLoader != null && mLoader.isShowing()){
				mLoader.dismiss();
			}

			if (errorCode == 1){
				invalidateDrawer();
			}else {
				if (Utility.isNotNull(errorMessage))
					CC.showAlert(errorMessage);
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
							/*GET PARAMETERS VALUE*/
							String ACCESS_TOKEN =  getAccessToken();
							String TIMESTAMP =  getCreateTimestamp();


							/*SEND DATA TO SERVER*/
							String uri = RestApi.createURI(RestApi.METHODS.DRAWER_CREATE);

							List<NameValuePair> nameValuePairs = new ArrayList<>();
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_CABINET_ID));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.EMAIL, INVITEE_EMAIL));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.NAME, USER_NAME));

							result = RestApi.getDataFromURL(uri, nameValuePairs);

							if (Utility.isNotNull(result)) {
								JSONObject resultObject = new JSONObject(result);

								errorCode = (resultObject.optInt("status", 901));

								if (errorCode == 1) {

									// drawer_detail is read as a string and parsed again into an
									// object, then tagged with this cabinet and user before
									// saving.
									JSONObject drawerObject = new JSONObject(resultObject.optString("drawer_detail"));
									Drawer drawer = new Drawer(drawerObject, Drawer.CREATE_WEB);
									drawer.setCabinetId(PARAM_CABINET_ID);
									drawer.setUserId(mLogin.getUserId());
									DB.addDrawer(drawer);
								} else errorMessage = resultObject.optString("message");
							}

						} catch (ConnectException e) {
							errorCode = 902; errorMessage = getString(R.string.msg_request_timeout); e.printStackTrace();
						} catch (Exception e) {
							errorCode = 903; errorMessage = getString(R.string.msg_try_again); e.printStackTrace();
						}
					}
				});

				th.start();
				th.join();
			}catch(Exception e){e.printStackTrace();}

			return null;
		}

	}


	// Deletes a whole file on the server and locally, then reloads the current screen and names
	// the file in a toast.
	private class deleteFile extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mLoader;
		private String result = "", errorMessage;
		private int errorCode = 0;
		private Files PARAM_FILES;
		private String PARAM_DRAWER_EMAIL;

		private deleteFile(Files files, String drawerEmail)
		{
			PARAM_FILES = files;
			PARAM_DRAWER_EMAIL = drawerEmail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoader = new ProgressDialog(DrawerCombineActivity.this);
			mLoader.setMessage(getString(R.string.msg_deleting));
			mLoader.setCancelable(false);
			if (!isFinishing())
				mLoader.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (mLoader != null && mLoader.isShowing()){
				mLoader.dismiss();
			}

			if (errorCode == 1){
				Utility.showToast(DrawerCombineActivity.this, getString(R.string.files_delete_successful,PARAM_FILES.getTitle()));
				invalidate();
			}else {
				if (Utility.isNotNull(errorMessage))
					CC.showAlert(errorMessage);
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
							/*GET PARAMETERS VALUE*/
							String PARAM_ACCESS_TOKEN =  getAccessToken();
							String PARAM_TIMESTAMP =  getCreateTimestamp();

							// The stored copy supplies the cabinet and drawer ids. If it is
							// missing, the resulting exception becomes code 903.
							Files file = DB.getFilesById(PARAM_FILES.getId());
							Log.e("DrawerCombineActivity", "file="+file.getId());


							/*SEND DATA TO SERVER*/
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
								errorCode = (resultObject.optInt("status", 901));
								if (errorCode == 1) {
									DB.removeFile(file.getId());
								} else errorMessage = resultObject.optString("message");
							}

						} catch (ConnectException e) {
							errorCode = 902; errorMessage = getString(R.string.msg_request_timeout); e.printStackTrace();
						} catch (Exception e) {
							errorCode = 903; errorMessage = getString(R.string.msg_try_again); e.printStackTrace();
						}
					}
				});

				th.start();
				th.join();
			}catch(Exception e){e.printStackTrace();}

			return null;
		}

	}

	// Pulls the cabinet's drawers from the server with no progress dialog. The pull-to-refresh
	// spinner is the indicator and is stopped when the task ends, whatever the result.
	private class refreshCabinet extends AsyncTask<Void, Void, Void> {
		private String result = "", errorMessage;
		private int errorCode = 0;
		private String PARAM_CABINET_ID;

		private refreshCabinet(String cabinetId)
		{
			PARAM_CABINET_ID = cabinetId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (mDrawerSwipeLayout != null && mDrawerSwipeLayout.isRefreshing())
				mDrawerSwipeLayout.setRefreshing(false);

			if (errorCode == 1){
				invalidate();
			}else {
				if (Utility.isNotNull(errorMessage))
					CC.showAlert(errorMessage);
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
							/*GET PARAMETERS VALUE*/
							String ACCESS_TOKEN =  getAccessToken();
							String TIMESTAMP =  getCreateTimestamp();

							/*SEND DATA TO SERVER*/
							String uri = RestApi.createURI(RestApi.METHODS.CABINET_REFRESH);

							List<NameValuePair> nameValuePairs = new ArrayList<>();
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
							nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_CABINET_ID));

							result = RestApi.getDataFromURL(uri, nameValuePairs);
							Log.e("DrawerCombineActivity", "refreshCabinet=="+result);

							if (Utility.isNotNull(result)) {
								JSONObject resultObject = new JSONObject(result);

								errorCode = (resultObject.optInt("status", 901));

								/*IF SERVER RESPONSE IS SUCCESS*/
								if (errorCode == 1) {

									/*PARSE DATA TO JSON AND MANAGE DRAWER LIST*/

									JSONArray drawerObj = resultObject.optJSONObject("data").optJSONArray("drawers");
									// Each entry of data.drawers is saved with SYNC_WEB and the
									// user id. A response without data or drawers throws and
									// becomes code 903.
									for (int i = 0; i < drawerObj.length(); i++) {
										Drawer drawer = new Drawer(drawerObj.optJSONObject(i), Drawer.SYNC_WEB);
										drawer.setUserId(mLogin.getUserId());
										DB.addDrawer(drawer);
									}

								} else {
									errorMessage = resultObject.optString("message");
								}
							}

						} catch (ConnectException e) {
							errorCode = 902; errorMessage = getString(R.string.msg_request_timeout); e.printStackTrace();
						} catch (Exception e) {
							errorCode = 903; errorMessage = getString(R.string.msg_try_again); e.printStackTrace();
						}
					}
				});

				th.start();
				th.join();
			}catch(Exception e){e.printStackTrace();}

			return null;
		}

	}



	//TAGS to FILES ANIMATION
	public void tagToFilesAnimation()
	{
		// Swaps from the tag list to the file list. Both lists are reloaded. Only when there are
		// files do the tags slide left by their width while the files slide in from the right, and
		// the tag list is hidden at the end. With no files, no animation runs and the views keep
		// what the two reloads set.
		long time = AnimationUtils.currentAnimationTimeMillis();

		invalidateTag();
		invalidateFiles();

		if (filesList != null && filesList.size() > 0) {

			mTagsList.setVisibility(View.VISIBLE);
			mFilesList.setVisibility(View.VISIBLE);

			// The 8-argument form takes type/value pairs, and with Animation.ABSOLUTE the values are
			// pixels. With lists 1080 px wide, tags move from 0 to -1080 while files
			// come in from 1080 to 0, each over 1000 ms.
			TranslateAnimation translateTags = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (-mTagsList.getWidth()), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			translateTags.setDuration(1000);
			translateTags.setAnimationListener(new TranslateAnimation.AnimationListener(){
				public void onAnimationStart(Animation animation) {
					Log.e("onAnimationStart", "onAnimationStart");
					mTagsList.setVisibility(View.VISIBLE); mFilesList.setVisibility(View.VISIBLE);

					mFilesList.bringToFront();
					// Built and started from the tags' onAnimationStart, so both slides begin
					// together.
					TranslateAnimation translateFiles = new TranslateAnimation(Animation.ABSOLUTE, mFilesList.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
					translateFiles.setDuration(1000);
					translateFiles.setStartTime(time);
					mFilesList.setAnimation(translateFiles);
					mFilesList.clearAnimation();
					mFilesList.startAnimation(translateFiles);

					Log.e("onAnimationEnd", "onAnimationEnd");
					if (mFilesList.getVisibility() != View.VISIBLE)
						mFilesList.setVisibility(View.VISIBLE);
				}
				public void onAnimationEnd(Animation animation) {
					Log.e("onAnimationEnd", "onAnimationEnd");
					if (filesList != null && filesList.size() > 0)
						if (mFilesList.getVisibility() != View.VISIBLE)
							mFilesList.setVisibility(View.VISIBLE);
					mTagsList.setVisibility(View.GONE);
				}
				public void onAnimationRepeat(Animation animation) {

				}
			});

			mTagsList.setAnimation(translateTags);
			translateTags.setStartTime(time);
			mTagsList.clearAnimation();
			mTagsList.startAnimation(translateTags);


		}

	}

	//FILE to TAGS ANIMATION
	public void FileToTagsAnimation(){

		// Reverse of tagToFilesAnimation: the tags slide in from the left while the files slide
		// out to the right, each over 1000 ms, and the file list is hidden at the end. It runs
		// whether or not there are files.
		long time = AnimationUtils.currentAnimationTimeMillis();

		invalidateFiles();
		invalidateTag();

		mTagsList.setVisibility(View.VISIBLE);
		mFilesList.setVisibility(View.VISIBLE);

		TranslateAnimation translateTags = new TranslateAnimation(Animation.ABSOLUTE, (-mTagsList.getWidth()), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		translateTags.setDuration(1000);
		translateTags.setAnimationListener(new TranslateAnimation.AnimationListener(){
			public void onAnimationStart(Animation animation) {
				Log.e("onAnimationStart", "onAnimationStart");
				mTagsList.setVisibility(View.VISIBLE); mFilesList.setVisibility(View.VISIBLE);

				mTagsList.bringToFront();
				TranslateAnimation translateFiles = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, mFilesList.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
				translateFiles.setDuration(1000);
				translateFiles.setStartTime(time+3000);
				mFilesList.setAnimation(translateFiles);
				mFilesList.clearAnimation();
				mFilesList.startAnimation(translateFiles);

				Log.e("onAnimationEnd", "onAnimationEnd");
				mTagsList.setVisibility(View.VISIBLE);
			}
			public void onAnimationEnd(Animation animation) {
				if (mTagsList.getVisibility() != View.VISIBLE)
					mTagsList.setVisibility(View.VISIBLE);
				mFilesList.setVisibility(View.GONE);
			}
			public void onAnimationRepeat(Animation animation) {

			}
		});

		mTagsList.setAnimation(translateTags);
		translateTags.setStartTime(time);
		mTagsList.clearAnimation();
		mTagsList.startAnimation(translateTags);
	}

	//FILE to SINGLE TAG ANIMATION
	public void FileToSingleTagsAnimation(){
		// Same movement as FileToTagsAnimation, used when leaving one tag's files. The tag bar
		// line moves out with the file list and is hidden at the end. Only the tag list is
		// reloaded first.
		Log.e("DrawerCombineActivity", "FileToSingleTagsAnimation");

		long time = AnimationUtils.currentAnimationTimeMillis();

		invalidateTag();

		mTagsList.setVisibility(View.VISIBLE);
		mFilesList.setVisibility(View.VISIBLE);
		mTagBarLine.setVisibility(View.VISIBLE);

		TranslateAnimation translateTags = new TranslateAnimation(Animation.ABSOLUTE, (-mTagsList.getWidth()), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		translateTags.setDuration(1000);
		translateTags.setAnimationListener(new TranslateAnimation.AnimationListener(){
			public void onAnimationStart(Animation animation) {
				Log.e("onAnimationStart", "onAnimationStart");
				mTagsList.setVisibility(View.VISIBLE); mFilesList.setVisibility(View.VISIBLE);
                mTagBarLine.setVisibility(View.VISIBLE);

				mTagsList.bringToFront();
				TranslateAnimation translateFiles = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, mFilesList.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
				translateFiles.setDuration(1000);
				translateFiles.setStartTime(time+3000);
				mFilesList.setAnimation(translateFiles);
				mFilesList.clearAnimation();
				mFilesList.startAnimation(translateFiles);

                mTagBarLine.setAnimation(translateFiles);
                mTagBarLine.clearAnimation();
                mTagBarLine.startAnimation(translateFiles);

				Log.e("onAnimationEnd", "onAnimationEnd");
				mTagsList.setVisibility(View.VISIBLE);
			}
			public void onAnimationEnd(Animation animation) {
				if (mTagsList.getVisibility() != View.VISIBLE)
					mTagsList.setVisibility(View.VISIBLE);
				mFilesList.setVisibility(View.GONE);
				mTagBarLine.setVisibility(View.GONE);
			}
			public void onAnimationRepeat(Animation animation) {

			}
		});

		mTagsList.setAnimation(translateTags);
		translateTags.setStartTime(time);
		mTagsList.clearAnimation();
		mTagsList.startAnimation(translateTags);
	}


    //CHANGE FOOTER SELECTION [tags,files]
    private void changeFooter(int option){

        // Highlights the Tags or Files footer tab. The drawer screen and SCREEN_FILE_TO_TAG match
        // no case, so those calls leave the tabs as they were.
        switch (option) {
            case SCREEN_DRAWER:
                break;

            case SCREEN_TAG:
            case SCREEN_TAG_FILE:

                mFooterTag.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(),R.drawable.ic_footer_tab_tag_activate, null), null, null);
                mFooterTag.setTextColor(ContextCompat.getColor(this, R.color.footerTextColorActivated));
                mFooterFiles.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(),R.drawable.ic_footer_tab_file, null), null, null);
                mFooterFiles.setTextColor(ContextCompat.getColor(this, R.color.footerTextColor));
                break;

            case SCREEN_FILE:

                mFooterTag.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(),R.drawable.ic_footer_tab_tag, null), null, null);
                mFooterTag.setTextColor(ContextCompat.getColor(this, R.color.footerTextColor));
                mFooterFiles.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(),R.drawable.ic_footer_tab_file_activate, null), null, null);
                mFooterFiles.setTextColor(ContextCompat.getColor(this, R.color.footerTextColorActivated));
                break;
        }
    }

	//CHANGE UI SCREEN [DRAWER, TAGS, FILES]
	private void changeUI(int option){

		// Applies a screen code to the views and stores it in CURRENT_SCREEN. The
		// SCREEN_FILE_TO_TAG branch replaces it with SCREEN_TAG.
		CURRENT_SCREEN = option;

		if(option == SCREEN_DRAWER){ //DRAWER SCREEN

			// Leaving for the drawer list clears the selected drawer and tag; DRAWER_EMAIL keeps
			// its old value.
			DRAWER_ID = ""; DRAWER_NAME = ""; TAG_TITLE = "";

			mDrawerScreenLayout.setVisibility(View.VISIBLE);
			mTagFileLayout.setVisibility(View.GONE);
			mTagsList.setVisibility(View.GONE);
			mFilesList.setVisibility(View.GONE);
			mTagBarLine.setVisibility(View.GONE);

			if (mFooterBarLayout.getVisibility() == View.VISIBLE) {
				footerTabBarVisibility(View.GONE);
			}


		}else if(option == SCREEN_TAG){
			TAG_TITLE = "";


			changeFooter(option);
            mDrawerScreenLayout.setVisibility(View.GONE);
			mTagFileLayout.setVisibility(View.VISIBLE);


			if (mFooterBarLayout.getVisibility() != View.VISIBLE) {
				footerTabBarVisibility(View.VISIBLE);
			}

			// Files showing with tags hidden means the user is on the file list, so the tags
			// animate back in. Otherwise the tag list is shown directly.
			if (mTagsList.getVisibility()==View.GONE && mFilesList.getVisibility() == View.VISIBLE){
				FileToTagsAnimation();
			}else{
				mTagBarLine.setVisibility(View.GONE);
				mTagsList.setVisibility(View.VISIBLE);
				mFilesList.setVisibility(View.GONE);
				mMessageLayout2.setVisibility(View.GONE);
			}


		}else if(option == SCREEN_FILE_TO_TAG){
			CURRENT_SCREEN = SCREEN_TAG;
			TAG_TITLE = "";


			changeFooter(option);
            Log.e("DrawerCombineActivity", "");
            mDrawerScreenLayout.setVisibility(View.GONE);
			mTagFileLayout.setVisibility(View.VISIBLE);


			if (mFooterBarLayout.getVisibility() != View.VISIBLE) {
                Log.e("DrawerCombineActivity", "mFooterBarLayout");
				footerTabBarVisibility(View.VISIBLE);
			}
            if (mTagsList.getVisibility()==View.GONE && mFilesList.getVisibility() == View.VISIBLE){
				Log.e("DrawerCombineActivity", "mTagsList");
                FileToSingleTagsAnimation();
            }else{
                Log.e("DrawerCombineActivity", "else");

                // Without the animation, the tag list is reloaded here, because
                // FileToSingleTagsAnimation is what reloads it on the other path.
                invalidateTag();
				mTagBarLine.setVisibility(View.GONE);
				mTagsList.setVisibility(View.VISIBLE);
				mFilesList.setVisibility(View.GONE);
				mMessageLayout2.setVisibility(View.GONE);
			}

		}else if(option == SCREEN_TAG_FILE){

			// Only the lists swap here. openTags reloads the files afterwards.
			mTagsList.setVisibility(View.GONE);
			mFilesList.setVisibility(View.VISIBLE);

			changeFooter(option);


		}else if(option == SCREEN_FILE){
			TAG_TITLE = "";

			changeFooter(option);

			mDrawerScreenLayout.setVisibility(View.GONE);
			mTagFileLayout.setVisibility(View.VISIBLE);
			mTagBarLine.setVisibility(View.GONE);

			if (mFooterBarLayout.getVisibility() != View.VISIBLE){
				footerTabBarVisibility(View.VISIBLE);
			}

			tagToFilesAnimation();
		}
	}

	private boolean isDrawerOpen() {
		// True for every screen after a drawer is chosen, because SCREEN_DRAWER is the lowest
		// code.
		return (CURRENT_SCREEN > SCREEN_DRAWER);
	}

	@Override
	public void onBackPressed() {

		// Back closes things in order: the info panel, then open search results, then the
		// all-files or tag screen back to the drawer list, then a tag's files back to its tags.
		// Only on the drawer list does it fall through to the double-press exit.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
			mDrawerLayout.closeDrawer(GravityCompat.END); }
		else if (mSearchLayout.getVisibility() == View.VISIBLE){
            mSearchLayout.setVisibility(View.GONE);
            // Closing search also empties the result list and the search box.
            searchList.clear(); mSearchEdit.setText("");
        }
		else if (CURRENT_SCREEN == SCREEN_FILE){ //FILE 2 DRAWER
			Log.e("onBackPressed","SCREEN_FILE");
			CURRENT_SCREEN = SCREEN_DRAWER;
			mDrawerScreenLayout.setVisibility(View.VISIBLE);

			if (mFooterBarLayout.getVisibility() == View.VISIBLE)
				footerTabBarVisibility(View.GONE);

			// Slides the layout up until its bottom meets the tapped row's bottom, the reverse of
			// the slide in openDrawer. With height 1600, row bottom 400 and swipe top 56, it ends
			// at -1144 after 700 ms. The layout is set GONE right after the slide starts.
			TranslateAnimation tar = new TranslateAnimation( 0, 0, 0, -mTagFileHeight + viewBottom + mDrawerSwipeLayout.getTop());
			tar.setDuration(700);
			tar.setAnimationListener(new TranslateAnimation.AnimationListener(){
				public void onAnimationStart(Animation animation) {

				}
				public void onAnimationEnd(Animation animation) {
					// When the slide ends, the row copy is animated and the drawer screen is shown
					// again.
					view_animated.animate().scaleXBy(0f).setDuration(300).setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {
						}

						@Override
						public void onAnimationEnd(Animator animator) {

							mDrawerScreenLayout.setVisibility(View.VISIBLE);

						}

						@Override
						public void onAnimationCancel(Animator animator) {

						}

						@Override
						public void onAnimationRepeat(Animator animator) {

						}
					});

				}
				public void onAnimationRepeat(Animation animation) {

				}
			});
			mTagFileLayout.startAnimation(tar);
			mTagFileLayout.setVisibility(View.GONE);
            animate_layout.setVisibility(View.GONE);
            animate_layout.removeAllViews();

            mDrawerList.bringToFront();
			changeFooter(CURRENT_SCREEN);
		} else if (CURRENT_SCREEN == SCREEN_TAG_FILE){ //FILE 2 TAG
			Log.e("onBackPressed","SCREEN_TAG_FILE");
            changeUI(SCREEN_FILE_TO_TAG);
		}else if (CURRENT_SCREEN == SCREEN_TAG){ //TAG 2 DRAWER
			Log.e("onBackPressed","SCREEN_TAG");
			CURRENT_SCREEN = SCREEN_DRAWER;
			mDrawerScreenLayout.setVisibility(View.VISIBLE);

			if (mFooterBarLayout.getVisibility() == View.VISIBLE)
				footerTabBarVisibility(View.GONE);
					
			// Same slide as the all-files case, without the row-copy step.
			TranslateAnimation tar = new TranslateAnimation( 0, 0, 0, -mTagFileHeight + viewBottom + mDrawerSwipeLayout.getTop());
			tar.setDuration(700);
			tar.setAnimationListener(new TranslateAnimation.AnimationListener(){
				public void onAnimationStart(Animation animation) {

				}
				public void onAnimationEnd(Animation animation) {

					mDrawerScreenLayout.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation animation) {

				}
			});
			mTagFileLayout.startAnimation(tar);
			mTagFileLayout.setVisibility(View.GONE);
            animate_layout.setVisibility(View.GONE);
            animate_layout.removeAllViews();

            mDrawerList.bringToFront();
			changeFooter(CURRENT_SCREEN);
		} else {
			Log.e("onBackPressed","onBackPressed");
			doubleTimeBack();
		}

	}

	public void footerTabBarVisibility(int visible) {

		// Shows the footer by sliding it up from its own height to 0 in 150 ms, for example from
		// 120 pixels below. Hides it by sliding down over 500 ms and only then setting it GONE.
		// fillAfter keeps the end position after each slide.
		if (visible == View.VISIBLE) {
			mFooterBarLayout.setVisibility(View.VISIBLE);
			mFooterBarLayout.bringToFront();

			TranslateAnimation translate = new TranslateAnimation(
					Animation.ABSOLUTE, 0.0f,
					Animation.ABSOLUTE, 0.0f,
					Animation.ABSOLUTE, mFooterBarLayout.getHeight(),
					Animation.ABSOLUTE, 0.0f);
			translate.setFillAfter(true);
			translate.setDuration(150);
			mFooterBarLayout.startAnimation(translate);

		} else {
			TranslateAnimation translate = new TranslateAnimation(
					Animation.ABSOLUTE, 0.0f,
					Animation.ABSOLUTE, 0.0f,
					Animation.ABSOLUTE, 0.0f,
					Animation.ABSOLUTE, mFooterBarLayout.getHeight());
			translate.setFillAfter(true);
			translate.setDuration(500);
			translate.setAnimationListener(new TranslateAnimation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					mFooterBarLayout.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			mFooterBarLayout.startAnimation(translate);
		}
	}

	private void analyticsEventHit(String hitAction, String hitLabel){

		// Every event uses the screen name as its category, with the action and label from the
		// caller.
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.activity_drawer_combine))
				.setAction(hitAction)
				.setLabel(hitLabel)
				.build());
	}


	@Override
	protected void onStart() {
		// LockScreenService is started on every start and stopped in onDestroy.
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
		// Queued analytics hits are sent before the activity goes.
		GoogleAnalytics.getInstance(this).dispatchLocalHits();
		try{ stopService(new Intent(this, LockScreenService.class)); } catch(Exception e) { e.printStackTrace();  }
		super.onDestroy();
	}

    // Set by the first back press on the drawer list and cleared 2 seconds later.
    boolean doubleBackToExitPressedOnce = false;
    // Exits only on a second press within 2000 ms. A press at 0 ms shows a toast; another at 1500
    // ms exits, while one at 2500 ms only shows the toast again. super.onBackPressed here is the
    // activity's own back handling.
    public void doubleTimeBack()
	{
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed(); return;
        }
        this.doubleBackToExitPressedOnce = true;
        Utility.showToast(getApplicationContext(), R.string.msg_double_time_back);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

	// Starts the upload and download services when items are waiting, a connection exists and the
	// service is not already running, then schedules the sync broadcast.
	public void setAlarm() {

		if (DB.getOfflineFilesList().size() > 0) {
			if (Utility.isOnline(this) && !Utility.isMyServiceRunning(this, UploadService.class)) {
				Intent mIntent = new Intent(this, UploadService.class);
				startService(mIntent);
			}
		}

		if (DB.getDownloadFilesList().size() > 0) {
			if (Utility.isOnline(this) && !Utility.isMyServiceRunning(this, DownloadService.class)) {
				Intent mIntent = new Intent(this, DownloadService.class);
				startService(mIntent);
			}
		}

		/*SCHEDULE REPEATING SYNC, FIRST RUN AFTER ONE MINUTE*/
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(this, SyncReceiver.class);
		// The same receiver intent and request code are used each time, so each call yields the
		// same PendingIntent and setRepeating replaces the earlier alarm rather than adding one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		Calendar alarmStartTime = Calendar.getInstance();
		alarmStartTime.add(Calendar.MINUTE, 1);
		// RTC alarms do not wake the device. The first sync fires one minute from now, then
		// repeats at the interval from Utility.getServiceInterval, in milliseconds.
		alarmManager.setRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), Utility.getServiceInterval(), pendingIntent);
	}



}
