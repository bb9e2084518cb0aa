/*
 * Runs as a foreground service that sends documents saved offline in the local database to the
 * server once the device is online and a Google API client has connected. onStartCommand builds an
 * ongoing notification, opens the database and starts the client connection. onConnected reads the
 * offline file list and hands it to a background task. That task uploads each file in turn: PDFs
 * from a cached .pdf file and other files as PNG bytes. When the server replies with status 1, the
 * task replaces the local row and its tags with the server's id and data. Every path, success or
 * failure, ends in completeService, and the notification builder is shared so progress updates
 * reuse one notification.
 */
package com.quavavan.mobi.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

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
 * Implements both client callback interfaces itself, so the client built in onStartCommand reports
 * straight back to this service, and onConnected is where the upload starts.
 */
public class UploadService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "UploadService";

    /**
     * The same id goes to startForeground and to every progress notify, so each update replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int Notification_Id = 829;

    /**
     * Built once and reused when the service gets further start commands; getAccessToken reads the
     * account name from it, so tokens can only be fetched after it has connected.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Supplies the user id sent with every upload and stored on the new file rows and tags; it is
     * created in onStartCommand right after connect is called, before any callback can run.
     */
    private LoginQuavaVan mLogin;

    /**
     * Reassigned from getApplicationContext on each start command; the task's cache directory and
     * the token calls both read it.
     */
    private Context context;
    private DatabaseHelper DB;

    /**
     * Kept as a field so onProgressUpdate can change the text and progress bar of the notification
     * that was built at start.
     */
    private NotificationCompat.Builder mBuilder;

    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only ever started, never bound; returning null means no client can bind
        // to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        context = getApplicationContext();

        Intent notificationIntent = new Intent(this, CabinetActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The notification's tap target opens the cabinet screen in a fresh task, clearing any
        // existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_upload);

        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("QuavaVan");
        mBuilder.setTicker("QuavaVan");
        mBuilder.setContentText("Uploading your QuavaVan Documents..");
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
        mBuilder.setLargeIcon(icon);
        mBuilder.setContentIntent(pendingIntent);
        // Marked ongoing so the user cannot swipe it away while uploads are running.
        mBuilder.setOngoing(true);
        mBuilder.setColor(ContextCompat.getColor(context, R.color.themeBlue));

        // The service is put in the foreground before any connection or upload work, so it already
        // runs as a foreground service while the client connects.
        startForeground(Notification_Id, mBuilder.build());

        try {
            context = getApplicationContext();
            DB = new DatabaseHelper(context);
            // When the device is offline no client is built and the service stops at once; the
            // offline rows stay in the database for a later run.
            if (Utility.isOnline(context)) {
                // Reuses an existing client across repeated start commands instead of building a
                // second one with a second set of callbacks.
                if (mGoogleApiClient == null) {
                    mGoogleApiClient = new GoogleApiClient.Builder(this)
                            .addApi(Plus.API)
                            .addApi(Drive.API)
                            .addScope(Plus.SCOPE_PLUS_PROFILE)
                            .addScope(Plus.SCOPE_PLUS_LOGIN)
                            .addScope(Drive.SCOPE_FILE)
                            .addScope(Drive.SCOPE_APPFOLDER)
                            .addConnectionCallbacks(UploadService.this)
                            .addOnConnectionFailedListener(UploadService.this)
                            .build();
                }
                // connect is asynchronous: the outcome arrives later on onConnected or
                // onConnectionFailed, not on return.
                mGoogleApiClient.connect();
            } else {
                completeService();
            }
            mLogin = new LoginQuavaVan(context);
        } catch (Exception e) {
            e.printStackTrace();
            completeService();
        }

        // START_STICKY lets the system restart the service after killing it; onStartCommand does
        // not read the intent, so a restart with a null intent goes down the same path.
        return START_STICKY;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "GoogleApiClient connection failed: " + connectionResult.toString());
        if (!connectionResult.hasResolution()) {
        }
        // The service stops whether or not the result offers a resolution; nothing here retries
        // the connection.
        completeService();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            List<Files> fileList = DB.getOfflineFilesList();
            // Online is checked again because the connection may take a while; an empty list or
            // loss of network ends the service without starting the task.
            if (fileList.size() > 0 && Utility.isOnline(getApplicationContext())) {
                new UploadOfflineFileList(fileList).execute();
            } else {
                completeService();
            }
        } catch (Exception e) {
            e.printStackTrace();
            completeService();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; the service keeps running and the client may reconnect and call onConnected
        // again.
        Log.i(TAG, "GoogleApiClient connection suspended");
    }

    /**
     * stopForeground(true) also removes the notification. It is called from every end path,
     * including the task's onPostExecute.
     */
    public void completeService() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * doInBackground runs on a worker thread; onPreExecute, onProgressUpdate and onPostExecute run
     * on the main thread, which is why the notification and list status are only touched there.
     */
    private class UploadOfflineFileList extends AsyncTask<Void, Integer, Void> {

        private List<Files> fileList;
        /**
         * Counts files the server accepted with status 1; onPostExecute compares it with
         * totalFiles to choose the toast.
         */
        private int totalUpload = 0;
        private int totalFiles = 0;

        /**
         * Computed when the task is constructed, from the outer service's context; each cached
         * file is this directory plus the file id plus ".pdf" or ".png".
         */
        String IMG_CACHE_DIR = FilesUtils.getMemoryPath(context) + File.separator + ".imgdoc" + File.separator;

        UploadOfflineFileList(List<Files> fileList) {
            this.fileList = fileList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(UploadService.this.getApplicationContext(), R.string.upload_file_upload_start, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With 3 files: 3 uploads give the complete toast, 1 or 2 give the partly complete
            // toast, and 0 give no toast at all.
            if (totalFiles == totalUpload)
                Toast.makeText(UploadService.this.getApplicationContext(), R.string.upload_file_upload_complete, Toast.LENGTH_LONG).show();
            else if (totalUpload > 0 && totalUpload < totalFiles)
                Toast.makeText(UploadService.this.getApplicationContext(), R.string.upload_file_upload_half_complete, Toast.LENGTH_LONG).show();
            // The service stops once the whole list has been processed, whatever each upload's
            // outcome.
            completeService();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                if (fileList != null && fileList.size() > 0) {
                    totalFiles = fileList.size();
                    int pos = 0;
                    for (Files file : fileList) {
                        // pos is the 0-based index of the file about to be sent; onProgressUpdate
                        // shows it as pos + 1.
                        publishProgress(pos);

                        try {
                            // A token is fetched for every file; getAccessToken may return null,
                            // and the value is sent as it stands.
                            String ACCESS_TOKEN = getAccessToken();
                            String TIMESTAMP = getCreateTimestamp();

                            // The offline id locates the cached file, the stored tags and the
                            // database row; all three move to the server's id after a successful
                            // upload.
                            String oldFileId = file.getId();

                            // Only a non-null "application/pdf" type takes the PDF branch; a null
                            // or any other type is sent as an image.
                            if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {

                                String FILE_PATH = IMG_CACHE_DIR + oldFileId + ".pdf";
                                File f = new File(FILE_PATH);

                                byte[] byte_arr = FilesUtils.readBytesFromFile(f);
                                // Base64.DEFAULT breaks the output into lines of
                                // 76 characters. The server receives the text with those line
                                // breaks.
                                String file_data = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                                if (Utility.isNotNull(file_data)) {
                                    // If the drawer lookup throws, the per-file catch below skips
                                    // this file and its offline row stays.
                                    String tagComma = DB.getTagsCommaSeparated(oldFileId);
                                    String drawerEmail = DB.getDrawerById(file.getDrawerId()).getEmail();

                                    Log.e(TAG, "desc" + file.getDescription());

                                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, file.getCabinetId()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, file.getDrawerId()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.MIME_TYPE, file.getMimeType()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawerEmail));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, file.getTitle()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DATA, file_data));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DESCRIPTION, file.getDescription()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAGS, tagComma));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

                                    // PDFs use the second upload method and send the MIME type,
                                    // description and data; the image branch uses the first method
                                    // and sends only the image field.
                                    String uri = RestApi.createURI(RestApi.METHODS.UPLOAD_NEW_FILE_2);
                                    String result = RestApi.getDataFromURL(uri, nameValuePairs);
                                    if (Utility.isNotNull(result)) {
                                        JSONObject resultObject = new JSONObject(result);
                                        // A reply with no "status" reads as 901; any value other
                                        // than 1 leaves the offline row untouched, so a later run
                                        // tries that file again.
                                        int errorCode = resultObject.optInt("status", 901);
                                        if (errorCode == 1) {
                                            // The offline row is removed before the row under the
                                            // server's id is added, so the file is not listed
                                            // twice.
                                            DB.removeFile(oldFileId);
                                            totalUpload++;
                                            Files fileTmp = new Files();
                                            fileTmp.setId(resultObject.optString("fileid"));
                                            fileTmp.setTitle(file.getTitle());
                                            fileTmp.setThumbnail(resultObject.optString("thumbnail"));
                                            fileTmp.setDescription(resultObject.optString("description"));
                                            fileTmp.setDownloadLink(resultObject.optString("downloadlink"));
                                            fileTmp.setCreatedDate(resultObject.optString("createddate"));
                                            fileTmp.setCabinetId(file.getCabinetId());
                                            fileTmp.setDrawerId(file.getDrawerId());
                                            fileTmp.setUserId(mLogin.getUserId());
                                            fileTmp.setMimeType("application/pdf");
                                            fileTmp.setStatus("Preview it...");

                                            file.setUserId(mLogin.getUserId());

                                            // The cached PDF is renamed to the server id, so later
                                            // lookups by the new id find the same file.
                                            if (f.exists())
                                                FilesUtils.renameFileNew(IMG_CACHE_DIR, oldFileId + ".pdf", fileTmp.getId() + ".pdf");

                                            DB.addFiles(fileTmp);
                                            // Local tags for the old id are replaced by the
                                            // server's tag list. If "tags" is missing,
                                            // getJSONArray throws after the row has already been
                                            // swapped and counted.
                                            DB.removeTags(file.getCabinetId(), file.getDrawerId(), oldFileId);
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

                            } else {
                                String FILE_PATH = IMG_CACHE_DIR + oldFileId + ".png";
                                File f = new File(FILE_PATH);
                                byte[] imageTmp;
                                // A cached PNG is preferred; otherwise the image bytes stored in
                                // the database row are used.
                                if (f.exists()) {
                                    imageTmp = BitmapUtility.getBytes(BitmapFactory.decodeFile(f.getAbsolutePath()));
                                } else
                                    imageTmp = DB.getFilesData(oldFileId);
                                // Arrays of five bytes or fewer are treated as having no image, so
                                // the file is skipped and stays offline.
                                if (imageTmp != null && imageTmp.length > 5) {

                                    String image_str = Base64.encodeToString(imageTmp, Base64.DEFAULT);
                                    String tagComma = DB.getTagsCommaSeparated(oldFileId);
                                    String drawerEmail = DB.getDrawerById(file.getDrawerId()).getEmail();

                                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));

                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, file.getDrawerId()));

                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawerEmail));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAGS, tagComma));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, file.getTitle()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, file.getCabinetId()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                                    nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.IMAGE, image_str));

                                    String uri = RestApi.createURI(RestApi.METHODS.UPLOAD_NEW_FILE);
                                    String result = RestApi.getDataFromURL(uri, nameValuePairs);
                                    if (Utility.isNotNull(result)) {
                                        JSONObject resultObject = new JSONObject(result);
                                        int errorCode = resultObject.optInt("status", 901);
                                        if (errorCode == 1) {
                                            DB.removeFile(oldFileId);
                                            totalUpload++;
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
                                            fileTmp.setMimeType("image/png");

                                            file.setUserId(mLogin.getUserId());

                                            // A cached image is renamed to the new id. Otherwise
                                            // the database bytes are decoded and written as a new
                                            // cached image under the new id, so both branches
                                            // leave a file keyed by the server id.
                                            if (f.exists())
                                                FilesUtils.renameFile(IMG_CACHE_DIR, oldFileId, fileTmp.getId());
                                            else {
                                                Bitmap mBitmap = BitmapUtility.getImage(imageTmp);
                                                if (mBitmap != null) {
                                                    File ff = FilesUtils.saveBitmapImage(mBitmap, IMG_CACHE_DIR, fileTmp.getId());
                                                    if (ff != null) file.setImageFile(ff.getName());
                                                }
                                            }

                                            DB.addFiles(fileTmp);
                                            DB.removeTags(file.getCabinetId(), file.getDrawerId(), oldFileId);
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
                            }
                        } catch (Exception e) {
                            // A failure on one file is only logged; the loop goes on to the next
                            // file, and the failed file keeps its offline row.
                            e.printStackTrace();
                        }
                        // pos advances even after a failure, so each progress index still matches
                        // its entry in fileList.
                        pos++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread. With 4 files and progress 0, the notification shows "1 of
            // 4" and the bar is at 1 of 4.
            fileList.get(progress[0]).setStatus("Uploading...");
            mBuilder.setContentText("Uploading \"" + fileList.get(progress[0]).getTitle() + "\"");
            mBuilder.setContentInfo((progress[0] + 1) + " of " + totalFiles);
            mBuilder.setProgress(totalFiles, progress[0] + 1, false);
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
            // Notifying with the foreground id updates the existing notification in place.
            mNotificationManager.notify(Notification_Id, mBuilder.build());
            super.onProgressUpdate(progress);
        }

        /**
         * Makes blocking token calls, so it must only run on the worker thread. The value from
         * GoogleAuthUtil overwrites the credential's token. If that second call throws
         * IOException, the credential's token is returned; a recoverable auth error returns null.
         * Any other exception is rethrown and ends up in doInBackground's per-file catch.
         */
        public String getAccessToken() {
            String accessToken = null;
            try {
                String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                // GoogleAuthUtil.getToken takes "oauth2:" followed by space-separated scopes; the
                // list passed to the credential below holds the same scopes one per entry.
                String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file https://mail.google.com https://www.googleapis.com/auth/gmail.readonly https://www.googleapis.com/auth/gmail.modify";

                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(
                        "https://www.googleapis.com/auth/plus.login",
                        "https://www.googleapis.com/auth/drive",
                        "https://www.googleapis.com/auth/drive.file",
                        "https://mail.google.com",
                        "https://www.googleapis.com/auth/gmail.readonly",
                        "https://www.googleapis.com/auth/gmail.modify"));
                // The credential needs the account chosen on the connected client before getToken
                // can issue a token.
                credential.setSelectedAccountName(accountName);
                accessToken = credential.getToken();

                new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                        .setApplicationName("com.quavavan/1.0").build();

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

        public String getCreateTimestamp() {
            // Integer division drops the milliseconds, so 5250 ms gives "5": whole seconds since
            // the epoch, as text.
            Long tsLong = System.currentTimeMillis() / 1000;
            return tsLong.toString();
        }
    }
}
