/*
 * Lists PDF attachments from the user's Gmail messages of the last 30 days and opens a chosen one
 * in PDFActivity after downloading it into a hidden cache folder. The getEmailId task asks the
 * Gmail REST API for matching message ids and fetches each message's details. It stores one FJMail
 * per PDF part through DatabaseHelper and puts the ones whose stored status is 0 into
 * attachmentList. invalidate then binds attachmentList to the ListView. Tapping a row sets
 * mFilePath and runs getFileFromServer, which writes the decoded attachment to that path. Both
 * tasks write attachmentList or mFilePath on a worker thread, and their onPostExecute reads them
 * after that thread has been joined.
 */
package com.quavavan.mobi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavan.mobi.adapter.FJMailAdapter;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.FJMail;
import com.quavavan.mobi.objects.Messages;
import com.quavavan.mobi.objects.MessagesDetail;
import com.quavavan.mobi.service.LockScreenService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onConnected, getAccessToken and showToast are not defined here and come through BaseActivity;
 * onConnected is the entry point that first fills the list.
 */
public class EmailImportActivity extends BaseActivity {

    /**
     * Class TAG name
     */
    private String TAG = EmailImportActivity.class.getSimpleName();

    /**
     * QuavaVan Loader
     */
    private ProgressDialog mLoader;

    /**
     * LoginQuavaVan object
     */
    private LoginQuavaVan mLogin;

    /**
     * ListView object reference
     */
    private ListView mListView;

    /**
     * error message TextView reference
     */
    private TextView mErrorMessage;

    /**
     * List object reference
     */
    private List<FJMail> attachmentList = new ArrayList<FJMail>();

    /**
     * Holds the stored mails: getEmailId empties and refills it on each successful fetch, and
     * onConnected reads statuses from it to prune the list.
     */
    private DatabaseHelper DB;

    /**
     * Target path of the current download; it is set in the row click handler before
     * getFileFromServer starts, and that task reads it both when writing and when opening the
     * file.
     */
    private String mFilePath;

    /**
     * Hidden .imgdoc folder under FilesUtils.getMemoryPath; it ends in a separator so a file name
     * can be appended directly.
     */
    private String mFileCacheDir;

