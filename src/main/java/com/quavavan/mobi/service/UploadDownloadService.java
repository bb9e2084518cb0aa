/*
 * Runs a foreground service that syncs documents between the local database, an on-device cache
 * folder and the server. onStartCommand posts an ongoing notification and, when online, connects a
 * GoogleApiClient. onConnected then runs UploadDownloadFileList, which first fetches the cache
 * copies that are missing and then uploads files saved offline. Each successful upload replaces
 * the local record with one under the id the server returns. The tasks share the service's DB,
 * mLogin, mGoogleApiClient and notification builder, re-post that one notification as they
 * progress, and end the service through completeService; UploadOfflineFileList and
 * DownloadFileList each do one of the two passes on a list handed to them.
 */
package com.quavavan.mobi.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.quavavan.mobi.CabinetActivity;
import com.quavavan.mobi.R;
import com.quavavan.mobi.common.BitmapUtility;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service is its own GoogleApiClient listener, so connection success, failure and suspension
 * arrive in onConnected, onConnectionFailed and onConnectionSuspended below.
 */
public class UploadDownloadService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "DownloadService";
    /**
     * Shared by startForeground and every notify call, so each progress update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int Notification_Id = 830;

    /**
     * Built once in onStartCommand and reused on later starts; each getAccessToken reads the
     * signed-in account name from it. It stays null when the first start happened offline.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created on each start command; every task reads and writes file, tag and drawer rows through
     * it, mostly from worker threads.
     */
    private DatabaseHelper DB;
    /**
     * Application context set in onStartCommand and used for the database, login, online checks,
     * cache paths and token requests, so it must be set before any task is built.
     */
    private Context context;
    /**
     * Recreated on each start command; the tasks' onProgressUpdate methods change its text and
     * progress and post it again under Notification_Id.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Supplies the user id sent with each upload and stored on the new file and tag records. It is
     * assigned at the end of onStartCommand, after connect() has been called.
     */
    private LoginQuavaVan mLogin;

    /**
     * Android creates services through a public no-argument constructor, so all setup is left to
     * onStartCommand.
     */
    public UploadDownloadService() {
    }

    /**
     * Returning null means no client can bind; the service only works when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;

    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Each start rebuilds the notification and the database helper. START_STICKY lets the system
     * recreate the service after killing it, and the intent argument is not read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        this.context = this.getApplicationContext();

        // Tapping the notification opens CabinetActivity in a new task, with any existing task for
        // it cleared first.
        Intent notificationIntent = new Intent(this, CabinetActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The system download icon is the large icon, while the app's own drawable below is the
        // small status-bar icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_download);

        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("QuavaVan");
        mBuilder.setTicker("QuavaVan");
        mBuilder.setContentText("Syncing your QuavaVan Documents..");
        mBuilder.setSmallIcon(R.drawable.ic_notification_quavavan);
        mBuilder.setLargeIcon(icon);
        mBuilder.setContentIntent(pendingIntent);
        // Ongoing, so the user cannot swipe the notification away while the sync runs.
        mBuilder.setOngoing(true);
        mBuilder.setColor(ContextCompat.getColor(context, R.color.themeBlue));

        // Moves the service to the foreground before any work starts, so the notification stays up
        // for the whole sync until completeService removes it.
        startForeground(Notification_Id, mBuilder.build());

        try {
            context = getApplicationContext();

            DB = new DatabaseHelper(context);

            //If Internet Present --- Then Google Api Connect
            if (Utility.isOnline(context)) {
                // The client is kept across start commands, so a repeated start only calls
                // connect() again on the existing client.
                if (mGoogleApiClient == null) {
                    // The Plus API must be added for Plus.AccountApi.getAccountName in
                    // getAccessToken to work; the Drive API and its scopes are requested here as
                    // well.
                    mGoogleApiClient = new GoogleApiClient.Builder(this)
                            .addApi(Plus.API)
                            .addApi(Drive.API)
                            .addScope(Plus.SCOPE_PLUS_PROFILE)
                            .addScope(Plus.SCOPE_PLUS_LOGIN)
                            .addScope(Drive.SCOPE_FILE)
                            .addScope(Drive.SCOPE_APPFOLDER)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                }
                // connect() returns at once, and the sync work starts in onConnected. When
                // offline, no connection is attempted and the service stops.
                mGoogleApiClient.connect();
            } else {
                completeService();
            }

            // Set after connect() in the same call; the tasks read it only once their upload loops
            // run.
            mLogin = new LoginQuavaVan(context);
        } catch (Exception e) {
            // Any failure while setting up prints its trace and stops the service, which also
            // removes the notification.
            e.printStackTrace();
            this.completeService();
        }
        return START_STICKY;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Connection failures are logged, no sync task is started and the service stops.
        Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
        if (!result.hasResolution()) {
        }
        completeService();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            // Building the task reads both lists from the database right here, on the calling
            // thread, and calls completeService when both are empty; execute() then runs
            // doInBackground on a background thread.
            UploadDownloadFileList upDownFileList = new UploadDownloadFileList();
            upDownFileList.execute();
        } catch (Exception e) {
            // A failure to build or start the task stops the service at once.
            e.printStackTrace();
            this.completeService();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspension is only logged; the service keeps running and a task already started goes
        // on.
        Log.i(TAG, "GoogleApiClient connection suspended");
    }

    /**
     * Syncs both ways in one task: a download pass over missing cache copies, then an upload pass
     * over offline files, each reported to the notification by position. onPostExecute stops the
     * service once both passes have ended.
     */
    private class UploadDownloadFileList extends AsyncTask<Void, Integer, Void> {
        /**
         * Ends with a separator, so appending a file id and ".pdf" or ".png" gives a full cache
         * path.
         */
        private String IMG_CACHE_DIR = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;

        /**
         * Filled in the constructor; onProgressUpdate reads titles from these lists by the
         * position it is sent, so they must keep their order while the task runs.
         */
        private List<Files> uploadList = new ArrayList<Files>();
        private List<Files> downloadList = new ArrayList<Files>();

        /**
         * First value of each progress report, telling onProgressUpdate which of the two lists the
         * position refers to.
         */
        private int DOWNLOADING = 0;
        private int UPLOADING = 1;

        /**
         * This runs on the thread that creates the task, which is the main thread when called from
         * onConnected. Files whose cache image already exists are marked with status 2 and left
         * out of downloadList. Both lists are then worked through by this task alone, so each
         * offline file is uploaded once.
         */
        protected UploadDownloadFileList() {
            downloadList = new ArrayList<Files>();

            List<Files> files = DB.getDownloadFilesList();
            for (Files file : files) {
                String IMG_DIR = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;
                boolean exist = FilesUtils.isDownloaded(IMG_DIR, file.getId());
                if (!exist) {
                    downloadList.add(file);
                } else {
                    DB.updateFileDownloadStatus(file.getId(), Files.DOWNLOAD_COMPLETE);
                }
            }

            // Offline files are taken without any cache check; the upload pass falls back to the
            // bytes stored in the database when no cache file exists.
            uploadList = DB.getOfflineFilesList();

            // With both lists empty the service is stopped here, before execute() is ever called.
            if (uploadList.size() <= 0 && downloadList.size() <= 0)
            {
                completeService();
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread only after doInBackground returns, which is after the worker
            // thread has been joined, so both passes are over when the service stops.
            completeService();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // The work runs on a separate thread that doInBackground starts and then joins.
                // publishProgress posts from that thread to the main thread, where
                // onProgressUpdate runs.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            if (downloadList != null) {
                                if (downloadList.size() > 0) {
                                    int pos = 0;
                                    for (Files file : downloadList) {
                                        // Reported before the file is worked on, so with three
                                        // files the first shows "1 of 3".
                                        publishProgress(DOWNLOADING, downloadList.size(), pos);

                                        // Checked again because the file may have reached the
                                        // cache after the constructor ran.
                                        boolean exist = FilesUtils.isDownloaded(IMG_CACHE_DIR, file.getId());
                                        if (!exist) {
                                            // If the device went offline mid-run, this file is
                                            // skipped with its status unchanged and the loop goes
                                            // on to the next.
                                            if (Utility.isOnline(getApplicationContext())) {
                                                try {
                                                    String ACCESS_TOKEN = getAccessToken();

                                                    File saveFilePath = null;
                                                    // The name is the file id plus ".pdf" when the MIME
                                                    // type is a PDF, compared without regard to case,
                                                    // and ".png" for anything else, a null MIME type
                                                    // included.
                                                    if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
                                                        saveFilePath = new File(IMG_CACHE_DIR + file.getId() + ".pdf");
                                                    } else {
                                                        saveFilePath = new File(IMG_CACHE_DIR + file.getId() + ".png");
                                                    }
                                                    boolean isDownloadSuccess = BitmapUtility.getBitmapFromURL(saveFilePath, file.getId(), ACCESS_TOKEN);

                                                    // Both the returned flag and the file on disk must
                                                    // confirm success; if either fails the file is
                                                    // marked not found.
                                                    if (isDownloadSuccess && saveFilePath.exists()) {
                                                        DB.updateFileDownloadStatus(file.getId(), Files.DOWNLOAD_COMPLETE);
                                                    } else {
                                                        Log.e(TAG, "Bitmap Download Fail " + file.getId());
                                                        DB.updateFileDownloadStatus(file.getId(), Files.DOWNLOAD_NOT_FOUND);
                                                    }

                                                } catch (FilesUtils.FileNotFoundException e) {
                                                    Log.e(TAG, "FileNotFoundException");
                                                    DB.updateFileDownloadStatus(file.getId(), Files.DOWNLOAD_NOT_FOUND);
                                                } catch (Exception e) {
                                                    // Any other error only prints its trace and leaves
                                                    // this file's status as it was.
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else {
                                            DB.updateFileDownloadStatus(file.getId(), Files.DOWNLOAD_COMPLETE);
                                        }
                                        pos++;

                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An error that escapes the download loop ends only that pass; the
                            // upload pass below has its own try and still runs.
                            e.printStackTrace();
                        }


                        try {

                            if (uploadList != null) {
                                if (uploadList.size() > 0) {
                                    int pos = 0;

                                    for (Files file : uploadList) {
                                        publishProgress(UPLOADING, uploadList.size(), pos);

                                        try {
                                            // A new token and timestamp are taken for every file;
                                            // getAccessToken blocks, which is why this runs on the
                                            // worker thread.
                                            String ACCESS_TOKEN = getAccessToken();
                                            String TIMESTAMP = getCreateTimestamp();

                                            // The local id names the cache file and keys the
                                            // database rows that are replaced after a successful
                                            // upload.
                                            String oldFileId = file.getId();
                                            String FILE_PATH = "";
                                            if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
                                                FILE_PATH = IMG_CACHE_DIR + oldFileId + ".pdf";
                                            } else {
                                                FILE_PATH = IMG_CACHE_DIR + oldFileId + ".png";
                                            }

                                            File f = new File(FILE_PATH);
                                            // Derived from the path chosen above, so it is true
                                            // exactly when the MIME type was a PDF.
                                            boolean isPdf = FILE_PATH.endsWith(".pdf");

                                            byte[] imageTmp;
                                            // A cached PDF is sent as it is. A cached image is
                                            // decoded to a Bitmap and re-encoded by
                                            // BitmapUtility.getBytes. Without a cached file, the
                                            // bytes stored in the database are sent instead.
                                            if (f.exists() && isPdf) {
                                                imageTmp = FilesUtils.readBytesFromFile(f);
                                            } else if (f.exists()) {
                                                Bitmap mBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                                imageTmp = BitmapUtility.getBytes(mBitmap);
                                            } else {
                                                imageTmp = DB.getFilesData(oldFileId);
                                            }

                                            // A null array, or one of five bytes or fewer, is not
                                            // sent, and the file is left as it is.
                                            if (imageTmp != null && imageTmp.length > 5) {
                                                // Base64.DEFAULT breaks the output into lines with
                                                // newlines; the whole string goes as one form value.
                                                String image_str = Base64.encodeToString(imageTmp, Base64.DEFAULT);
                                                String tagComma = DB.getTagsCommaSeparated(oldFileId);

                                                // An exception here or anywhere up to the end of the
                                                // request is caught per file below, so the next file
                                                // is still tried.
                                                String drawerEmail = DB.getDrawerById(file.getDrawerId()).getEmail();

                                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, file.getDrawerId()));
                                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawerEmail));

                                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAGS, tagComma));
                                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DESCRIPTION, file.getDescription()));
                                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, file.getTitle()));
                                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, file.getCabinetId()));
                                                // The user id comes from the login held by the
                                                // service, not from the file record.
                                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

                                                // A PDF goes as DATA with its MIME type to
                                                // UPLOAD_NEW_FILE_2, as UploadService sends it.
                                                if (isPdf) {
                                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.MIME_TYPE, file.getMimeType()));
                                                }
                                                nameValuePairs.add(new BasicNameValuePair(isPdf ? RestApi.PARAMETERS.DATA : RestApi.PARAMETERS.IMAGE, image_str));

                                                String uri = RestApi.createURI(isPdf ? RestApi.METHODS.UPLOAD_NEW_FILE_2 : RestApi.METHODS.UPLOAD_NEW_FILE);
                                                // Blocking request on the worker thread; a reply
                                                // that fails isNotNull leaves the local file
                                                // untouched.
                                                String result = RestApi.getDataFromURL(uri, nameValuePairs);

                                                if (Utility.isNotNull(result)) {
                                                    JSONObject resultObject = new JSONObject(result);
                                                    // A reply with no status reads as 901, so only an
                                                    // explicit status of 1 counts as success.
                                                    final int errorCode = resultObject.optInt("status", 901);

                                                    if (errorCode == 1) {

                                                        // On success the offline record is deleted and a new
                                                        // one under the server's file id is added below, so
                                                        // the old local id no longer exists in the database.
                                                        DB.removeFile(oldFileId);

                                                        Files fileTmp = new Files();
                                                        fileTmp.setId(resultObject.optString("fileid"));
                                                        fileTmp.setTitle(file.getTitle());
                                                        fileTmp.setThumbnail(resultObject.optString("thumbnail"));
                                                        fileTmp.setDownloadLink(resultObject.optString("downloadlink"));
                                                        fileTmp.setCreatedDate(resultObject.optString("createddate"));
                                                        fileTmp.setCabinetId(file.getCabinetId());
                                                        fileTmp.setDrawerId(file.getDrawerId());
                                                        fileTmp.setUserId(mLogin.getUserId());
                                                        fileTmp.setStatus("Preview it...");
                                                        // The stored MIME type is set from isPdf, so the new
                                                        // record names the same extension that the cache
                                                        // file is given below.
                                                        fileTmp.setMimeType(isPdf ? "application/pdf" : "image/png");

                                                        file.setUserId(mLogin.getUserId());

                                                        if (f.exists()) {
                                                            // The cache file is renamed to the new id plus its
                                                            // extension, so later lookups by the new id find it.
                                                            // For example, a cached "a1.png" whose upload
                                                            // returns id "b2" becomes "b2.png".
                                                            FilesUtils.renameFileNew(IMG_CACHE_DIR, f.getName(), fileTmp.getId() + (isPdf ? ".pdf" : ".png"));
                                                        } else {
                                                            // Without a cache file, the uploaded bytes are
                                                            // decoded and saved under the new id; if decoding
                                                            // gives null, no cache file is written.
                                                            Bitmap mBitmap = BitmapUtility.getImage(imageTmp);
                                                            if (mBitmap != null) {
                                                                File ff = FilesUtils.saveBitmapImage(mBitmap, IMG_CACHE_DIR, fileTmp.getId());
                                                                if (ff != null) {
                                                                    file.setImageFile(ff.getName());
                                                                }
                                                            }
                                                        }

                                                        // Added after the cache file has been moved, so the
                                                        // new record and its cached image share the new id.
                                                        DB.addFiles(fileTmp);

                                                        //Remove Tags By FileId
                                                        DB.removeTags(file.getCabinetId(), file.getDrawerId(), oldFileId);

                                                        // getJSONArray throws if the reply has no "tags"
                                                        // array; the per-file catch then skips the tag copy
                                                        // while the file swap above stays done.
                                                        JSONArray tagsArray = resultObject.getJSONArray("tags");
                                                        for (int t = 0; t < tagsArray.length(); t++) {
                                                            JSONObject tagsObject = tagsArray.getJSONObject(t);
                                                            // Each tag from the reply is stored against the new
                                                            // file id and the local cabinet, drawer and user.
                                                            Tags tag = new Tags(tagsObject, Tags.NORMAL_WEB);
                                                            tag.setFileId(resultObject.optString("fileid"));
                                                            tag.setCabinetId(file.getCabinetId());
                                                            tag.setDrawerId(file.getDrawerId());
                                                            tag.setUserId(mLogin.getUserId());

                                                            DB.addTags(tag);
                                                        }

                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Advanced even when a file fails, so the next reported
                                        // position still matches the list index.
                                        pos++;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                th.start();
                // join keeps doInBackground waiting until the worker ends; without it
                // onPostExecute would run at once and stop the service mid-sync.
                th.join();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values are kind, total and position. For example, UPLOADING, 4, 2 shows the third
            // upload's title with "3 of 4" and a bar filled to 3 of 4.
            if (values[0] == DOWNLOADING) {
                int totalFiles = values[1];
                int pos = values[2];

                mBuilder.setContentText("Downloading \"" + downloadList.get(pos).getTitle() + "\"");
                mBuilder.setContentInfo((pos + 1) + " of " + totalFiles);
                mBuilder.setProgress(totalFiles, pos + 1, false);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(Notification_Id, mBuilder.build());

            } else if (values[0] == UPLOADING) {
                int totalFiles = values[1];
                int pos = values[2];

                // Changes only the object in memory; no database row is written.
                uploadList.get(pos).setStatus("Uploading...");
                mBuilder.setContentText("Uploading \"" + uploadList.get(pos).getTitle() + "\"");
                mBuilder.setContentInfo((pos + 1) + " of " + totalFiles);
                mBuilder.setProgress(totalFiles, pos + 1, false);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(Notification_Id, mBuilder.build());
            }

            super.onProgressUpdate(values);
        }

        /**
         * Reads the signed-in account from mGoogleApiClient and asks for an OAuth2 token for the
         * listed scopes; the value from GoogleAuthUtil.getToken replaces the one from the
         * credential. On an I/O or auth error it returns whichever value was last set, which is
         * null after a recoverable auth error. Any other exception is rethrown as a
         * RuntimeException, which the callers' per-file catch absorbs. It blocks, so it must run
         * off the main thread, as every caller here does.
         */
        public String getAccessToken() {
            String accessToken = null;
            try {
                String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file https://mail.google.com https://www.googleapis.com/auth/gmail.readonly https://www.googleapis.com/auth/gmail.modify";

                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                        Arrays.asList(
                                "https://www.googleapis.com/auth/plus.login",
                                "https://www.googleapis.com/auth/drive",
                                "https://www.googleapis.com/auth/drive.file",
                                "https://mail.google.com",
                                "https://www.googleapis.com/auth/gmail.readonly",
                                "https://www.googleapis.com/auth/gmail.modify"));

                credential.setSelectedAccountName(accountName);
                accessToken = credential.getToken();

                new com.google.api.services.drive.Drive.Builder(
                        AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                        .setApplicationName("com.quavavan/1.0")
                        .build();

                accessToken = GoogleAuthUtil.getToken(context, accountName, SCOPES);
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
            } catch (IOException transientEx) {
                transientEx.printStackTrace();
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
                accessToken = null;
            } catch (GoogleAuthException authEx) {
                authEx.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            return accessToken;
        }

        /**
         * Seconds since the epoch as a string; the division drops the milliseconds, so 12,345 ms
         * gives "12".
         */
        public String getCreateTimestamp() {

            Long tsLong = System.currentTimeMillis() / 1000;
            return tsLong.toString();
        }
    }

    /**
     * Uploads files saved offline, one at a time on the AsyncTask thread, in the same steps as the
     * combined task. Unlike that task, it sends no DESCRIPTION parameter and no PDF.
     */
    private class UploadOfflineFileList extends AsyncTask<Void, Integer, Void> {
        /**
         * Supplied by whoever builds the task; onProgressUpdate reads titles from it by position.
         */
        private List<Files> fileList;
        /**
         * Set in doInBackground before the first progress report, so onProgressUpdate always sees
         * the real total.
         */
        private int totalFiles = 0;

        /**
         * Built from the service's context field, so onStartCommand must have run before this task
         * is created.
         */
        String IMG_CACHE_DIR = FilesUtils.getMemoryPath(context) + File.separator + ".imgdoc" + File.separator;

        UploadOfflineFileList(List<Files> files) {
            this.fileList = files;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            completeService();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // A null or empty list skips the loop, and onPostExecute then stops the service.
                if (fileList != null) {
                    if (fileList.size() > 0) {
                        totalFiles = fileList.size();
                        int pos = 0;

                        for (Files file : fileList) {
                            // Only the position is published; the total comes from totalFiles.
                            publishProgress(pos);
                            try {

                                String ACCESS_TOKEN = getAccessToken();
                                String TIMESTAMP = getCreateTimestamp();

                                String oldFileId = file.getId();
                                String FILE_PATH = "";
                                if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
                                    FILE_PATH = IMG_CACHE_DIR + oldFileId + ".pdf";
                                } else {
                                    FILE_PATH = IMG_CACHE_DIR + oldFileId + ".png";
                                }

                                File f = new File(FILE_PATH);

                                byte[] imageTmp;
                                // Any existing cache file is decoded as a bitmap and re-encoded;
                                // without one, the bytes stored in the database are sent.
                                if (f.exists()) {
                                    Bitmap mBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                    imageTmp = BitmapUtility.getBytes(mBitmap);
                                } else {
                                    imageTmp = DB.getFilesData(oldFileId);
                                }

                                // A null array, or one of five bytes or fewer, is not sent, and
                                // the file is left unchanged.
                                if (imageTmp != null && imageTmp.length > 5) {
                                    String image_str = Base64.encodeToString(imageTmp, Base64.DEFAULT);
                                    String tagComma = DB.getTagsCommaSeparated(oldFileId);

                                    String drawerEmail = DB.getDrawerById(file.getDrawerId()).getEmail();

                                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, file.getDrawerId()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawerEmail));

                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAGS, tagComma));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, file.getTitle()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, file.getCabinetId()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

                                    // Content always goes as IMAGE to UPLOAD_NEW_FILE here.
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.IMAGE, image_str));

                                    String uri = RestApi.createURI(RestApi.METHODS.UPLOAD_NEW_FILE);
                                    String result = RestApi.getDataFromURL(uri, nameValuePairs);

                                    if (Utility.isNotNull(result)) {
                                        JSONObject resultObject = new JSONObject(result);
                                        // Only an explicit status of 1 counts as success; a reply
                                        // without a status reads as 901.
                                        final int errorCode = resultObject.optInt("status", 901);

                                        if (errorCode == 1) {

                                            // On success the old record goes and a new one under
                                            // the server's id is added, the same swap as in the
                                            // combined task.
                                            DB.removeFile(oldFileId);

                                            Files fileTmp = new Files();
                                            fileTmp.setId(resultObject.optString("fileid"));
                                            fileTmp.setTitle(file.getTitle());
                                            fileTmp.setThumbnail(resultObject.optString("thumbnail"));
                                            fileTmp.setDownloadLink(resultObject.optString("downloadlink"));
                                            fileTmp.setCreatedDate(resultObject.optString("createddate"));
                                            fileTmp.setCabinetId(file.getCabinetId());
                                            fileTmp.setDrawerId(file.getDrawerId());
                                            fileTmp.setUserId(mLogin.getUserId());
                                            fileTmp.setStatus("Preview it...");

                                            file.setUserId(mLogin.getUserId());

                                            if (f.exists()) {
                                                // This task moves the cache file with renameFile,
                                                // passing the old and new ids rather than full file
                                                // names.
                                                FilesUtils.renameFile(IMG_CACHE_DIR, oldFileId, fileTmp.getId());
                                            } else {
                                                Bitmap mBitmap = BitmapUtility.getImage(imageTmp);
                                                if (mBitmap != null) {
                                                    File ff = FilesUtils.saveBitmapImage(mBitmap, IMG_CACHE_DIR, fileTmp.getId());
                                                    if (ff != null) {
                                                        file.setImageFile(ff.getName());
                                                    }
                                                }
                                            }

                                            DB.addFiles(fileTmp);

                                            //Remove Tags By FileId
                                            DB.removeTags(file.getCabinetId(), file.getDrawerId(), oldFileId);

                                            // If "tags" is missing, getJSONArray throws and the
                                            // per-file catch skips the tags while the file swap
                                            // stays done.
                                            JSONArray tagsArray = resultObject.getJSONArray("tags");
                                            for (int t = 0; t < tagsArray.length(); t++) {
                                                JSONObject tagsObject = tagsArray.getJSONObject(t);
                                                Tags tag = new Tags(tagsObject, Tags.NORMAL_WEB);
                                                tag.setFileId(resultObject.optString("fileid"));
                                                tag.setCabinetId(file.getCabinetId());
                                                tag.setDrawerId(file.getDrawerId());
                                                tag.setUserId(mLogin.getUserId());

                                                DB.addTags(tag);
                                            }

                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Advanced even after a failure, so positions stay aligned with
                            // fileList.
                            pos++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread; for position 0 of 5 it shows the first title with "1 of 5".
            fileList.get(values[0]).setStatus("Uploading...");
            mBuilder.setContentText("Uploading \"" + fileList.get(values[0]).getTitle() + "\"");
            mBuilder.setContentInfo((values[0] + 1) + " of " + totalFiles);
            mBuilder.setProgress(totalFiles, values[0] + 1, false);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(Notification_Id, mBuilder.build());

            super.onProgressUpdate(values);
        }

        /**
         * The same token steps as in UploadDownloadFileList: a credential token, then
         * GoogleAuthUtil's token replacing it, with the same error handling.
         */
        public String getAccessToken() {
            String accessToken = null;
            try {
                String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file https://mail.google.com https://www.googleapis.com/auth/gmail.readonly https://www.googleapis.com/auth/gmail.modify";

                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                        Arrays.asList(
                                "https://www.googleapis.com/auth/plus.login",
                                "https://www.googleapis.com/auth/drive",
                                "https://www.googleapis.com/auth/drive.file",
                                "https://mail.google.com",
                                "https://www.googleapis.com/auth/gmail.readonly",
                                "https://www.googleapis.com/auth/gmail.modify"));

                credential.setSelectedAccountName(accountName);
                accessToken = credential.getToken();

                new com.google.api.services.drive.Drive.Builder(
                        AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                        .setApplicationName("com.quavavan/1.0")
                        .build();

                accessToken = GoogleAuthUtil.getToken(context, accountName, SCOPES);
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
            } catch (IOException transientEx) {
                transientEx.printStackTrace();
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
                accessToken = null;
            } catch (GoogleAuthException authEx) {
                authEx.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            return accessToken;
        }

        /**
         * Seconds since the epoch, for example 12,345 ms gives "12".
         */
        public String getCreateTimestamp() {

            Long tsLong = System.currentTimeMillis() / 1000;
            return tsLong.toString();
        }
    }

    /**
     * Runs the download pass alone over a list handed to it, saving each missing file into the
     * cache and recording the outcome in the database, then stops the service.
     */
    private class DownloadFileList extends AsyncTask<Void, Integer, Void> {
        private List<Files> fileList;
        private int totalCount = 0;

        /**
         * Cache folder ending in a separator; a file id plus ".pdf" or ".png" appended to it names
         * the saved file.
         */
        private String IMG_DIR = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;

        protected DownloadFileList(List<Files> fileList) {
            this.fileList = fileList;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            completeService();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The loop runs on its own thread, which doInBackground joins, so onPostExecute
                // fires only after every file has been handled.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null fileList throws here and is caught below, leaving the loop
                            // skipped and only the service stop to follow.
                            totalCount = fileList.size();
                            int pos = 0;
                            for (Files file : fileList) {

                                publishProgress(pos);

                                // A file already in the cache is just marked complete without any
                                // network call.
                                boolean exist = FilesUtils.isDownloaded(IMG_DIR, file.getId());
                                if (!exist) {
                                    // When offline, this file is skipped with its status
                                    // unchanged.
                                    if (Utility.isOnline(getApplicationContext())) {

                                        try {
                                            String ACCESS_TOKEN = getAccessToken();

                                            File saveFilePath = null;
                                            if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
                                                saveFilePath = new File(IMG_DIR + file.getId() + ".pdf");
                                            } else {
                                                saveFilePath = new File(IMG_DIR + file.getId() + ".png");
                                            }
                                            // The extension follows the MIME type: ".pdf" for a
                                            // PDF, ".png" for anything else.
                                            boolean isDownloadSuccess = BitmapUtility.getBitmapFromURL(saveFilePath, file.getId(), ACCESS_TOKEN);

                                            // Both the returned flag and the file on disk must
                                            // confirm success; otherwise the file is marked not
                                            // found.
                                            if (isDownloadSuccess && saveFilePath.exists()) {
                                                DB.updateFileDownloadStatus(file.getId(), Files.DOWNLOAD_COMPLETE);
                                            } else {
                                                Log.e(TAG, "Bitmap Download Fail " + file.getId());
                                                DB.updateFileDownloadStatus(file.getId(), Files.DOWNLOAD_NOT_FOUND);
                                            }

                                        } catch (FilesUtils.FileNotFoundException e) {
                                            Log.e(TAG, "FileNotFoundException");
                                            DB.updateFileDownloadStatus(file.getId(), Files.DOWNLOAD_NOT_FOUND);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    DB.updateFileDownloadStatus(file.getId(), Files.DOWNLOAD_COMPLETE);
                                }
                                pos++;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                th.start();
                // Blocks until the worker thread ends, so the service is not stopped while
                // downloads are still running.
                th.join();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // For position 1 of 3 this shows the second title with "2 of 3" and a bar filled to 2
            // of 3.
            mBuilder.setContentText("Downloading \"" + fileList.get(values[0]).getTitle() + "\"");
            mBuilder.setContentInfo((values[0] + 1) + " of " + totalCount);
            mBuilder.setProgress(totalCount, values[0] + 1, false);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(Notification_Id, mBuilder.build());

            super.onProgressUpdate(values);
        }


        /**
         * Same token steps as the other tasks: it blocks, returns null or the last token obtained
         * on auth or I/O errors, and rethrows anything else as a RuntimeException.
         */
        public String getAccessToken() {
            String accessToken = null;
            try {
                String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file https://mail.google.com https://www.googleapis.com/auth/gmail.readonly https://www.googleapis.com/auth/gmail.modify";

                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                        Arrays.asList(
                                "https://www.googleapis.com/auth/plus.login",
                                "https://www.googleapis.com/auth/drive",
                                "https://www.googleapis.com/auth/drive.file",
                                "https://mail.google.com",
                                "https://www.googleapis.com/auth/gmail.readonly",
                                "https://www.googleapis.com/auth/gmail.modify"));

                credential.setSelectedAccountName(accountName);
                accessToken = credential.getToken();

                new com.google.api.services.drive.Drive.Builder(
                        AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                        .setApplicationName("com.quavavan/1.0")
                        .build();

                accessToken = GoogleAuthUtil.getToken(context, accountName, SCOPES);
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
            } catch (IOException transientEx) {
                transientEx.printStackTrace();
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
                accessToken = null;
            } catch (GoogleAuthException authEx) {
                authEx.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            return accessToken;
        }

        /**
         * Seconds since the epoch as a string, with the milliseconds dropped.
         */
        public String getCreateTimestamp() {

            Long tsLong = System.currentTimeMillis() / 1000;
            return tsLong.toString();
        }
    }

    /**
     * Removes the foreground notification and stops the service. It is reached from every way the
     * sync ends: offline at start, a setup error, a failed connection, empty lists and the end of
     * each task.
     */
    public void completeService() {
        this.stopForeground(true);
        this.stopSelf();
    }
}
