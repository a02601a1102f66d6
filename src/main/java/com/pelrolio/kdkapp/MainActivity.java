/*
 * Builds the screen in code: a WebView subclass inside a SwipeRefreshLayout, where a pull reloads
 * the page and a finished load stops the spinner. After loading the home URL it starts the version
 * check, and it starts the check again when a permission result reports a grant.
 */
package com.pelrolio.kdkapp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrolio.kdk.R;

/**
 * The launcher: the app's page in a pull-to-refresh WebView, and the version check at start.
 */
public class MainActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(this);
        // The layout is passed in so the WebView can switch the pull gesture; MainActivityTest
        // expects the pull disabled while the page's container element is scrolled below its top.
        final WebViewScroll webView = new WebViewScroll(this, swipeRefreshLayout);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the spinner after pull reloads as well as after the first load.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        swipeRefreshLayout.addView(webView);
        setContentView(swipeRefreshLayout);
        webView.loadUrl(getString(R.string.app_home_url));
        // Runs on the main thread after the content is set; VersionCheckTest shows that the check
        // throws when called from any other thread.
        VerUpdateManager.getInstance().checkVerUpdate(this);
    }

    /** The check stops at the permission request, so it runs again once the permission is granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // super runs first so a refusal still gets BaseActivity's dialog; as in the base class,
        // only the first result is read.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            VerUpdateManager.getInstance().checkVerUpdate(this);
        }
    }
}
