/*
 * Lets the user rename a tag within one drawer through a dialog, then sends the new name to the
 * server for each file carrying the old tag and for a temporary tag, applying each accepted change
 * to the local database. Callers chain setOldTagValue, setDrawerId and setListener, then call
 * execute, which builds an autocomplete input and checks the trimmed text when the positive button
 * is pressed. When the device is online, that check starts the inner AsyncTask, which shows a
 * blocking progress dialog and runs all requests on a worker thread it waits for. Its
 * onPostExecute reports onSuccess if any rename succeeded, or onFail with the last error message;
 * rejected input and the cancel button report onCancel with the old value.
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
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import com.quavavan.mobi.R;
import com.quavavan.mobi.common.CommonClass;
import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.RestApi.METHODS;
import com.quavavan.mobi.common.RestApi.PARAMETERS;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RenameTags {
    private static String TAG = "RenameTags";
    private Activity mActivity;
    private Context mContext;
    private QuavaVanInterfaces.OnTagRenameListener mListener;
    private String mDrawerId;
    private String mOldTagValue;
    private CommonClass CC;
    private DatabaseHelper DB;
    private LoginQuavaVan mLogin;

    /**
     * The context must be an Activity, because it is cast here for dialogs, the input method
     * service and isFinishing checks; any other Context throws ClassCastException at this point.
     */
    public RenameTags(Context context) {
        CC = new CommonClass(context);
        DB = new DatabaseHelper(context);
        mLogin = new LoginQuavaVan(context);
        mContext = context;
        mActivity = (Activity) context;
    }

    /**
     * Read when the dialog opens, as the preset text, and again on each click, so it must be set
     * before execute; every listener callback reports this old value, never the new one.
     */
    public RenameTags setOldTagValue(String tagValue) {
        mOldTagValue = tagValue;
        return this;
    }

    /**
     * Passed to the task, where it loads the drawer record, the drawer's files and its temporary
     * tag key.
     */
    public RenameTags setDrawerId(String drawerId) {
        mDrawerId = drawerId;
        return this;
    }

    /**
     * Optional: every callback site checks for null, so leaving it unset only silences the
     * results.
     */
    public RenameTags setListener(QuavaVanInterfaces.OnTagRenameListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Builds and shows the dialog, then returns at once; validation and the network task happen
     * later, inside the button handlers.
     */
    public void execute() {
        // Tags Name Auto Complete Values
        String[] tagSuggestions = mContext.getResources().getStringArray(R.array.tag_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, tagSuggestions);

        // Tags Name
        final AppCompatAutoCompleteTextView tagInput = new AppCompatAutoCompleteTextView(mContext);
        tagInput.setAdapter(adapter);
        // A threshold of 1 shows suggestions from the first typed character.
        tagInput.setThreshold(1);
        tagInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        tagInput.setText(mOldTagValue);
        tagInput.setHint(R.string.tags_rename_name);
        tagInput.setHintTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
        tagInput.setTextColor(Color.BLACK);
        tagInput.setSingleLine(true);
        InputFilter[] filterArray = new InputFilter[2];
        // The length filter caps the raw input at 15 characters including spaces, while the
        // 3-character minimum below is checked after trimming, so an accepted name is 3 to 15
        // characters once trimmed.
        filterArray[0] = new InputFilter.LengthFilter(15);
        filterArray[1] = Utility.filterTagValues;
        tagInput.setFilters(filterArray);

        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle(R.string.tags_rename_title);
        alert.setMessage(R.string.tags_rename_message);
        alert.setView(tagInput);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Length, equality and the UNTAG check all run on the trimmed text, the value that
                // is sent. Each rejected branch reports onCancel with the old value so the caller
                // can restore it.
                if (tagInput.getText().toString().trim().length() > 0) {
                    // Example: "  ab " trims to "ab", which has length 2 and is rejected with
                    // tags_new_valid_name.
                    if (tagInput.getText().toString().trim().length() >= 3) {
                        // The comparison is case-sensitive, so changing "Work" to "work" passes
                        // this check and is sent as a rename.
                        if (!mOldTagValue.equals(tagInput.getText().toString().trim())) {
                            // UNTAG is refused in any letter case, so "untag" is rejected too.
                            if (!tagInput.getText().toString().trim().equalsIgnoreCase("UNTAG")) {
                                // When offline, the handler reports onFail rather than onCancel,
                                // so the caller can tell a connectivity failure from a rejected
                                // name.
                                if (CC.isOnline()) {
                                    // This is the only branch that contacts the server; the drawer
                                    // id and the trimmed name are captured now, so later setter
                                    // calls do not affect this task.
                                    new renameTags(mOldTagValue, tagInput.getText().toString().trim(), mDrawerId).execute();
                                } else {
                                    CC.showToast(R.string.msg_no_internet);
                                    if (mListener != null) {
                                        mListener.onFail(mOldTagValue, mContext.getString(R.string.msg_no_internet));
                                    }
                                }
                            } else {
                                CC.showToast(R.string.tags_new_untag_not_allow);
                                if (mListener != null) {
                                    mListener.onCancel(mOldTagValue);
                                }
                            }
                        } else {
                            CC.showToast(R.string.tags_rename_cancel);
                            if (mListener != null) {
                                mListener.onCancel(mOldTagValue);
                            }
                        }
                    } else {
                        CC.showToast(R.string.tags_new_valid_name);
                        if (mListener != null) {
                            mListener.onCancel(mOldTagValue);
                        }
                    }
                } else {
                    CC.showToast(R.string.tags_new_enter_name);
                    if (mListener != null) {
                        mListener.onCancel(mOldTagValue);
                    }
                }
                // The keyboard is hidden after every branch, including the one that started the
                // task; any failure from the input method service is only logged.
                try {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Cancel reports onCancel first, then hides the keyboard and dismisses the dialog.
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mListener != null) {
                    mListener.onCancel(mOldTagValue);
                }
                // Hide Keyboard
                try {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        alert.create();
        alert.show();
    }

    //Rename Tag API Call Async Task
    private class renameTags extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        /**
         * These fields are written on the worker thread and read in onPostExecute, and they carry
         * over across all requests: errorMessage ends up holding the last failure, and
         * isAnySuccess turns true once any single rename is accepted.
         */
        private String result = "";
        private int errorCode = 0;
        private String errorMessage;
        private boolean isAnySuccess = false;
        private String PARAM_DRAWER_ID;
        private String PARAM_OLD_TAG_VALUE;
        private String PARAM_NEW_TAG_NAME;

        private renameTags(String old_tag, String new_tag, String drawerId) {
            PARAM_DRAWER_ID = drawerId;
            PARAM_OLD_TAG_VALUE = old_tag;
            PARAM_NEW_TAG_NAME = new_tag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(mActivity);
            mLoader.setMessage(mContext.getString(R.string.msg_rename));
            // The loader cannot be cancelled, so the user cannot dismiss it while requests run; it
            // is shown only if the activity is not finishing.
            mLoader.setCancelable(false);
            if (!mActivity.isFinishing()) {
                mLoader.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The loader is dismissed only if it is showing, which covers the case where
            // onPreExecute skipped show.
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // Success takes precedence. If one file was renamed and a later one failed, only
            // onSuccess runs and the stored error message is not shown.
            if (isAnySuccess) {
                Utility.showToast(mContext, R.string.tags_rename_successful);
                if (mListener != null) {
                    mListener.onSuccess(PARAM_OLD_TAG_VALUE);
                }
            } else if (Utility.isNotNull(errorMessage)) {
                // The failure listener fires before the error dialog is built, and that dialog is
                // shown only while the activity is not finishing.
                if (mListener != null) {
                    mListener.onFail(PARAM_OLD_TAG_VALUE, errorMessage);
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                // set dialog message
                alertDialogBuilder.setMessage(errorMessage);
                // set positive button
                alertDialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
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
        protected Void doInBackground(Void... params) {
            try {
                // The requests run on a separately started thread, and join blocks doInBackground
                // until it ends, so every field set in run is final before onPostExecute reads it.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Drawer drawer = DB.getDrawerById(PARAM_DRAWER_ID);
                            // Loads the files in this drawer that carry the old tag value; each
                            // one is renamed by its own request, one after another.
                            List<Files> filesList = DB.getFilesList(drawer.getCabinetId(), PARAM_DRAWER_ID, PARAM_OLD_TAG_VALUE, drawer.getName());
                            for (Files file : filesList) {
                                // The per-file tag key identifies which tag on the file to change;
                                // it is sent to the server and reused for the local rename, with
                                // the new name as the value.
                                String tagKey = DB.getTagKey(file, PARAM_OLD_TAG_VALUE);
                                //Create URI
                                String strURI = RestApi.createURI(METHODS.TAGS_RENAME);
                                //Params
                                List<NameValuePair> nameValuePairs = new ArrayList<>();
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.DRAWER_EMAIL, drawer.getEmail()));
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.CABINET_ID, file.getCabinetId()));
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.DRAWER_ID, file.getDrawerId()));
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.FILE_ID, file.getId()));
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.TAG_KEY, tagKey));
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.VALUE, PARAM_NEW_TAG_NAME));
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.USER_ID, file.getUserId()));
                                // An empty result sets the retry message, and the loop moves on
                                // to the next file.
                                result = RestApi.getDataFromURL(strURI, nameValuePairs);
                                if (Utility.isNotNull(result)) {
                                    JSONObject resultObject = new JSONObject(result);
                                    // A missing status defaults to 901, and only status 1 counts
                                    // as success; only then is the local copy renamed, so the
                                    // database follows what the server accepted.
                                    errorCode = resultObject.optInt("status", 901);
                                    if (errorCode == 1) {
                                        //Rename Tag in Local DB
                                        DB.renameTag(file.getId(), tagKey, PARAM_NEW_TAG_NAME);
                                        isAnySuccess = true;
                                    } else {
                                        // Uses the server's message when present, otherwise the
                                        // generic retry text.
                                        errorMessage = resultObject.optString("message", mContext.getString(R.string.msg_try_again));
                                    }
                                } else {
                                    errorMessage = mContext.getString(R.string.msg_try_again);
                                }
                            }
                            // Temporary Tag Rename
                            String tagKey = DB.getTemporaryTagKey(PARAM_OLD_TAG_VALUE, drawer.getCabinetId(), PARAM_DRAWER_ID);
                            Log.e(TAG, "");
                            // The temporary tag step runs after the file loop even if some files
                            // failed, and only when a temporary key is found.
                            if (Utility.isNotNull(tagKey)) {
                                // Create URI
                                String strURI = RestApi.createURI(METHODS.TMP_TAGS_RENAME);
                                // The server receives the key without its first three characters,
                                // the length of "tmp"; for example "tmp42" is sent as "42", while
                                // renameTagByKey below gets the full key.
                                String tempKey = tagKey.substring("tmp".length());
                                // Params
                                List<NameValuePair> nameValuePairs = new ArrayList<>();
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.TAG_KEY, tempKey));
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.VALUE, PARAM_NEW_TAG_NAME));
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.CABINET_ID, drawer.getCabinetId()));
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.DRAWER_ID, PARAM_DRAWER_ID));
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.DRAWER_EMAIL, drawer.getEmail()));
                                // Per-file requests send each file's own user id, but this request
                                // sends the logged-in user's id.
                                nameValuePairs.add(new BasicNameValuePair(PARAMETERS.USER_ID, mLogin.getUserId()));
                                result = RestApi.getDataFromURL(strURI, nameValuePairs);
                                if (Utility.isNotNull(result)) {
                                    JSONObject resultObject = new JSONObject(result);
                                    errorCode = resultObject.optInt("status", 901);
                                    if (errorCode == 1) {
                                        DB.renameTagByKey(drawer.getCabinetId(), PARAM_DRAWER_ID, tagKey, PARAM_NEW_TAG_NAME);
                                        //Update Flag
                                        isAnySuccess = true;
                                    } else {
                                        errorMessage = resultObject.optString("message", mContext.getString(R.string.msg_try_again));
                                    }
                                } else {
                                    errorMessage = mContext.getString(R.string.msg_try_again);
                                }
                            }
                        } catch (ConnectException e) {
                            // A ConnectException from any request ends the whole run, skipping the
                            // remaining files and the temporary step, and sets code 902 with the
                            // timeout message; earlier local renames stay applied and isAnySuccess
                            // keeps its value.
                            errorCode = 902;
                            errorMessage = mContext.getString(R.string.msg_request_timeout);
                            e.printStackTrace();
                        } catch (Exception e) {
                            // Any other exception, such as an unparseable response, ends the run
                            // the same way and sets code 903.
                            errorCode = 903;
                            errorMessage = mContext.getString(R.string.msg_try_again);
                            e.printStackTrace();
                        }
                    }
                });
                th.start();
                // If the wait for the worker thread is interrupted, the exception is logged and
                // the task still returns, so onPostExecute runs with whatever state was set so
                // far.
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
