/*
 * Prompts the user for a tag name in a dialog. Once the name passes local checks, it creates the
 * tag on the server and stores it in the local database. The setters record the target file and
 * listener, and execute() builds and shows the dialog. Its positive button either reports onCancel
 * or onFail to the listener or starts the createNewTag task. That task shows a non-cancelable
 * loader, runs the request on a worker thread, and reports onSuccess or onFail afterwards, with an
 * alert on failure.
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

public class AddNewTag {

    private static String TAG = "AddNewTag";

    private CommonClass CC;
    private DatabaseHelper DB;
    private LoginQuavaVan mLogin;
    private Context mContext;
    private Activity mActivity;
    private Files mFile;

    /**
     * Receives onCancel, onFail and onSuccess; stays null if setListener is never called, and
     * every call site checks for that.
     */
    private QuavaVanInterfaces.OnTagCreateListener mListener;

    /**
     * The context is cast to Activity, so it must be one; the activity owns both dialogs and is
     * used for the finishing checks.
     */
    public AddNewTag(Context context) {
        CC = new CommonClass(context);
        DB = new DatabaseHelper(context);
        mLogin = new LoginQuavaVan(context);
        mContext = context;
        mActivity = (Activity) context;

    }

    /**
     * Returns this so the setters chain before execute(). A null file is allowed by the dialog
     * checks, where the duplicate test is then skipped.
     */
    public AddNewTag setFile(Files file) {
        mFile = file;
        return this;
    }

    public AddNewTag setListener(QuavaVanInterfaces.OnTagCreateListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Builds a fresh input field and dialog on each call and shows it; nothing reaches the network
     * until the user confirms.
     */
    public void execute() {

        String[] tagSuggestions = mContext.getResources().getStringArray(R.array.tag_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_dropdown_item_1line, tagSuggestions);
        final AppCompatAutoCompleteTextView tagInput = new AppCompatAutoCompleteTextView(mContext);
        // With a threshold of 1, suggestions from the tag_list array appear after the first typed
        // character.
        tagInput.setAdapter(adapter);
        tagInput.setThreshold(1);
        tagInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        tagInput.setHint(R.string.file_tag_new_hint);
        tagInput.setHintTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
        tagInput.setTextColor(Color.BLACK);
        tagInput.setSingleLine(true);
        // The length filter caps input at 15 characters, so with the minimum of 3 checked below an
        // accepted tag has 3 to 15 characters; Utility.filterTagValues runs as a second input
        // filter.
        InputFilter[] filterArray = new InputFilter[]{new InputFilter.LengthFilter(15), Utility.filterTagValues};
        tagInput.setFilters(filterArray);

        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle(R.string.file_tag_new_title);
        alert.setView(tagInput);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Checks run in order, and the first failure shows a toast and reports onCancel:
                // empty text, fewer than 3 characters (e.g. "ab"), the word UNTAG in any case
                // (e.g. "untag"), then a tag already stored for this file. The length checks use
                // the raw text, while the duplicate lookup uses the trimmed text and runs only
                // when a file was set.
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
                    // When offline, a toast appears and the listener gets onFail with the same text.
                    if (CC.isOnline()) {
                        // The raw, untrimmed text is what the task sends and stores.
                        new createNewTag(mFile, tagInput.getText().toString()).execute();
                    } else {
                        CC.showToast(R.string.msg_no_internet);
                        if (mListener != null)
                            mListener.onFail(mContext.getString(R.string.msg_no_internet));
                    }
                }
                // Runs after every positive-button outcome, so the keyboard closes whether the tag
                // was rejected, sent or blocked offline; a failure here is only logged.
                try {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
                } catch (Exception ei) {
                    ei.printStackTrace();
                }
            }
        });
        // Cancel reports onCancel, hides the keyboard, then dismisses the dialog.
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
     * Holds one request's inputs and outcome: doInBackground fills result, errorCode, errorMessage
     * and mTag, and onPostExecute reads them on the main thread.
     */
    private class createNewTag extends AsyncTask<Void, Void, Void> {

        private String result = "";
        /**
         * Stays 0 when the response is empty; only 1 means success, while 901, 902 and 903 are set
         * locally for a status that is absent or not a number, a connection failure and any other
         * exception.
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
            // setCancelable(false) keeps the back button from closing the loader while the request
            // runs; it is shown only if the activity is not finishing.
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
            // Checking isShowing covers the case where onPreExecute skipped show() because the
            // activity was finishing.
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }

            // Only errorCode 1 counts as success. An empty response or a failure without a message
            // carries the retry message, so it takes the error branch.
            if (errorCode == 1) {
                if (mListener != null)
                    mListener.onSuccess(PARAM_FILES, mTag);

            } else if (Utility.isNotNull(errorMessage)) {
                // The listener is told before the alert is built, so it hears of the failure even
                // when the activity is finishing and the alert is not shown. If isNotNull rejects
                // errorMessage while errorCode is not 1, neither callback fires and only the
                // loader closes.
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
                // The request runs on a separate thread that doInBackground starts and then joins,
                // so the task does not finish until that thread does. The join also makes the
                // thread's writes to the fields visible when onPostExecute reads them.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The tag is built from the file's ids and the logged-in user; its key
                            // is filled in only after the server accepts it. If the task was
                            // started with no file, the first getter call throws, and the general
                            // catch below turns that into code 903.
                            mTag = new Tags();
                            mTag.setValue(PARAM_TAG_VALUE);
                            mTag.setFileId(PARAM_FILES.getId());
                            mTag.setCabinetId(PARAM_FILES.getCabinetId());
                            mTag.setDrawerId(PARAM_FILES.getDrawerId());
                            mTag.setUserId(mLogin.getUserId());

                            // The drawer record supplies the email sent with the request.
                            Drawer drawer = DB.getDrawerById(PARAM_FILES.getDrawerId());

                            String uri = RestApi.createURI(RestApi.METHODS.TAGS_CREATE);
                            List<NameValuePair> nameValuePairs = new ArrayList<>();
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_FILES.getCabinetId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, PARAM_FILES.getDrawerId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawer.getEmail()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.FILE_ID, PARAM_FILES.getId()));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.VALUE, PARAM_TAG_VALUE));
                            nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                            // Sends cabinet, drawer, drawer email, file, tag value and user id to
                            // the tag-creation endpoint and keeps the raw response text.
                            result = RestApi.getDataFromURL(uri, nameValuePairs);

                            if (Utility.isNotNull(result)) {
                                JSONObject resultObject = new JSONObject(result);
                                // Example: {"status":1,"tag_id":"42"} gives key "42", the tag is
                                // saved locally and onSuccess follows.
                                // {"status":0,"message":"Denied"} gives code 0 and that message. A
                                // response with no status becomes 901 with the server message or
                                // the retry text.
                                errorCode = resultObject.optInt("status", 901);

                                if (errorCode == 1) {
                                    mTag.setKey(resultObject.optString("tag_id"));
                                    // This is the only database write in the task, so a rejected
                                    // or failed request leaves local tags unchanged.
                                    DB.addTags(mTag);
                                } else {
                                    errorMessage = resultObject.optString("message", mContext.getString(R.string.msg_try_again));
                                }
                            } else {
                                errorMessage = mContext.getString(R.string.msg_try_again);
                            }

                        } catch (ConnectException e) {
                            // ConnectException is caught before the general Exception so a
                            // connection failure gets the timeout message instead of the retry
                            // one. Malformed JSON in the response lands in the general branch.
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
                // An interruption of join lands in the outer catch and is only logged; the fields
                // then hold whatever the worker had set so far.
                th.join();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The task returns no value; onPostExecute works from the fields instead.
            return null;
        }
    }

}
