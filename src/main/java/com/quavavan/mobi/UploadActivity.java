/*
 * Lets a user attach an image they picked or captured to a cabinet, with a title, a drawer and up
 * to five tags, and saves it. onCreate reads the cabinet, drawer and image extras, loads the
 * cabinet's drawers from the local database into a spinner, and shows the image preview. The tag
 * field turns each finished word into an image chip through changeString, with three TextWatcher
 * callbacks sharing counters that decide what a deletion removes. The toolbar button checks the
 * title and image, then starts offlineNewFilesName, which stores the file and its tags in the
 * database and closes the screen with RESULT_OK. Every nested AsyncTask follows one pattern: a
 * worker thread does the work and writes the task's result fields, doInBackground joins that
 * thread, and onPostExecute reads those fields on the UI thread.
 */
package com.quavavan.mobi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavavan.mobi.adapter.SpinnerDrawerAdapter;
import com.quavavan.mobi.common.BitmapUtility;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.service.LockScreenService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * showToast, getAccessToken and getCreateTimestamp are called unqualified, so they come from the
 * superclass chain through BaseActivity.
 */
public class UploadActivity extends BaseActivity {
    /**
     * CABINET_ID, DRAWER_ID and CABINET_TITLE are copied from intent extras in onCreate, and
     * DRAWER_ID may be null. IMG_CACHE_DIR is the ".imgdoc" folder under FilesUtils.getMemoryPath,
     * with a trailing separator; the nested tasks save bitmaps there under the file's id.
     */
    private String TAG = "UploadActivity", CABINET_ID, DRAWER_ID, CABINET_TITLE, IMG_CACHE_DIR;
    private LoginQuavaVan mLogin;
    private DatabaseHelper DB;
    private Tracker mTracker;
    private ImageView mImagePreview;
    private EditText mImageTitle;
    private Spinner mDrawerSpinner;
    private MultiAutoCompleteTextView mImageTags;
    /**
     * isImageLoadSuccess is set only by DisplayImage and gates the upload button. delPrevText
     * starts false and arms chip removal: a single-character delete removes a chip only when an
     * earlier single-character delete has already set it to true.
     */
    private boolean isImageLoadSuccess = false,delPrevText;
    /**
     * Holds only the space character, added in onCreate. onTextChanged treats a typed space as the
     * end of a tag.
     */
    private ArrayList<Character> delimiterList = new ArrayList<Character>();
    /**
     * Replaced in onCreate by the database list for the cabinet. The spinner adapter gets the same
     * list, so a spinner position is also an index into this list.
     */
    private List<Drawer> drawerList = new ArrayList<>();
    /**
     * Holds the string passed to DisplayImage. offlineNewFilesName receives it as IMAGE_PATH and
     * wraps it in new File(...), so it is used as a filesystem path.
     */
    private String mImageUri = "";

