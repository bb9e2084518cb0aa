/*
 * Lets the user edit a file's description in a three-line dialog, checks the entry and, when
 * online, sends it to the server in a background task that then stores it in the local database.
 * Callers set the file with setFile, which execute needs because it reads the current description,
 * and optionally a listener, then call execute. The positive button reports onCancel for rejected
 * or unchanged text and onFail when offline; otherwise it starts addDescription. That task reports
 * onSuccess, or onFail together with an error alert. The dialog and the task both use the outer
 * object's mFile, mListener, mContext and mActivity fields.
 */
package com.quavavan.mobi.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quavavan.mobi.R;
import com.quavavan.mobi.common.CommonClass;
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

public class EditDescription {
    private static String TAG = EditDescription.class.getSimpleName();
    /**
     * Supplies the toasts and the online check used by the dialog.
     */
    private CommonClass CC;
    private Files mFile;
    private Activity mActivity;
    private Context mContext;
    private QuavaVanInterfaces.OnFileDescriptionListener mListener;
    /**
     * Supplies the user id that is sent with the edit request.
     */
    private LoginQuavaVan mLogin;

    /**
     * The context must be an Activity, because it is cast here and later owns the dialogs and the
     * progress loader; any other context throws ClassCastException.
     */
    public EditDescription(Context context) {
        CC = new CommonClass(context);
        mLogin = new LoginQuavaVan(context);
        mContext = context;
        mActivity = (Activity) context;
    }

    // public method to add file object
    public EditDescription setFile(Files file) {
        this.mFile = file;
        return this;
    }

    // public method to add listener
    public EditDescription setListener(QuavaVanInterfaces.OnFileDescriptionListener listener) {
        this.mListener = listener;
        return this;
    }

    // public method to set file description via user interaction \\ ALERTDIALOG.
    public void execute() {
        final EditText editText = new EditText(mContext);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The field starts with the current description, or empty when there is none, so the
        // unchanged check below compares against what the user saw.
        editText.setText(mFile.getDescription() != null ? mFile.getDescription() : "");
        editText.setHint(R.string.description_edit_name);
        editText.setHintTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
        editText.setTextColor(Color.BLACK);
        editText.setSingleLine(false);
        editText.setGravity(Gravity.START | Gravity.TOP);
        editText.setLines(3);
        // The LengthFilter stops input at 180 characters, so the length >= maxLength check below
        // rejects only an entry of exactly 180; a 179-character entry passes.
        final int maxLength = 180;
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filterArray);

        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        alert.setTitle(R.string.description_edit_title);
        alert.setView(editText);

        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The checks run in order and the first match wins: empty, then under 3 characters
                // (for example "ab"), then 180 characters, then identical to the stored text. Each
                // shows its own toast and reports onCancel, not onFail.
                if (editText.getText().toString().length() <= 0) {
                    CC.showToast(R.string.description_edit_enter_name);
                    if (mListener != null) {
                        mListener.onCancel(mFile);
                    }
                } else if (editText.getText().toString().length() < 3) {
                    CC.showToast(R.string.description_edit_valid_characters);
                    if (mListener != null) {
                        mListener.onCancel(mFile);
                    }
                } else if (editText.getText().toString().length() >= maxLength) {
                    CC.showToast(R.string.description_edit_valid_name);
                    if (mListener != null) {
                        mListener.onCancel(mFile);
                    }
                } else if (Utility.isNotNull(mFile.getDescription()) && mFile.getDescription().equals(editText.getText().toString())) {
                    CC.showToast(R.string.description_edit_cancel);
                    if (mListener != null) {
                        mListener.onCancel(mFile);
                    }
                } else {
                    // Being offline is the only case before the upload that reports onFail, and in
                    // that case no request is made.
                    if (CC.isOnline()) {
                        new addDescription(mFile, editText.getText().toString()).execute();
                    } else {
                        CC.showToast(R.string.msg_no_internet);
                        if (mListener != null) {
                            mListener.onFail(mFile);
                        }
                    }
                }
                // The keyboard is hidden after every branch. A failure here is only printed, so it
                // cannot affect the result already reported to the listener.
                try {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mListener != null) {
                    mListener.onCancel(mFile);
                }
                try {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        alert.create();
        alert.show();
    }

