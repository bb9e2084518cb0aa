/*
 * Shows one of several web pages, chosen by the screenType intent extra, in a WebView under a
 * matching toolbar title and analytics screen name. onCreate picks the page's fields first, then
 * reports the screen and loads the page. SampleWebViewClient uses the SwipeRefreshLayout spinner
 * as the page-load indicator, and a swipe reloads the page. Like the import screen, it starts
 * LockScreenService in onStart and stops it in onDestroy.
 */
package com.quavavan.mobi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quavavan.mobi.service.LockScreenService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class HelpActivity extends AppCompatActivity {

    private WebView mWebView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The field defaults are the FAQ title; onCreate replaces all three for screen types 21 to 24.
     */
    private int ACTIVITY_NAME = R.string.title_activity_faq;
    private int TITLE = R.string.title_activity_faq;
    private String LINK = "";

    /**
     * called when activity is loaded
     *
     * @param savedInstanceState
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Action bar header title bold font
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        // screen types: 21 FAQ, 22 terms, 23 privacy, 24 help
        int screenType = getIntent().getIntExtra("screenType", 21);
        // A missing extra counts as 21. Any other value keeps the field defaults for name, title
        // and LINK. Type 24 loads the same page as 21, but under the help title and screen name.
        if (screenType == 21) {
            ACTIVITY_NAME = R.string.activity_faq;
            TITLE = R.string.title_activity_faq;
            LINK = "http://helppages.example/app-pages/faq.html";
        } else if (screenType == 22) {
            ACTIVITY_NAME = R.string.activity_terms;
            TITLE = R.string.title_activity_terms;
            LINK = "http://helppages.example/app-pages/terms.html";
        } else if (screenType == 23) {
            ACTIVITY_NAME = R.string.activity_privacy;
            TITLE = R.string.title_activity_privacy;
            LINK = "http://helppages.example/app-pages/privacy.html";
        } else if (screenType == 24) {
            ACTIVITY_NAME = R.string.activity_help;
            TITLE = R.string.title_activity_help;
            LINK = "http://helppages.example/app-pages/faq.html";
        }

        // Report screen view to analytics
        QuavaVanApplication mApplication = ((QuavaVanApplication) getApplication());
        Tracker mTracker = mApplication.getAnalyticsTracker();
        // The screen name follows the chosen type, so each page is reported on its own.
        mTracker.setScreenName(getString(ACTIVITY_NAME));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            // Set action bar title custom view
            TextView mTitle = ((TextView) toolbar.findViewById(R.id.toolbar_title));
            mTitle.setTextColor(ContextCompat.getColor(this, R.color.actionbarTextColor));
            mTitle.setText(TITLE);
            mTitle.setTypeface(mTypeface);
        }

        mWebView = (WebView) findViewById(R.id.webView);
        WebViewClient mWebViewClient = new SampleWebViewClient();
        mWebView.setWebViewClient(mWebViewClient);
        // JavaScript is enabled for the loaded pages, and the client set above keeps link
        // navigation inside this WebView.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(LINK);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe0,
                R.color.swipe1,
                R.color.swipe2,
                R.color.swipe3,
                R.color.swipe4,
                R.color.swipe5,
                R.color.swipe6,
                R.color.swipe7,
                R.color.swipe8,
                R.color.swipe9);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reload fires onPageStarted and onPageFinished again, which keep the spinner on
                // until the page has loaded.
                mWebView.reload();
            }//onRefresh
        });

    }

    /**
     * Called when the user clicks a button
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDone;
        // The toolbar Up arrow acts as Back; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                isDone = true;
                break;
            default:
                isDone = super.onOptionsItemSelected(item);
                break;
        }
        return isDone;
    }


    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // start stop lock screen application service
        Intent intent = new Intent(HelpActivity.this, LockScreenService.class);
        // Started on every onStart; it is stopped only in onDestroy.
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The catch keeps a failing stopService from escaping onDestroy.
        try {
            Intent intent = new Intent(HelpActivity.this, LockScreenService.class);
            stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ties page loading to the refresh spinner: it turns on when any page starts, including the
     * first load, which no swipe triggered, and off when the page finishes.
     */
    private class SampleWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // start the progress bar
            if (!mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load clicked links itself instead of handing them
            // to another app.
            return false;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}//class
