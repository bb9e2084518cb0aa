/*
 * Asks the user to confirm deleting a drawer, then sends the delete request to the server and,
 * once the server confirms, removes the drawer from the local database. execute() only shows a
 * yes/cancel dialog; pressing yes starts the inner AsyncTask, which shows a progress dialog, runs
 * the request on a separate thread and waits for it, then reports the outcome on the UI thread
 * through a toast or an error dialog. The optional listener receives onCancel, onSuccess or
 * onFail. The request thread and onPostExecute share the result, errorCode and errorMessage
 * fields, and the join orders the thread's writes before the task's callback reads them.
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
import com.quavavan.mobi.objects.Drawer;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeleteDrawer {
    private static String TAG = "DeleteDrawer";

    private Context mContext;
    private Activity mActivity;
    private DatabaseHelper DB;
    private Drawer mDrawer;
    private LoginQuavaVan mLogin;
	/**
	 * Optional; every callback checks it for null first, so a delete runs the same with or without
	 * a listener.
	 */
	private QuavaVanInterfaces.OnDrawerDeleteListener mListener;

    public DeleteDrawer(Context context) {
        this.DB = new DatabaseHelper(context);
        this.mLogin = new LoginQuavaVan(context);
        mContext = context;
        // The context is cast to Activity here, so it must be an Activity or construction throws
        // ClassCastException; every dialog is built on this activity.
        mActivity = (Activity) context;
    }

    public DeleteDrawer(Context context, Drawer drawer) {
        this(context);
        setDrawer(drawer);
    }

    public DeleteDrawer(Context context, Drawer drawer, QuavaVanInterfaces.OnDrawerDeleteListener listener) {
        this(context);
        setDrawer(drawer);
        setListener(listener);
    }

	/**
	 * Returns this so it can be chained onto a constructor before execute().
	 */
	public DeleteDrawer setListener(QuavaVanInterfaces.OnDrawerDeleteListener listener) {
		this.mListener = listener;
        return this;
	}

    public DeleteDrawer setDrawer(Drawer drawer) {
        this.mDrawer = drawer;
        return this;
    }

    /**
     * No request is sent here. mDrawer is read only when yes is pressed, so a setDrawer call made
     * while the dialog is open changes which drawer gets deleted.
     */
    public void execute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.drawer_delete_confirm_title);
        builder.setMessage(R.string.drawer_delete_confirm_msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no drawer set, yes closes the dialog and nothing else happens: no task and
                // no listener callback.
                if (mDrawer != null) {
                    new deleteDrawer(mDrawer).execute();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mListener != null) {
                    // Cancel passes the current mDrawer, which may be null if none was set.
                    mListener.onCancel(mDrawer);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * AsyncTask instances run only once, so each confirmed delete builds a new instance holding
     * its own copy of the drawer.
     */
    private class deleteDrawer extends AsyncTask<Void, Void, Void> {
        private String result = "", errorMessage;
        /**
         * 0 means no status was read (for example an empty response), 1 is success, 901 means the
         * response had no integer status, 902 a connection failure and 903 any other exception.
         */
        private int errorCode = 0;
        private ProgressDialog mLoader;
        private Drawer PARAM_DRAWER;

        private deleteDrawer(Drawer drawer) {
            this.PARAM_DRAWER = drawer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user can't leave it while the request runs; showing is
            // skipped if the activity is already finishing.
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
            // The isShowing check covers the case where onPreExecute skipped showing the dialog.
            if ((mLoader != null) && (mLoader.isShowing())) {
                mLoader.dismiss();
            }
            // Status 1 is the only success value. If the server returned nothing, or a failure
            // without a message, errorMessage is the retry message, so the failure branch runs.
            if (errorCode == 1) {
            	Utility.showToast(mContext, mContext.getString(R.string.drawer_delete_successful, PARAM_DRAWER.getName()));
				if (mListener != null) {
					mListener.onSuccess(PARAM_DRAWER);
				}
            } else if (Utility.isNotNull(errorMessage)) {
				// onFail fires before the error dialog and even when the activity is finishing and
				// the dialog is not shown.
				if (mListener != null) {
					mListener.onFail(PARAM_DRAWER);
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
                            // If this lookup yields null, reading its id on the next line throws
                            // NullPointerException, which lands in the generic catch as error 903.
                            Drawer drawer = DB.getDrawerById(PARAM_DRAWER.getId());
                            Log.e(TAG, "drawer="+drawer.getId());
                            String uri = RestApi.createURI(RestApi.METHODS.DRAWER_DELETE);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.EMAIL, mLogin.getUserEmail()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            // The cabinet id and the drawer id come from mDrawer; the drawer id is
                            // sent under the PERMISSION_ID key.
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, mDrawer.getCabinetId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.PERMISSION_ID, mDrawer.getId()));

                            /******************* Getting data from response ************************/
                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            // For example {"status":1} gives errorCode 1 and a local removal,
                            // {"status":0,"message":"m"} gives errorMessage "m", and {} gives
                            // errorCode 901 with the retry message; a body that isn't JSON throws
                            // JSONException and becomes error 903.
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode == 1) {
                                    // The local row is removed only after the server reports
                                    // success, using the cabinet id and id of the record read from
                                    // the database.
                                    DB.removeDrawer(drawer.getCabinetId(), drawer.getId());
                                } else {
                                    errorMessage = resultObject.optString("message", mContext.getString(R.string.msg_try_again));
                                }
                            } else {
                                errorMessage = mContext.getString(R.string.msg_try_again);
                            }
                        } catch (ConnectException e) {
                            // ConnectException must be caught before Exception, its superclass, or
                            // it would be reported as the generic retry case.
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
