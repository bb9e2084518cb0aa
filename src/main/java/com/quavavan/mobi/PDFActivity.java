/*
 * Shows a PDF email attachment passed in by intent and lets the user either file it into a cabinet
 * and drawer with tags and a description, or remove the mail. onCreate sets up the toolbar, a
 * right-hand info drawer and the buttons, reads the file path and the FJMail from the intent, and
 * fills the drawer through infoSidebarValue; the PDF itself is only rendered later, in
 * onConnected. Tags live in sidebarTagsList, which addTag, changeString and the chip click
 * handlers edit and redraw together; the list ends in a "+" entry while there is room for more
 * tags. Pressing the drawer's upload button builds a Files record, updates the mail's status in
 * the database and runs offlineNewFilesName, which copies the PDF into a private cache folder and
 * writes the file and tag rows locally before finishing with RESULT_OK.
 */
package com.quavavan.mobi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavavan.mobi.adapter.SidebarSpinnerCabinetAdapter;
import com.quavavan.mobi.adapter.SidebarSpinnerDrawerAdapter;
import com.quavavan.mobi.common.CommonClass;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.LoginQuavaVan;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.RestApi;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Cabinet;
import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.FJMail;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.service.LockScreenService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.itextpdf.text.pdf.PdfReader;
import com.joanzapata.pdfview.PDFView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PDFActivity extends BaseActivity {

    private static final String TAG = "PDFActivity";

    /**
     * Cabinet the file goes into. It starts from the last cabinet id in preferences, and the
     * drawer's upload handler replaces it with the spinner choice before uploadFile reads its id.
     */
    private Cabinet CABINET;
    private CommonClass CC;
    private DatabaseHelper DB;
    private Tracker mTracker;
    private LoginQuavaVan mLogin;
    private String[] predefineTags;
    private boolean delPrevText;

    //Internal Storage
    private String mFileCacheDir;

    private String mFilePath;
    /**
     * The mail the attachment came from. deleteMail, uploadFile and the save task change its
     * status and store it with DB.setMailStatus.
     */
    private FJMail mAttachmentParts;
    private PDFView mPdfView;

    private LinearLayout mErrorLayout;
    private Button mErrorButton;

    private ArrayList<Character> delimiterList = new ArrayList<>();
    private DrawerLayout mDrawerLayout;
    private AlertDialog mUploadDialog = null;
    private TextView mInfoTitle, mSidebarFileName, mSidebarSubject;
    private TextView mSidebarFrom, mSidebarTo, mSidebarDate;
    private ImageView mInfoPreview;
    private TextView mTags, mDescription;
    private int noOfCharAdded = 0;
    private int noOfCharDeleted = 0;
    private LinearLayout mSidebarFileNameRow, mSidebarSubjectRow, mSidebarFromRow, mSidebarToRow, mSidebarDateRow;

    private Spinner mSidebarCabinet, mSidebarDrawer;
    private Button mSidebarUploadButton;

    /**
     * Tag names for the new file, plus at most one "+" entry at the end, which the chip row draws
     * as the add button. Real tags top out at five; with five tags the "+" is dropped, so the add
     * chip cannot be tapped.
     */
    private ArrayList<String> sidebarTagsList = new ArrayList<>();

    /**
     * Description saved through addDescription. It stays empty until the user saves one and is
     * copied into the Files record on upload.
     */
    private String descriptionData = "";

    /**
     * Spinner rows. Index 0 of each list is a placeholder with id "0", so spinner positions match
     * list indexes and position 0 means nothing is chosen.
     */
    private List<Cabinet> cabinetList = new ArrayList<>();
    private List<Drawer> drawerList = new ArrayList<>();
    int k = 0;


    /**
     * Builds the screen once. The Lato font from assets styles the title and buttons, the cache
     * folder path is fixed, and a screen view goes to analytics. The intent must carry the PDF
     * path as "uri" and an FJMail as "attachmentParts", because infoSidebarValue reads the mail's
     * fields at once.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        CC = new CommonClass(this);
        DB = new DatabaseHelper(this);
        mLogin = new LoginQuavaVan(this);

        Typeface mTypeface = Typeface.createFromAsset(this.getAssets(), "Lato-Regular.ttf");

        // Copies land in this folder under the file id plus ".pdf". The trailing separator lets
        // offlineNewFilesName append the name directly.
        mFileCacheDir = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc" + File.separator;

        predefineTags = getResources().getStringArray(R.array.tag_list);

        /* GOOGLE ANALYTICS */
        QuavaVanApplication mApplication = (QuavaVanApplication) getApplication();
        mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_pdf_upload));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Toolbar Title Set
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            ViewCompat.setElevation(toolbar, 10.0f);
            TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
            mTitle.setText(getTitle());
            mTitle.setTypeface(mTypeface);
        }


        // display Width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Example: a 1080-pixel-wide screen with a percentage of 80 gives a drawer 1080 * 80 / 100
        // = 864 pixels wide. The multiply comes first so that integer division does not round the
        // percentage down to zero.
        int widthPercentage = getResources().getInteger(R.integer.info_sidebar_width_percentage);

        // set Drawer View width
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.rightDrawer);
        ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
        params.width = width * widthPercentage / 100;
        linearLayout.setLayoutParams(params);


        //Right Drawer Layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
        // Locked closed means swipes cannot open the info drawer. Only the upload button opens it;
        // that button, the drawer's back arrow and the back key close it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        mDrawerLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        mInfoPreview = (ImageView) findViewById(R.id.info_preview);
        ImageView mBackButton = (ImageView) findViewById(R.id.info_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                }
            }
        });

        mInfoTitle = (TextView) findViewById(R.id.info_title);
        mSidebarFileName = (TextView) findViewById(R.id.infoFileName);
        mSidebarSubject = (TextView) findViewById(R.id.infoSubject);
        mSidebarFrom = (TextView) findViewById(R.id.infoFrom);
        mSidebarTo = (TextView) findViewById(R.id.infoTo);
        mSidebarDate = (TextView) findViewById(R.id.infoDateUploaded);
        mSidebarCabinet = (Spinner) findViewById(R.id.infoSpinnerCabinet);
        mSidebarDrawer = (Spinner) findViewById(R.id.infoSpinnerDrawer);
        mTags = (TextView) findViewById(R.id.infoTags);
        mDescription = (TextView) findViewById(R.id.infoDescription);

        mSidebarFileNameRow = (LinearLayout) findViewById(R.id.infoRowFileName);
        mSidebarSubjectRow = (LinearLayout) findViewById(R.id.infoRowSubject);
        mSidebarFromRow = (LinearLayout) findViewById(R.id.infoRowFrom);
        mSidebarToRow = (LinearLayout) findViewById(R.id.infoRowTo);
        mSidebarDateRow = (LinearLayout) findViewById(R.id.infoRowDateUploaded);


        mSidebarUploadButton = (Button) findViewById(R.id.infoButtonUpload);

        Button btnUpload = (Button) findViewById(R.id.btn_upload);
        btnUpload.setTypeface(mTypeface);
        // This button only toggles the drawer. The save itself starts from the drawer's own upload
        // button, which infoSidebarValue binds.
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mDrawerLayout.openDrawer(Gravity.END);
                } else {
                    mDrawerLayout.closeDrawer(Gravity.END);
                }
            }
        });

        Button btnRemove = (Button) findViewById(R.id.btn_remove);
        btnRemove.setTypeface(mTypeface);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsEventHit("Click", "Remove");
                deleteMail();
            }
        });

        mPdfView = (PDFView) findViewById(R.id.pdfview);
        mErrorLayout = (LinearLayout) findViewById(R.id.errorLayout);
        mErrorButton = (Button) findViewById(R.id.errorButton);


        // The saved cabinet id picks a starting CABINET from the database. With no id saved it
        // stays null until the upload handler sets it from the spinner.
        String CABINET_ID = Preferences.getLastCabinetId(PDFActivity.this);
        if (Utility.isNotNull(CABINET_ID)) {
            Log.e(TAG, "CABINET ID=" + CABINET_ID);
            CABINET = DB.getCabinetById(CABINET_ID);
        } else {
            CABINET = null;
        }

        delimiterList.add(' ');
        // A plain file system path; onConnected and the save task both build File objects from it.
        mFilePath = getIntent().getStringExtra("uri");
        mAttachmentParts = (FJMail) getIntent().getSerializableExtra("attachmentParts");

        Log.e(TAG, "mFilePath=" + mFilePath);
        infoSidebarValue(mAttachmentParts);
    }

    /**
     * Asks first. On yes the mail gets status 1 in the database, a toast confirms, and the screen
     * is left through onBackPressed. Cancel only dismisses the dialog.
     */
    private void deleteMail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.pdfMailDeleteConfirmation);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mAttachmentParts.setStatus(1);
                DB.setMailStatus(mAttachmentParts);
                Utility.showToast(getApplicationContext(), "Mail Removed.");
                onBackPressed();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The PDF loads in this callback rather than in onCreate. Building a PdfReader serves only as
     * a check: if the path is missing or is not a readable PDF it throws, and the catch swaps the
     * viewer for the error layout. Otherwise the viewer opens at page 1, scrolls vertically and
     * shows no minimap.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
        try {
            // Opening with PdfReader throws if the file is not a readable PDF
            new PdfReader(mFilePath);
            mPdfView.fromFile(new File(mFilePath))
                    .defaultPage(1)
                    .showMinimap(false)
                    .swipeVertical(true)
                    .enableSwipe(true)
                    .load();

            mPdfView.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.e(TAG, "PDF NOT OPEN");
            ex.printStackTrace();
            mPdfView.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.VISIBLE);
            // The error button hands the file to whatever installed app handles "application/pdf",
            // through ACTION_VIEW with a file URI.
            mErrorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri path = Uri.fromFile(new File(mFilePath));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it closes an open info drawer before
     * it leaves the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();


                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    //--------------------------------------------------Upload File-------------------------------

    private void uploadFile(String title, String tags, String drawerId) {
        // Builds the local Files record and starts the save. The id is "Offline" plus a time
        // stamp, and it also names the cached copy of the PDF. Empty tags only trigger a notice,
        // and the save still goes ahead. CABINET must already be set; the drawer's upload handler
        // does that just before calling here.
        if (Utility.isNull(tags)) {
            showToast("Your File display under \"UNTAG\"");
        }

        Files file = new Files();
        file.setId("Offline" + Utility.getCurrentDateTimeMix());
        file.setTitle(title);
        file.setMimeType("application/pdf");
        file.setCreatedDate(Utility.getCurrentDateTime());
        file.setCabinetId(CABINET.getId());
        file.setUserId(mLogin.getUserId());
        file.setDrawerId(drawerId);
        file.setDescription("" + descriptionData);
        file.setStatus("Uploading..");

        // The mail's status becomes 2 before the save runs; offlineNewFilesName sets it back to 0
        // if the save fails.
        mAttachmentParts.setStatus(2);
        DB.setMailStatus(mAttachmentParts);

        new offlineNewFilesName(file, tags, mLogin.getUserEmail(), mFilePath).execute();
    }


    /**
     * Fills the info drawer from the mail. Each of file name, subject, from and to either shows
     * its value or hides its whole row when empty. The file name goes into both the header and its
     * row, and the header text later becomes the uploaded title. The method then resets tags and
     * description, loads the cabinet list and binds the upload button.
     */
    private void infoSidebarValue(FJMail parts) {

        Picasso.with(PDFActivity.this)
                .load(R.drawable.sidebar_pdf)
                .into(mInfoPreview);

        if (Utility.isNotNull(parts.getFileName())) {
            mInfoTitle.setText("" + parts.getFileName());
            mSidebarFileName.setText("" + parts.getFileName());
        } else {
            mSidebarFileNameRow.setVisibility(View.GONE);
        }
        if (Utility.isNotNull(parts.getSubject())) {
            mSidebarSubject.setText("" + parts.getSubject());
        } else {
            mSidebarSubjectRow.setVisibility(View.GONE);
        }
        if (Utility.isNotNull(parts.getFrom())) {
            mSidebarFrom.setText("" + parts.getFrom());
        } else {
            mSidebarFromRow.setVisibility(View.GONE);
        }
        if (Utility.isNotNull(parts.getTo())) {
            mSidebarTo.setText("" + parts.getTo());
        } else {
            mSidebarToRow.setVisibility(View.GONE);
        }

        // The date shows the converted form when Utility can convert it, otherwise the raw mail
        // date; with neither, the row is hidden.
        String time = Utility.emailDateToInfoTime(parts.getDate());
        if (Utility.isNotNull(time)) {
            mSidebarDate.setText("" + time);
        } else if (Utility.isNotNull(parts.getDate())) {
            mSidebarDate.setText("" + parts.getDate());
        } else {
            mSidebarDateRow.setVisibility(View.GONE);
        }

        // Right after clear the list is empty, so this branch ends with just ["+"], and
        // changeString draws a lone add chip.
        if (sidebarTagsList != null) {
            sidebarTagsList.clear();

            if (sidebarTagsList.size() > 0) {
                mTags.setText("" + TextUtils.join(",", sidebarTagsList));
            }
            if (sidebarTagsList.size() < 5) {
                sidebarTagsList.add("+");
            }
        } else {
            sidebarTagsList = new ArrayList<>();
            sidebarTagsList.add("+");
        }
        changeString();

        // While there is no description the view holds a single space. Tapping it opens
        // addDescription.
        if (Utility.isNotNull(descriptionData)) {
            mDescription.setText(descriptionData);
        } else {
            mDescription.setText(" ");
        }
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDescription();
            }
        });


        // cabinent and drawer list

        cabinetList = DB.getCabinetList();
        // The placeholder goes in at index 0, so spinner position 0 means no cabinet is chosen;
        // the upload button checks for it.
        cabinetList.add(0, new Cabinet("0", "Select Cabinet"));
        mSidebarCabinet.setAdapter(new SidebarSpinnerCabinetAdapter(this, cabinetList));
        mSidebarCabinet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Every selection, the placeholder included, reloads the drawers for that cabinet
                // id and gives the drawer spinner a fresh adapter whose first row is its own
                // placeholder.
                drawerList = DB.getDrawerList(cabinetList.get(i).getId());
                drawerList.add(0, new Drawer("0", "Select Drawer"));
                mSidebarDrawer.setAdapter(new SidebarSpinnerDrawerAdapter(PDFActivity.this, drawerList));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        mSidebarUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both spinners must be past their placeholders before anything is saved.
                if (mSidebarCabinet.getSelectedItemPosition() == 0) {
                    Utility.showToast(PDFActivity.this, R.string.msg_please_select_cabinet);
                } else if (mSidebarDrawer.getSelectedItemPosition() == 0) {
                    Utility.showToast(PDFActivity.this, R.string.msg_please_select_drawer);
                } else {
                    String drawer_id = null;
                    String title = "" + mInfoTitle.getText().toString().trim();

                    // The "+" entry is dropped before joining, so tags go out as "Tax,Bills"
                    // rather than "Tax,Bills,+". remove(Object) takes only the first match, and
                    // the list holds at most one "+".
                    if (sidebarTagsList.contains("+")) {
                        sidebarTagsList.remove("+");
                    }

                    String tags = "" + TextUtils.join(",", sidebarTagsList);
                    // cabinetList indexes match spinner positions because the placeholder sits at
                    // index 0 in both.
                    CABINET = cabinetList.get(mSidebarCabinet.getSelectedItemPosition());

                    // Position 0 was ruled out above, so with the placeholder in drawerList this
                    // picks a real drawer. If drawerList were empty, drawer_id would stay null.
                    if (drawerList.size() > 0) {
                        drawer_id = drawerList.get(mSidebarDrawer.getSelectedItemPosition()).getId();
                    }

                    uploadFile(title, tags, drawer_id);
                }
            }
        });
    }

    //Add and Change Description
    private void addDescription() {

        // Opens a three-line dialog prefilled with the current description. The LengthFilter stops
        // typing at 180 characters, so only text of exactly 180 reaches the ">= 180" branch, and
        // accepted lengths run from 3 to 179. The checks use the untrimmed text, so two spaces and
        // a letter count as three characters.
        final EditText descriptionInput = new EditText(this);
        descriptionInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        descriptionInput.setText("" + descriptionData);
        descriptionInput.setHint(R.string.description_edit_name);
        descriptionInput.setHintTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        descriptionInput.setTextColor(Color.BLACK);
        descriptionInput.setSingleLine(false);
        descriptionInput.setGravity(Gravity.START | Gravity.TOP);
        descriptionInput.setLines(3);

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(180);
        descriptionInput.setFilters(filterArray);

        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(R.string.description_edit_title);
        alert.setView(descriptionInput);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (descriptionInput.getText().toString().length() <= 0) {
                    CC.showToast(R.string.description_edit_enter_name);
                } else if (descriptionInput.getText().toString().length() < 3) {
                    CC.showToast(R.string.description_edit_valid_characters);
                } else if (descriptionInput.getText().toString().length() >= 180) {
                    CC.showToast(R.string.description_edit_valid_name);
                } else if (Utility.isNotNull(descriptionData) && descriptionData.equalsIgnoreCase(descriptionInput.getText().toString())) {
                    CC.showToast(R.string.description_edit_cancel);
                } else {
                    descriptionData = descriptionInput.getText().toString();

                    if (Utility.isNotNull(descriptionData)) {
                        mDescription.setText(descriptionData);
                    } else {
                        mDescription.setText(" ");
                    }
                }

                // The keyboard is hidden on both buttons, whichever branch ran. A failure there is
                // only logged.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(descriptionInput.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(descriptionInput.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });
        alert.create();
        alert.show();

    }

    //Add Tag and change string
    private void addTag() {

        // Opens a single-line dialog with suggestions from the tag_list array, shown from the
        // first typed character. Input is capped at 15 characters and also passes through
        // Utility.filterTagValues. A tag is refused if it is under 3 characters, equals "UNTAG" in
        // any letter case, or is already in the list. The length test uses the raw text but the
        // duplicate test and the stored value use the trimmed text, and the duplicate test is case
        // sensitive, so "tax" and "Tax" can both be added.
        String[] tagSuggestions = getResources().getStringArray(R.array.tag_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, tagSuggestions);

        final AppCompatAutoCompleteTextView tagInput = new AppCompatAutoCompleteTextView(this);
        tagInput.setAdapter(adapter);
        tagInput.setThreshold(1);
        tagInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        tagInput.setHint(R.string.file_tag_new_hint);
        tagInput.setHintTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        tagInput.setTextColor(Color.BLACK);
        tagInput.setSingleLine(true);

        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.LengthFilter(15);
        filterArray[1] = Utility.filterTagValues;
        tagInput.setFilters(filterArray);


        final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(R.string.file_tag_new_title);
        alert.setView(tagInput);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (tagInput.getText().toString().length() <= 0) {
                    CC.showToast(R.string.file_tag_new_enter_value);
                } else if (tagInput.getText().toString().length() < 3) {
                    CC.showToast(R.string.file_tag_new_valid_value);
                } else if (tagInput.getText().toString().equalsIgnoreCase("UNTAG")) {
                    CC.showToast(R.string.tags_new_untag_not_allow);
                } else if (sidebarTagsList != null && sidebarTagsList.contains("" + tagInput.getText().toString().trim())) {
                    CC.showToast(R.string.tags_new_duplicate_tag);
                } else {
                    if (sidebarTagsList == null) {
                        sidebarTagsList = new ArrayList<>();
                    }

                    // Whenever the add chip can be tapped, the last entry is the "+", so this
                    // drops it before the new tag goes in; "+" is added back only while there is
                    // room. Example: ["Tax","+"] becomes ["Tax","Bills","+"], while four tags plus
                    // "+" end as five tags and no "+".
                    if (sidebarTagsList.size() > 0) {
                        sidebarTagsList.remove(sidebarTagsList.size() - 1);
                    }

                    sidebarTagsList.add("" + tagInput.getText().toString().trim());
                    mTags.setText("" + TextUtils.join(",", sidebarTagsList));

                    if (sidebarTagsList.size() < 5) {
                        sidebarTagsList.add("+");
                    }
                    changeString();
                }

                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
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

    //Change string
    private void changeString() {
        // Rebuilds the tag row as one spannable text. Each entry is appended as "name, ", and its
        // "name," part is covered by an ImageSpan of a chip view drawn to a bitmap plus a
        // ClickableSpan. For "Tax", appending gives "Tax, ", and both spans run from length minus
        // 5 to length minus 1, which leaves the trailing space outside the chip. The "+" chip
        // opens addTag; any other chip removes its tag. LinkMovementMethod is what lets the
        // ClickableSpans receive taps.
        if (sidebarTagsList.size() <= 0) {
            mTags.setText("");
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder();

            for (int k = 0; k < sidebarTagsList.size(); k++) {
                // finalK holds the index this chip had when the row was built. The handlers read
                // the list with it, so the row must be redrawn after every change to the list.
                final int finalK = k;
                String item = sidebarTagsList.get(k).trim();

                if (Utility.isNotNull(item)) {
                    if (item.equalsIgnoreCase("+") && sidebarTagsList.size() <= 5) {
                        View tv = Utility.createTagViewAdd(getApplicationContext());
                        BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
                        bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());

                        sb.append(item).append(", ");
                        sb.setSpan(new ImageSpan(bd), sb.length() - (item.length() + 2), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View v) {
                                Log.e(TAG, "ADD=" + sidebarTagsList.get(finalK));
                                addTag();
                            }
                        }, sb.length() - (item.length() + 2), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        View tv = Utility.createTagView(getApplicationContext(), item);
                        BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
                        bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());

                        sb.append(item).append(", ");
                        sb.setSpan(new ImageSpan(bd), sb.length() - (item.length() + 2), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View v) {
                                // Reads the tag by the index captured at build time, then removes
                                // by value. With five tags there was no "+" entry; it comes back
                                // now that there is room. The handler then calls changeString, so
                                // later chips get fresh indexes after a deletion.
                                String tag = sidebarTagsList.get(finalK);
                                if (!tag.contains("+")) {
                                    Log.e(TAG, "DELETE=" + tag);
                                    if (Utility.isNotNull(tag) && sidebarTagsList.contains(tag)) {
                                        sidebarTagsList.remove(tag);
                                    }
                                    if (!sidebarTagsList.contains("+")) {
                                        sidebarTagsList.add("+");
                                    }

                                    changeString();
                                }
                            }
                        }, sb.length() - (item.length() + 2), sb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                mTags.setText(sb);
                mTags.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Closes the info drawer if it is open; only a later back press leaves the activity.
     */
    @Override
    public void onBackPressed() {

        if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    //HIT ANALYTICS DATA
    private void analyticsEventHit(String hitAction, String hitLabel) {
        // Sends an event under the upload screen's category. Here it records the remove button.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.activity_upload))
                .setAction(hitAction)
                .setLabel(hitLabel)
                .build());
    }

    /**
     * LockScreenService starts on every onStart and is stopped only in onDestroy, not in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startService(new Intent(this, LockScreenService.class));
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            stopService(new Intent(this, LockScreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /* UPLOAD FILES TO SERVER */
    private class createNewFiles extends AsyncTask<Void, Void, Void> {
        private Files PARAM_FILES;
        private String PARAM_TAG, FILE_PATH, errorMessage;
        private ProgressDialog mLoader;
        private String result = "";
        private int errorCode = 0;

        private createNewFiles(Files file, String tag, String filePath) {
            PARAM_FILES = file;
            PARAM_TAG = tag;
            FILE_PATH = filePath;
        }

        @Override
        protected void onPreExecute() {
            mLoader = new ProgressDialog(PDFActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!isFinishing()) {
                mLoader.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }

            if (errorCode == 1) {
                showToast(R.string.upload_file_success);

                if (mUploadDialog != null && mUploadDialog.isShowing()) {
                    mUploadDialog.dismiss();
                }

                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else {
                if (errorMessage != null && errorMessage.trim().length() > 0) {
                    Utility.showAlert(PDFActivity.this, errorMessage);
                } else {
                    Log.e(TAG, "Error while uploading images ELSE");
                    Utility.showAlert(PDFActivity.this, R.string.upload_file_error);
                }

            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File file = new File(FILE_PATH);
                            String file_data = Base64.encodeToString(FilesUtils.readBytesFromFile(file), Base64.DEFAULT);

                            if (Utility.isNotNull(file_data)) {
                                Drawer drawer = DB.getDrawerById(PARAM_FILES.getDrawerId());

                                String ACCESS_TOKEN = getAccessToken();
                                String TIMESTAMP = getCreateTimestamp();
                                String uri = RestApi.createURI(RestApi.METHODS.UPLOAD_NEW_FILE_2);
                                List<NameValuePair> nameValuePairs = new ArrayList<>();
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.ACCESS_TOKEN, ACCESS_TOKEN));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TOKEN_CREATE, TIMESTAMP));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.CABINET_ID, PARAM_FILES.getCabinetId()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_ID, PARAM_FILES.getDrawerId()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.MIME_TYPE, PARAM_FILES.getMimeType()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DRAWER_EMAIL, drawer.getEmail()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TITLE, PARAM_FILES.getTitle()));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.DATA, file_data));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.TAGS, PARAM_TAG));
                                nameValuePairs.add(new BasicNameValuePair(RestApi.PARAMETERS.USER_ID, mLogin.getUserId()));

                                result = RestApi.getDataFromURL(uri, nameValuePairs);

                                if (Utility.isNotNull(result)) {
                                    JSONObject resultObject = new JSONObject(result);
                                    errorCode = resultObject.optInt("status", 901);
                                    if (errorCode != 1) {
                                        errorMessage = resultObject.optString("message");
                                    }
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
                e.printStackTrace();
            }
            return null;
        }
    }

    /* SAVE FILE AND TAGS TO LOCAL DATABASE */
    private class offlineNewFilesName extends AsyncTask<Void, Void, Void> {
        /**
         * Saves the upload locally. FILE_DATA is the record from uploadFile, PARAM_TAGS the
         * comma-joined tags, PARAM_TAG_EMAIL the user email that becomes each tag's key, and
         * IMAGE_PATH the path of the PDF to copy.
         */
        private Files FILE_DATA;
        private String PARAM_TAGS, PARAM_TAG_EMAIL, IMAGE_PATH;
        private ProgressDialog mLoader;

        /**
         * Becomes 1 only when the background work reaches its end, and an exception sets 903.
         * onPostExecute treats any value but 1 as failure.
         */
        private int errorCode = 0;

        private offlineNewFilesName(Files file, String tags, String tagEmail, String imagePath) {
            FILE_DATA = file;
            PARAM_TAGS = tags;
            PARAM_TAG_EMAIL = tagEmail;
            IMAGE_PATH = imagePath;
        }

        @Override
        protected void onPreExecute() {
            // The user cannot dismiss the loader, and it is shown only if the activity is not
            // already finishing.
            mLoader = new ProgressDialog(PDFActivity.this);
            mLoader.setMessage(getString(R.string.msg_loading));
            mLoader.setCancelable(false);
            if (!isFinishing()) {
                mLoader.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
            }
            // On success the activity finishes with RESULT_OK and an empty intent.
            if (errorCode == 1) {
                showToast(R.string.upload_file_offline_success);

                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else {
                // The mail was marked filed when the save started; nothing was stored, so it is
                // listed again.
                mAttachmentParts.setStatus(0);
                DB.setMailStatus(mAttachmentParts);
                Utility.showAlert(PDFActivity.this, R.string.upload_file_error);
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The work runs on a plain Thread that doInBackground joins, so errorCode is set by
            // the time onPostExecute reads it on the UI thread.
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Files file = FILE_DATA;

                            Uri sourceUri = Uri.fromFile(new File(IMAGE_PATH));

                            File sourceFile = new File(sourceUri.getPath());

                            // Example: a file id of "Offline" plus a stamp gives mFileCacheDir +
                            // "Offline<stamp>.pdf". Only the file name, not the full path, is
                            // stored on the record.
                            String destFilePath = mFileCacheDir + file.getId() + ".pdf";
                            File destFile = new File(destFilePath);
                            // FilesUtils.copyDirectory is given a single source file and its
                            // target file here.
                            FilesUtils.copyDirectory(sourceFile, destFile);

                            file.setImageFile(destFile.getName());
                            Log.e(TAG, "file = \"" + file.getDescription() + "\"");
                            DB.addFiles(file);

                            Log.e(TAG, "PARAM_TAGS = \"" + PARAM_TAGS + "\"");
                            // Each comma-separated name becomes its own Tags row, tied to the
                            // file, cabinet, drawer and user, so "Tax,Bills" gives two rows. An
                            // empty string still splits into one empty name, so one row with an
                            // empty value is written.
                            String tagList[] = PARAM_TAGS.split(",");
                            for (String tagName : tagList) {
                                Tags tag = new Tags();
                                tag.setKey(PARAM_TAG_EMAIL);
                                tag.setValue(tagName.trim());
                                tag.setFileId(file.getId());
                                tag.setCabinetId(file.getCabinetId());
                                tag.setDrawerId(file.getDrawerId());
                                tag.setUserId(file.getUserId());
                                DB.addTags(tag);
                            }

                            // Set only after the file row and every tag row have been added.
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
