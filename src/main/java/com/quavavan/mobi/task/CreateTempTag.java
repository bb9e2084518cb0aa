/*
 * Asks the user for a tag name through a dialog with suggestions. A name that passes the local
 * checks is created on the server and then saved to the local database. The chained setters record
 * the file and listener before execute() shows the dialog. Confirming either ends in onCancel or
 * onFail or starts the inner createNewTag task. That task blocks on a worker thread for the
 * request and reports onSuccess or onFail on the main thread, with a failure alert.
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
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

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
import com.quavavan.mobi.objects.Tags;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreateTempTag {

    private static String TAG = "AddNewTag";

    private CommonClass CC;
    private DatabaseHelper DB;
    private LoginQuavaVan mLogin;
    private Context mContext;
    private Activity mActivity;
    private Files mFile;

    /**
     * Receives onCancel, onFail and onSuccess; may stay null, and each use checks it first.
     */
    private QuavaVanInterfaces.OnTagCreateListener mListener;

    /**
     * The context must be an Activity because of the cast; that activity hosts the dialogs and
     * answers the isFinishing checks.
     */
    public CreateTempTag(Context context) {
        CC = new CommonClass(context);
        DB = new DatabaseHelper(context);
        mLogin = new LoginQuavaVan(context);
        mContext = context;
        mActivity = (Activity) context;

    }

    /**
     * Returns this for chaining. With no file set, the duplicate-tag check is skipped.
     */
    public CreateTempTag setFile(Files file) {
        mFile = file;
        return this;
    }

    public CreateTempTag setListener(QuavaVanInterfaces.OnTagCreateListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Each call creates a new input field and dialog and shows it; the request starts only from
     * the positive button.
     */
    public void execute() {

        String[] tagSuggestions = mContext.getResources().getStringArray(R.array.tag_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, tagSuggestions);
        final AppCompatAutoCompleteTextView tagInput = new AppCompatAutoCompleteTextView(mContext);
        tagInput.setAdapter(adapter);
        // A threshold of 1 shows matches from the tag_list array as soon as one character is
        // typed.
        tagInput.setThreshold(1);
        tagInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        tagInput.setHint(R.string.file_tag_new_hint);
        tagInput.setHintTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
        tagInput.setTextColor(Color.BLACK);
        tagInput.setSingleLine(true);
        // Input is capped at 15 characters, and with the 3-character minimum below a submitted tag
        // is 3 to 15 characters long; Utility.filterTagValues is applied as a further input
        // filter.
        InputFilter[] filterArray = new InputFilter[]{new InputFilter.LengthFilter(15), Utility.filterTagValues};
        tagInput.setFilters(filterArray);

        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle(R.string.file_tag_new_title);
        alert.setView(tagInput);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The first failing check shows its toast and reports onCancel, in this order: no
                // text, under 3 characters (e.g. "ab"), UNTAG ignoring case (e.g. "Untag"), or a
                // tag already stored for the set file. Lengths are measured on the raw text; only
                // the duplicate lookup trims it.
                if (tagInput.getText().toString().length() <= 0) {
                    CC.showToast(R.string.file_tag_new_enter_value);
                    if (mListener != null)
                        mListener.onCancel(mFile);
                } else if (tagInput.getText().toString().length() < 3) {
                    CC.showToast(R.string.file_tag_new_valid_value);
                    if (mListener != null)
                        mListener.onCancel(mFile);
                } else if (tagInput.getText().toString().equalsIgnoreCase("UNTAG")) {
                    CC.showToast(R.string.tags_new_untag_not_allow);
                    if (mListener != null)
                        mListener.onCancel(mFile);

                } else if (mFile != null && DB.isTagAdded(mFile.getId() + "", tagInput.getText().toString().trim() + "")) {
                    CC.showToast(R.string.tags_new_duplicate_tag);
                    if (mListener != null)
                        mListener.onCancel(mFile);
                } else {
                    // Without a connection, the user sees a toast and the listener gets onFail with
                    // the same text.
                    if (CC.isOnline()) {
                        // The task receives the raw text, not the trimmed form used for the
                        // duplicate check.
                        new createNewTag(mFile, tagInput.getText().toString()).execute();
                    } else {
                        CC.showToast(R.string.msg_no_internet);
                        if (mListener != null)
                            mListener.onFail(mContext.getString(R.string.msg_no_internet));
                    }
                }
                // Closes the keyboard after any positive-button outcome; errors are just logged.
                try {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
                } catch (Exception ei) {
                    ei.printStackTrace();
                }
            }
        });
        // Cancelling reports onCancel, closes the keyboard and dismisses the dialog.
        alert.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mListener != null)
                            mListener.onCancel(mFile);
                        try {
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
                        } catch (Exception ei) {
                            ei.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
        alert.create();
        alert.show();
    }

    /**
     * Carries one request: the worker thread writes result, errorCode, errorMessage and mTag, and
     * onPostExecute reads them afterwards on the main thread.
     */
    private class createNewTag extends AsyncTask<Void, Void, Void> {

        private String result = "";
        /**
         * Remains 0 for an empty response; 1 is success, and 901, 902 and 903 are assigned locally
         * for a missing or non-numeric status, a failed connection and any other exception.
         */
        private int errorCode = 0;
        private String errorMessage;
        private Tags mTag;
        private ProgressDialog mLoader;

        private Files PARAM_FILES;
        private String PARAM_TAG_VALUE;

        createNewTag(Files file, String tag) {
            PARAM_FILES = file;
            PARAM_TAG_VALUE = tag;
        }

        @Override
        protected void onPreExecute() {
            // The loader cannot be dismissed by back while the request runs, and it is shown only
            // while the activity is not finishing.
            mLoader = new ProgressDialog(mActivity);
            mLoader.setMessage(mContext.getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!mActivity.isFinishing()) {
                mLoader.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The isShowing check handles a loader that was never shown because the activity was
            // finishing.
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }

            // Only status 1 is success. An empty response or a failure without a message carries
            // the retry message, so onFail fires and the dialog appears.
            if (errorCode == 1) {
                if (mListener != null)
                    mListener.onSuccess(PARAM_FILES, mTag);

            } else if (Utility.isNotNull(errorMessage)) {
                // onFail runs before the alert is built, so the listener learns of the failure
                // even if the finishing activity prevents the alert. When errorCode is not 1 and
                // isNotNull rejects errorMessage, no callback fires and only the loader closes.
                if (mListener != null)
                    mListener.onFail(errorMessage);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

                // Setting Dialog Title
                alertDialogBuilder.setTitle(R.string.sorry);

                // Setting Dialog Message
                alertDialogBuilder.setMessage(errorMessage);

                alertDialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                // Showing Alert Message
                AlertDialog alertDialog = alertDialogBuilder.create();
                if (!mActivity.isFinishing()) {
                    alertDialog.show();
                }


            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // doInBackground starts this thread and joins it, so the task completes only after
                // the request does. Join also guarantees the fields written here are visible to
                // onPostExecute.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The tag takes the file's ids and the current user; its key comes
                            // from the server response. A task started with no file throws at the
                            // first getter, which the general catch reports as 903.
                            mTag = new Tags();
                            mTag.setValue(PARAM_TAG_VALUE);
                            mTag.setFileId(PARAM_FILES.getId());
                            mTag.setCabinetId(PARAM_FILES.getCabinetId());
                            mTag.setDrawerId(PARAM_FILES.getDrawerId());
                            mTag.setUserId(mLogin.getUserId());

                            // Provides the drawer email that goes out with the request.
                            Drawer drawer = DB.getDrawerById(PARAM_FILES.getDrawerId());

                            String uri = RestApi.createURI(RestApi.METHODS.TAGS_CREATE);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_FILES.getCabinetId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, PARAM_FILES.getDrawerId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawer.getEmail()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.FILE_ID, PARAM_FILES.getId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.VALUE, PARAM_TAG_VALUE));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            // Posts cabinet, drawer, drawer email, file, tag value and user id to
                            // the tag-creation endpoint and keeps the raw reply.
                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                // Example: {"status":1,"tag_id":"42"} sets key "42", stores the
                                // tag and leads to onSuccess. {"status":0,"message":"Denied"}
                                // yields code 0 with that message. A reply without status yields
                                // 901 with the server message or the retry text.
                                errorCode = resultObject.optInt("status", 901);

                                if (errorCode == 1) {
                                    mTag.setKey(resultObject.optString("tag_id"));
                                    // The only local write in the task, so a failed request adds
                                    // nothing to the database.
                                    DB.addTags(mTag);
                                } else {
                                    errorMessage = resultObject.optString("message", mContext.getString(R.string.msg_try_again));
                                }
                            } else {
                                errorMessage = mContext.getString(R.string.msg_try_again);
                            }

                        } catch (ConnectException e) {
                            // Placed ahead of the general catch so connection failures show the
                            // timeout message; a malformed JSON reply falls to the general catch
                            // instead.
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
                // If join is interrupted, the outer catch only logs it, and the fields keep
                // whatever the worker had written by then.
                th.join();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // No result value is passed; onPostExecute reads the fields.
            return null;
        }
    }

}