    /**
     * beforeTextChanged writes these from its after and count arguments, and afterTextChanged
     * reads them for the same edit. They depend on the TextWatcher calling before, on and after in
     * order, and any nested setText or replace overwrites them.
     */
    private int noOfCharAdded = 0, noOfCharDeleted = 0;
    /**
     * Loop counter for changeString's chip-building loop, kept as a field.
     */
    int tagIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        // DB and mLogin must exist before getDrawerList and getUserEmail are called further down.
        DB = new DatabaseHelper(this);
        mLogin = new LoginQuavaVan(this);
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        // The result ends with a separator, so saveBitmapImage gets a directory path that file
        // names can be appended to.
        IMG_CACHE_DIR = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;
        final String[] tagSuggestions = getResources().getStringArray(R.array.tag_list);
        // These three extras are optional. When drawerId is absent, the spinner falls back to the
        // drawer owned by the logged-in user.
        CABINET_ID = getIntent().getStringExtra("cabinetId");
        DRAWER_ID = getIntent().getStringExtra("drawerId");
        CABINET_TITLE = getIntent().getStringExtra("cabinetTitle");
        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        // Sends one screen-view hit per onCreate, named by the activity_upload string;
        // analyticsEventHit reuses that string as its event category.
        mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_upload));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);
        // The custom title is styled only when an action bar was installed from the toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
            mTitle.setText(getTitle());
            mTitle.setTypeface(mTypeface);
        }
        // A space is the only delimiter, so typing a space is what turns the word before it into a
        // chip.
        delimiterList.add(' ');
        // A cabinet with no drawers gives an empty list. In that case the upload button falls back
        // to the DRAWER_ID extra.
        drawerList = DB.getDrawerList(CABINET_ID);
        mImagePreview = findViewById(R.id.upload_preview);
        mImageTitle = findViewById(R.id.upload_title);
        mImageTitle.setTypeface(mTypeface);
        mImageTags = findViewById(R.id.upload_tags);
        mImageTags.setTypeface(mTypeface);
        mDrawerSpinner = findViewById(R.id.upload_drawers);
        mDrawerSpinner.setAdapter(new SpinnerDrawerAdapter(this, drawerList));
        // Preselects the drawer whose id equals the drawerId extra, ignoring case. With no extra,
        // it picks the first drawer whose email matches the logged-in user. If nothing matches,
        // the spinner keeps its default position.
        if (Utility.isNotNull(DRAWER_ID)) {
            for (int i = 0; i < drawerList.size(); i++) {
                if (DRAWER_ID.equalsIgnoreCase(drawerList.get(i).getId())) {
                    mDrawerSpinner.setSelection(i);
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < drawerList.size(); i++) {
                if (mLogin.getUserEmail().equalsIgnoreCase(drawerList.get(i).getEmail())) {
                    mDrawerSpinner.setSelection(i);
                    break;
                }
            }
        }

        // The activity must be started with extras. A missing "uri" extra passes null to
        // DisplayImage, which then shows the placeholder and leaves the upload blocked.
        String imageUrl = getIntent().getExtras().getString("uri");
        Log.e(TAG, "uri=>" + imageUrl);
        DisplayImage(imageUrl);

        // Suggestions come from R.array.tag_list. A threshold of 1 opens the dropdown after one
        // typed character, and the CommaTokenizer makes commas end an autocomplete token.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, tagSuggestions);
        mImageTags.setAdapter(adapter);
        mImageTags.setThreshold(1);
        mImageTags.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        mImageTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Appends the chosen suggestion straight onto the current text, with no separator,
                // and then rebuilds the chips. changeString drops exact duplicates, so a repeated
                // name collapses into one chip.
                String name = (String) parent.getItemAtPosition(position);
                if (mImageTags.getText().toString().length() == 0) {
                    mImageTags.setText(name);
                } else {
                    mImageTags.setText(mImageTags.getText().toString() + name);
                }
                changeString();
            }
        });

        mImageTags.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                // getSelectionStart and getSelectionEnd return -1 when there is no selection, so
                // both are clamped to 0 before they are used as offsets.
                int start = mImageTags.getSelectionStart() < 0 ? 0 : mImageTags.getSelectionStart();
                int end = mImageTags.getSelectionEnd() < 0 ? 0 : mImageTags.getSelectionEnd();
                // A single backspace removes the whole tag chip at the cursor
                if (noOfCharAdded == 0 && noOfCharDeleted == 1) {
                    // Only a plain cursor, with no range selected, qualifies. The first ImageSpan
                    // found at the cursor loses its text first and then the span itself, and the
                    // replace fires this watcher again as a multi-character delete.
                    if (start == end && delPrevText) {
                        ImageSpan[] link = s.getSpans(start, end, ImageSpan.class);
                        if (link.length > 0) {
                            s.replace(s.getSpanStart(link[0]), s.getSpanEnd(link[0]), "");
                            s.removeSpan(link[0]);
                        }
                    }
                    // Any single-character delete arms the next one to remove a whole chip.
                    delPrevText = true;
                    mImageTags.setSelection(mImageTags.getText().length());
                } else if (noOfCharAdded == 0 && noOfCharDeleted > 1) {
                    if (s.length() > 0 && start < s.length()) {
                        delPrevText = false;
                        if (s.charAt(start) == ' ')
                            s.replace(start, start + 1, "");
                    }
                }
                // The cursor always returns to the end, so typing only ever adds text after the
                // last chip.
                mImageTags.setSelection(mImageTags.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records how many characters this edit adds and removes, for afterTextChanged to
                // read.
                noOfCharAdded = after;
                noOfCharDeleted = count;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                Log.e("start", "start : " + start);
                try {
                    // Blank text is skipped. The two deletion branches only log, because chip
                    // removal happens in afterTextChanged.
                    if (text.trim().length() >= 1) {
                        if (before == 1 && count == 0) {
                            // When start is 0, charAt(start - 1) throws. The catch below logs it,
                            // and nothing else happens for that edit.
                            if (!delimiterList.contains(text.charAt(start - 1))) {
                                Log.e("", "");
                            }
                        } else if (before > count) {
                            Log.e("", "");
                        } else if (delimiterList.contains(text.charAt(start))) {
                            if (!delimiterList.contains(text.charAt(start - 1))) {
                                changeString();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("onTextChanged()", "ERROR : " + e);
                }
            }
        });


        Button mUploadButton = findViewById(R.id.toolbar_addFileUpload);
        mUploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears errors left by an earlier tap before validation runs again.
                mImageTitle.setError(null);
                mImageTags.setError(null);
                try {
                    // If the keyboard cannot be hidden, the trace is printed and the upload
                    // continues.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mImageTitle.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String tags = mImageTags.getText().toString().trim();
                // Empty tags only show a notice. Validation goes on, and the file is still saved.
                if (Utility.isNull(tags)) {
                    showToast("Your File display under \"UNTAG\"");
                }
                // The title is checked first, then the image load. Only when both pass is the
                // record built.
                if (Utility.isNull(mImageTitle.getText().toString())) {
                    mImageTitle.setError("Please enter title");
                    showToast("Please enter title.");
                } else if (!isImageLoadSuccess) {
                    showToast("Please select or capture image first.");
                } else {
                    // The spinner choice wins whenever drawers exist, and the DRAWER_ID extra is
                    // used only when the list is empty.
                    String drawer_id = DRAWER_ID;
                    if (drawerList.size() > 0) {
                        drawer_id = drawerList.get(mDrawerSpinner.getSelectedItemPosition()).getId();
                    }
                    String title = mImageTitle.getText().toString();
                    Log.e("mImageUri", "mImageUri : " + mImageUri);

                    // The local id is "Offline" followed by Utility.getCurrentDateTimeMix(). The
                    // record is typed image/png and starts with status "Uploading..". The task
                    // receives the raw tag text, the user's email as the tag key and mImageUri as
                    // the image path.
                    Files file = new Files();
                    file.setId("Offline" + Utility.getCurrentDateTimeMix());
                    file.setTitle(title);
                    file.setCreatedDate(Utility.getCurrentDateTime());
                    file.setCabinetId(CABINET_ID);
                    file.setUserId(mLogin.getUserId());
                    file.setMimeType("image/png");
                    file.setDrawerId(drawer_id);
                    file.setStatus("Uploading..");
                    new offlineNewFilesName(file, tags, mLogin.getUserEmail(), mImageUri).execute();
                }
            }


        });


    }


    /**
     * Sets the preview from the string and records it as the image to save. isImageLoadSuccess
     * shows only whether these calls threw; when they do, the placeholder drawable is shown and
     * the upload button refuses to proceed.
     */
    private void DisplayImage(String url) {
        try {
            Uri imageUri = Uri.parse(url);
            mImagePreview.setImageURI(imageUri);
            mImageUri = url;
            isImageLoadSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            mImagePreview.setImageResource(R.drawable.ic_no_document_preview_image);
            isImageLoadSuccess = false;
        }
    }

    /**
     * Rebuilds the whole tag text as chips. The text is split on spaces, and a trailing comma is
     * added to any piece without one, so "work" becomes "work,", while a piece containing a comma
     * anywhere, such as "a,b", is kept as it is. Duplicates are found by exact, case-sensitive
     * match, and "UNTAG," in any case is dropped. Once five tags are kept, each further piece
     * shows a toast and is discarded; "a b c d e f" keeps a, to e, and toasts once.
     */
    private void changeString() {
        String[] selection_from_list = mImageTags.getText().toString().split(" ");
        Log.e(TAG, "mImageTags=>\"" + mImageTags.getText().toString() + "\"");
        ArrayList<String> tagList = new ArrayList<>();
        for (String string : selection_from_list) {
            String tagText;
            if (string.contains(","))
                tagText = string;
            else
                tagText = string + ",";
            if (tagList.size() < 5) {
                if (!tagList.contains(tagText) && !tagText.equalsIgnoreCase("UNTAG,")) {
                    tagList.add(tagText);
                }

            } else
                showToast("Only 5 Tags are allowed.");

        }
        // Each tag is appended with one space after it, and both spans cover the tag but not the
        // space. Example: "work," and "home," give "work, home, " with spans at [0,5) and [6,11),
        // since the end is length - 1 and the start is length - (tag length + 1).
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (tagIndex = 0; tagIndex < tagList.size(); tagIndex++) {
            View tv = Utility.createTagView(getApplicationContext(), tagList.get(tagIndex));
            BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
            // ImageSpan takes the chip's size from the drawable's bounds, which start at zero, so
            // the bounds are set to the intrinsic size.
            bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
            sb.append(tagList.get(tagIndex)).append(" ");
            sb.setSpan(new ImageSpan(bd), sb.length() - (tagList.get(tagIndex).length() + 1), sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Tapping a chip reads this span's range from the tapped TextView. It then finds the
            // ImageSpan over that range in mImageTags and deletes its text and span; the space
            // after it stays until a later multi-character delete trims it.
            sb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    TextView tv = (TextView) v;
                    Spanned s = (Spanned) tv.getText();
                    Log.e("s", "s : " + s);
                    Editable buffer = mImageTags.getText();
                    int start = s.getSpanStart(this);
                    int end = s.getSpanEnd(this);
                    ImageSpan[] link = buffer.getSpans(start, end, ImageSpan.class);
                    Log.e("start", "start : " + start);
                    Log.e("end", "end : " + end);
                    if (link.length > 0) {
                        buffer.replace(buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), "");
                        buffer.removeSpan(link[0]);
                    }
                }
            }, sb.length() - (tagList.get(tagIndex).length() + 1), sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // setText replaces the whole text and fires the TextWatcher again. The link movement
        // method is what lets the ClickableSpans receive taps.
        mImageTags.setText(sb);
        mImageTags.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        // The toolbar's up arrow goes through onBackPressed, so it asks for the same confirmation
        // as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }


    /**
     * super.onBackPressed is never called. The screen closes only through OK, which returns
     * RESULT_CANCELED with an empty intent, and Cancel just dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Would you like to cancel uploading?")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                System.out.println("<=====onclickback======>");
                                try {
                                    Intent returnIntent = new Intent();
                                    setResult(Activity.RESULT_CANCELED, returnIntent);
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        android.support.v7.app.AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();


    }

    /**
     * Sends one analytics event with the screen name as its category and the given action and
     * label.
     */
    private void analyticsEventHit(String hitAction, String hitLabel) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.activity_upload))
                .setAction(hitAction)
                .setLabel(hitLabel)
                .build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The lock-screen service is started on every onStart but stopped only in onDestroy.
        // Analytics start and stop reports are paired with onStart and onStop.
        startService(new Intent(this, LockScreenService.class));
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A failure to stop the service is printed and does not interrupt destruction.
            stopService(new Intent(this, LockScreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uploads an in-memory bitmap to the UPLOAD_NEW_FILE endpoint. The bitmap is scaled, turned
     * into bytes and Base64 encoded, then posted with the access token, its creation timestamp,
     * drawer, email, tags, title, cabinet and user id. On success it saves the original unscaled
     * bitmap to the cache under the server's file id, and stores the file and the server's tags in
     * the database.
     */
    private class createNewFiles extends AsyncTask<Void, Void, Void> {
        /**
         * These are written by the worker thread and read in onPostExecute, which runs after join.
         * errorCode is 1 on success, 901 when the response has no "status", 902 on
         * ConnectException, 903 on any other exception, and stays 0 when the bitmap or response is
         * missing.
         */
        private String result = "", errorMessage;
        private ProgressDialog mLoader;
        private int errorCode = 0;
        private String CABINET_ID, DRAWER_ID, YOUR_EMAIL, TAGS, PARAM_TITLE;
        private Bitmap BITMAP_FILE;

        private createNewFiles(String CABINET_ID, String YOUR_EMAIL, String DRAWER_ID, String PARAM_TITLE, String TAGS, Bitmap BITMAP_FILE) {
            this.CABINET_ID = CABINET_ID;
            this.DRAWER_ID = DRAWER_ID;
            this.YOUR_EMAIL = YOUR_EMAIL;
            this.PARAM_TITLE = PARAM_TITLE;
            this.TAGS = TAGS;
            this.BITMAP_FILE = BITMAP_FILE;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by the user and is shown only while the activity is
            // not finishing. onPostExecute dismisses it only when it is showing.
            mLoader = new ProgressDialog(UploadActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!isFinishing())
                mLoader.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mLoader != null && mLoader.isShowing())
                mLoader.dismiss();
            // Success returns RESULT_OK and finishes. Otherwise a non-blank errorMessage is shown
            // in a dialog, and if there is none, the generic upload_file_error message is used.
            if (errorCode == 1) {
                showToast(R.string.upload_file_success);
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else if (errorMessage != null && errorMessage.trim().length() > 0) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UploadActivity.this);
                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                Log.e(TAG, "Error while uploading images ELSE");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UploadActivity.this);
                alertDialogBuilder.setMessage(R.string.upload_file_error);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // doInBackground joins at once, so it blocks until the thread ends. The join also
                // makes the thread's writes to result, errorCode and errorMessage visible to
                // onPostExecute.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap mBit = BitmapUtility.scaleBitmap(BITMAP_FILE);
                            byte[] byte_arr = BitmapUtility.getBytes(mBit);
                            String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                            if (mBit != null) {

                                final String ACCESS_TOKEN = getAccessToken();
                                final String TIMESTAMP = getCreateTimestamp();

                                final String uri = RestApi.createURI(RestApi.METHODS.UPLOAD_NEW_FILE);

                                List<NameValuePair> nameValuePairs = new ArrayList<>();
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, DRAWER_ID));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, YOUR_EMAIL));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAGS, TAGS));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, PARAM_TITLE));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, CABINET_ID));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.IMAGE, image_str));

                                // Every value in the form is a string; the image travels as Base64
                                // text in the IMAGE parameter.
                                result = RestApi.getDataFromURL(uri, nameValuePairs);

                                // An empty result leaves errorCode at 0 and errorMessage null, so
                                // onPostExecute shows the generic error dialog.
                                if (Utility.isNotNull(result)) {
                                    JSONObject resultObject = new JSONObject(result);
                                    // A missing "status" gives 901. Any status other than 1 takes
                                    // the server's "message" as the error, and an empty message
                                    // falls back to the generic dialog.
                                    errorCode = resultObject.optInt("status", 901);
                                    if (errorCode == 1) {
                                        Files file = new Files();
                                        file.setId(resultObject.optString("fileid"));
                                        file.setTitle(PARAM_TITLE);
                                        file.setThumbnail(resultObject.optString("thumbnail"));
                                        file.setDownloadLink(resultObject.optString("downloadlink"));
                                        file.setCreatedDate(resultObject.optString("createddate"));
                                        file.setCabinetId(CABINET_ID);
                                        file.setDrawerId(DRAWER_ID);
                                        file.setMimeType("image/png");
                                        file.setUserId(mLogin.getUserId());
                                        // The unscaled bitmap is saved under the server file id. A
                                        // null return keeps the record without an image file name.
                                        File savedFile = FilesUtils.saveBitmapImage(BITMAP_FILE, IMG_CACHE_DIR, file.getId());
                                        if (savedFile != null)
                                            file.setImageFile(savedFile.getName());
                                        DB.addFileWithImage(file);
                                        // Unlike the opt calls above, getJSONArray throws when
                                        // "tags" is absent, and the generic catch turns that into
                                        // 903.
                                        JSONArray tagsArray = resultObject.getJSONArray("tags");
                                        for (int t = 0; t < tagsArray.length(); t++) {
                                            JSONObject tagsObject = tagsArray.getJSONObject(t);
                                            Tags tag = new Tags(tagsObject, Tags.NORMAL_WEB);
                                            tag.setFileId(file.getId());
                                            tag.setCabinetId(file.getCabinetId());
                                            tag.setDrawerId(file.getDrawerId());
                                            tag.setUserId(file.getUserId());
                                            DB.addTags(tag);
                                        }
                                    } else
                                        errorMessage = resultObject.optString("message");
                                }
                            } else {
                                errorCode = 0;
                                errorMessage = "Error while uploading Images.";
                            }
                        } catch (ConnectException e) {
                            e.printStackTrace();
                            errorCode = 902;
                            errorMessage = getString(R.string.msg_request_timeout);
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorCode = 903;
                            errorMessage = getString(R.string.msg_try_again);
                        }
                    }
                });
                th.start();
                th.join();
            } catch (Exception e) {
                // This catches failures of start or join, such as an interrupted join. showToast
                // is posted to the UI thread because doInBackground runs off it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("ERROR => " + e.getMessage());
                    }
                });
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Works like createNewFiles, but reads the full-size bitmap from IMAGE_PATH through MediaStore
     * with a file Uri and does not scale it. On success it does not save to the cache; it renames
     * the source file to a bare name made from the server file id plus ".png" and stores the
     * record without an image file name.
     */
    private class createNewFilesName extends AsyncTask<Void, Void, Void> {
        private String result = "", errorMessage;
        private ProgressDialog mLoader;
        private int errorCode = 0;
        private String CABINET_ID, DRAWER_ID, YOUR_EMAIL, TAGS, PARAM_TITLE, IMAGE_PATH;

        private createNewFilesName(String CABINET_ID, String YOUR_EMAIL, String DRAWER_ID, String PARAM_TITLE, String TAGS, String IMAGE_PATH) {
            this.CABINET_ID = CABINET_ID;
            this.DRAWER_ID = DRAWER_ID;
            this.YOUR_EMAIL = YOUR_EMAIL;
            this.PARAM_TITLE = PARAM_TITLE;
            this.TAGS = TAGS;
            this.IMAGE_PATH = IMAGE_PATH;
        }

        @Override
        protected void onPreExecute() {
            mLoader = new ProgressDialog(UploadActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!isFinishing())
                mLoader.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mLoader != null && mLoader.isShowing())
                mLoader.dismiss();
            if (errorCode == 1) {
                showToast(R.string.upload_file_success);
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else if (errorMessage != null && errorMessage.trim().length() > 0) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UploadActivity.this);
                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                Log.e(TAG, "Error while uploading images ELSE");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UploadActivity.this);
                alertDialogBuilder.setMessage(R.string.upload_file_error);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.e(TAG, "IMAGE_PATH=" + IMAGE_PATH);
                            // IMAGE_PATH must be a filesystem path, because it is wrapped in File
                            // before the Uri is built. If getBitmap throws, the generic catch sets
                            // 903.
                            Uri imageUri = Uri.fromFile(new File(IMAGE_PATH));
                            Bitmap mBit = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                            byte[] byte_arr = BitmapUtility.getBytes(mBit);
                            String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                            File imageFile = new File(IMAGE_PATH);
                            if (mBit != null) {
                                final String ACCESS_TOKEN = getAccessToken();
                                final String TIMESTAMP = getCreateTimestamp();
                                final String uri = RestApi.createURI(RestApi.METHODS.UPLOAD_NEW_FILE);

                                List<NameValuePair> nameValuePairs = new ArrayList<>();
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, DRAWER_ID));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, YOUR_EMAIL));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAGS, TAGS));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, PARAM_TITLE));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, CABINET_ID));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.IMAGE, image_str));

                                result = RestApi.getDataFromURL(uri, nameValuePairs);

                                if (Utility.isNotNull(result)) {
                                    JSONObject resultObject = new JSONObject(result);
                                    errorCode = resultObject.optInt("status", 901);
                                    if (errorCode == 1) {
                                        Files file = new Files();
                                        file.setId(resultObject.optString("fileid"));
                                        file.setTitle(PARAM_TITLE);
                                        file.setThumbnail(resultObject.optString("thumbnail"));
                                        file.setDownloadLink(resultObject.optString("downloadlink"));
                                        file.setCreatedDate(resultObject.optString("createddate"));
                                        file.setCabinetId(CABINET_ID);
                                        file.setMimeType("image/png");
                                        file.setDrawerId(DRAWER_ID);
                                        file.setUserId(mLogin.getUserId());
                                        // The rename happens only when the source file still
                                        // exists. The target has no directory part, only the file
                                        // id and ".png".
                                        if (imageFile.exists()) {
                                            imageFile.renameTo(new File(file.getId() + ".png"));
                                        }
                                        DB.addFileWithImage(file);
                                        JSONArray tagsArray = resultObject.getJSONArray("tags");
                                        for (int t = 0; t < tagsArray.length(); t++) {
                                            JSONObject tagsObject = tagsArray.getJSONObject(t);
                                            Tags tag = new Tags(tagsObject, Tags.NORMAL_WEB);
                                            tag.setFileId(file.getId());
                                            tag.setCabinetId(file.getCabinetId());
                                            tag.setDrawerId(file.getDrawerId());
                                            tag.setUserId(file.getUserId());
                                            DB.addTags(tag);
                                        }
                                    } else
                                        errorMessage = resultObject.optString("message");
                                }
                            } else {
                                errorCode = 0;
                                errorMessage = "Error while uploading Images.";
                            }
                        } catch (ConnectException e) {
                            e.printStackTrace();
                            errorCode = 902;
                            errorMessage = getString(R.string.msg_request_timeout);
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorCode = 903;
                            errorMessage = getString(R.string.msg_try_again);
                        }
                    }
                });
                th.start();
                th.join();
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("ERROR => " + e.getMessage());
                    }
                });
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Stores a bitmap offline with no network call. The bitmap is scaled and saved to the cache
     * under FILE_DATA's id, the record is added with DB.addFiles, and one tag row is written for
     * each comma-separated value. errorCode becomes 1 only when every step finishes, and any
     * exception gives 903.
     */
    private class offlineNewFiles extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private int errorCode = 0;
        private String PARAM_TAGS, PARAM_TAG_EMAIL;
        private Bitmap BITMAP_FILE;
        private Files FILE_DATA;

        private offlineNewFiles(Files FILE_DATA, String PARAM_TAGS, String PARAM_TAG_EMAIL, Bitmap BITMAP_FILE) {

            this.FILE_DATA = FILE_DATA;
            this.PARAM_TAGS = PARAM_TAGS;
            this.PARAM_TAG_EMAIL = PARAM_TAG_EMAIL;
            this.BITMAP_FILE = BITMAP_FILE;
        }

        @Override
        protected void onPreExecute() {
            mLoader = new ProgressDialog(UploadActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!isFinishing())
                mLoader.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mLoader != null && mLoader.isShowing())
                mLoader.dismiss();
            if (errorCode == 1) {
                showToast(R.string.upload_file_success);
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UploadActivity.this);
                alertDialogBuilder.setMessage(R.string.upload_file_error);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {


                            Bitmap mBit = BitmapUtility.scaleBitmap(BITMAP_FILE);
                            // A null return from saveBitmapImage leaves the record's image file
                            // name unset, but the record is still added.
                            File file = FilesUtils.saveBitmapImage(mBit, IMG_CACHE_DIR, FILE_DATA.getId());
                            if (file != null)
                                FILE_DATA.setImageFile(file.getName());
                            DB.addFiles(FILE_DATA);

                            // split drops trailing empty strings, so "work, home," gives "work"
                            // and "home" after trimming. Empty tag text gives one element, "", and
                            // so one tag with an empty value. Each tag's key is the user's email.
                            String[] Tags_arr = PARAM_TAGS.split(",");
                            for (String Tag : Tags_arr) {
                                Tags tag = new Tags();
                                tag.setKey(PARAM_TAG_EMAIL);
                                tag.setValue(Tag.trim());
                                tag.setFileId(FILE_DATA.getId());
                                tag.setCabinetId(FILE_DATA.getCabinetId());
                                tag.setDrawerId(FILE_DATA.getDrawerId());

                                tag.setUserId(FILE_DATA.getUserId());
                                DB.addTags(tag);

                            }
                            errorCode = 1;
                        } catch (Exception e) {
                            errorCode = 903;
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

    /**
     * The task the upload button uses. It reads the full-size bitmap from IMAGE_PATH through
     * MediaStore, copies it into the cache under the offline id, adds the record with DB.addFiles,
     * and writes one tag row per comma-separated value. On success it shows
     * upload_file_offline_success and finishes with RESULT_OK.
     */
    private class offlineNewFilesName extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private int errorCode = 0;
        private String PARAM_TAGS, PARAM_TAG_EMAIL, IMAGE_PATH;
        private Files FILE_DATA;

        private offlineNewFilesName(Files FILE_DATA, String PARAM_TAGS, String PARAM_TAG_EMAIL, String IMAGE_PATH) {
            this.FILE_DATA = FILE_DATA;
            this.PARAM_TAGS = PARAM_TAGS;
            this.PARAM_TAG_EMAIL = PARAM_TAG_EMAIL;
            this.IMAGE_PATH = IMAGE_PATH;
        }

        @Override
        protected void onPreExecute() {
            mLoader = new ProgressDialog(UploadActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!isFinishing())
                mLoader.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mLoader != null && mLoader.isShowing())
                mLoader.dismiss();
            // Only errorCode 1 counts as success. Both 0, when the worker never finished, and 903
            // show the same generic error dialog.
            if (errorCode == 1) {
                showToast(R.string.upload_file_offline_success);
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UploadActivity.this);
                alertDialogBuilder.setMessage(R.string.upload_file_error);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // IMAGE_PATH is mImageUri from the activity and is treated as a
                            // filesystem path. A path MediaStore cannot decode throws, and the
                            // error dialog appears.
                            Uri imageUri = Uri.fromFile(new File(IMAGE_PATH));
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                            File file = FilesUtils.saveBitmapImage(bitmap, IMG_CACHE_DIR, FILE_DATA.getId());
                            if (file != null)
                                FILE_DATA.setImageFile(file.getName());
                            DB.addFiles(FILE_DATA);
                            Log.e(TAG, "PARAM_TAGS = \"" + PARAM_TAGS + "\"");
                            // Tags split the same way as in offlineNewFiles: comma-separated,
                            // trimmed, trailing empties dropped, and empty text leaves a single
                            // empty tag.
                            String[] Tags_arr = PARAM_TAGS.split(",");
                            for (String Tag : Tags_arr) {
                                Tags tag = new Tags();
                                tag.setKey(PARAM_TAG_EMAIL);
                                tag.setValue(Tag.trim());
                                tag.setFileId(FILE_DATA.getId());
                                tag.setCabinetId(FILE_DATA.getCabinetId());
                                tag.setDrawerId(FILE_DATA.getDrawerId());
                                tag.setUserId(FILE_DATA.getUserId());
                                DB.addTags(tag);

                            }
                            // Set only after the record and every tag row have been written. A
                            // failure partway through leaves 903, but rows already added stay in
                            // the database.
                            errorCode = 1;
                        } catch (Exception e) {
                            errorCode = 903;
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
