/*
 * Shows a Yes/Cancel confirmation and, on Yes, runs a background task that posts the file's id,
 * its stored cabinet and drawer ids, the drawer email, access token, timestamp and user id to the
 * file-delete endpoint. The outer object holds the settings filled in by the constructors and
 * chained setters. execute reads those settings only when Yes is tapped and hands them to a new
 * task. The task's background half writes errorCode, errorMessage and the local database, and
 * onPostExecute reads them on the UI thread to choose the toast, the listener callback and any
 * error dialog.
 */
package com.quavavan.mobi.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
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

/**
 * Asks the user to confirm, then deletes one file on the server and removes its local row only
 * after the server reports success. The listener gets onCancel, onSuccess or onFail.
 */
public class DeleteFiles {
    private static String TAG = "DeleteFiles";
    private Context mContext;
    private LoginQuavaVan mLogin;
    private Activity mActivity;
    private QuavaVanInterfaces.OnFileDeleteListener mListener;
    private Files mFile;
    private String DRAWER_EMAIL;
    /**
     * No constructor sets the token or timestamp; they stay null unless setAccessToken and
     * setTimestamp are called before Yes is tapped.
     */
    private String ACCESS_TOKEN;
    private String TIMESTAMP;

    public DeleteFiles(Context context) {
        // mLogin supplies the user id sent with each request.
        mLogin = new LoginQuavaVan(context);
        mContext = context;
        // The context must be an Activity, or this cast throws ClassCastException; the Activity
        // owns every dialog and is checked with isFinishing before the progress and error dialogs
        // are shown.
        mActivity = (Activity) context;
    }

    public DeleteFiles(Context context, Files file, String drawerEmail) {
        this(context);
        setFile(file);
        setDrawerEmail(drawerEmail);

    }

    public DeleteFiles(Context context, Files file, String drawerEmail, QuavaVanInterfaces.OnFileDeleteListener listener) {
        this(context);
        setFile(file);
        setDrawerEmail(drawerEmail);
        setListener(listener);

    }

    /**
     * Each setter returns this so calls chain, e.g. new DeleteFiles(ctx, file,
     * email).setAccessToken(t).setTimestamp(s).execute().
     */
    public DeleteFiles setListener(QuavaVanInterfaces.OnFileDeleteListener listener) {
        mListener = listener;
        return this;
    }

    public DeleteFiles setAccessToken(String accessToken) {
        ACCESS_TOKEN = accessToken;
        return this;
    }

    public DeleteFiles setTimestamp(String timestamp) {
        TIMESTAMP = timestamp;
        return this;
    }

    public DeleteFiles setFile(Files file) {
        mFile = file;
        return this;
    }

    public DeleteFiles setDrawerEmail(String drawerEmail) {
        DRAWER_EMAIL = drawerEmail;
        return this;
    }

    /**
     * Returns as soon as the dialog is shown; the delete starts only from the Yes button, so
     * nothing is sent when the user cancels.
     */
    public void execute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.files_delete_confirm_title);
        builder.setMessage(R.string.files_delete_confirm_msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With no file set, Yes just closes the dialog: no task runs and no callback
                // fires.
                if (mFile != null) {
                    // The four values are read at tap time, so setter calls made after execute but
                    // before the tap still apply; each tap builds a fresh task because an
                    // AsyncTask instance can run only once.
                    new deleteFile(mFile, DRAWER_EMAIL, ACCESS_TOKEN, TIMESTAMP).execute();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onCancel(mFile);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * errorCode 1 means the server accepted the delete, 901 a reply without status, 902 a
     * ConnectException and 903 any other exception; other values come from the server's status
     * field.
     */
    private class deleteFile extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private String PARAM_DRAWER_EMAIL;
        private String PARAM_ACCESS_TOKEN;
        private String PARAM_TIMESTAMP;
        private Files PARAM_FILES;
        private String result = "";
        private int errorCode = 0;
        private String errorMessage;
        /**
         * Created when the task is constructed, on the thread that handles the Yes click.
         */
        private DatabaseHelper DB = new DatabaseHelper(mContext);

        private deleteFile(Files file, String drawerEmail, String accessToken, String timestamp) {
            PARAM_FILES = file;
            PARAM_DRAWER_EMAIL = drawerEmail;
            PARAM_ACCESS_TOKEN = accessToken;
            PARAM_TIMESTAMP = timestamp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(mActivity);
            mLoader.setMessage(mContext.getString(R.string.msg_deleting));
            // The user cannot dismiss the loader while the request runs; it is shown only if the
            // activity is still alive, which is why onPostExecute dismisses it only when it is
            // showing.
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

            // Example: for a reply {"status":1} the row was already deleted in the background, so
            // only the toast and onSuccess remain here; {"status":0,"message":"Denied"} leaves
            // errorCode 0 and errorMessage "Denied", giving onFail and a dialog with that text.
            if (errorCode == 1) {
                Utility.showToast(mContext, mContext.getString(R.string.files_delete_successful, PARAM_FILES.getTitle()));
                if (mListener != null) {
                    mListener.onSuccess(PARAM_FILES);
                }
            } else {
                // onFail and the error dialog happen only when errorMessage passes
                // Utility.isNotNull. An empty server response, or a failure without a message,
                // sets it to the retry message.
                if (Utility.isNotNull(errorMessage)) {
                    // onFail fires before the dialog is built, so it fires even when the activity
                    // is finishing and the dialog is never shown.
                    if (mListener != null) mListener.onFail(PARAM_FILES);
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
                // doInBackground already runs off the UI thread; the work runs in a second thread
                // and join blocks until it ends, and join also makes that thread's field writes
                // visible to onPostExecute.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cabinet and drawer ids come from the stored row, looked up by the
                            // passed file's id, not from the passed object.
                            Files file = DB.getFilesById(PARAM_FILES.getId());
                            Log.e(TAG, "file=" + file.getId());
                            String uri = RestApi.createURI(RestApi.METHODS.FILE_DELETE);

                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, PARAM_ACCESS_TOKEN));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, PARAM_TIMESTAMP));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.FILE_ID, file.getId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, file.getCabinetId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, file.getDrawerId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, PARAM_DRAWER_EMAIL));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

                            // A ConnectException thrown here lands in the 902 branch; a reply that
                            // is not valid JSON throws in the JSONObject constructor and lands in
                            // 903.
                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                // A missing "status" becomes 901, which counts as failure.
                                // A failure without "message" gets the retry message.
                                errorCode = resultObject.optInt("status", 901);

                                if (errorCode == 1) {
                                    // The local row is removed only on status 1, and before
                                    // onPostExecute runs, so onSuccess sees the database already
                                    // updated.
                                    DB.removeFile(file.getId());
                                } else {
                                    errorMessage = resultObject.optString("message", mContext.getString(R.string.msg_try_again));
                                }
                            } else {
                                errorMessage = mContext.getString(R.string.msg_try_again);
                            }
                        } catch (ConnectException e) {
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