    /**
     * Sends one file's new description and reports the outcome. The worker thread in
     * doInBackground writes errorCode and errorMessage, and onPostExecute reads them back on the
     * UI thread.
     */
    private class addDescription extends AsyncTask<Void, Void, Void> {
        private String errorMessage;
        private ProgressDialog mLoader;
        private String result = "";
        private int errorCode = 0;
        /**
         * Gives the drawer lookup that supplies the email, and the local save after the server
         * accepts the edit.
         */
        private DatabaseHelper DB = new DatabaseHelper(mContext);

        private String PARAM_DESCRIPTION;
        private Files PARAM_FILES;

        private addDescription(Files PARAM_FILES, String PARAM_DESCRIPTION) {
            this.PARAM_FILES = PARAM_FILES;
            this.PARAM_DESCRIPTION = PARAM_DESCRIPTION;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader cannot be cancelled, so the user waits for the request. It is not shown
            // if the activity is finishing, and onPostExecute dismisses it only when it is
            // showing.
            mLoader = new ProgressDialog(mActivity);
            mLoader.setMessage(mContext.getString(R.string.msg_updating));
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
            // errorCode 1 is success. 901 means a reply without "status", 902 a connection failure
            // and 903 any other error. With an empty reply it stays 0 and errorMessage is the retry
            // message, so the alert and onFail follow.
            if (errorCode == 1) {
                Utility.showToast(mContext, R.string.description_edit_successful);
                if (mListener != null) {
                    mListener.onSuccess(PARAM_FILES);
                }
            } else {
                // onFail and the alert both depend on errorMessage being set. If the activity is
                // finishing, the alert is skipped but onFail is still called.
                if (Utility.isNotNull(errorMessage)) {
                    if (mListener != null) {
                        mListener.onFail(PARAM_FILES);
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                    alertDialogBuilder.setTitle(R.string.sorry);
                    alertDialogBuilder.setMessage(errorMessage);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                // The request runs on its own thread, and join blocks this background thread until
                // that thread ends. So errorCode, errorMessage and the database save are complete
                // before onPostExecute runs.
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String URL = RestApi.createURI(RestApi.METHODS.EDIT_DESCRIPTION);
                            // The drawer is read only for its email. If it comes back null,
                            // getEmail throws, and the generic catch below records code 903.
                            Drawer drawer = DB.getDrawerById(PARAM_FILES.getDrawerId());
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.FILE_ID, PARAM_FILES.getId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DESCRIPTION, PARAM_DESCRIPTION));

                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_FILES.getCabinetId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, PARAM_FILES.getDrawerId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawer.getEmail()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

                            result = RestApi.getDataFromURL(URL, nameValuePairs);
                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                // A reply without a status field becomes 901. Only status 1 sets
                                // the description on the file object and saves it with
                                // editFileDescription. That object is the mFile passed in, so the
                                // caller's file and the one given to onSuccess both hold the new
                                // text.
                                errorCode = resultObject.optInt("status", 901);
                                if (errorCode == 1) {
                                    PARAM_FILES.setDescription(PARAM_DESCRIPTION);
                                    DB.editFileDescription(PARAM_FILES);
                                } else {
                                    // The server's own message is shown when the reply has one;
                                    // otherwise the retry text is shown.
                                    errorMessage = resultObject.optString("message", mContext.getString(R.string.msg_try_again));
                                }
                            } else {
                                errorMessage = mContext.getString(R.string.msg_try_again);
                            }
                        } catch (ConnectException c) {
                            errorCode = 902;
                            errorMessage = mContext.getString(R.string.msg_request_timeout);
                            c.printStackTrace();
                        } catch (Exception e) {
                            errorCode = 903;
                            errorMessage = mContext.getString(R.string.msg_try_again);
                            e.printStackTrace();
                        }
                    }
                });
                worker.start();
                worker.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