    /**
     * While its spinner is showing, getEmailId skips its own dialog and row taps are ignored.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * called when activity is loaded
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_import);

        // Action bar header title bold font
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        // Get action bar toolBar Object
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // Set action bar support library
        setSupportActionBar(toolbar);

        // Title, color and font go to the custom toolbar_title view, because DISPLAY_SHOW_CUSTOM
        // is set and DISPLAY_SHOW_TITLE is not, so the default title is hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            // Set action bar title custom view
            TextView mTitle = ((TextView) toolbar.findViewById(R.id.toolbar_title));
            mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
            mTitle.setText(R.string.sidebar_auto_imported_files);
            mTitle.setTypeface(mTypeface);

            // Set action bar elevation
            ViewCompat.setElevation(toolbar, 10);
        }

        // Report screen view to analytics
        QuavaVanApplication mApplication = ((QuavaVanApplication) getApplication());
        // The tracker is created lazily by QuavaVanApplication, so every screen reports through
        // the same instance.
        Tracker mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_email_import));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Set database handler
        DB = new DatabaseHelper(this);

        // Initialized LoginQuavaVan object
        mLogin = new LoginQuavaVan(this);

        // get File and Cache directory path
        mFileCacheDir = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;
        // mkdir creates only the .imgdoc level, not any missing parent folders.
        File folder = new File(mFileCacheDir);
        if (!folder.exists())
            folder.mkdir();

        //get swipeRefreshLayout objcet refernce
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryDark);
        // A swipe refetches when online; offline it stops the spinner at once and keeps the
        // current rows.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (Utility.isOnline(EmailImportActivity.this)) {
                    // Start background thread
                    new EmailImportActivity.getEmailId().execute();
                } else {
                    if (mSwipeRefreshLayout.isRefreshing())
                        mSwipeRefreshLayout.setRefreshing(false);
                    // With rows already shown, the missing connection is reported as a toast so
                    // the rows stay visible; with an empty list it goes into the error text.
                    if (attachmentList.size() > 0) {
                        showToast(R.string.email_no_internet);
                    } else {
                        // mErrorMessage is assigned later in onCreate, but this listener only runs
                        // on a user swipe, after onCreate has returned.
                        mErrorMessage.setVisibility(View.VISIBLE);
                        mErrorMessage.setText(R.string.email_no_internet);
                    }
                }
            }//onRefresh
        });

        // TextView refernce
        mErrorMessage = (TextView) findViewById(R.id.errorMessage);
        // Get ListView objcet refernce
        mListView = (ListView) findViewById(R.id.listView);
        // Taps are ignored during a swipe refresh, because attachmentList may then be cleared and
        // refilled on the worker thread.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    // set file Path
                    mFilePath = mFileCacheDir + Utility.getCurrentDateTimeMix() + ".pdf";
                    // Each tap gets a new path in the cache folder, built from
                    // Utility.getCurrentDateTimeMix plus ".pdf"; it must be set before execute,
                    // since the task reads mFilePath rather than taking it as an argument.
                    new EmailImportActivity.getFileFromServer(attachmentList.get(position)).execute();
                }

            }
        });

    }

    /**
     * when google client connected
     *
     * @param bundle
     */
    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
        // Online with rows already held, the list is pruned against the database instead of being
        // fetched again; with no rows it fetches.
        if (Utility.isOnline(this)) {
            // check arraylist
            if (attachmentList != null && attachmentList.size() > 0) {
                // Get mail list from database
                List<FJMail> tmpList1 = DB.getMailList();
                // Equal counts of stored and listed mails are taken to mean nothing changed.
                // Otherwise each listed mail's status is read again and only those still at 0
                // stay; e.g. 4 listed against 6 stored rereads all 4, and one whose stored status
                // is now nonzero is dropped, leaving 3.
                if (tmpList1.size() == attachmentList.size()) {
                    // do nothing
                } else {
                    List<FJMail> tmpList = new ArrayList<>();
                    for (int i = 0; i < attachmentList.size(); i++) {
                        FJMail fjMail = attachmentList.get(i);
                        fjMail.setStatus(DB.getMailStatus(fjMail));
                        if (fjMail.getStatus() == 0) {
                            tmpList.add(fjMail);
                        }
                    }
                    attachmentList = tmpList;
                }
                // The adapter is rebound in both branches, so the list shows even when it is
                // unchanged.
                invalidate();
            } else {
                // no mails loaded yet, fetch them
                new EmailImportActivity.getEmailId().execute();
            }

        } else {
            // error message.
            // set vissibility
            mListView.setVisibility(View.GONE);
            // Offline here the list is hidden even if rows were loaded, unlike an offline swipe,
            // which keeps them.
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(R.string.email_no_internet);
        }

    }

    /**
     * Refresh listView data
     */
    private void invalidate() {
        // Each call binds a new FJMailAdapter over the current attachmentList instead of notifying
        // an old one, and switches between the list and the no-records text by whether any rows
        // remain.
        if (mListView != null && mErrorMessage != null) {
            if (attachmentList != null && attachmentList.size() > 0) {
                // set adapter
                mListView.setAdapter(new FJMailAdapter(this, attachmentList));
                // set visibility
                mListView.setVisibility(View.VISIBLE);
                mErrorMessage.setVisibility(View.GONE);
            } else {
                // set visibility
                mListView.setVisibility(View.GONE);
                mErrorMessage.setVisibility(View.VISIBLE);
                mErrorMessage.setText(R.string.email_no_records_found);
            }
        }
    }

    /**
     * Called when the user clicks a button
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDone;
        // The toolbar Up arrow acts as Back; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                isDone = true;
                break;
            default:
                isDone = super.onOptionsItemSelected(item);
                break;
        }
        return isDone;
    }

    /**
     * Fetches the PDF attachments of recent mails.
     */
    private class getEmailId extends AsyncTask<Void, Void, Void> {

        /**
         * JSON response data
         */
        private String result;

        /**
         * called before task executed
         */
        @Override
        protected void onPreExecute() {
            // A new dialog replaces the shared mLoader on each run. It is shown only for loads not
            // started by a swipe, since a swipe already shows the refresh spinner, and not while
            // the activity is finishing.
            mLoader = new ProgressDialog(EmailImportActivity.this);
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mLoader.setMessage(getString(R.string.msg_loading));
                mLoader.setCancelable(false);
                if (!EmailImportActivity.this.isFinishing()) {
                    mLoader.show();
                }
            }
            super.onPreExecute();
        }//onPreExecute


        /**
         * called when executing task in BackGround
         *
         * @param params
         * @return result
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The work runs on a separate thread that is joined at once, so doInBackground
                // returns, and onPostExecute runs, only after the list and database are updated.
                // An error inside the thread is caught there and leaves whatever state had been
                // reached; the outer catch covers an interrupted join.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The Gmail search term asks for messages after the date 30 days back
                            // that carry a PDF file name. It is wrapped in quotes and URL-encoded
                            // so its spaces, slashes and colons can travel in the q parameter.
                            String q = "\"after:" + last30DayDate() + " filename:pdf\"";
                            q = URLEncoder.encode(q, "UTF-8");
                            String listUrl = RestApi.GOOGLE_API_URL + "gmail/v1/users/me/messages?key=" + RestApi.GOOGLE_API_KEY + "&q=" + q;
                            // The token is fetched once and reused for every per-message request
                            // in this run.
                            String authToken = getAccessToken();
                            result = RestApi.getDataFromURLGET(listUrl, authToken);
                            Log.e(TAG, "result=" + result);
                            // When Utility.isNotNull rejects the reply, nothing below runs, so the
                            // database and the list keep their earlier contents.
                            if (Utility.isNotNull(result)) {
                                JSONObject jsonObject = new JSONObject(result);
                                int msgSizes = jsonObject.optInt("resultSizeEstimate");
                                Log.e(TAG, "msgSizes=" + msgSizes);
                                String messageData = jsonObject.optString("messages");
                                Log.e(TAG, "messages=" + messageData);
                                // Stored and listed mails are removed once per successful list
                                // response, before any mail of this fetch is added.
                                DB.removeMails();
                                attachmentList.clear();
                                if (Utility.isNotNull(messageData)) {
                                    JSONArray msgArray = new JSONArray(messageData);
                                    for (int i = 0; i < msgArray.length(); i++) {
                                        Messages msg = new Messages(msgArray.getJSONObject(i));
                                        Log.e(TAG, "msg=" + msg.getId());
                                        // One detail request is made per listed message; a
                                        // rejected reply skips only that message.
                                        String msgUrl = RestApi.GOOGLE_API_URL + "gmail/v1/users/me/messages/" + msg.getId() + "?key=" + RestApi.GOOGLE_API_KEY;
                                        String msgResult = RestApi.getDataFromURLGET(msgUrl, authToken);
                                        if (Utility.isNotNull(msgResult)) {
                                            JSONObject detailObj = new JSONObject(msgResult);
                                            MessagesDetail msgDetail = new MessagesDetail(detailObj);
                                            // check mail ext
                                            for (int j = 0; j < msgDetail.getPartsList().size(); j++) {
                                                MessagesDetail.Parts part = msgDetail.getPartsList().get(j);
                                                if (part.getMimeType().equalsIgnoreCase("application/pdf")) {
                                                    FJMail mail = new FJMail();
                                                    mail.setPartId(part.getPartId());
                                                    mail.setMessageId(msgDetail.getId());
                                                    mail.setThreadId(msgDetail.getThreadId());
                                                    mail.setTo(msgDetail.getHeadersList().get("To"));
                                                    mail.setFrom(msgDetail.getHeadersList().get("From"));
                                                    mail.setDate(msgDetail.getHeadersList().get("Date"));
                                                    mail.setFileName(part.getFileName());
                                                    mail.setAttachmentId(part.getAttachmentId());
                                                    mail.setUserId(mLogin.getUserId());
                                                    mail.setStatus(DB.getMailStatus(mail));
                                                    String subject = msgDetail.getHeadersList().get("Subject");
                                                    if (Utility.isNotNull(subject)) {
                                                        mail.setSubject(subject);
                                                    } else {
                                                        mail.setSubject("No Subject");
                                                    }
                                                    // The stored status decides visibility: only status
                                                    // 0 mails are listed, but addMail below writes every
                                                    // PDF part to the database.
                                                    if (mail.getStatus() == 0) attachmentList.add(mail);
                                                    try {
                                                        // Strips the last extension when the name contains
                                                        // "pdf", e.g. "invoice.pdf" becomes "invoice" and
                                                        // "a.pdf.zip" becomes "a.pdf". A name with "pdf" but
                                                        // no dot makes substring throw, and the catch keeps
                                                        // the name unchanged. The listed row is the same
                                                        // object, so it shows the stripped name too.
                                                        if (mail.getFileName().contains("pdf")) {
                                                            String oldFileName = mail.getFileName();
                                                            String fileName = oldFileName.substring(0, oldFileName.lastIndexOf("."));
                                                            mail.setFileName(fileName);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    DB.addMail(mail);
                                                }
                                            }//for
                                        }//if
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }//run
                });
                th.start();
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }//doInBackground


        /**
         * called after task executed
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Void result) {
            // The dialog and the refresh spinner are each stopped only while the activity is not
            // finishing.
            if (mLoader != null && mLoader.isShowing() && !EmailImportActivity.this.isFinishing()) {
                mLoader.dismiss();
            }
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing() && !EmailImportActivity.this.isFinishing())
                mSwipeRefreshLayout.setRefreshing(false);

            // Rebinds from whatever attachmentList now holds; an empty list brings up the
            // no-records text.
            invalidate();
            super.onPostExecute(result);
        }//onPostExecute


    }


    /**
     * Downloads a mail attachment and opens it.
     */
    private class getFileFromServer extends AsyncTask<Void, String, Void> {
        /**
         * This task has its own dialog, separate from the activity's mLoader that getEmailId uses.
         */
        private ProgressDialog mLoader;
        private FJMail partsAttachment;
        private String fileName, messageId, attachmentId;

        /**
         * Class Constructor
         */
        getFileFromServer(FJMail partsAttachment) {
            // The ids are copied when the task is built, so the request uses the tapped row's
            // values even though onPostExecute later renames partsAttachment.
            this.partsAttachment = partsAttachment;
            this.fileName = partsAttachment.getFileName();
            this.messageId = partsAttachment.getMessageId();
            this.attachmentId = partsAttachment.getAttachmentId();
        }

        /**
         * Called before Async Task Execute
         */
        @Override
        protected void onPreExecute() {
            // Initialize loader
            mLoader = new ProgressDialog(EmailImportActivity.this);
            // An indeterminate horizontal bar titled as downloading, with the attachment name as
            // its message when there is one; it cannot be cancelled, so the user waits until the
            // download ends.
            mLoader.setTitle(R.string.msg_downloading);
            if (Utility.isNotNull(fileName)) {
                mLoader.setMessage(fileName);
            }
            mLoader.setCancelable(false);
            mLoader.setIndeterminate(true);
            mLoader.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            if (!EmailImportActivity.this.isFinishing()) {
                mLoader.show();
            }
            super.onPreExecute();
        }//onPreExecute

        /**
         * Called when communicate to Server side
         *
         * @param params Object
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String authToken = getAccessToken();
                            // The attachment body is requested by message id and attachment id
                            // from the tapped row.
                            String msgUrl = RestApi.GOOGLE_API_URL + "gmail/v1/users/me/messages/" + messageId + "/attachments/" + attachmentId + "?key=" + RestApi.GOOGLE_API_KEY;
                            String msgResult = RestApi.getDataFromURLGET(msgUrl, authToken);
                            if (Utility.isNotNull(msgResult)) {
                                JSONObject detailObj = new JSONObject(msgResult);
                                Attachment attachment = new Attachment(detailObj);
                                // The reply's data field holds Base64 text. It is decoded to the
                                // raw file bytes, which replace any content already at mFilePath.
                                byte[] fileByteArray = Base64.decodeBase64(attachment.getData());
                                FileOutputStream fileOutFile = new FileOutputStream(mFilePath);
                                fileOutFile.write(fileByteArray);
                                fileOutFile.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }//run
                });
                th.start();
                // Joined as in getEmailId, so onPostExecute checks the file only after the write
                // has ended.
                th.join();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * call when Async Task Finished
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // A failed download leaves no file, or an empty one when the reply held no data;
            // there is then nothing to open.
            if (new File(mFilePath).length() == 0) {
                showToast(R.string.msg_try_again);
                return;
            }

            try {
                // The same extension stripping as in getEmailId. A name already stripped there,
                // such as "invoice", usually has no "pdf" left and passes through unchanged.
                if (partsAttachment.getFileName().contains("pdf")) {
                    String oldFileName = partsAttachment.getFileName();
                    String fileName = oldFileName.substring(0, oldFileName.lastIndexOf("."));
                    partsAttachment.setFileName(fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Create an intent to open the Document View
            Intent intDetail = new Intent(getApplicationContext(), PDFActivity.class);
            // PDFActivity receives the local file path under "uri" and the FJMail under
            // "attachmentParts".
            intDetail.putExtra("uri", mFilePath);
            intDetail.putExtra("attachmentParts", partsAttachment);
            startActivity(intDetail);

        }
    }

    /**
     * Formats the day 30 days before now as yyyy/MM/dd for the after: search term. Calendar.add
     * rolls back through months and years, e.g. from day 10 of a year it lands on day 345 of a
     * previous year of 365 days.
     */
    private static String last30DayDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance(); // creates calendar
        calendar.setTime(new Date()); // sets calendar time/date
        calendar.add(Calendar.DAY_OF_YEAR, -30); // goes back 30 days
        Date newDate = calendar.getTime(); // returns new date object, 30 days in the past
        return dateFormat.format(newDate);
    }

    /**
     * Holds the size and Base64 data fields of a Gmail attachment reply; optLong and optString
     * return defaults for missing keys instead of throwing.
     */
    public class Attachment {
        private static final String SIZE = "size";
        private static final String DATA = "data";
        private long size;
        private String data;

        public Attachment(JSONObject object) {
            try {
                setSize(object.optLong(SIZE));
                setData(object.optString(DATA));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // reportActivityStart pairs with reportActivityStop in onStop. LockScreenService is
        // started on every onStart; further startService calls go to the running service instead
        // of creating a second one.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // start stop lock screen application service
        Intent intent = new Intent(EmailImportActivity.this, LockScreenService.class);
        startService(intent);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The service is stopped when this screen is destroyed; the catch lets super.onDestroy
        // still run if stopService throws.
        try {
            Intent intent = new Intent(EmailImportActivity.this, LockScreenService.class);
            stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}//class
