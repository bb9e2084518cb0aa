/*
 * Lets the user file a single image into the last-used cabinet of the local database. The image
 * arrives through an ACTION_SEND share with an image type or an ACTION_MAIN launch carrying a
 * "uri" extra, and is shown as a preview. The user then enters a title, picks a drawer and types
 * tags, which are redrawn as tappable image chips. The upload button checks the input and runs
 * offlineNewFilesName, which caches the bitmap, stores a Files row and one Tags row per
 * comma-separated tag, then finishes with RESULT_OK. The intent handling sets mImageUri and
 * isImageLoadSuccess, which the upload button reads; the tag field's TextWatcher passes edit sizes
 * from beforeTextChanged to afterTextChanged through shared fields.
 */
package com.quavavan.mobi;

import android.app.ProgressDialog;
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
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
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Cabinet;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.service.LockScreenService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUploadActivity extends BaseActivity {
    private String TAG = "UploadActivity";
    private LoginQuavaVan mLogin;
    private ImageView mImagePreview;
    private EditText mImageTitle;
    /**
     * Becomes true only when a preview image was accepted; the upload button refuses to go on
     * while it is false.
     */
    private boolean isImageLoadSuccess = false;
    /**
     * Built in onCreate; the upload task writes the decoded bitmap into this directory, named
     * after the new file's id.
     */
    private String IMG_CACHE_DIR;
    private DatabaseHelper DB;
    /**
     * Characters that close a tag while typing; onCreate adds only the space, so typing a space
     * after a word turns it into a chip.
     */
    private ArrayList<Character> delimeterList = new ArrayList<>();
    /**
     * Drawers of CABINET, also backing the spinner adapter, so a spinner position indexes straight
     * into this list at upload time.
     */
    private List<Drawer> drawerList = new ArrayList<>();
    private Spinner mDrawerSpinner;
    /**
     * Handed to the upload task, which opens it with new File, so it is used as a filesystem path.
     */
    private String mImageUri = "";
    private MultiAutoCompleteTextView mImageTags;
    private Cabinet CABINET;
    /**
     * Arms chip removal on backspace: it is false at start and after a multi-character deletion,
     * so the next single backspace deletes one character and only sets it true; later backspaces
     * then remove whole chips.
     */
    private boolean delPrevText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        DB = new DatabaseHelper(this);
        mLogin = new LoginQuavaVan(this);
        Preferences mPreferences = new Preferences(this);
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        IMG_CACHE_DIR = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;
        final String[] tagList = getResources().getStringArray(R.array.tag_list);

        try {
            //Check if user is already logged in or not
            if (!mLogin.isLoggedIn()) {
                if (mPreferences.isTutorialDisplay()) {
                    //If previously tutorial is displayed
                    Intent intDashboard = new Intent(getApplicationContext(), TutorialActivity.class);
                    startActivity(intDashboard);
                    finish();
                } else {
                    //If previously tutorial is not displayed
                    Intent intDashboard = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intDashboard);
                    finish();
                }
            }

            // Without a stored cabinet id the user is sent to CabinetActivity to pick one.
            String CABINET_ID = Preferences.getLastCabinetId(this);
            if (Utility.isNotNull(CABINET_ID)) {
                Log.e(TAG, "CABINET ID=" + CABINET_ID);
                CABINET = DB.getCabinetById(CABINET_ID);
            } else {
                Log.e(TAG, "CABINET ID not found");
                startActivity(new Intent(getApplicationContext(), CabinetActivity.class));
                finish();
            }
            if (CABINET != null && Utility.isNotNull(CABINET.getTitle())) {
                Log.e(TAG, "CABINET=" + CABINET.getTitle());
            } else {
                Log.e(TAG, "CABINET not found");
                startActivity(new Intent(getApplicationContext(), CabinetActivity.class));
                finish();
            }

            delimeterList.add(' ');
            // If CABINET is still null, getId throws here and the catch below redirects to
            // CabinetActivity.
            drawerList = DB.getDrawerList(CABINET.getId());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "CABINET NOT FOUND EXCEPTION");
            startActivity(new Intent(getApplicationContext(), CabinetActivity.class));
            finish();
        }

        // Reports a screen view named after the upload activity string.
        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        Tracker mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_upload));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM
                            | ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_SHOW_HOME);
            mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
            mTitle.setText(getTitle());
            mTitle.setTypeface(mTypeface);
        }

        mImagePreview = (ImageView) findViewById(R.id.upload_preview);
        mImageTitle = (EditText) findViewById(R.id.upload_title);
        mImageTitle.setTypeface(mTypeface);
        mImageTags = (MultiAutoCompleteTextView) findViewById(R.id.upload_tags);
        mImageTags.setTypeface(mTypeface);
        mDrawerSpinner = (Spinner) findViewById(R.id.upload_drawers);
        // The spinner and drawerList share one list, which keeps positions aligned for the lookup
        // in the upload handler.
        mDrawerSpinner.setAdapter(new SpinnerDrawerAdapter(this, drawerList));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, tagList);
        mImageTags.setAdapter(adapter);
        // Suggestions appear after one typed character.
        mImageTags.setThreshold(1);
        // The comma tokenizer completes only the text after the last comma, matching changeString,
        // which ends every chip with a comma.
        mImageTags.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mImageTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Appends the chosen suggestion to the current text and then rebuilds all chips
                // from it.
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
                // getSelectionStart and getSelectionEnd return -1 when the field has no selection,
                // so both are clamped to 0 before being used as indices.
                int start = 0, end = 0;
                if (mImageTags.getSelectionStart() < 0) {
                    start = 0;
                } else {
                    start = mImageTags.getSelectionStart();
                }
                if (mImageTags.getSelectionEnd() < 0) {
                    end = 0;
                } else {
                    end = mImageTags.getSelectionEnd();
                }
                // Counts come from beforeTextChanged for this same edit: zero added and one
                // removed means a single backspace.
                if (noOfCharAdded == 0 && noOfCharDeleted == 1) {
                    // A single backspace removes the whole tag chip under the cursor
                    if (start == end && delPrevText) {
                        // Looks for a chip touching the cursor; when one is found its whole text
                        // and image span are removed, so one backspace deletes a full tag.
                        final ImageSpan[] link = s.getSpans(start, end, ImageSpan.class);
                        if (link.length > 0) {
                            s.replace(s.getSpanStart(link[0]), s.getSpanEnd(link[0]), "");
                            s.removeSpan(link[0]);
                        }
                    }
                    delPrevText = true;
                    mImageTags.setSelection(mImageTags.getText().length());
                } else if (noOfCharAdded == 0 && noOfCharDeleted > 1 && (s.length() > 0) && (start < s.length())) {
                    delPrevText = false;
                    if ((s.charAt(start) == ' ')) {
                        s.replace(start, start + 1, "");
                    }
                }
                // The cursor is always moved to the end, so typing continues after the last chip.
                mImageTags.setSelection(mImageTags.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Stored for afterTextChanged, which receives no edit sizes of its own.
                noOfCharAdded = after;
                noOfCharDeleted = count;
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, final int count) {
                String s1 = s.toString();
                Log.e("start", "start : " + start);
                try {
                    if (s1.trim().length() >= 1) {

                        if (before == 1 && count == 0) {
                            if (!delimeterList.contains(s1.charAt(start - 1))) {
                                Log.e("", "");
                            }
                        } else if (before > count) {
                            Log.e("", "");
                        } else {
                            if (delimeterList.contains(s1.charAt(start))) {
                                if (!delimeterList.contains(s1.charAt(start - 1))) {
                                    changeString();
                                }
                            }
                        }

                    }

                } catch (Exception e) {
                    Log.e("onTextChanged()", "ERROR : " + e);

                }

            }
        });

        Button mUploadButton = (Button) findViewById(R.id.toolbar_addFileUpload);
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears errors left by an earlier attempt before validating again.
                mImageTitle.setError(null);
                mImageTags.setError(null);
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mImageTitle.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String tags = mImageTags.getText().toString().trim();
                // Empty tags only produce a notice; the upload still goes ahead.
                if (Utility.isNull(tags)) {
                    showToast("Your File display under \"UNTAG\"");
                }

                // Checks run in order: title first, then a loaded image; only when both pass is a
                // record built.
                if (Utility.isNull(mImageTitle.getText().toString())) {
                    mImageTitle.setError("Please enter title");
                    showToast("Please enter title.");
                } else if (!isImageLoadSuccess) {
                    showToast("Please select or capture image first.");
                } else {
                    Drawer DRAWER = null;
                    // The drawer is optional; with no drawers the file is saved with a null drawer
                    // id.
                    if (drawerList.size() > 0) {
                        DRAWER = drawerList.get(mDrawerSpinner.getSelectedItemPosition());
                    }
                    String title = mImageTitle.getText().toString();
                    Log.e("mImageUri", "mImageUri : " + mImageUri);
                    Files file = new Files();
                    // The id is prefixed "Offline" and followed by the current date-time; the task
                    // reuses it for the cached image name and to link every tag row to the file.
                    file.setId("Offline" + Utility.getCurrentDateTimeMix());
                    file.setTitle(title);
                    file.setCreatedDate(Utility.getCurrentDateTime());
                    file.setCabinetId(CABINET.getId());
                    file.setUserId(mLogin.getUserId());
                    file.setDrawerId(DRAWER != null ? DRAWER.getId() : null);
                    file.setStatus("Uploading..");
                    file.setMimeType("image/png");
                    // Tags go in as typed chip text, trimmed, so the final chip's trailing space
                    // is gone before the task splits on commas.
                    new offlineNewFilesName(file, tags, mLogin.getUserEmail(), mImageUri).execute();
                }
            }
        });

        // Get intent and action
        Intent receivedIntent = getIntent();
        String receivedAction = receivedIntent.getAction();

        // A share must carry an image type and an EXTRA_STREAM uri; otherwise nothing is previewed
        // and upload stays blocked.
        if (receivedAction.equals(Intent.ACTION_SEND)) {
            // handle receiving a single shared file
            String receivedType = receivedIntent.getType();
            // Handle intents with image data ...
            if (receivedType.startsWith("image/")) {
                Uri receivedUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (receivedUri != null) {
                    mImagePreview.setImageURI(receivedUri);
                    // Stores the resolved real path rather than the content uri, since the upload
                    // task opens it as a file.
                    mImageUri = FilesUtils.getRealPathFromURI(this, receivedUri);
                    isImageLoadSuccess = true;
                }
            }
        } else if (receivedAction.equals(Intent.ACTION_MAIN)) {
            // The ACTION_MAIN path expects the image location in the "uri" extra and stores that
            // string unchanged.
            String url = getIntent().getExtras().getString("uri");
            Log.e(TAG, "uri=>" + url);
            DisplayImage(url);
        } else {
            Log.e(TAG, "receivedAction=" + receivedAction);
        }
    }


    /**
     * Parses the string, shows it and marks the image as loaded; any exception swaps in the
     * placeholder image and clears the flag, which blocks upload.
     */
    private void DisplayImage(String url) {
        try {

            Uri uri = Uri.parse(url);
            mImagePreview.setImageURI(uri);
            mImageUri = url;
            isImageLoadSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            mImagePreview.setImageResource(R.drawable.ic_no_document_preview_image);
            isImageLoadSuccess = false;
        }
    }

    /**
     * Written by beforeTextChanged and read by afterTextChanged for the same edit.
     */
    int noOfCharAdded = 0, noOfCharDeleted = 0;

    /**
     * Rebuilds the tag field from its text: split on spaces, give each token a trailing comma
     * unless it already has one, skip repeats and "UNTAG," in any case, and keep at most five.
     * Example: "cat dog cat" gives "cat," and "dog,". Existing chips already end in a comma, so
     * they are not given a second one. Repeats are matched case-sensitively, so "Cat," and "cat,"
     * both stay.
     */
    private void changeString() {
        String[] selection_from_list = mImageTags.getText().toString().split(" ");
        Log.e(TAG, "mImageTags=>\"" + mImageTags.getText().toString() + "\"");
        ArrayList<String> tagsList = new ArrayList<>();
        for (String selection : selection_from_list) {
            selection = selection.contains(",") ? selection : selection + ",";
            if (tagsList.size() < 5) {
                if (!tagsList.contains(selection) && !selection.equalsIgnoreCase("UNTAG" + ",")) {
                    tagsList.add(selection);
                }
            } else {
                // Shown once for each token that comes after five tags are kept, so seven tokens
                // can show it twice.
                showToast("Only 5 Tags are allowed.");
            }
        }

        // Render each tag as a clickable image chip
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Each tag is appended with a trailing space, and both spans cover the tag but not the
        // space. Example: "cat," appended to an empty builder gives "cat, " with length 5, so the
        // spans run from 5 - (4 + 1) = 0 to 4.
        for (k = 0; k < tagsList.size(); k++) {
            final View tv = Utility.createTagView(getApplicationContext(), tagsList.get(k));
            final BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
            bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
            sb.append(tagsList.get(k) + " ");
            sb.setSpan(new ImageSpan(bd), sb.length() - (tagsList.get(k).length() + 1), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A tap on a chip uses this span's range in the tapped view to find the matching
            // ImageSpan in the field's buffer, then deletes that chip's text.
            sb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    TextView tv = (TextView) v;
                    Spanned s = (Spanned) tv.getText();
                    Log.e("s", "s : " + s);
                    Editable buffer = mImageTags.getText();

                    int start = s.getSpanStart(this);
                    int end = s.getSpanEnd(this);
                    final ImageSpan[] link = buffer.getSpans(start, end, ImageSpan.class);
                    Log.e("start", "start : " + start);
                    Log.e("end", "end : " + end);
                    if (link.length > 0) {
                        buffer.replace(buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), "");
                        buffer.removeSpan(link[0]);
                    }

                }
            }, sb.length() - (tagsList.get(k).length() + 1), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        // setText replaces the whole field content and fires the TextWatcher again.
        mImageTags.setText(sb);
        // LinkMovementMethod is what sends taps in the text to the ClickableSpans; without it
        // chips cannot be removed by tapping.
        mImageTags.setMovementMethod(LinkMovementMethod.getInstance());
    }

    int k = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called: OK finishes with RESULT_CANCELED, and Cancel only
        // closes the dialog and stays on the screen.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage("Would you like to cancel uploading?")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                System.out.println("<=====onclickback======>");
                                try {
                                    Intent returnIntent = new Intent();
                                    setResult(RESULT_CANCELED, returnIntent);
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });

        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The lock screen service runs while the activity is started and is stopped in onDestroy;
        // the analytics start and stop calls are paired the same way.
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
            Intent intent2 = new Intent(this, LockScreenService.class);
            stopService(intent2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the file offline: onPreExecute shows a blocking progress dialog, doInBackground writes
     * the image and database rows, and onPostExecute either finishes with RESULT_OK or shows an
     * error dialog.
     */
    private class offlineNewFilesName extends AsyncTask<Void, Void, Void> {
        /**
         * 1 means success and 903 means the save threw; any value other than 1, including the
         * initial 0, leads to the error dialog.
         */
        private int errorCode = 0;
        private ProgressDialog mLoader;
        private Files FILE_DATA;
        private String PARAM_TAGS;
        private String PARAM_TAG_EMAIL;
        private String IMAGE_PATH;

        private offlineNewFilesName(final Files file, final String tags, final String tagEmail, final String imagePath) {
            this.FILE_DATA = file;
            this.PARAM_TAGS = tags;
            this.PARAM_TAG_EMAIL = tagEmail;
            this.IMAGE_PATH = imagePath;
        }

        @Override
        protected void onPreExecute() {
            mLoader = new ProgressDialog(ShareUploadActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            // The dialog is shown only while the activity is not finishing, which avoids showing
            // it over a closing window.
            if (!isFinishing()) {
                mLoader.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The dialog may never have been shown, so it is dismissed only when it is showing.
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            if (errorCode == 1) {
                showToast(R.string.upload_file_offline_success);
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShareUploadActivity.this);

                // set dialog message
                alertDialogBuilder.setMessage(R.string.upload_file_error);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // The work runs on another thread that is joined at once, so doInBackground
                // returns only after it ends; the join also makes its errorCode write visible to
                // onPostExecute.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Uri imageUri = Uri.fromFile(new File(IMAGE_PATH));
                            Bitmap bitmap = null;
                            // Loads the full image from the stored path through the content
                            // resolver.
                            bitmap = MediaStore.Images.Media.getBitmap(
                                    getContentResolver(), imageUri);
                            Files file = FILE_DATA;
                            // If no image file is returned, the record is still saved, only
                            // without an image file name.
                            File imageFile = FilesUtils.saveBitmapImage(bitmap, IMG_CACHE_DIR, file.getId());
                            if (imageFile != null) {
                                file.setImageFile(imageFile.getName());
                            }
                            // The file row is written before its tags, each of which holds this
                            // file's id.
                            DB.addFiles(file);

                            //===========================================================
                            //Save Tags
                            //===========================================================
                            Log.e(TAG, "PARAM_TAGS = \"" + PARAM_TAGS + "\"");
                            // Chip text such as "cat, dog," splits into "cat" and " dog", trimmed
                            // below. An empty tag string splits into one empty element, so one tag
                            // row with an empty value is stored.
                            String[] tagList = PARAM_TAGS.split(",");
                            for (String tagName : tagList) {

                                Tags tag = new Tags();
                                // The tag key is the user's email, passed in from the login at
                                // upload time.
                                tag.setKey(PARAM_TAG_EMAIL);
                                tag.setValue(tagName.trim());
                                tag.setFileId(file.getId());
                                tag.setCabinetId(file.getCabinetId());
                                tag.setDrawerId(file.getDrawerId());
                                tag.setUserId(file.getUserId());
                                DB.addTags(tag);
                            }

                            // Reached only when the bitmap, file row and every tag row were saved
                            // without an exception.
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
