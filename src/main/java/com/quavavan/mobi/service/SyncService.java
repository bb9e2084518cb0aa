/*
 * A started Android service that, each time it is created, pulls account changes from the server
 * into the local database and posts timed reminder notifications, then stops itself. onCreate
 * builds the database, login and preference helpers and starts the syncAccount task when the
 * device is online and a user is logged in. It then checks the clock for the Monday-evening,
 * thirtieth-of-month and fifteen-day notices. syncAccount sends the user id and last sync time to
 * the SYNC_ACCOUNT endpoint and, on status 1, hands the "data" object to the static parse methods
 * in a fixed order: additions first, then removals and renames. The stored last-updated time moves
 * forward only after a sync that returned status 1.
 */
package com.quavavan.mobi.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.quavavan.mobi.QuavaVanApplication;
import com.quavavan.mobi.R;
import com.quavavan.mobi.SplashActivity;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Cabinet;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;

import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends Service {
    private static final String TAG = "SyncService";
    /**
     * Set in onCreate and read by the inner syncAccount task, which reaches them through the
     * enclosing service instance.
     */
    private DatabaseHelper DB;
    private LoginQuavaVan mLogin;
    private Preferences mPreferences;


    /**
     * Android creates services through a public no-argument constructor, so all setup happens in
     * onCreate instead.
     */
    public SyncService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Log.e(TAG, "SyncService");
            Context context = getApplicationContext();
            DB = new DatabaseHelper(context);
            mLogin = new LoginQuavaVan(context);
            mPreferences = new Preferences(context);
            // When offline or logged out no request is made, and the stored last-updated time
            // stays as it was for the next run.
            if (Utility.isOnline(context) && mLogin.isLoggedIn()) {
                // The stored last sync time becomes the UPDATED_DATE parameter; the task
                // constructor turns a null value into an empty string.
                new syncAccount(mPreferences.getLastUpdatedOn()).execute();
            }

        } catch (Exception e) {
            // A setup failure is only printed, so the notification checks below still run.
            e.printStackTrace();
        }

        // The weekday name is compared with "Monday", so it is formatted in English
        SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        // The formatted time splits into hour, minute and second; for example "19:00:42" gives hr1
        // = 19 and min = 0.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String[] hr = sdf.format(new Date()).split(":");;
        int hr1 = Integer.parseInt(hr[0]);
        int min = Integer.parseInt(hr[1]);


        // The Monday notice fires only when the service is created during minute 19:00 on a Monday
        // while the Monday flag is false.
        if(hr1==19){

            Date d = new Date();
            String dayOfTheWeek = sdf1.format(d);


            if(  dayOfTheWeek.equalsIgnoreCase("Monday") && !QuavaVanApplication.preferences.getMonday()) {
                if(min==0){
                    QuavaVanApplication.preferences.setMonday(true);

                    // nextInt(8) picks an index from 0 to 7, so notificationList must hold at
                    // least eight entries.
                    String []array=getApplicationContext().getResources().getStringArray(R.array.notificationList);

                    Random r = new Random();
                    int randomIndex = r.nextInt(8);

                    // Request code 0 keeps this notice's PendingIntent apart from types 1, 2 and 3
                    // below.
                    sendNotification(array[randomIndex], 0, false);

                    // Keep the flag set briefly so the same minute does not notify twice
                    try {
                        Thread.sleep(1000);
                        QuavaVanApplication.preferences.setMonday(false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Failures in the date checks are caught below, so stopSelf at the end is still reached.
        try {
            // Calendar.DATE is the day of the month, so in a month with no 30th day this notice
            // never fires.
            int date = Calendar.getInstance().get(Calendar.DATE);

            // Fires only at 09:00 on the 30th, guarded by its own flag in the same way as the
            // Monday notice.
            if(!QuavaVanApplication.preferences.get30() && date==30) {
                if(hr1==9){
                    if(min==0){
                        QuavaVanApplication.preferences.set30(true);
                        // The "rate" extra is the inverse of getRateUs: it is false when getRateUs
                        // returns true and true otherwise.
                        if(QuavaVanApplication.preferences.getRateUs()){

                            sendNotification("Enjoying QuavaVan? Write to us on our email if you have questions or concerns; or Like us on Facebook and share your experience", 1, false);
                        }else {

                            sendNotification("Enjoying QuavaVan? Write to us on our email if you have questions or concerns; or Like us on Facebook and share your experience", 1, true);
                        }
                        try {
                            Thread.sleep(1000);
                            QuavaVanApplication.preferences.set30(false);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            // toDays truncates, so a gap of 15.9 days counts as day 15 and 16.0 days as day 16.
            long oldMillis = QuavaVanApplication.preferences.getInstallTime();
            long diff = System.currentTimeMillis() - oldMillis;
            long day = TimeUnit.MILLISECONDS.toDays(diff);//days
            // This method sets the one-time flag and never clears it, so the ID-proof notice is
            // sent from here at most once.
            if(!QuavaVanApplication.preferences.getOneTimePush()) {

                if (day == 15) {
                    QuavaVanApplication.preferences.setOneTimePush(true);
                    sendNotification("Make sure all your family ID proofs are secured with QuavaVan App", 2, false);
                }
            }

            // Resetting the install time restarts the count, so while getRateUs stays false the
            // rate prompt comes back about every fifteen days; for example, a prompt on day 15
            // moves the base forward and the next fires fifteen days later. The reset also moves
            // the base for the one-time check above.
            if (day==15 && !QuavaVanApplication.preferences.getRateUs()) {
                QuavaVanApplication.preferences.setInstallTime(System.currentTimeMillis());
                sendNotification("Let others know how you like QuavaVan, rate the app now",  3, true);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        // The service stops as soon as its checks are done; the sync request runs separately on
        // the AsyncTask.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }



    /**
     * Builds and posts one notification that opens SplashActivity with a boolean "rate" extra.
     * notifyType is used as the PendingIntent request code, and showRate becomes the extra.
     */
    private void sendNotification(String detail, int notifyType, boolean showRate ) {
        Intent mainIntent = new Intent(getApplicationContext(), SplashActivity.class);
        mainIntent.putExtra("rate",showRate);
        // The launcher icon is decoded as a bitmap because setLargeIcon takes a Bitmap, not a
        // resource id.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setContentTitle(getApplicationContext().getString(R.string.app_name));
        mBuilder.setContentText(detail);
        // The notice type is the request code, so each kind of notice keeps its own PendingIntent
        // and its own "rate" extra.
        mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), notifyType, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        mBuilder.setTicker(getApplicationContext().getString(R.string.app_name));
        mBuilder.setSmallIcon(R.drawable.ic_notification_quavavan);
        mBuilder.setLargeIcon(icon);
        mBuilder.setAutoCancel(true);
        mBuilder.setWhen(System.currentTimeMillis());

        // BigTextStyle lets long messages, such as the thirtieth-day text, show in full when the
        // notification is expanded.
        mBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(detail));
        mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.themeBlue));
        // An id taken from the current time in milliseconds, cast to int, differs between calls
        // made at different milliseconds, so a new notice does not replace an earlier one.
        int id = (int) System.currentTimeMillis();
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
        mNotificationManager.notify(id, mBuilder.build());
        Log.v(TAG, "Notification sent");

    }

    /**
     * Runs one SYNC_ACCOUNT request and applies the response to the local database. It records the
     * outcome in errorCode and errorMessage for onPostExecute.
     */
    private class syncAccount extends AsyncTask<Void, Void, Void> {
        private String result = "";
        private String errorMessage = "";
        /**
         * Outcome code: 1 is success, 901 is a response with no "status" field, 902 a connection
         * failure, 903 any other failure; it stays 0 when the server returns nothing.
         */
        private int errorCode = 0;
        private String DATE_TIME;

        private syncAccount(String lastDateTime) {
            DATE_TIME = lastDateTime;
            // A null last-sync time is sent as an empty string rather than as null.
            if (Utility.isNull(DATE_TIME))
                DATE_TIME = "";
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The request runs on a new thread that is then joined, so doInBackground returns
                // only after the work is done and onPostExecute sees the fields it set.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String uri = RestApi.createURI(RestApi.METHODS.SYNC_ACCOUNT);
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.UPDATED_DATE, DATE_TIME));
                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            // An empty or null response keeps errorCode at 0 and sets the
                            // server-error message.
                            if (Utility.isNotNull(result)) {

                                JSONObject resultObject = new JSONObject(result);
                                // A response without a "status" field is given 901, so it never
                                // counts as success.
                                errorCode = resultObject.optInt("status", 901);

                                if (errorCode == 1) {
                                    // "data" is read as a string and parsed again into its own
                                    // object, which every parse method then receives.
                                    JSONObject dataObject = new JSONObject(resultObject.optString("data"));
                                    // The order matters: cabinets and drawers are stored before
                                    // files, and files before tags, so tag parsing can look up a
                                    // file already saved. Removals and renames run last, so an
                                    // item added and removed in the same response ends up removed.
                                    parseCabinets(dataObject, DB, mLogin.getUserId());
                                    parseDrawers(dataObject, DB, mLogin.getUserId());
                                    parseFiles(dataObject, DB, mLogin.getUserId());
                                    parseTags(dataObject, DB, mLogin.getUserId());
                                    parseTempTags(dataObject, DB, mLogin.getUserId());
                                    // Removal of cabinets and drawers works with the user's email,
                                    // because drawer owners are named by email in "cd_removed".
                                    parseCabinetDrawerRemoved(dataObject,DB,mLogin.getUserEmail());
                                    parseFilesRemoved(dataObject, DB);
                                    parseTagsRemoved(dataObject,DB);
                                    parseTagsRenamed(dataObject, DB);
                                } else {
                                    errorMessage = resultObject.optString("message");
                                }
                            } else {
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
                // join blocks the AsyncTask worker until the request thread ends, never the main
                // thread.
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Any code other than 1 leaves the last-updated time unchanged, so the next run asks
            // again from the same point.
            if (errorCode == 1) {
                mPreferences.setLastUpdatedOn(Utility.getCurrentDateTime());
            }
            super.onPostExecute(aVoid);
        }
    }



    /**
     * optString returns an empty string when the key is missing, so an absent "cabinet" key skips
     * the loop. Each entry becomes a Cabinet owned by userId; an exception stops the rest of the
     * array, while entries already added remain.
     */
    public static void parseCabinets(JSONObject dataObject, DatabaseHelper DB, String userId) {
        try {
            String cabinetData = dataObject.optString("cabinet");
            if (Utility.isNotNull(cabinetData)) {
                JSONArray cabinetArray = dataObject.getJSONArray("cabinet");
                for (int d = 0; d < cabinetArray.length(); d++) {
                    JSONObject cabinetObject = cabinetArray.getJSONObject(d);
                    Cabinet cabinet = new Cabinet(cabinetObject);
                    cabinet.setUserId(userId);
                    DB.addCabinet(cabinet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as parseCabinets for the "drawers" array, building each Drawer in SYNC_WEB mode
     * and assigning the user id.
     */
    public static void parseDrawers(JSONObject dataObject, DatabaseHelper DB, String userId) {
        try {
            String drawersData = dataObject.optString("drawers");
            if (Utility.isNotNull(drawersData)) {
                JSONArray drawerArray = dataObject.getJSONArray("drawers");
                for (int d = 0; d < drawerArray.length(); d++) {
                    JSONObject drawerObject = drawerArray.getJSONObject(d);
                    Drawer drawer = new Drawer(drawerObject, Drawer.SYNC_WEB);
                    drawer.setUserId(userId);
                    DB.addDrawer(drawer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores each file, then its nested "tags" array. Each tag gets the file's drawer and cabinet
     * ids rather than ids from the tag JSON.
     */
    public static void parseFiles(JSONObject dataObject, DatabaseHelper DB, String userId) {
        try {
            String filesData = dataObject.optString("files");
            if (Utility.isNotNull(filesData)) {
                JSONArray filesArray = dataObject.getJSONArray("files");
                for (int f = 0; f < filesArray.length(); f++) {
                    JSONObject fileObject = filesArray.getJSONObject(f);
                    Files file = new Files(fileObject, Files.SYNC_WEB);
                    file.setUserId(userId);
                    DB.addFiles(file);

                    // The inner catch means a file without a usable "tags" array still leaves the
                    // following files to be processed.
                    try {
                        JSONArray tagsArray = fileObject.getJSONArray("tags");
                        for (int t = 0; t < tagsArray.length(); t++) {
                            JSONObject tagsObject = tagsArray.getJSONObject(t);
                            Tags tag = new Tags(tagsObject, Tags.SYNC_WEB);
                            tag.setUserId(userId);
                            tag.setDrawerId(file.getDrawerId());
                            tag.setCabinetId(file.getCabinetId());
                            DB.addTags(tag);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries with act_type "create" become tags keyed by tag_id and linked to file_id. The
     * cabinet and drawer ids are copied from the file already stored locally.
     */
    public static void parseTags(JSONObject dataObject, DatabaseHelper DB, String userId) {
        try {
            String tagsData = dataObject.optString("tags");
            if (Utility.isNotNull(tagsData)) {
                JSONArray tagsArray = dataObject.getJSONArray("tags");
                for (int t = 0; t < tagsArray.length(); t++) {
                    JSONObject tagsObject = tagsArray.getJSONObject(t);
                    String actType = tagsObject.getString("act_type");
                    if (actType.equalsIgnoreCase("tag")) {
                        String actAction = tagsObject.getString("act_action");
                        if (actAction.equalsIgnoreCase("create")) {
                        }
                    } else if (actType.equalsIgnoreCase("create")) {
                        Tags tag = new Tags();
                        tag.setKey(tagsObject.getString("tag_id"));
                        tag.setValue(tagsObject.getString("tag_value"));
                        tag.setFileId(tagsObject.getString("file_id"));
                        Files files = DB.getFilesById(tag.getFileId());
                        tag.setCabinetId(files.getCabinetId());
                        tag.setDrawerId(files.getDrawerId());
                        tag.setUserId(userId);
                        DB.addTags(tag);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Temporary tags are not tied to a file, so the file id is set to an empty string and the
     * cabinet and drawer come straight from the JSON.
     */
    public static void parseTempTags(JSONObject dataObject, DatabaseHelper DB, String userId) {
        try {
            String tempTagsData = dataObject.optString("temp_tags");
            if (Utility.isNotNull(tempTagsData)) {
                JSONArray tempTagsArray = dataObject.getJSONArray("temp_tags");
                for (int d = 0; d < tempTagsArray.length(); d++) {
                    JSONObject tempTagObject = tempTagsArray.getJSONObject(d);

                    // Temporary tags are stored with a "tmp" key prefix and no file
                    Tags tags = new Tags();
                    // For example, tmptag_id 12 gives the key "tmp12"; parseTagsRemoved and
                    // parseTagsRenamed build the same prefix to find these tags.
                    tags.setKey("tmp" + tempTagObject.optString("tmptag_id"));
                    tags.setValue(tempTagObject.optString("tmptag_value"));
                    tags.setCabinetId(tempTagObject.optString("cabinet_id"));
                    tags.setDrawerId(tempTagObject.optString("drawer_id"));
                    tags.setFileId("");
                    tags.setUserId(userId);
                    DB.addTags(tags);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each "cd_removed" entry deletes local data from the bottom up: tags of each file, then the
     * files of each drawer, then the drawers, and for whole-cabinet cases the cabinet itself.
     * act_type_id always holds the cabinet id.
     */
    public static void parseCabinetDrawerRemoved(JSONObject dataObject, DatabaseHelper DB, String userEmail) {
        try {
            String cdRemovedData = dataObject.optString("cd_removed");
            if (Utility.isNotNull(cdRemovedData)) {
                JSONArray removeCDArray = dataObject.getJSONArray("cd_removed");
                Log.e(TAG, "removeCDArray=> " + removeCDArray.toString());
                for (int i = 0; i < removeCDArray.length(); i++) {
                    JSONObject removeCDObject = removeCDArray.getJSONObject(i);
                    String strType = removeCDObject.getString("act_type");
                    // A removed cabinet takes every drawer, file and tag under it.
                    if (strType.equalsIgnoreCase("cabinet")) {
                        String strCabinetId = removeCDObject.getString("act_type_id");
                        List<Drawer> drawerList = DB.getDrawerList(strCabinetId);
                        for (int j = 0; j < drawerList.size(); j++) {
                            List<Files> filesList = DB.getFilesList(strCabinetId, drawerList.get(j).getId());
                            for (int k = 0; k < filesList.size(); k++) {
                                DB.removeTags(strCabinetId, drawerList.get(j).getId(), filesList.get(k).getId());
                            }
                            DB.removeAllFiles(strCabinetId, drawerList.get(j).getId());
                        }
                        DB.removeAllDrawer(strCabinetId);
                        DB.removeCabinet(strCabinetId);
                    } else if (strType.equalsIgnoreCase("drawer")) {
                        String strCabinetId = removeCDObject.getString("act_type_id");
                        // act_drawer_id carries the drawer owner's email, not a numeric id; a null
                        // value is treated as the current user's email.
                        String strDrawerEmail = removeCDObject.getString("act_drawer_id");
                        if (Utility.isNull(strDrawerEmail))
                            strDrawerEmail = userEmail;
                        // Removing the current user's own drawer clears the whole cabinet locally,
                        // the same as a cabinet removal.
                        if (strDrawerEmail.equals(userEmail)) {
                            // The user's own drawer was removed: drop the whole cabinet locally
                            List<Drawer> drawerList = DB.getDrawerList(strCabinetId);
                            for (int j = 0; j < drawerList.size(); j++) {
                                List<Files> filesList = DB.getFilesList(strCabinetId, drawerList.get(j).getId());
                                for (int k = 0; k < filesList.size(); k++) {
                                    DB.removeTags(strCabinetId, drawerList.get(j).getId(), filesList.get(k).getId());
                                }
                                DB.removeAllFiles(strCabinetId, drawerList.get(j).getId());
                            }
                            DB.removeAllDrawer(strCabinetId);
                            DB.removeCabinet(strCabinetId);
                        } else {
                            // Another user's drawer is removed only for that email: its files and
                            // tags go first, then the drawer rows for that email.
                            List<Drawer> drawerList = DB.getDrawerByEmailId(strCabinetId, strDrawerEmail);
                            for (int j = 0; j < drawerList.size(); j++) {
                                List<Files> filesList = DB.getFilesList(strCabinetId, drawerList.get(j).getId());
                                for (int k = 0; k < filesList.size(); k++) {
                                    DB.removeTags(strCabinetId, drawerList.get(j).getId(), filesList.get(k).getId());
                                }
                                DB.removeAllFiles(strCabinetId, drawerList.get(j).getId());
                            }
                            DB.removeDrawerEmailId(strCabinetId, strDrawerEmail);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry names a cabinet id, the drawer owner's email and a file id. The drawer id is
     * looked up from cabinet and email before the single file is removed.
     */
    public static void parseFilesRemoved(JSONObject dataObject, DatabaseHelper DB) {
        try {
            String filesRemovedData = dataObject.optString("files_removed");
            if (Utility.isNotNull(filesRemovedData)) {
                JSONArray removeFilesArray = dataObject.getJSONArray("files_removed");
                for (int i = 0; i < removeFilesArray.length(); i++) {
                    JSONObject removeFileObject = removeFilesArray.getJSONObject(i);
                    String strCabinetID = removeFileObject.getString("act_type_id");
                    String strDrawerEmail = removeFileObject.getString("act_drawer_id");
                    // optString gives an empty file id when "act_file_id" is missing; getString on
                    // the other two keys aborts the rest of the loop if either is absent.
                    String strFileID = removeFileObject.optString("act_file_id");
                    String strDrawerID = DB.getDrawerByEmailId(strCabinetID, strDrawerEmail, 1).getId();
                    DB.removeFile(strFileID, strCabinetID, strDrawerID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes single tags by key within the drawer found from cabinet id and owner email. The key
     * is chosen the same way as in parseTagsRenamed.
     */
    public static void parseTagsRemoved(JSONObject dataObject, DatabaseHelper DB) {
        try {
            String tagRemoveData = dataObject.optString("tags_removed");
            if (Utility.isNotNull(tagRemoveData)) {
                JSONArray removeTagsArray = dataObject.getJSONArray("tags_removed");
                for (int i = 0; i < removeTagsArray.length(); i++) {
                    JSONObject removeTagObject = removeTagsArray.getJSONObject(i);
                    String strCabinetID = removeTagObject.getString("act_type_id");
                    String strDrawerEmail = removeTagObject.getString("act_drawer_id");
                    removeTagObject.optString("act_file_id");
                    String strTagKey = "";
                    String strTagID = removeTagObject.optString("act_tag_id");
                    String strTempTagID = removeTagObject.optString("act_tmptag_id");
                    String strDrawerID = DB.getDrawerByEmailId(strCabinetID, strDrawerEmail, 1).getId();
                    // A non-empty act_tag_id wins. Otherwise a temp id other than "0" is given the
                    // "tmp" prefix; for example, act_tag_id "" and act_tmptag_id "7" give "tmp7".
                    // If neither applies, the key stays empty.
                    if (Utility.isNotNull(strTagID)) {
                        strTagKey = strTagID;
                    } else if (Utility.isNotNull(strTempTagID) && !strTempTagID.equalsIgnoreCase("0")) {
                        strTagKey = "tmp" + strTempTagID;
                    }
                    DB.removeTagByKey(strCabinetID, strDrawerID, strTagKey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames tags to act_tag_value, using the same drawer lookup and tag-key choice as
     * parseTagsRemoved. act_tag_value is read with getString, so an entry without it throws and
     * ends the loop.
     */
    public static void parseTagsRenamed(JSONObject dataObject, DatabaseHelper DB) {
        try {
            String tagRenameData = dataObject.optString("tags_renamed");
            if (Utility.isNotNull(tagRenameData)) {
                JSONArray renameTagsArray = dataObject.getJSONArray("tags_renamed");
                for (int i = 0; i < renameTagsArray.length(); i++) {
                    JSONObject renameTagObject = renameTagsArray.getJSONObject(i);
                    String strCabinetID = renameTagObject.getString("act_type_id");
                    String strDrawerEmail = renameTagObject.getString("act_drawer_id");
                    String strTagKey = "";
                    String strTagID = renameTagObject.optString("act_tag_id");
                    String strTempTagID = renameTagObject.optString("act_tmptag_id");
                    String strTagValue = renameTagObject.getString("act_tag_value");
                    String strDrawerID = DB.getDrawerByEmailId(strCabinetID, strDrawerEmail, 1).getId();
                    if (Utility.isNotNull(strTagID)) {
                        strTagKey = strTagID;
                    } else if (Utility.isNotNull(strTempTagID) && !strTempTagID.equalsIgnoreCase("0")) {
                        strTagKey = "tmp" + strTempTagID;
                    }
                    DB.renameTagByKey(strCabinetID, strDrawerID, strTagKey, strTagValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



}
