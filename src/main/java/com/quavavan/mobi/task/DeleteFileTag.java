/*
 * Asks the user to confirm removing one tag value from a file, then sends the tag delete to the
 * server and, once the server confirms, removes the tag from the local database. execute() returns
 * without showing anything when no file is set or the tag value fails Utility.isNotNull; otherwise
 * pressing yes starts the inner AsyncTask, which shows a progress dialog, runs the request on a
 * joined thread and reports through a toast or an error dialog. The optional listener receives
 * onCancel, onSuccess or onFail, each with the file and the tag value. The setters return this so
 * they can be chained before execute().
 */
package com.quavavan.mobi.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.quavavan.mobi.R;
import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeleteFileTag {
    private static String TAG = "DeleteFiles";

    private Context mContext;
    private Activity mActivity;
    private Files mFile;
    /**
     * The tag value to remove, kept apart from the log TAG above; the server key for it is looked
     * up from the database when the request runs.
     */
    private String TAG_VALUE;
    private String DRAWER_EMAIL;
    private LoginQuavaVan mLogin;
	private QuavaVanInterfaces.OnFileTagDeleteListener mListener;

    public DeleteFileTag(Context context) {
        mLogin = new LoginQuavaVan(context);
        mContext = context;
        // The context must be an Activity, or this cast throws ClassCastException; dialogs are
        // built on it.
        mActivity = (Activity) context;
    }

    public DeleteFileTag(Context context, Files file, String tag, String drawerEmail) {
        this(context);
        setFile(file);
        setTag(tag);
        setDrawerEmail(drawerEmail);
    }

    public DeleteFileTag(Context context, Files file, String tag, String drawerEmail, QuavaVanInterfaces.OnFileTagDeleteListener listener) {
        this(context);
        setFile(file);
        setTag(tag);
        setDrawerEmail(drawerEmail);
        setListener(listener);
    }

	public DeleteFileTag setListener(QuavaVanInterfaces.OnFileTagDeleteListener listener) {
		this.mListener = listener;
        return this;
	}

    public DeleteFileTag setFile(Files file) {
        this.mFile = file;
        return this;
    }

	public DeleteFileTag setTag(String tag) {
        this.TAG_VALUE = tag;
        return this;
    }

	public DeleteFileTag setDrawerEmail(String drawerEmail) {
        this.DRAWER_EMAIL = drawerEmail;
        return this;
    }

    /**
     * The early return sends no listener callback, so a caller with no file or an empty tag hears
     * nothing back.
     */
    public DeleteFileTag execute() {
        if ((mFile == null) || !Utility.isNotNull(TAG_VALUE)) {
            return this;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.file_tag_delete_confirm_title);
        // The confirmation text is formatted with the file title and the tag value.
        builder.setMessage(mContext.getString(R.string.file_tag_delete_confirm_msg, mFile.getTitle(), TAG_VALUE));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fields are read again when yes is pressed, so setters called while the
                // dialog is open take effect; if the file or tag has become empty by then, the
                // listener receives onCancel instead of a request being sent.
                if ((mFile != null) && Utility.isNotNull(TAG_VALUE)) {
                    // The task gets the current file and tag value, so later setter calls don't
                    // change a request already started.
                    new deleteSingleTag(mFile, TAG_VALUE).execute();
                } else if (mListener != null) {
                    mListener.onCancel(mFile, TAG_VALUE);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onCancel(mFile, TAG_VALUE);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        return this;
    }

    private class deleteSingleTag extends AsyncTask<Void, Void, Void> {
        private String result = "", errorMessage;
        private int errorCode = 0;
        private ProgressDialog mLoader;
        /**
         * Created when the task is constructed on the UI thread, and then used from the request
         * thread.
         */
        private DatabaseHelper DB = new DatabaseHelper(mContext);
        /**
         * Set only after the server reports status 1 and the local removal returns; onPostExecute
         * branches on this flag, not on errorCode.
         */
        private boolean isAnySuccess = false;
        private Files PARAM_FILES;
        private String PARAM_TAG_VALUE;

        private deleteSingleTag(Files file, String tagValue) {
            PARAM_FILES = file;
            PARAM_TAG_VALUE = tagValue;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(mActivity);
            mLoader.setMessage(mContext.getString(R.string.msg_deleting));
            // Not cancelable, so the user can't dismiss it while the request runs; showing is
            // skipped if the activity is finishing.
            mLoader.setCancelable(false);
            if (!mActivity.isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Checking isShowing covers the case where onPreExecute did not show the dialog.
            if ((mLoader != null) && (mLoader.isShowing())) {
                mLoader.dismiss();
            }
            // On an empty server response, or a failure without a message, isAnySuccess stays
            // false and errorMessage is the retry message, so the failure branch runs.
            if (isAnySuccess) {
            	// The toast names the file title and the tag value that this task removed.
            	Utility.showToast(mContext, mContext.getString(R.string.file_tag_delete_successful, PARAM_FILES.getTitle(), PARAM_TAG_VALUE));
				if (mListener != null) {
					mListener.onSuccess(PARAM_FILES, PARAM_TAG_VALUE);
				}
            } else if (Utility.isNotNull(errorMessage)) {
				// onFail fires before the error dialog, and still fires when the activity is
				// finishing and the dialog is skipped.
				if (mListener != null) {
					mListener.onFail(PARAM_FILES, PARAM_TAG_VALUE);
				}
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                if (!mActivity.isFinishing()) {
                    alertDialog.show();
                }
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Thread th = new Thread(new Runnable() {
                    public void run() {

                        try {
                            /***************** Prepare input parameters ********************/
                            Drawer drawer = DB.getDrawerById(PARAM_FILES.getDrawerId());
                            // The server and the local removal both identify the tag by this key,
                            // found from the file and the tag value.
                            String tagKey = DB.getTagKey(PARAM_FILES, PARAM_TAG_VALUE);
                            String uri = RestApi.createURI(RestApi.METHODS.TAGS_DELETE);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAG_KEY, tagKey));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.VALUE, PARAM_TAG_VALUE));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_FILES.getCabinetId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, PARAM_FILES.getDrawerId()));
                            // The drawer email is taken from the drawer record in the database; if
                            // that lookup yields null, this throws NullPointerException and the
                            // request becomes error 903.
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawer.getEmail()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.FILE_ID, PARAM_FILES.getId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            /******************* Getting data from response ************************/
                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            // For example {"status":1} removes the tag locally and sets
                            // isAnySuccess, {"status":2,"message":"m"} shows "m", and {} gives
                            // status 901 with the retry message; a body that isn't JSON throws and
                            // becomes error 903.
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode == 1) {
                                    // Removal uses the file id and the tag key. If removeTag
                                    // throws, isAnySuccess stays false and the generic catch
                                    // reports a failure even though the server accepted the
                                    // delete.
                                    DB.removeTag(PARAM_FILES.getId(), tagKey);
                                    isAnySuccess = true;
                                } else {
                                    errorMessage = resultObject.optString("message", mContext.getString(R.string.msg_try_again));
                                }
                            } else {
                                errorMessage = mContext.getString(R.string.msg_try_again);
                            }
                        } catch (ConnectException e) {
                            // ConnectException is caught before Exception, its superclass, so a
                            // connection failure gets the timeout message instead of the retry
                            // message.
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
                // Join blocks this background thread until the request finishes; an interrupted
                // start or join is only printed, and onPostExecute still runs.
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
