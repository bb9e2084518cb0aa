/*
 * Shows the signed-in user's cabinets as a list with a side navigation drawer, and lets the user
 * open, create, rename, delete or leave a cabinet. onCreate sends logged-out users elsewhere, then
 * wires the toolbar, coach-mark overlays, side menu and the "add" footer, and schedules a
 * repeating sync broadcast. onResume, pull-to-refresh and every successful server action end in
 * invalidate(), which rebuilds the list from DB and starts pending upload or download services.
 * When onConnected runs, it chooses between a full syncAccount, a wipe-and-resync after an account
 * change, or a plain refresh. Each server action is an AsyncTask whose background step runs a
 * blocking request on a joined thread, records a status code and message, and lets onPostExecute
 * refresh the list or show an error dialog.
 */
package com.quavavan.mobi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavavan.mobi.adapter.CabinetAdapter;
import com.quavavan.mobi.common.CircleTransform;
import com.quavavan.mobi.common.CommonClass;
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
import com.quavavan.mobi.service.SyncService;
import com.quavavan.mobi.service.UploadService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.squareup.picasso.Picasso;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the cabinet list. Server calls go through the inner AsyncTask classes, which write
 * results into DB before the list is rebuilt from it, so the ListView always reflects DB rather
 * than the server response directly.
 */
public class CabinetActivity extends BaseActivity {
    private static final String TAG = "CabinetActivity";

    private Preferences mPreferences;
    private CommonClass CC;
    private LoginQuavaVan mLogin;

    private Tracker mTracker;
    private Typeface mTypeface;
    private DatabaseHelper DB;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private TextView mErrorMessage;
    private ListView mCabinetList;
    /**
     * Snapshot of DB.getCabinetList(), replaced wholesale by invalidate(). List positions and
     * context-menu indexes are used directly as indexes into it. The footer row sits at position
     * cabinetList.size(), one past the last valid index.
     */
    private List<Cabinet> cabinetList = new ArrayList<>();
    /**
     * Recreated on every invalidate() with the current cabinetList and user email, so it never
     * holds a stale list reference.
     */
    private CabinetAdapter mCabinetAdapter;

    /**
     * Mirrors whether a PIN is set. Its checked-change listener launches or clears the PIN, and
     * onActivityResult sets it back to match the outcome.
     */
    private ToggleButton mSidebarPinLock;

    /**
     * Tutorial overlays. While either one is visible, item clicks on the list are ignored, so a
     * tap meant to dismiss an overlay does not also open a cabinet.
     */
    private ImageView CoachMarks1;
    private ImageView CoachMarks3;

