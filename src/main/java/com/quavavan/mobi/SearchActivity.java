/*
 * Shows files from the local database that match a query passed in the Intent extra
 * "searchString", and lets the user search again from an edit box or a search button. onCreate
 * sends a screen view to the analytics tracker, styles the toolbar title, then runs the first
 * query. Each search replaces filesList and the list adapter together, then shows either the list
 * or a no-records message. Tapping a row opens FullImageActivity with that file's id, title and
 * download link. onStart starts LockScreenService and reports the start to Google Analytics;
 * onStop reports the stop, and onDestroy stops the service.
 */
package com.quavavan.mobi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavan.mobi.adapter.FilesAdapter;
import com.quavavan.mobi.common.CommonClass;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.service.LockScreenService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity
{
    private static final String TAG = "SearchActivity";
    /**
     * Helper built in onCreate; here it is used only to show toast messages.
     */
    private CommonClass CC = null;
    /**
     * Loaded once from the asset Lato-Regular.ttf and shared by the toolbar title and every
     * FilesAdapter this screen creates.
     */
    private Typeface mTypeface = null;
    private DatabaseHelper DB = null;
    private EditText mSearchEdit = null;
    private ListView mFilesList = null;
    private TextView mErrorMessage = null;
    /**
     * Replaced by each search. The click listener reads rows from it by position, which works
     * because each search gives the adapter this same list.
     */
    private List<Files> filesList = new ArrayList<Files>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

        // The cast needs the app's Application class to be QuavaVanApplication; any other class
        // would throw ClassCastException here.
        QuavaVanApplication mApplication = ((QuavaVanApplication)getApplication());
        Tracker mTracker = mApplication.getAnalyticsTracker();
        mTracker.setScreenName(getString(R.string.activity_search));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        DB = new DatabaseHelper(this);
        CC = new CommonClass(this);

        String SEARCH_QUERY = "";
        mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        // Overwrites the empty default. Later its length places the cursor at the end of the
        // search box.
        SEARCH_QUERY = getIntent().getStringExtra("searchString");
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns null when there is no action bar, so the custom title is set
        // only when one exists.
        if (getSupportActionBar() != null)
        {
            // These flags show the custom title view, the home icon and the up arrow. Pressing the
            // up arrow reaches onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
            mTitle.setText(getTitle());
            mTitle.setTypeface(mTypeface);
        }

        mErrorMessage = (TextView)findViewById(R.id.errorMessage);
        mFilesList = (ListView)findViewById(R.id.filesList);
        mFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes filesList, so the row tapped and the data sent match the
                // adapter's list.
                Intent intAddFile = new Intent(getApplicationContext(), FullImageActivity.class);
                intAddFile.putExtra("image_id", ""+filesList.get(position).getId());
                intAddFile.putExtra("image_title", ""+filesList.get(position).getTitle());
                intAddFile.putExtra("image_url", ""+filesList.get(position).getDownloadLink());
                startActivity(intAddFile);
            }
        });

        // The first search uses the Intent query as given, without the empty-keyword check that
        // later searches make.
        filesList = DB.searchFilesList(SEARCH_QUERY, null);
        mFilesList.setAdapter(new FilesAdapter(this, filesList, mTypeface));
        // A null result and an empty list both lead to the no-records message.
        if (filesList != null && filesList.size() > 0)
        {
            mErrorMessage.setVisibility(View.GONE);
            mFilesList.setVisibility(View.VISIBLE);
        }
        else
        {
            mErrorMessage.setText(R.string.search_no_records_found);
            mErrorMessage.setVisibility(View.VISIBLE);
            mFilesList.setVisibility(View.GONE);
        }

        mSearchEdit = (EditText)findViewById(R.id.drawerSearchEdit);
        mSearchEdit.setText(SEARCH_QUERY);
        // Puts the cursor after the last character; for the query "cat" the selection index is 3.
        mSearchEdit.setSelection(SEARCH_QUERY.length());
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Trimming means "   " counts as empty and shows the toast, but the untrimmed text
                // is what gets searched. An empty box shows the toast on any editor action, while
                // a search runs only for IME_ACTION_SEARCH.
                if(mSearchEdit.getText().toString().trim().length() > 0)
                {
                    if(actionId == EditorInfo.IME_ACTION_SEARCH)
                    {
                        filesList = DB.searchFilesList(mSearchEdit.getText().toString(), null);
                        mFilesList.setAdapter(new FilesAdapter(SearchActivity.this, filesList, mTypeface));
                        if (filesList != null && filesList.size() > 0)
                        {
                            mErrorMessage.setVisibility(View.GONE);
                            mFilesList.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mErrorMessage.setText(R.string.search_no_records_found);
                            mErrorMessage.setVisibility(View.VISIBLE);
                            mFilesList.setVisibility(View.GONE);
                        }
                    }
                }
                else
                {
                    CC.showToast(R.string.search_enter_keyword);
                }
                // Returning false reports the action as not handled, so the framework can still
                // apply its default handling.
                return false;
            }
        });

        ImageView mSearchButton = (ImageView)findViewById(R.id.drawerSearchButton);
        mSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same check as the keyboard path, but the button click searches without any
                // action filter.
                if(mSearchEdit.getText().toString().trim().length() > 0)
                {
                    filesList = DB.searchFilesList(mSearchEdit.getText().toString(), null);
                    mFilesList.setAdapter(new FilesAdapter(SearchActivity.this, filesList, mTypeface));
                    if (filesList != null && filesList.size() > 0)
                    {
                        mErrorMessage.setVisibility(View.GONE);
                        mFilesList.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mErrorMessage.setText(R.string.search_no_records_found);
                        mErrorMessage.setVisibility(View.VISIBLE);
                        mFilesList.setVisibility(View.GONE);
                    }
                }
                else
                {
                    CC.showToast(R.string.search_enter_keyword);
                }

                // The keyboard is hidden whether or not a search ran. Any exception is printed
                // instead of ending the click handler.
                try
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            // This id comes from the up arrow enabled in onCreate; onBackPressed leaves the screen
            // as the back key does.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // onStart runs each time the screen becomes visible, so startService is called again. For
        // a service that is already running, it delivers another start request instead of creating
        // a second instance.
        Intent intent = new Intent(this, LockScreenService.class);
        startService(intent);
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Pairs with reportActivityStart in onStart, so the analytics session covers only the time
        // the screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        try
        {
            // stopService stops the service however many startService calls came before it; the
            // service starts again while another screen is started.
            Intent intent = new Intent(this, LockScreenService.class);
            stopService(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
}
