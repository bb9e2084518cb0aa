/*
 * Takes a PDF handed to the app through a VIEW intent, shows it, and files it locally with a
 * title, tags and a drawer for later upload. onCreate first checks the login and the last used
 * cabinet, sending the user to the tutorial, login or cabinet screen when either is missing. A
 * content-scheme PDF is copied into the hidden cache folder, while a file-scheme path is used in
 * place; either way mFilePath records the file shown. The toolbar upload button opens the metadata
 * dialog, whose upload button builds a Files record and runs offlineNewFilesName, which copies the
 * PDF under the record id, writes the record and its Tags rows, and finishes with RESULT_OK. While
 * the user types, tag text becomes image chips through changeString and a TextWatcher, which share
 * the noOfCharAdded, noOfCharDeleted and delPrevText fields.
 */
package com.quavavan.mobi;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavavan.mobi.adapter.SpinnerDrawerAdapter;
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
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.quavavan.mobi.service.LockScreenService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.itextpdf.text.pdf.PdfReader;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SharePDFActivity extends BaseActivity
{
	private static final String TAG = "SharePDFActivity";
	/**
	 * Cabinet found from the last saved cabinet id; its id goes on each new Files record and
	 * selects the drawers loaded into drawerList.
	 */
	private Cabinet CABINET;
	private DatabaseHelper DB;
	private LoginQuavaVan mLogin;
	private Tracker mTracker;
	private Typeface mTypeface;
	private LinearLayout mErrorLayout;
	private TextView mErrorMessage;
	private Button mErrorButton;
	private String[] predefineTags;
	private PDFView mPdfView;
	/**
	 * Path of the PDF on screen; it stays null when no PDF was opened or the copy failed, and
	 * offlineNewFilesName copies from it.
	 */
	private String mFilePath;
	/**
	 * Ends with a separator, so a file name can be joined to it by plain concatenation, as
	 * offlineNewFilesName does.
	 */
	private String mFileCacheDir;
	/**
	 * Characters that close a tag while typing; onCreate adds only a space.
	 */
	private ArrayList<Character> delimiterList = new ArrayList<Character>();
	/**
	 * Set by a one-character delete, so that the next one-character delete removes the whole chip
	 * at the caret; a delete of several characters clears it.
	 */
	private boolean delPrevText;
	/**
	 * Drawers of the current cabinet, in the same order as the spinner positions in the upload
	 * dialog.
	 */
	private List<Drawer> drawerList = new ArrayList<Drawer>();
	/**
	 * Kept so the cancel button and a successful upload can dismiss the dialog built by the latest
	 * updateMetadata call.
	 */
	private AlertDialog mUploadDialog = null;
	/**
	 * Set in beforeTextChanged and read in afterTextChanged of the tag watcher to tell a deletion
	 * from an insertion.
	 */
	private int noOfCharAdded = 0;
	private int noOfCharDeleted = 0;
	/**
	 * Loop counter used by changeString; the ClickableSpan there does not read it.
	 */
	int tagIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharepdf);
		
		DB = new DatabaseHelper(SharePDFActivity.this);
		mLogin = new LoginQuavaVan(SharePDFActivity.this);
		Preferences mPreferences = new Preferences(SharePDFActivity.this);
		mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
		// Hidden ".imgdoc" folder under the memory path, holding copies of shared and stored PDFs.
		mFileCacheDir = FilesUtils.getMemoryPath(getApplicationContext()) + File.separator + ".imgdoc"+ File.separator;
		predefineTags = getResources().getStringArray(R.array.tag_list);

		// One screen-view hit is sent each time the activity is created.
		mTracker = ((QuavaVanApplication) getApplication()).getAnalyticsTracker();
		mTracker.setScreenName(getString(R.string.activity_pdf_upload));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
			ViewCompat.setElevation(toolbar, (float) 10.0);

			TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
			mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
			mTitle.setText(getTitle());
			mTitle.setTypeface(mTypeface);

			Button toolbarNewFiles = (Button) toolbar.findViewById(R.id.toolbar_addFileUpload);
			// The upload button opens the title, tags and drawer dialog and logs an analytics
			// event.
			toolbarNewFiles.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					updateMetadata();
					analyticsEventHit("Toolbar", "Upload");
				}
			});
		}

		try
		{
			// finish() does not end onCreate; the code below still runs after the redirect is
			// started.
			if(mLogin.isLoggedIn() == false)
			{
				if(mPreferences.isTutorialDisplay())
				{
					Intent intDashboard = new Intent(getApplicationContext(), TutorialActivity.class);
					startActivity(intDashboard);
					finish();
				}
				else
				{
					Intent intDashboard = new Intent(getApplicationContext(), LoginActivity.class);
					startActivity(intDashboard);
					finish();
				}
			}

			// Without a saved cabinet id the user is sent to CabinetActivity to pick one.
			String CABINET_ID = Preferences.getLastCabinetId(SharePDFActivity.this);
			if(Utility.isNotNull(CABINET_ID))
			{
				Log.e(TAG, "CABINET ID=" + CABINET_ID);
				CABINET = DB.getCabinetById(CABINET_ID);
			}
			else
			{
				Log.e(TAG, "CABINET ID not found");

				Intent intDashboard2 = new Intent(getApplicationContext(), CabinetActivity.class);
				startActivity(intDashboard2);
				finish();
			}

			// The cabinet must exist in the database and have a non-empty title, or the user is
			// again sent to CabinetActivity.
			if(CABINET != null && Utility.isNotNull(CABINET.getTitle()))
			{
				Log.e(TAG, "CABINET=" + CABINET.getTitle());
			}
			else
			{
				Log.e(TAG, "CABINET not found");

				Intent intDashboard2 = new Intent(getApplicationContext(), CabinetActivity.class);
				startActivity(intDashboard2);
				finish();
			}

			delimiterList.add(' ');
			// If no cabinet was found, CABINET is null here, getId throws and the catch below
			// opens CabinetActivity.
			drawerList = DB.getDrawerList(CABINET.getId());
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			Log.e(TAG, "CABINET NOT FOUND EXCEPTION");

			Intent intDashboard2 = new Intent(getApplicationContext(), CabinetActivity.class);
			startActivity(intDashboard2);
			finish();
		}
		
		mPdfView = (PDFView) findViewById(R.id.pdfview);
		mErrorLayout = (LinearLayout) findViewById(R.id.errorLayout);
		mErrorMessage = (TextView) findViewById(R.id.errorMessage);

		mErrorButton = (Button) findViewById(R.id.errorButton);
		
		final Intent receivedIntent = getIntent();
		String receivedAction = receivedIntent.getAction();
		switch (receivedAction) 
		{
			// Only the application/pdf MIME type is handled; other types fall through to the break
			// with nothing shown.
			case Intent.ACTION_VIEW:
				String receivedType = receivedIntent.resolveType(this);
				Log.e(TAG, "Intent.ACTION_VIEW");
				Log.e(TAG, "receivedType="+receivedType);

				if (receivedType.equalsIgnoreCase("application/pdf"))
				{
					Log.e(TAG, "yes is pdf");

					String scheme = receivedIntent.getScheme();
					Log.e(TAG, "scheme=" + scheme);
					ContentResolver resolver = getContentResolver();
					Log.e(TAG, "resolver="+resolver);

					// A content URI has no usable file path, so its stream is copied into the
					// cache folder before viewing.
					if (scheme.equalsIgnoreCase("content"))
					{
						try
						{
							InputStream attachment = getContentResolver().openInputStream(receivedIntent.getData());
							if (attachment == null) 
							{
								Log.e("onCreate", "cannot access mail attachment");
								break;
							}
							else
							{
								// Fallback name from the current date-time, used when the provider
								// gives no display name.
								String name = Utility.getCurrentDateTimeMix()+".pdf";
								Cursor cursor = getContentResolver().query(receivedIntent.getData(), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
								if(cursor != null)
								{
									// The name is read only when the DISPLAY_NAME column exists
									// and the cursor has a row.
									cursor.moveToFirst();
									int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
									if (nameIndex >= 0 && cursor.getCount() > 0)
									{
										name = cursor.getString(nameIndex);
										Log.e("onCreate", "name=======" + name);
									}
									cursor.close();
								}

								if(Utility.isNull(name))
								{
									name = Utility.getCurrentDateTimeMix()+".pdf";
								}
								// keep only the last path segment so the name cannot leave the cache folder
								name = new File(name).getName();

								// With a display name such as "mail/report.pdf", only "report.pdf"
								// is kept, giving cacheDir/report.pdf; FileOutputStream overwrites
								// any file already there.
								File f = new File(mFileCacheDir, name);
								mFilePath=f.getPath();
								Log.e("onCreate", "access mail attachment");
								Log.e("onCreate", "mFilePath=" + mFilePath);

								FileOutputStream tmp = new FileOutputStream(f);
								// Copies in 1 KB chunks; read returns -1 at end of stream, which
								// ends the loop.
								byte[] buffer = new byte[1024];
								int length;
								while ((length = attachment.read(buffer)) > 0)
								{
									tmp.write(buffer, 0, length);
								}
								// Both streams are closed before openPDF, so the whole file is on
								// disk when it is parsed.
								tmp.close();
								attachment.close();
								openPDF(f);
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// the partial copy is no document to upload
							mFilePath = null;
							break;
						}
					}
					else if(scheme.equalsIgnoreCase("file"))
					{
						// A file URI is viewed in place with no copy; its path becomes mFilePath.
						Uri receivedUri = receivedIntent.getData();
						if(receivedUri != null)
						{
							Log.e(TAG, "receivedUri=" + receivedUri);
							String name = receivedUri.getLastPathSegment();
							Log.e(TAG, "name=" + name);
							File receivedFile = new File(receivedUri.getPath());
							// A path that resolves into the app's private data folder is refused,
							// and mFilePath stays unset.
							if (isInAppDataDir(receivedFile))
							{
								Log.e("onCreate", "file not accessible");
								break;
							}
							mFilePath= receivedFile.getPath();
							Log.e("onCreate", "mFilePath=" + mFilePath);
							openPDF(receivedFile);
						}
					}
				}
			break;
			// Launched without a document: nothing is loaded and mFilePath stays null.
			case Intent.ACTION_MAIN:
				Log.e(TAG, "Intent.ACTION_MAIN");
			break;
			default:
				Log.e(TAG, "receivedAction="+receivedAction);
			break;
		}
	}
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The separator
	 * is appended before the prefix test, so with a data dir of /data/data/app the path
	 * /data/data/app2/x is not counted as inside it. If either path cannot be resolved, the method
	 * returns true and the file is treated as private.
	 */
	private boolean isInAppDataDir(File file)
	{
		try
		{
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		}
		catch (IOException e)
		{
			return true;
		}
	}

	/**
	 * PdfReader parses the file first, so an unreadable PDF throws before PDFView is touched. On
	 * success the viewer loads from page 1 with vertical swipe and no minimap, and the error
	 * layout is hidden. On any exception the viewer is hidden and the error button hands the same
	 * file to another app through ACTION_VIEW.
	 */
	private void openPDF(final File file)
	{
		try
		{
			// parse first so an invalid PDF falls into the error view
			new PdfReader(file.getPath());
			mPdfView.fromFile(file).defaultPage(1).showMinimap(false).swipeVertical(true).enableSwipe(true).load();
			mPdfView.setVisibility(View.VISIBLE);
			mErrorLayout.setVisibility(View.GONE);
		}
		catch(Exception e)
		{
			Log.e(TAG, "PDF NOT OPEN");
			e.printStackTrace();
			mPdfView.setVisibility(View.GONE);
			mErrorLayout.setVisibility(View.VISIBLE);

			mErrorButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Uri path = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * The toolbar home arrow acts as the back button; every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
			break;
			default:
				result =  super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Builds a new dialog on each call and stores it in mUploadDialog, replacing the earlier
	 * reference. The dialog is shown before its views are set up, which works because setup only
	 * touches the inflated view v.
	 */
	private void updateMetadata()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(SharePDFActivity.this);
		LayoutInflater inflater = LayoutInflater.from(SharePDFActivity.this);
		View v = inflater.inflate(R.layout.dialog_upload_selection, null, false);

		dialog.setView(v);
		mUploadDialog = dialog.create();
		// Not shown when the activity is already finishing.
		if (!isFinishing())
		{
			mUploadDialog.show();
		}

		//UPLOAD TITLE
		final EditText mImageTitle = (EditText) v.findViewById(R.id.upload_title);
		mImageTitle.setTypeface(mTypeface);

		//UPLOAD TAGS
		final MultiAutoCompleteTextView mImageTags = (MultiAutoCompleteTextView) v.findViewById(R.id.upload_tags);
		mImageTags.setTypeface(mTypeface);

		// Suggestions come from the tag_list array and start after one typed character;
		// CommaTokenizer splits the field into comma-separated tokens.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(SharePDFActivity.this, R.layout.support_simple_spinner_dropdown_item, predefineTags);
		mImageTags.setAdapter(adapter);
		mImageTags.setThreshold(1);
		mImageTags.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// After a suggestion is picked, its name is set or appended to the field's text and
		// changeString turns the text into chips.
		mImageTags.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String name = (String) parent.getItemAtPosition(position);
				if (mImageTags.getText().toString().length() == 0)
				{
					mImageTags.setText(name);
				}
				else
				{
					mImageTags.setText(mImageTags.getText().toString() + name);
				}

				changeString(mImageTags);
			}
		});
		// Removes a whole tag chip with a double backspace and keeps the caret at the end of the
		// text.
		mImageTags.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{

				int start = mImageTags.getSelectionStart() < 0 ? 0 : mImageTags.getSelectionStart();
				int end = mImageTags.getSelectionEnd() < 0 ? 0 : mImageTags.getSelectionEnd();
				// A one-character delete with nothing inserted: if there is no selection and
				// delPrevText is already set, the ImageSpan at the caret and its text are removed.
				// The first backspace only arms delPrevText; the second one removes the chip.
				if (noOfCharAdded == 0 && noOfCharDeleted == 1)
				{
					if (start == end)
					{
						if (delPrevText)
						{
							ImageSpan[] link = s.getSpans(start, end, ImageSpan.class);

							if (link.length > 0)
							{
								s.replace(s.getSpanStart(link[0]), s.getSpanEnd(link[0]), "");
								s.removeSpan(link[0]);
							}
						}
					}
					delPrevText = true;
					mImageTags.setSelection(mImageTags.getText().length());
				}
				else if (noOfCharAdded == 0 && noOfCharDeleted > 1)
				{

					// A delete of several characters, such as a chip removed by a tap, clears
					// delPrevText and drops a space left at the caret. Removing "work," from
					// "work, home, " leaves " home, " with the caret at 0, and the leading space
					// is deleted.
					if (s.length() > 0 && start < s.length())
					{

						delPrevText = false;
						if (s.charAt(start) == ' ')
						{
							s.replace(start, start + 1, "");
						}
					}
				}

				// After every edit the caret moves to the end, so new text is always typed after
				// the existing chips.
				mImageTags.setSelection(mImageTags.getText().length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// after is the number of characters being inserted and count the number being
				// replaced.
				noOfCharAdded = after;
				noOfCharDeleted = count;
			}

			// When the newly typed character is a delimiter and the one before it is not, the text
			// is rebuilt into chips. Typing "work" and then a space gives start 4, ' ' at 4 and
			// 'k' at 3, so changeString runs. A delimiter typed at position 0 makes charAt(-1)
			// throw, and the catch only logs it.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String text = s.toString();
				Log.e("start", "start : " + start);
				try
				{
					if (text.trim().length() >= 1)
					{
						if (before == 1 && count == 0)
						{
							if (!delimiterList.contains(text.charAt(start - 1)))
							{
								Log.e("", "");
							}
						}
						else if (before > count)
						{
							Log.e("", "");
						}
						else if (delimiterList.contains(text.charAt(start)) && !delimiterList.contains(text.charAt(start - 1)))
						{
							changeString(mImageTags);
						}
					}
				}
				catch (Exception e)
				{
					Log.e("onTextChanged()", "ERROR : " + e);
				}
			}
		});

		//DRAWER LIST
		final Spinner mDrawerSpinner = (Spinner) v.findViewById(R.id.upload_drawers);
		// The adapter shows drawerList, so a spinner position is also an index into that list.
		mDrawerSpinner.setAdapter(new SpinnerDrawerAdapter(SharePDFActivity.this, drawerList));

		//UPLOAD BUTTON
		final Button btnUpload = (Button) v.findViewById(R.id.btnUpload);
		// The title is required. The drawer id comes from the selected spinner position, or stays
		// null when the cabinet has no drawers, and the keyboard is hidden before the upload
		// starts.
		btnUpload.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				mImageTitle.setError(null);
				String mTitle = "" + mImageTitle.getText().toString().trim();
				String mTags = "" + mImageTags.getText().toString().trim();

				if(Utility.isNull(mTitle))
				{
					mImageTitle.setError("Please enter title");
					mImageTitle.requestFocus();
					showToast("Please enter title.");
				}
				else
				{
					String DRAWER_ID = null;
					if(drawerList.size() > 0)
					{
						DRAWER_ID = drawerList.get(mDrawerSpinner.getSelectedItemPosition()).getId();
					}
					try
					{
						// Failing to hide the keyboard is logged and does not stop the upload.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mImageTitle.getWindowToken(), 0);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					uploadFile(mTitle, mTags, DRAWER_ID);
				}
			}
		});

		//CANCEL BUTTON
		final Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		// Cancel only dismisses the dialog; nothing is stored.
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				mUploadDialog.dismiss();
			}
		});
	}
	
	/**
	 * Empty tags are allowed, and a toast says the file will be listed under UNTAG. The Files
	 * record gets an id made of "Offline" plus the date-time mix, and that id later names the
	 * cached copy. The record is stored with the status "Uploading..", and the user's email is
	 * passed on as the key for each tag.
	 */
	private void uploadFile(String title, String tags, String drawerId)
	{
		if(Utility.isNull(tags))
		{
			showToast("Your File display under \"UNTAG\"");
		}
		
		final Files FILE_DATA = new Files();
		FILE_DATA.setId("Offline" + Utility.getCurrentDateTimeMix());
		FILE_DATA.setTitle(title);
		FILE_DATA.setMimeType("application/pdf");
		FILE_DATA.setCreatedDate(Utility.getCurrentDateTime());
		FILE_DATA.setCabinetId(CABINET.getId());
		FILE_DATA.setUserId(mLogin.getUserId());
		FILE_DATA.setDrawerId(drawerId);
		FILE_DATA.setStatus("Uploading..");

		new offlineNewFilesName(FILE_DATA, tags, mLogin.getUserEmail(), mFilePath).execute();
	}
	
	/**
	 * Splits the text on spaces and gives each piece a trailing comma, so "work home" becomes
	 * "work," and "home,". Duplicate pieces and "UNTAG," in any case are dropped, and at most five
	 * tags are kept. A toast is shown for each piece met after the list is full. The text is then
	 * rebuilt as chips, each tag followed by a space.
	 */
	private void changeString(MultiAutoCompleteTextView mImageTags)
	{
		String[] separateSpan = mImageTags.getText().toString().split(" ");
		Log.e(TAG, "mImageTags=>\"" + mImageTags.getText().toString() + "\"");

		ArrayList<String> tagList = new ArrayList<String>();
		for (String separateSpan2 : separateSpan)
		{
			String tagText = separateSpan2.contains(",") ? separateSpan2 : separateSpan2 + ",";
			if (tagList.size() < 5)
			{
				if (!tagList.contains(tagText))
				{
					if (!tagText.equalsIgnoreCase("UNTAG,"))
					{
						tagList.add(tagText);
					}
				}
			}
			else
			{
				showToast("Only 5 Tags are allowed.");
			}
		}

		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (tagIndex = 0; tagIndex < tagList.size(); tagIndex++)
		{
			//change to view and then to drawable image
			View tv = Utility.createTagView(getApplicationContext(), tagList.get(tagIndex));
			BitmapDrawable bd = Utility.convertTagViewToDrawable(getApplicationContext(), tv);
			// Bounds must be set for the ImageSpan to draw the chip at its natural size.
			bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
			sb.append(tagList.get(tagIndex)).append(" ");
			// For "work," then "home," the text is "work, home, " and the spans cover 0–5 and
			// 6–11: the length after appending, minus the tag length plus one, up to the length
			// minus one, which leaves the space outside the chip.
			sb.setSpan(new ImageSpan(bd), sb.length() - (tagList.get(tagIndex).length() + 1), sb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Tapping a chip finds the ImageSpan at the same range in the field's text and deletes
			// both the span and its text.
			sb.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View v)
				{
					TextView tv = (TextView) v;
					Spanned s = (Spanned) tv.getText();
					Log.e("s", "s : " + s);
					Editable buffer = mImageTags.getText();
					int start = s.getSpanStart(this);
					int end = s.getSpanEnd(this);
					ImageSpan[] link = buffer.getSpans(start, end, ImageSpan.class);

					Log.e("start", "start : " + start);
					Log.e("end", "end : " + end);
					if (link.length > 0)
					{
						buffer.replace(buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), "");
						buffer.removeSpan(link[0]);
					}
				}
			}, sb.length() - (tagList.get(tagIndex).length() + 1),
					sb.length() - 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Setting the text fires the TextWatcher again; LinkMovementMethod is what passes taps on
		// to the ClickableSpans.
		mImageTags.setText(sb);
		mImageTags.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Reads the file at FILE_PATH, encodes it as Base64 and posts it to the UPLOAD_NEW_FILE_2
	 * endpoint. The post carries the access token and its timestamp, the cabinet, drawer and
	 * drawer email, the title, the tags and the user id. The JSON "status" of the reply decides
	 * the outcome: 1 dismisses the upload dialog and finishes with RESULT_OK, and any other value
	 * shows an error dialog.
	 */
	private class createNewFiles extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog mLoader;

		private Files PARAM_FILES;
		private String PARAM_TAG;
		private String FILE_PATH;
		private String result = "";
		/**
		 * 0 before any reply, 1 on success, 901 when the reply has no status, 902 on a connection
		 * failure and 903 on any other exception.
		 */
		private int errorCode = 0;
		private String errorMessage;
		
		private createNewFiles(Files file, String tag, String filePath)
		{
			this.PARAM_FILES = file;
			this.PARAM_TAG = tag;
			this.FILE_PATH = filePath;
		}
		
		@Override
	   protected void onPreExecute()
	   {
			mLoader = new ProgressDialog(SharePDFActivity.this);
			mLoader.setMessage(getString(R.string.msg_loading));
			mLoader.setCancelable(false);
	        // The loader is not shown on an activity that is finishing.
	        if(isFinishing() == false)
	        {
	        	mLoader.show();
	        }
	        super.onPreExecute();
	   }
		
		@Override
		protected void onPostExecute(Void unused)
		{
			if (mLoader != null && mLoader.isShowing())
			{
				mLoader.dismiss();
			}

			if (this.errorCode == 1)
			{
				showToast(R.string.upload_file_success);
				if (mUploadDialog != null && mUploadDialog.isShowing())
				{
					mUploadDialog.dismiss();
				}
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
			}
			else
			{
				// A server or exception message is shown when one exists; otherwise the generic
				// upload error string is used.
				if (this.errorMessage != null && this.errorMessage.trim().length() > 0)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SharePDFActivity.this);
					alertDialogBuilder.setMessage(this.errorMessage);
					alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				else
				{
					Log.e(TAG, "Error while uploading images ELSE");

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SharePDFActivity.this);
					alertDialogBuilder.setMessage(R.string.upload_file_error);
					alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
			super.onPostExecute(unused);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// The work runs on a second thread that is joined at once, so doInBackground
				// returns only after it ends. The join also makes the fields it set visible to
				// onPostExecute.
				Thread th =  new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							File file = new File(FILE_PATH);
							byte[] bos_view = FilesUtils.readBytesFromFile(file);
							String file_data = Base64.encodeToString(bos_view, Base64.DEFAULT);

							if(Utility.isNotNull(file_data))
							{
								// The drawer is looked up again by id to send its email with the
								// file.
								Drawer drawer = DB.getDrawerById(PARAM_FILES.getDrawerId());
								String ACCESS_TOKEN = getAccessToken();
								String TIMESTAMP = getCreateTimestamp();

								String uri = RestApi.createURI(RestApi.METHODS.UPLOAD_NEW_FILE_2);
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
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
								
								// An empty reply leaves errorCode at 0 with no message, which
								// leads to the generic error dialog.
								result = RestApi.getDataFromURL(uri, nameValuePairs);
								if (Utility.isNotNull(result))
								{
									JSONObject resultObject = new JSONObject(result);
									// A reply without "status" gives 901, which counts as a
									// failure.
									errorCode = resultObject.optInt("status", 901);
									if (errorCode != 1)
									{
										errorMessage = resultObject.optString("message");
									}
								}
							}
							else
							{
								errorCode = 0;
								errorMessage = "Error while uploading Images.";
							}
						}
						catch (ConnectException e)
						{
							e.printStackTrace();
							errorCode = 902;
							errorMessage = getString(R.string.msg_request_timeout);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							errorCode = 903;
							errorMessage = getString(R.string.msg_try_again);
						}
					}
				});
				th.start();
				th.join();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Stores the PDF locally instead of sending it. It copies the file, adds the Files record and
	 * one Tags row per comma-separated tag to the database, and reports success through errorCode
	 * 1. If anything throws, errorCode is 903.
	 */
	private class offlineNewFilesName extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog mLoader;

		private Files FILE_DATA;
		private String PARAM_TAGS;
		private String PARAM_TAG_EMAIL;
		private String IMAGE_PATH;
		private int errorCode = 0;
		
		private offlineNewFilesName(Files file, String tags, String tagEmail, String imagePath)
		{
			this.FILE_DATA = file;
			this.PARAM_TAGS = tags;
			this.PARAM_TAG_EMAIL = tagEmail;
			this.IMAGE_PATH = imagePath;
		}

		@Override
	   protected void onPreExecute()
	   {
			mLoader = new ProgressDialog(SharePDFActivity.this);
			mLoader.setMessage(getString(R.string.msg_loading));
			mLoader.setCancelable(false);
	        
			if(isFinishing() == false)
	        {
	        	mLoader.show();
	        }
	        
			super.onPreExecute();
	   }
		
		@Override
		protected void onPostExecute(Void unused) 
		{
			if (mLoader != null && mLoader.isShowing()) 
			{
				mLoader.dismiss();
			}
			
			// On success a toast confirms local storage and the activity finishes with RESULT_OK.
			// Otherwise a generic error dialog is shown and the upload dialog stays open.
			if(this.errorCode == 1)
			{
				showToast(R.string.upload_file_offline_success);
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
			}
			else
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SharePDFActivity.this);
				alertDialogBuilder.setMessage(R.string.upload_file_error);
				alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}	
			super.onPostExecute(unused);
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try
			{
				// As in createNewFiles, a joined thread does the work, and errorCode is read only
				// after the join.
				Thread th =  new Thread(new Runnable() 
				{
					public void run() 
					{
						try 
						{
							// Going through a file URI and back gives the same path as IMAGE_PATH
							// for an ordinary absolute path.
							Uri uri1 = Uri.fromFile(new File(IMAGE_PATH));
							File f = new File(uri1.getPath());

							//Copy the PDF into the private cache folder
							String mFilenamePath = "" + mFileCacheDir + "" + FILE_DATA.getId() + ".pdf";
							File oFile = new File(mFilenamePath);
							FilesUtils.copyDirectory(f, oFile);

							if (oFile != null)
							{
								// Only the file name is stored; the folder is the cache folder.
								FILE_DATA.setImageFile(oFile.getName());
							}
							DB.addFiles(FILE_DATA);

							Log.e(TAG, "PARAM_TAGS = \"" + PARAM_TAGS + "\"");

							// Tags such as "work, home," split into "work" and " home", which trim
							// to "work" and "home", and a trailing empty piece is dropped by
							// split. An empty tags string still gives one row with an empty value.
							String[] tagList = PARAM_TAGS.split(",");
							for (String tagName : tagList)
							{
								Tags tag = new Tags();
								// Each tag row uses the user's email as its key and copies the
								// file, cabinet, drawer and user ids from the record.
								tag.setKey(PARAM_TAG_EMAIL);
								tag.setValue(tagName.trim());
								tag.setFileId(FILE_DATA.getId());
								tag.setCabinetId(FILE_DATA.getCabinetId());
								tag.setDrawerId(FILE_DATA.getDrawerId());
								tag.setUserId(FILE_DATA.getUserId());

								DB.addTags(tag);
							}

							// Success is set only after the record and every tag row were written.
							errorCode = 1;
						}
						catch (Exception e)
						{
							errorCode = 903;
							e.printStackTrace();
						}
					}
				});
				th.start();
				th.join();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Every event uses the activity_upload string as its category.
	 */
	private void analyticsEventHit(String hitAction, String hitLabel)
	{
		mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.activity_upload)).setAction(hitAction).setLabel(hitLabel).build());
	}

	/**
	 * LockScreenService is started on each onStart, and the activity start is reported to Google
	 * Analytics.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		startService(new Intent(SharePDFActivity.this, LockScreenService.class));
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * The lock screen service is stopped when the activity is destroyed; a failure is only logged.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			stopService(new Intent(SharePDFActivity.this, LockScreenService.class));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