    /**
     * True from syncAccount.onPreExecute until the sync finishes or its error dialog is dismissed.
     * It stops onConnected from starting a second sync while one is running.
     */
    private boolean isSyncProcess = false;
    /**
     * Set only after a successful sync. Once true, later onConnected calls skip the sync branch
     * for the life of this activity instance.
     */
    private boolean isSyncChecked = false;
    private SwipeRefreshLayout mCabinetSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabinet);

        // One screen-view hit is sent each time the activity is created, including recreation
        // after a configuration change that is not handled by onConfigurationChanged.
        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_cabinet));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // These helpers are created before the login check because the check itself and the rate
        // prompt below depend on them.
        DB = new DatabaseHelper(this);
        CC = new CommonClass(this);
        mLogin = new LoginQuavaVan(this);
        mPreferences = new Preferences(this);
        mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        // A logged-out user goes to the tutorial if that preference is set, otherwise to login;
        // finish() removes this screen from the back stack. Execution continues through the rest
        // of onCreate after finish().
        if (!mLogin.isLoggedIn()) {
            if (mPreferences.isTutorialDisplay()) {
                Intent intDashboard = new Intent(getApplicationContext(), TutorialActivity.class);
                startActivity(intDashboard);
                finish();
            } else {
                Intent intDashboard = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intDashboard);
                finish();
            }
        }

        // for RATE US POPUP
        if (QuavaVanApplication.preferences.getForceToRate()) {
            // Shown on every creation while getForceToRate() stays true; this code does not clear
            // that flag.
            CC.openRateUs(this, "Let others know how you like QuavaVan, rate the app now");
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Home-as-up shows the toggle's icon; a tap on the home item is routed through
            // onOptionsItemSelected to onBackPressed.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
            TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
            mTitle.setText(getTitle());
            mTitle.setTypeface(mTypeface);
            ViewCompat.setElevation(toolbar, 10);
        }

        // Called with two empty strings, the same call the sign-out confirmation makes, so
        // entering the cabinet list resets that stored value.
        Preferences.setLastCabinet(this, "", "");

        // Navigation Drawer code
        mDrawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // Passing the toolbar lets the toggle draw and animate the drawer icon inside it;
        // syncState in onPostCreate then matches the icon to the restored drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mErrorMessage = (TextView) findViewById(R.id.errorMessage);
        mCabinetList = (ListView) findViewById(R.id.cabinetList);
        // Lets focusable children inside rows, such as the inline rename EditText, receive focus
        // while the list still gets item clicks.
        mCabinetList.setItemsCanFocus(true);
        mCabinetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (CoachMarks1.getVisibility() != View.VISIBLE && CoachMarks3.getVisibility() != View.VISIBLE) {
                    // position comes straight from the ListView. The footer was added as
                    // non-selectable, so its position, equal to cabinetList.size(), does not reach
                    // this index.
                    openCabinet(cabinetList.get(position));
                }
            }
        });

        mCabinetSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.srl_cabinetList);
        mCabinetSwipeLayout.setColorSchemeResources(R.color.swipe0, R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4, R.color.swipe5, R.color.swipe6, R.color.swipe7, R.color.swipe8, R.color.swipe9);
        mCabinetSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by the swipe gesture is stopped at the end of invalidate(),
                // which checks isRefreshing().
                invalidate();
            }
        });

        CoachMarks1 = (ImageView) findViewById(R.id.coach_marks_1);
        CoachMarks1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the overlay, not just a tap, hides it permanently by storing false,
                // and consumes the event by returning true.
                CoachMarks1.setVisibility(View.GONE);
                Preferences.setCoachMarks1(getApplicationContext(), false);
                // The new-feature prompt is chained after this overlay, both here on dismissal and
                // in the else branch below when the overlay is already off, so the two never
                // appear together.
                if (Preferences.isDisplayNewFeature(getApplicationContext())) {
                    CC.displayNewFeature();
                }
                return true;
            }
        });
        if (Preferences.getCoachMarks1(getApplicationContext())) {
            CoachMarks1.setVisibility(View.VISIBLE);
        } else {
            CoachMarks1.setVisibility(View.GONE);
            if (Preferences.isDisplayNewFeature(getApplicationContext())) {
                CC.displayNewFeature();
            }
        }

        CoachMarks3 = (ImageView) findViewById(R.id.coach_marks_3);
        CoachMarks3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same one-shot behaviour as the first overlay, but with no follow-up prompt.
                CoachMarks3.setVisibility(View.GONE);
                Preferences.setCoachMarks3(getApplicationContext(), false);
                return true;
            }
        });
        if (Preferences.getCoachMarks3(getApplicationContext())) {
            CoachMarks3.setVisibility(View.VISIBLE);
        } else {
            CoachMarks3.setVisibility(View.GONE);
        }


        // Must run after mDrawerLayout is assigned, because every side-menu listener closes that
        // drawer.
        navigationDrawerMenu();

        // Connectivity is checked only once, at creation. If the device was offline then,
        // long-press menus stay disabled until the activity is recreated, even after connectivity
        // returns.
        if (Utility.isOnline(this)) {
            registerForContextMenu(mCabinetList);
        } else {
            unregisterForContextMenu(mCabinetList);
        }


        // The false argument makes the footer non-selectable. The footer therefore never triggers
        // the item-click listener, and its own views handle taps instead.
        mCabinetList.addFooterView(setCabinetFooterView(), null, false);

        // Runs on every creation. The PendingIntent is looked up with the same request code and
        // intent each time, and setRepeating cancels any earlier alarm for it, so alarms are
        // replaced rather than stacked.
        setAlarm();
    }

    @Override
    protected void onResume() {
        // Refreshing before super.onResume means the list and pending-transfer services are
        // updated each time the screen returns, for example after the PIN screen or a detail
        // screen.
        invalidate();
        super.onResume();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);

        // Guarded so that a sync running now, or one already completed in this instance, is not
        // started again on a reconnect.
        if (!isSyncChecked && !isSyncProcess) {
            if (Utility.isOnline(this)) {
                // check database is empty or not
                if (DB.getCabinetList().size() <= 0) {
                    // new sync
                    new syncAccount(this, mPreferences.getLastUpdatedOn()).execute();
                } else if (DB.getCabinetList().size() > 0 && Utility.isNotNull(mLogin.getUserOldEmail())) {
                    if (mLogin.getUserEmail().equalsIgnoreCase(mLogin.getUserOldEmail())) {
                        // same account, only refresh the list
                        invalidate();
                    } else if (!mLogin.getUserEmail().equalsIgnoreCase(mLogin.getUserOldEmail())) {
                        // clean data and then sync start
                        mPreferences.setLastUpdatedOn("");
                        // Account change: the last-updated marker is cleared first, so the sync
                        // that follows sends an empty date. Every DB row from the previous account
                        // is removed before the new data arrives.
                        DB.removeAll();
                        // new sync
                        new syncAccount(this, mPreferences.getLastUpdatedOn()).execute();
                    }
                } else {
                    // Non-empty DB with no stored old email just shows the local data without
                    // syncing.
                    invalidate();
                }
            } else {
                // Offline: cached cabinets are still shown.
                invalidate();
            }
        }


        // Checked on every connection, independent of the sync decision above, and runs even if a
        // sync was just started.
        if (mPreferences.isLoginAgainRequire()) {
            signOutFromGoogle();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Needed after onCreate's state restore so the hamburger or arrow icon matches whether the
        // drawer was left open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can adjust its icon when the activity handles the configuration
        // change itself.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar home item reuses the back logic, so it is subject to the same
            // press-twice rule.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Opens a 2000 ms window after the first back press. For example, presses at 0 ms and 1500 ms
     * leave the activity; a second press at 2500 ms just shows the toast again and opens a new
     * window.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Utility.showToast(getApplicationContext(), R.string.msg_double_time_back);
            // The Handler is created on the main thread, so the reset runs there too and needs no
            // synchronisation with onBackPressed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7 is the request code used when the PIN toggle launches PasswordActivity. The preference
        // is reloaded first so isPasswordSet reflects whatever that screen stored.
        if (requestCode == 7) {
            mPreferences.refreshIsPassword();
            if (resultCode == Activity.RESULT_OK) {
                // setChecked only notifies the listener when the state changes. If the user
                // cancels, setChecked(false) fires the listener, which calls
                // setIsPasswordSet(false); on success the toggle is already checked, so nothing
                // fires.
                mSidebarPinLock.setChecked(true);
            } else {
                mSidebarPinLock.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds only because the menu is registered on a ListView. Footer long-presses
        // yield position == cabinetList.size(), which the bound check below turns into an empty
        // menu.
        int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

        if (index < cabinetList.size()) {
            menu.setHeaderTitle(R.string.action_cabinet_action);
            // Item ids 110 to 113 are matched in onContextItemSelected. Rename is offered to
            // everyone, but its handler refuses non-owners with a toast.
            menu.add(Menu.NONE, 110, Menu.NONE, R.string.action_open);
            menu.add(Menu.NONE, 112, Menu.NONE, R.string.action_rename);
            // Ownership is decided by comparing the cabinet's email with the user's, ignoring
            // case. Owners get Delete (111); everyone else gets Exit (113), which removes their
            // own drawer instead.
            if (cabinetList.get(index).getEmail().equalsIgnoreCase(mLogin.getUserEmail())) {
                menu.add(Menu.NONE, 111, Menu.NONE, R.string.action_delete);
            } else {
                menu.add(Menu.NONE, 113, Menu.NONE, R.string.action_exit);

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays false only for ids this screen did not add, so other menus are not marked as
        // handled.
        boolean result = false;

        switch (item.getItemId()) {
            case 110:
                analyticsEventHit("Menu", "Open");
                // Connectivity is checked again here because registration happened once at
                // creation and the device may since have gone offline.
                if (Utility.isOnline(this)) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    int position = info.position;
                    // start new drawer activity
                    openCabinet(cabinetList.get(position));
                } else {
                    showToast(R.string.msg_no_internet);
                }
                result = true;
                break;
            case 112:
                analyticsEventHit("Menu", "Rename");
                if (Utility.isOnline(this)) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    final int index = info.position;

                    if (cabinetList.size() > 0) {
                        // The owner check is repeated here because Rename (112) is offered for
                        // every cabinet.
                        if (cabinetList.get(index).getEmail().equalsIgnoreCase(mLogin.getUserEmail())) {

                            if (mCabinetAdapter.getCount() > 0) {
                                // Gets the visible row view, if any, and swaps it into edit mode
                                // in place. If the row has scrolled off screen, v is null and
                                // nothing happens.
                                View v = Utility.getViewByPosition(index, mCabinetList);
                                if (v != null) {
                                    LinearLayout mEditLayout = (LinearLayout) v.findViewById(R.id.cabinet_edit_layout);
                                    mEditLayout.setVisibility(View.VISIBLE);

                                    RelativeLayout mViewLayout = (RelativeLayout) v.findViewById(R.id.cabinet_view_layout);
                                    mViewLayout.setVisibility(View.GONE);

                                    final EditText titleEdit = (EditText) v.findViewById(R.id.titleEdit);
                                    ImageView btnAdd = (ImageView) v.findViewById(R.id.btnAdd);
                                    btnAdd.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Validation by length: "" shows the enter-name toast,
                                            // "ab" (length 2) shows the invalid-name toast, and
                                            // "abc" or longer goes on. The rename is skipped when
                                            // the text equals the current title exactly, case
                                            // included.
                                            if (titleEdit.getText().toString().length() <= 0) {
                                                showToast(R.string.cabinet_new_enter_name);
                                            } else if (titleEdit.getText().toString().length() < 3) {
                                                showToast(R.string.cabinet_new_valid_name);
                                            } else {
                                                if (cabinetList.get(index).getTitle().equals(titleEdit.getText().toString())) {
                                                    showToast(R.string.cabinet_rename_cancel);
                                                } else {
                                                    // Captured index and cabinetList are read at click
                                                    // time, after any invalidate() that ran meanwhile.
                                                    new renameCabinet(cabinetList.get(index).getId(), titleEdit.getText().toString()).execute();
                                                }
                                            }
                                            // The keyboard is hidden on every path, including the
                                            // validation failures above. Failures from the input
                                            // service are only logged.
                                            try {
                                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            showToast(R.string.cabinet_rename_permission_denied);
                        }

                    }
                } else {
                    showToast(R.string.msg_no_internet);
                }
                result = true;
                break;
            case 111:
                analyticsEventHit("Menu", "Delete");
                if (Utility.isOnline(this)) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    final int index = info.position;

                    if (cabinetList.size() > 0) {
                        if (cabinetList.get(index).getEmail().equalsIgnoreCase(mLogin.getUserEmail())) {
                            // A cabinet with more than one member cannot be deleted even by its
                            // owner. A count of 0 or 1 reaches the confirmation dialog.
                            if (cabinetList.get(index).getMemberCount() > 1) {
                                showToast(R.string.cabinet_delete_permission_not_allowed);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(R.string.cabinet_delete_confirm_title);
                                builder.setMessage(R.string.cabinet_delete_confirm_msg);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The id and title are read from cabinetList when OK is
                                        // pressed, not when the dialog was built.
                                        new deleteCabinet(cabinetList.get(index).getId(), cabinetList.get(index).getTitle()).execute();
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
                        } else {
                            showToast(R.string.cabinet_delete_permission_denied);
                        }
                    }
                } else {
                    showToast(R.string.msg_no_internet);
                }
                result = true;
                break;
            case 113:
                analyticsEventHit("Menu", "Exit");
                if (Utility.isOnline(this)) {
                    try {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        final int index = info.position;
                        // Finds this user's drawer inside the selected cabinet. The whole lookup
                        // and task start sit in a try block, so a failed lookup is only logged and
                        // no request is sent.
                        Drawer drawer = DB.getDrawerByEmailId(cabinetList.get(index).getId(), mLogin.getUserEmail(), 0);
                        new deleteDrawer(cabinetList.get(index).getId(), drawer.getId()).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    showToast(R.string.msg_no_internet);
                }
                result = true;
                break;
        }
        return result;

    }

    public void setAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, SyncReceiver.class);
        // Request code 0 with no flags returns the existing PendingIntent if an equal one exists,
        // which is what lets setRepeating replace the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

        Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.add(Calendar.MINUTE, 1);

        // RTC does not wake the device, so a broadcast due while the device sleeps is delivered
        // when it next wakes. The first run is one minute after scheduling; the repeat period
        // comes from Utility.getServiceInterval().
        alarmManager.setRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), Utility.getServiceInterval(), pendingIntent);
    }

    private void invalidate() {
        // Pending offline files start UploadService only when online and not already running, so
        // repeated refreshes do not issue duplicate start requests.
        if (DB.getOfflineFilesList().size() > 0 && Utility.isOnline(this) && !Utility.isMyServiceRunning(this, UploadService.class)) {
            Intent mIntent = new Intent(this, UploadService.class);
            startService(mIntent);
        }

        // The same three conditions gate DownloadService for queued downloads.
        if (DB.getDownloadFilesList().size() > 0 && Utility.isOnline(this) && !Utility.isMyServiceRunning(this, DownloadService.class)) {
            Intent mIntent = new Intent(this, DownloadService.class);
            startService(mIntent);
        }

        // Reassigning the field matters because click handlers and context-menu handlers index
        // into cabinetList; a new adapter is built around the same list so the two cannot
        // disagree.
        cabinetList = DB.getCabinetList();
        mCabinetAdapter = new CabinetAdapter(this, cabinetList, mTypeface, mLogin.getUserEmail());
        mCabinetList.setAdapter(mCabinetAdapter);

        // The error message is hidden on every refresh; nothing in this activity makes it visible
        // again.
        mErrorMessage.setVisibility(View.GONE);
        mCabinetList.setVisibility(View.VISIBLE);

        // Ends the pull-to-refresh animation however invalidate() was reached.
        if (mCabinetSwipeLayout.isRefreshing()) {
            mCabinetSwipeLayout.setRefreshing(false);
        }
    }

    private View setCabinetFooterView() {
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated with the list as parent but not attached (false), so the layout params fit a
        // list row while addFooterView does the attaching.
        View v = mInflater.inflate(R.layout.custom_cabinet_item_add, mCabinetList, false);

        final RelativeLayout mViewLayout = (RelativeLayout) v.findViewById(R.id.cabinet_view_layout);

        TextView mTitleView = (TextView) v.findViewById(android.R.id.title);
        mTitleView.setText(R.string.cabinet_add_new);
        mTitleView.setTypeface(mTypeface);
        mTitleView.setVisibility(View.VISIBLE);


        // The add form starts hidden and only appears after a tap on the add-new area while
        // online.
        final LinearLayout mEditLayoutAdd = (LinearLayout) v.findViewById(R.id.cabinet_edit_layoutAdd);
        mEditLayoutAdd.setVisibility(View.GONE);
        mEditLayoutAdd.setClickable(false);
        // Returning false leaves the long-press unhandled, so it propagates as usual.
        mEditLayoutAdd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });

        final EditText titleEditAdd = (EditText) v.findViewById(R.id.titleEditAdd);
        titleEditAdd.setTypeface(mTypeface);
        ImageView btnAddAdd = (ImageView) v.findViewById(R.id.btnAddAdd);
        btnAddAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form collapses before validation, so an invalid name closes it and shows a
                // toast; the user must tap add-new again to retry.
                mEditLayoutAdd.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);
                // Same length rules as rename: empty and 1 to 2 characters are rejected, and 3 or
                // more characters start createNewCabinet.
                if (titleEditAdd.getText().toString().length() <= 0) {
                    showToast(R.string.cabinet_new_enter_name);
                } else if (titleEditAdd.getText().toString().length() < 3) {
                    showToast(R.string.cabinet_new_valid_name);
                } else {
                    new createNewCabinet(titleEditAdd.getText().toString()).execute();
                }
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleEditAdd.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ImageView btnCancelAdd = (ImageView) v.findViewById(R.id.btnCancelAdd);
        btnCancelAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditLayoutAdd.setVisibility(View.GONE);
                mViewLayout.setVisibility(View.VISIBLE);
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleEditAdd.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        RelativeLayout mAddNew = (RelativeLayout) v.findViewById(R.id.cabinet_item_add_new);
        // Raised above its sibling layouts so it receives taps that would otherwise hit views
        // drawn over it.
        mAddNew.bringToFront();
        mAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view layout is made INVISIBLE rather than GONE, so the row keeps its height
                // while the edit form shows. Text and error are cleared so an earlier attempt does
                // not carry over.
                if (Utility.isOnline(CabinetActivity.this)) {
                    mEditLayoutAdd.setVisibility(View.VISIBLE);
                    mViewLayout.setVisibility(View.INVISIBLE);
                    titleEditAdd.setText("");
                    titleEditAdd.setError(null);
                } else {
                    showToast(R.string.cabinet_no_internet);
                }
            }
        });

        return v;
    }

    private void openCabinet(Cabinet cabinet) {
        Intent intDrawer = new Intent(getApplicationContext(), DrawerCombineActivity.class);
        // Concatenating with "" turns both values into Strings, and a null value into the text
        // "null". The drawer screen reads them by these exact keys.
        intDrawer.putExtra("cabinetId", "" + cabinet.getId());
        intDrawer.putExtra("cabinetTitle", "" + cabinet.getTitle());
        startActivity(intDrawer);
        // Finishing here removes the cabinet list from the back stack once a cabinet is opened.
        finish();
    }

    private void navigationDrawerMenu() {
        // The whole side-menu setup is in one try block. An exception at any step is logged and
        // skips all later listeners, leaving those menu entries without handlers.
        try {
            // This local instance shadows the mLogin field. The header text and the sign-out
            // handler below use it, while the rest of the activity uses the field.
            final LoginQuavaVan mLogin = new LoginQuavaVan(this);

            ImageView mProfilePic = (ImageView) findViewById(R.id.profile_pic);
            if (Utility.isNotNull(mLogin.getUserProfile())) {
                Log.e(TAG, "mLogin=" + mLogin.getUserProfile());
                // The same drawable is the placeholder and the error fallback. CircleTransform is
                // applied to both the remote image and the fallback so the avatar looks the same
                // either way.
                Picasso.with(this).load(mLogin.getUserProfile()).error(R.drawable.ic_no_profile_picture).placeholder(R.drawable.ic_no_profile_picture).transform(new CircleTransform()).into(mProfilePic);
            } else {
                Picasso.with(this).load(R.drawable.ic_no_profile_picture).transform(new CircleTransform()).into(mProfilePic);
            }

            TextView mProfileName = (TextView) findViewById(R.id.profile_name);
            mProfileName.setText(mLogin.getUserName());

            TextView mProfileEmail = (TextView) findViewById(R.id.profile_email);
            mProfileEmail.setText(mLogin.getUserEmail());

            LinearLayout mSidebarNavigation = (LinearLayout) findViewById(R.id.sidebar_navigation_menu);
            // The navigation section of the shared sidebar layout is hidden on this screen.
            mSidebarNavigation.setVisibility(View.GONE);
            TextView mSidebarReportEmail = (TextView) findViewById(R.id.sidebar_report_email);
            mSidebarReportEmail.setText(mLogin.getUserEmail());


            RelativeLayout sidebar_pin_lock = (RelativeLayout) findViewById(R.id.sidebar_pin_lock);
            // An empty click listener makes the row consume taps itself, so they do not fall
            // through to views beneath it.
            sidebar_pin_lock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            TextView mSidebarPinLockText = (TextView) findViewById(R.id.sidebar_pin_lock_text);
            mSidebarPinLockText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }

                    // Flipping the toggle fires its checked-change listener below, so tapping the
                    // label behaves like tapping the toggle. mSidebarPinLock is assigned a few
                    // lines later, before any click can happen.
                    if (mSidebarPinLock.isChecked()) {
                        mSidebarPinLock.setChecked(false);
                    } else {
                        mSidebarPinLock.setChecked(true);
                    }
                }
            });
            mSidebarPinLock = (ToggleButton) findViewById(R.id.sidebar_pin_lock_toggle);
            // Set before the listener is attached, so the initial state does not launch the PIN
            // screen or clear the password.
            mSidebarPinLock.setChecked(mPreferences.isPasswordSet());
            mSidebarPinLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                    if (isChecked) {
                        Intent intPassword = new Intent(getApplicationContext(), PasswordActivity.class);
                        intPassword.putExtra("screenType", 1);
                        // screenType 1 is the value this screen sends to PasswordActivity. Request
                        // code 7 makes onActivityResult reconcile the toggle with the result.
                        startActivityForResult(intPassword, 7);
                    } else {
                        // Turning the toggle off clears the flag at once, with no confirmation
                        // step.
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
                        // Connectivity is checked through CC here, while other code in this file
                        // uses Utility.isOnline.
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
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                    try {
                        // If no app can handle the rate intent, ActivityNotFoundException becomes
                        // a toast; any other failure is only logged.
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
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                    // Not wrapped in a try block, unlike the rate entry, so a missing handler for
                    // this intent is not caught here.
                    startActivity(CC.getFeedbackIntent());
                }
            });
            TextView mSidebarFAQ = (TextView) findViewById(R.id.sidebar_faq);
            mSidebarFAQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                    if (CC.isOnline()) {
                        Intent intHelp = new Intent(getApplicationContext(), HelpActivity.class);
                        // HelpActivity receives different screenType values from the FAQ (21),
                        // terms (22) and privacy (23) entries, with the same online check on each.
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
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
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
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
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
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                    // Builds a share intent from a fixed invitation text. There is no connectivity
                    // check because the text is handed to another app.
                    startActivity(CC.shareIntent("I'd like you to try this new, joyful way of sharing important family information. Safe, quick, easy & free: click to install http://www.app-link.example/link.php"));
                }
            });

            TextView mSidebarSignOut = (TextView) findViewById(R.id.sidebar_sign_out);
            mSidebarSignOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(CabinetActivity.this);
                    builder.setTitle(R.string.signout_title);
                    builder.setMessage(R.string.signout_message);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Order of teardown: account state, then preferences, then every DB
                            // row, then the stored last-cabinet value, then onSignOutClick.
                            // Because preferences are reset, the next sync after signing in starts
                            // with no last-updated date.
                            mLogin.logout();
                            mPreferences.resetAll();
                            DB.removeAll();
                            Preferences.setLastCabinet(CabinetActivity.this, "", "");
                            onSignOutClick();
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
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getProfileInformation() {
        try {
            // getCurrentPerson is called twice, once as the null guard and once for the value.
            // Nothing in this method runs when it returns null.
            if (Plus.PeopleApi.getCurrentPerson(getGoogleApiClient()) != null) {
                Person currentPerson = Plus.PeopleApi.getCurrentPerson(getGoogleApiClient());
                String personId = currentPerson.getId();
                String personName = currentPerson.getDisplayName();
                String personImage = currentPerson.getImage().getUrl();
                String email = Plus.AccountApi.getAccountName(getGoogleApiClient());

                // The profile values are stored in mLogin before the header is redrawn from it, so
                // the header shows the stored values rather than the raw Person fields.
                mLogin.setGoogleId(personId);
                mLogin.setUserName(personName);
                mLogin.setUserEmail(email);
                mLogin.setUserProfile(personImage);

                ImageView mProfilePic = (ImageView) findViewById(R.id.profile_pic);
                if (Utility.isNotNull(mLogin.getUserProfile())) {
                    Picasso.with(this).load(mLogin.getUserProfile()).error(R.drawable.ic_no_profile_picture).placeholder(R.drawable.ic_no_profile_picture).transform(new CircleTransform()).into(mProfilePic);
                } else {
                    Picasso.with(this).load(R.drawable.ic_no_profile_picture).transform(new CircleTransform()).into(mProfilePic);
                }

                TextView mProfileName = (TextView) findViewById(R.id.profile_name);
                mProfileName.setText(mLogin.getUserName());

                TextView mProfileEmail = (TextView) findViewById(R.id.profile_email);
                mProfileEmail.setText(mLogin.getUserEmail());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an analytics event for an action on this screen.
     */
    private void analyticsEventHit(String hitAction, String hitLabel) {
        // Every event uses this screen's name as its category; callers pass the action and label,
        // for example ("Menu", "Delete").
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.activity_cabinet))
                .setAction(hitAction)
                .setLabel(hitLabel)
                .build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requested on every onStart; a start request for an already running service is delivered
        // to that same instance rather than creating another one.
        startService(new Intent(this, LockScreenService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Stopped only when the activity is destroyed, not in onStop, so the service keeps
            // running while the activity is in the background.
            stopService(new Intent(this, LockScreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves a cabinet owned by someone else by deleting the current user's drawer in it on the
     * server, then removes the cabinet locally.
     */
    private class deleteDrawer extends AsyncTask<Void, Void, Void> {
        private Cabinet PARAM_CABINET;
        private Drawer PARAM_DRAWER;

        private String result = "", errorMessage;
        private int errorCode = 0;
        private ProgressDialog mLoader;

        /**
         * Both objects are loaded from DB on the calling (UI) thread when the task is built. The
         * drawer's email and id are later sent to the server.
         */
        private deleteDrawer(String cabinetId, String drawerId) {
            PARAM_CABINET = DB.getCabinetById(cabinetId);
            PARAM_DRAWER = DB.getDrawerById(drawerId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(CabinetActivity.this);
            mLoader.setMessage(getString(R.string.msg_deleting));
            mLoader.setCancelable(false);
            // The dialog is only shown if the activity is not finishing, since showing a dialog
            // for a finishing activity can throw.
            if (!CabinetActivity.this.isFinishing())
                mLoader.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // Status 1 is success. The background step has already removed the drawer row, and
            // here the cabinet row is removed too, so the cabinet disappears from the list.
            if (errorCode == 1) {
                showToast(getString(R.string.cabinet_exit_successful, PARAM_DRAWER.getName()));

                DB.removeCabinet(PARAM_CABINET.getId());
                invalidate();
            } else {
                // A failure with no message leaves the screen unchanged. This happens when the
                // response was empty, because errorCode then stays 0 and errorMessage stays null.
                if (Utility.isNotNull(errorMessage)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CabinetActivity.this);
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
                // The request runs on its own thread, and join() blocks the AsyncTask worker until
                // it ends. Fields written inside run() are therefore visible when onPostExecute
                // reads them.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();

                            String uri = RestApi.createURI(RestApi.METHODS.DRAWER_DELETE);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));

                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.EMAIL, PARAM_DRAWER.getEmail()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_CABINET.getId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.PERMISSION_ID, PARAM_DRAWER.getId()));

                            result = RestApi.getDataFromURL(uri, nameValuePairs);
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                // A response without a "status" key is treated as failure code
                                // 901. Only status 1 changes DB.
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode == 1) {
                                    DB.removeDrawer(PARAM_CABINET.getId(), PARAM_DRAWER.getId());
                                } else {
                                    errorMessage = resultObject.optString("message");
                                }
                            }
                        } catch (ConnectException e) {
                            // 902 marks a connection failure and 903 any other exception,
                            // including JSON parse errors. Both set a user-facing message and
                            // leave DB untouched.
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
     * Sends a new title for a cabinet to the server. On success it updates DB, then refreshes the
     * list and confirms with a toast.
     */
    private class renameCabinet extends AsyncTask<Void, Void, Void> {
        private String PARAM_CABINET_ID, PARAM_TITLE;

        private String result = "", errorMessage;
        private int errorCode = 0;
        private ProgressDialog mLoader;

        private renameCabinet(String cabinetId, String title) {
            this.PARAM_TITLE = title;
            this.PARAM_CABINET_ID = cabinetId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(CabinetActivity.this);
            mLoader.setMessage(getString(R.string.msg_rename));
            mLoader.setCancelable(false);
            if (!CabinetActivity.this.isFinishing())
                mLoader.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // On success the list is rebuilt from DB, which already holds the new title. Any
            // failure, including an empty response that leaves errorCode at 0, shows a dialog with
            // errorMessage.
            if (errorCode == 1) {
                invalidate();

                showToast(R.string.cabinet_rename_successful);
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CabinetActivity.this);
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
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();

                            // The request carries the access token and its creation timestamp, the
                            // user id, the cabinet id and the new title.
                            String uri = RestApi.createURI(RestApi.METHODS.CABINET_RENAME);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_CABINET_ID));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, PARAM_TITLE));

                            result = RestApi.getDataFromURL(uri, nameValuePairs);
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                errorCode = resultObject.optInt("status", 901);
                                // The local rename runs only after the server reports status 1, so
                                // DB never shows a title the server refused.
                                if (errorCode == 1) {
                                    DB.renameCabinet(PARAM_CABINET_ID, PARAM_TITLE);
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
     * Deletes a cabinet the current user owns on the server and removes it from DB, then refreshes
     * the list with a toast naming the deleted cabinet.
     */
    private class deleteCabinet extends AsyncTask<Void, Void, Void> {
        private String PARAM_CABINET_ID, PARAM_TITLE;

        private String result = "", errorMessage;
        private int errorCode = 0;
        private ProgressDialog mLoader;

        private deleteCabinet(String cabinetId, String title) {
            this.PARAM_TITLE = title;
            this.PARAM_CABINET_ID = cabinetId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(CabinetActivity.this);
            mLoader.setMessage(getString(R.string.msg_deleting));
            mLoader.setCancelable(false);
            if (!CabinetActivity.this.isFinishing())
                mLoader.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            if (errorCode == 1) {
                // The success toast uses the title captured when the task was created, since the
                // cabinet row no longer exists in DB.
                showToast(getString(R.string.cabinet_delete_successful, PARAM_TITLE));

                invalidate();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CabinetActivity.this);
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
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();

                            // Unlike the other tasks, the title is sent along with the cabinet id,
                            // and the URI is built after the parameters; the order of these two
                            // steps does not affect the request.
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));

                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_CABINET_ID));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, PARAM_TITLE));

                            String uri = RestApi.createURI(RestApi.METHODS.CABINET_DELETE);
                            result = RestApi.getDataFromURL(uri, nameValuePairs);
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode == 1) {
                                    // Only the cabinet row is removed by this call. Other rows
                                    // tied to it are not touched here.
                                    DB.removeCabinet(PARAM_CABINET_ID);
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
     * Creates a cabinet on the server, then mirrors it and the drawers returned with it into DB
     * before refreshing the list.
     */
    private class createNewCabinet extends AsyncTask<Void, Void, Void> {
        private String TITLE_NAME;

        private String result = "", errorMessage;
        private int errorCode = 0;
        private ProgressDialog mLoader;

        private createNewCabinet(String cabinetName) {
            this.TITLE_NAME = cabinetName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(CabinetActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!CabinetActivity.this.isFinishing())
                mLoader.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This task does not call super.onPostExecute first; the dialog is dismissed, then the
            // outcome is handled the same way as in the other tasks.
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            if (errorCode == 1) {
                showToast(R.string.cabinet_new_successful);
                invalidate();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CabinetActivity.this);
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
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();

                            String uri = RestApi.createURI(RestApi.METHODS.CABINET_CREATE);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));

                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, TITLE_NAME));


                            result = RestApi.getDataFromURL(uri, nameValuePairs);
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode == 1) {
                                    // A status-1 response without "cabinet_id" adds nothing to DB,
                                    // yet onPostExecute still reports success and refreshes.
                                    String cabinet_id = resultObject.optString("cabinet_id");
                                    if (Utility.isNotNull(cabinet_id)) {

                                        resultObject.optString("cabinet_title");
                                        String cabinet_description = resultObject.optString("cabinet_description");
                                        String cabinet_createddate = resultObject.optString("cabinet_createddate");

                                        Cabinet cabinet = new Cabinet();
                                        cabinet.setId(cabinet_id);
                                        // The local row uses the name the user typed, plus the
                                        // current user's email and id. That email is what makes
                                        // the owner-only Rename and Delete items show up for it.
                                        cabinet.setTitle(TITLE_NAME);
                                        cabinet.setEmail(mLogin.getUserEmail());
                                        cabinet.setDescription(cabinet_description);
                                        cabinet.setCreatedDate(cabinet_createddate);
                                        // A new cabinet gets its creation date as its modified
                                        // date too.
                                        cabinet.setModifiedDate(cabinet_createddate);
                                        cabinet.setUserId(mLogin.getUserId());

                                        DB.addCabinet(cabinet);


                                        // Each element of the server's drawer array becomes a
                                        // Drawer, built with the NORMAL_WEB mode and tied to the
                                        // new cabinet id and the current user before being stored.
                                        JSONArray drawerArray = resultObject.getJSONArray("drawer_detail");

                                        for (int d = 0; d < drawerArray.length(); d++) {
                                            JSONObject drawerObject = drawerArray.getJSONObject(d);

                                            Drawer drawer = new Drawer(drawerObject, Drawer.NORMAL_WEB);
                                            drawer.setCabinetId(cabinet.getId());
                                            drawer.setUserId(mLogin.getUserId());

                                            DB.addDrawer(drawer);

                                        }
                                    }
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
     * Pulls every change since DATE_TIME from the server and applies it to DB through
     * SyncService's parsers, with a blocking progress dialog. Success stamps a new last-updated
     * time; failure shows a dialog.
     */
    private class syncAccount extends AsyncTask<Void, Void, Void> {

        private String DATE_TIME;

        private String TAG = "syncCabinet";
        private String result = "", errorMessage;
        private int errorCode = 0;
        private ProgressDialog mLoader;
        private Context mContext;


        private syncAccount(Context context, String lastDateTime) {
            this.mContext = context;
            DATE_TIME = lastDateTime;
            // A null stored date becomes "", so the first sync, or one after an account change,
            // asks for all data.
            if (Utility.isNull(DATE_TIME)) {
                DATE_TIME = "";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background step starts, so an onConnected arriving
            // during the sync sees it and does nothing.
            isSyncProcess = true;
            mLoader = new ProgressDialog(mContext);
            mLoader.setMessage(mContext.getString(R.string.msg_syncing));
            mLoader.setCancelable(false);
            if (!CabinetActivity.this.isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String uri = RestApi.createURI(RestApi.METHODS.SYNC_ACCOUNT);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();

                            // Only the user id and last-updated date are sent; no access token is
                            // attached to this request.
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.UPDATED_DATE, DATE_TIME));

                            result = RestApi.getDataFromURL(uri, nameValuePairs);
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode == 1) {
                                    // The "data" field is read as a string and parsed again as its
                                    // own JSON object. A missing field gives "", which throws and
                                    // is reported as 903.
                                    JSONObject dataObject = new JSONObject(resultObject.optString("data"));

                                    // New and changed cabinets, drawers, files, tags and temporary
                                    // tags are parsed in that order, followed by the removal and
                                    // rename lists. Removed cabinets and drawers are matched
                                    // against the user's email rather than the user id.
                                    SyncService.parseCabinets(dataObject, DB, mLogin.getUserId());
                                    SyncService.parseDrawers(dataObject, DB, mLogin.getUserId());
                                    SyncService.parseFiles(dataObject, DB, mLogin.getUserId());
                                    SyncService.parseTags(dataObject, DB, mLogin.getUserId());
                                    SyncService.parseTempTags(dataObject, DB, mLogin.getUserId());

                                    SyncService.parseCabinetDrawerRemoved(dataObject, DB, mLogin.getUserEmail());
                                    SyncService.parseFilesRemoved(dataObject, DB);
                                    SyncService.parseTagsRemoved(dataObject, DB);
                                    SyncService.parseTagsRenamed(dataObject, DB);
                                } else {
                                    errorMessage = resultObject.optString("message");
                                }
                            } else {
                                // An empty response keeps errorCode at 0 and sets only a message,
                                // so onPostExecute takes the failure path with the server-error
                                // text.
                                errorMessage = getString(R.string.msg_server_error);
                            }
                        } catch (ConnectException | ConnectTimeoutException e) {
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
                thread.start();
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            if (errorCode == 1) {
                // Marks the sync as done for this instance before refreshing. The new last-updated
                // time is taken on the device after the data has been applied.
                isSyncChecked = true;
                invalidate();
                mPreferences.setLastUpdatedOn(Utility.getCurrentDateTime());
                isSyncProcess = false;
            } else {
                // A server message of "Failed", in any case, is handled silently: cached data is
                // shown and the sync flag cleared with no dialog.
                if (errorMessage.equalsIgnoreCase("Failed")) {
                    invalidate();
                    isSyncProcess = false;
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CabinetActivity.this);
                    alertDialogBuilder.setMessage(errorMessage);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For other errors, isSyncProcess stays true until the user taps OK,
                            // so no new sync can start while the error is on screen.
                            isSyncProcess = false;
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
            super.onPostExecute(aVoid);
        }
    }

}
