/*
 * Removes one tag value from every local file of a drawer that carries it, and also the drawer's
 * temporary tag with that value, after a Yes/Cancel confirmation. execute shows the dialog only
 * for a tag that passes Utility.isNotNull. Yes starts a background task built from the stored
 * cabinet, drawer and tag values. The task finds matching files and tag keys in the local
 * database, sends one batched request for the files' tags and one for the temporary tag key, and
 * records whether either call returned status 1. onPostExecute then either clears the local tag
 * rows and calls onSuccess, or calls onFail with a dialog when an error message was recorded.
 */
package com.quavavan.mobi.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.quavavan.mobi.R;
import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Files;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeleteTags {
    private static String TAG = "DeleteFiles";
    private Context mContext;
    private Activity mActivity;
    private QuavaVanInterfaces.OnTagDeleteListener mListener;
    /**
     * These values are copied into a task only when Yes is tapped; they select the local files and
     * keys and are also sent as request parameters.
     */
    private String CABINET_ID;
    private String DRAWER_ID;
    private String DRAWER_NAME;
    private String DRAWER_EMAIL;
    private String TAG_VALUE;

    public DeleteTags(Context context) {
        mContext = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) mContext;
    }

    public DeleteTags(Context context, String tag, String cabinetId, String drawerId, String drawerName, String drawerEmail) {
        this(context);
        setTag(tag);
        setCabinetId(cabinetId);
        setDrawerId(drawerId);
        setDrawerName(drawerName);
        setDrawerEmail(drawerEmail);
    }

    public DeleteTags(Context context, String tag, String cabinetId, String drawerId, String drawerName, String drawerEmail, QuavaVanInterfaces.OnTagDeleteListener listener) {
        this(context);
        setTag(tag);
        setCabinetId(cabinetId);
        setDrawerId(drawerId);
        setDrawerName(drawerName);
        setDrawerEmail(drawerEmail);
        setListener(listener);
    }

    /**
     * Each setter returns this so calls chain, and execute also returns this, so a whole setup can
     * be written as one expression.
     */
    public DeleteTags setListener(QuavaVanInterfaces.OnTagDeleteListener listener) {
        mListener = listener;
        return this;
    }

    public DeleteTags setCabinetId(String cabinetId) {
        CABINET_ID = cabinetId;
        return this;
    }

    public DeleteTags setDrawerId(String drawerId) {
        DRAWER_ID = drawerId;
        return this;
    }

    public DeleteTags setDrawerName(String drawerName) {
        DRAWER_NAME = drawerName;
        return this;
    }

    public DeleteTags setDrawerEmail(String drawerEmail) {
        DRAWER_EMAIL = drawerEmail;
        return this;
    }

    public DeleteTags setTag(String tag) {
        TAG_VALUE = tag;
        return this;
    }


    /**
     * With a tag that fails Utility.isNotNull, no dialog appears and no listener is called; the
     * same object is returned in either case.
     */
    public DeleteTags execute() {
        if (Utility.isNotNull(TAG_VALUE)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.tags_delete_confirm_title);
            builder.setMessage(R.string.tags_delete_confirm_msg);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Checked again at tap time because setTag may change the value while the
                    // dialog is open; if the tag no longer passes, Yes reports onCancel instead of
                    // deleting.
                    if (Utility.isNotNull(TAG_VALUE)) {
                        // All five values are read when Yes is tapped, and each tap builds a new
                        // task since an AsyncTask runs only once.
                        new deleteSingleTag(TAG_VALUE, CABINET_ID, DRAWER_ID, DRAWER_NAME, DRAWER_EMAIL).execute();
                    } else if (mListener != null) {
                        mListener.onCancel(TAG_VALUE);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (mListener != null) {
                        mListener.onCancel(TAG_VALUE);
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        return this;
    }

    /**
     * isAnySuccess becomes true when at least one of the two requests returns status 1. errorCode
     * and errorMessage keep whatever the last request or exception wrote.
     */
    private class deleteSingleTag extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private String PARAM_TAG_VALUE;
        private String PARAM_CABINET_ID;
        private String PARAM_DRAWER_ID;
        private String PARAM_DRAWER_NAME;
        private String PARAM_DRAWER_EMAIL;
        private String result = "";
        private int errorCode = 0;
        private String errorMessage;
        private boolean isAnySuccess = false;
        /**
         * DB and mLogin are created when the task is constructed, on the thread that handles the
         * Yes click.
         */
        private DatabaseHelper DB = new DatabaseHelper(mContext);
        private LoginQuavaVan mLogin = new LoginQuavaVan(mContext);

        private deleteSingleTag(String tag, String cabinetId, String drawerId, String drawerName, String drawerEmail) {
            PARAM_TAG_VALUE = tag;
            PARAM_CABINET_ID = cabinetId;
            PARAM_DRAWER_ID = drawerId;
            PARAM_DRAWER_NAME = drawerName;
            PARAM_DRAWER_EMAIL = drawerEmail;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(mActivity);
            mLoader.setMessage(mContext.getString(R.string.msg_deleting));
            mLoader.setCancelable(false);
            if (!mActivity.isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }

            // Example: if the files request fails with message "A" and the temporary request
            // succeeds, isAnySuccess is true, so this branch runs, "A" is never shown and both
            // kinds of local rows are removed. An exception in the temporary request after the
            // files request succeeded also ends here, despite its 903.
            if (isAnySuccess) {
                // The local tag rows of this drawer are removed, by the same keys the requests
                // sent, only after at least one server call has succeeded.
                for (Files file : DB.getFilesList(PARAM_CABINET_ID, PARAM_DRAWER_ID, PARAM_TAG_VALUE, PARAM_DRAWER_NAME)) {
                    // The file list is queried again with the same four values, so the rows
                    // removed are those matching now, not the list built in the background.
                    DB.removeTag(file.getId(), DB.getTagKey(file, PARAM_TAG_VALUE));
                }
                DB.removeTagByKey(PARAM_CABINET_ID, PARAM_DRAWER_ID, DB.getTemporaryTagKey(PARAM_TAG_VALUE, PARAM_CABINET_ID, PARAM_DRAWER_ID));
                Utility.showToast(mContext, mContext.getString(R.string.tags_delete_successful, PARAM_TAG_VALUE));
                if (mListener != null) mListener.onSuccess(PARAM_TAG_VALUE);
            } else {
                // When neither request was sent, because no file matched and no temporary key
                // exists, errorMessage stays null and the task ends with no toast, dialog or
                // callback.
                if (Utility.isNotNull(errorMessage)) {
                    if (mListener != null) mListener.onFail(PARAM_TAG_VALUE);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                    alertDialogBuilder.setMessage(errorMessage);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    if (!mActivity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // As with the file task, the work runs in an inner thread and join makes
                // doInBackground wait for it, which also makes its field writes visible to
                // onPostExecute.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArrayList<String> fileIds = new ArrayList<>();
                            List<String> tagKeys = new ArrayList<>();

                            List<Files> filesList = DB.getFilesList(PARAM_CABINET_ID, PARAM_DRAWER_ID, PARAM_TAG_VALUE, PARAM_DRAWER_NAME);

                            // fileIds and tagKeys grow together, one entry per file, so index i of
                            // each belongs to the same file, and the size check below amounts to
                            // at least one matching file.
                            for (Files file : filesList) {
                                fileIds.add(file.getId());
                                String tagKey = DB.getTagKey(file, PARAM_TAG_VALUE);
                                tagKeys.add(tagKey);
                            }
                            Log.e(TAG, "PARAM_CABINET_ID===" + PARAM_CABINET_ID);
                            Log.e(TAG, "PARAM_DRAWER_ID===" + PARAM_DRAWER_ID);
                            Log.e(TAG, "PARAM_TAG_VALUE===" + PARAM_TAG_VALUE);
                            Log.e(TAG, "fileIds===" + fileIds);
                            Log.e(TAG, "tagKeys===" + tagKeys);

                            if (fileIds.size() > 0 && tagKeys.size() > 0) {
                                String uri = RestApi.createURI(RestApi.METHODS.TAGS_DELETE_2);
                                List<NameValuePair> nameValuePairs = new ArrayList<>();
                                // Each list is sent as one comma-joined string; e.g. files f1 and
                                // f2 with keys k1 and k2 send TAG_KEY "k1,k2" and FILE_ID "f1,f2".
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAG_KEY, TextUtils.join(",", tagKeys)));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.VALUE, PARAM_TAG_VALUE));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_CABINET_ID));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, PARAM_DRAWER_ID));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, PARAM_DRAWER_EMAIL));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.FILE_ID, TextUtils.join(",", fileIds)));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

                                result = RestApi.getDataFromURL(uri, nameValuePairs);
                                if (Utility.isNotNull(result)) {
                                    JSONObject resultObject = new JSONObject(result);
                                    errorCode = resultObject.optInt("status", 901);
                                    // Success only sets the flag; local rows are removed later in
                                    // onPostExecute, on the UI thread.
                                    if (errorCode == 1) {
                                        isAnySuccess = true;
                                    } else {
                                        errorMessage = resultObject.optString("message", mContext.getString(R.string.msg_try_again));
                                    }
                                } else {
                                    errorMessage = mContext.getString(R.string.msg_try_again);
                                }
                            }

                            // The temporary request runs whatever the first one returned; if it
                            // also fails, its message replaces the first one's.
                            String tagKey = DB.getTemporaryTagKey(PARAM_TAG_VALUE, PARAM_CABINET_ID, PARAM_DRAWER_ID);
                            Log.e(TAG, "TEMPORARY tagKeys===" + tagKey);

                            if (Utility.isNotNull(tagKey)) {
                                String uri = RestApi.createURI(RestApi.METHODS.TMP_TAGS_DELETE);
                                // Drops the first three characters, the length of "tmp", whatever
                                // they are; e.g. "tmpX9" is sent as "X9", and a key shorter than
                                // three characters throws and is reported as 903.
                                String tempKey = tagKey.substring("tmp".length());

                                List<NameValuePair> nameValuePairs = new ArrayList<>();
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAG_KEY, tempKey));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.VALUE, PARAM_TAG_VALUE));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_CABINET_ID));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, PARAM_DRAWER_ID));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, PARAM_DRAWER_EMAIL));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

                                // result is reused, so after this call it holds only the temporary
                                // request's reply.
                                result = RestApi.getDataFromURL(uri, nameValuePairs);
                                if (Utility.isNotNull(result)) {
                                    JSONObject resultObject = new JSONObject(result);
                                    errorCode = resultObject.optInt("status", 901);
                                    if (errorCode == 1) {
                                        isAnySuccess = true;
                                    } else {
                                        errorMessage = resultObject.optString("message", mContext.getString(R.string.msg_try_again));
                                    }
                                } else {
                                    errorMessage = mContext.getString(R.string.msg_try_again);
                                }
                            }

                        } catch (ConnectException e) {
                            // A ConnectException in either request ends the run at that point, so
                            // after a timeout in the files request the temporary request is never
                            // sent.
                            errorCode = 902;
                            errorMessage = mContext.getString(R.string.msg_request_timeout);
                            e.printStackTrace();
                        } catch (Exception e) {
                            errorCode = 903;
                            errorMessage = mContext.getString(R.string.msg_try_again);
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
