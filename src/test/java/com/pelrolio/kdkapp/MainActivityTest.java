/*
 * Checks MainActivity on Robolectric: the view hierarchy and the start-up requests, the permission
 * flow from explanation through refusal to re-check, the pull-to-refresh switch driven by the
 * page's scroll position, and isWifi against the active network. webViewOf is shared with
 * StartOnHost to reach the WebView.
 */
package com.pelrolio.kdkapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import okhttp3.mockwebserver.MockResponse;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MainActivityTest extends ServerTestBase
{
    /** The WebViewScroll, last in the activity's SwipeRefreshLayout. */
    static WebViewScroll webViewOf(MainActivity activity)
    {
        // The content frame's first child is the SwipeRefreshLayout given to setContentView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Taken as the last child because SwipeRefreshLayout may hold its own spinner view ahead
        // of the WebView.
        return (WebViewScroll) layout.getChildAt(layout.getChildCount() - 1);
    }

    @Test
    public void startShowsThePageAndChecksTheVersion() throws Exception
    {
        // EQUAL keeps the version at 1, so the check sends its request but no update prompt
        // follows.
        server.enqueue(new MockResponse().setBody(EQUAL));
        grantStorage();
        WebViewScroll webView = webViewOf(Robolectric.setupActivity(MainActivity.class));
        assertTrue(webView.getParent() instanceof SwipeRefreshLayout);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("http://localhost:18080/index.html", shadowOf(webView).getLastLoadedUrl());
        // settle returns the version request itself, which shows that the check asked for
        // version.json.
        assertEquals("/version.json", settle().getPath());
    }

    @Test
    public void storagePermissionIsExplainedAskedAndRechecked() throws Exception
    {
        // Storage is not granted here, so start-up shows the permission explanation instead of
        // requesting the version.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("权限提示", shadowOf(latestAlert()).getTitle().toString());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button asked for the storage permission and nothing else.
        assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A denial brings up BaseActivity's refusal dialog and no new check.
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("温馨提示", shadowOf(latestAlert()).getTitle().toString());

        // The grant is set on the shadow before the callback because the re-check reads the
        // current permission state; the queued NEWER reply then leads it to the update prompt.
        server.enqueue(new MockResponse().setBody(NEWER));
        grantStorage();
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("发现新版本", shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void containerScrollTopSwitchesThePullAndAPullReloads() throws Exception
    {
        WebViewScroll webView = webViewOf(Robolectric.setupActivity(MainActivity.class));
        SwipeRefreshLayout layout = (SwipeRefreshLayout) webView.getParent();
        // A down event makes the WebView ask the page for the container's scroll offset.
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("document.getElementById(\"container\").scrollTop", shadowOf(webView).getLastEvaluatedJavascript());
        ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // The callback receives the script result as a string; an offset of 120 disables the pull.
        callback.onReceiveValue("120");
        assertFalse(layout.isEnabled());
        // An offset of 0 re-enables the pull and "null", as for a page without the element, keeps
        // it enabled, while a fractional 0.5 still counts as scrolled.
        callback.onReceiveValue("0");
        assertTrue(layout.isEnabled());
        callback.onReceiveValue("null");
        assertTrue(layout.isEnabled());
        callback.onReceiveValue("0.5");
        assertFalse(layout.isEnabled());

        // A finished pull calls the layout's listener; Robolectric draws nothing, so its spinner animation never ends.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is SwipeRefreshLayout's private field holding the listener that MainActivity
        // set.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Exactly one reload shows that the refresh listener calls webView.reload.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void isWifiOnlyForAnActiveWifiNetwork()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The shadow of this ConnectivityManager sets the active network that isWifi sees.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        VerUpdateManager manager = VerUpdateManager.getInstance();
        // Only a connected Wi-Fi network is expected to give true; mobile and no active network
        // both give false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(manager.isWifi(activity));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(manager.isWifi(activity));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(manager.isWifi(activity));
    }
}
