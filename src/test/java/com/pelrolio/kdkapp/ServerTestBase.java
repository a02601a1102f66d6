/*
 * Shared setup for the Robolectric tests that talk HTTP: a fresh MockWebServer for each test on
 * fixed port 18080, canned version replies, and helpers that grant storage, find the latest alert
 * and wait for a request's outcome.
 */
package com.pelrolio.kdkapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** Tests against MockWebServer on the port of app_version_check_url. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase
{
    /**
     * Version 2 with forced update on and a download URL served by the same mock server.
     */
    static final String NEWER = "{\"APP_NAME\":\"kdkapp\",\"APP_VersionNum\":2,\"APP_VersionDesc\":\"修复问题\",\"APP_IfForceUpdate\":true,\"APP_Download_URL\":\"http://localhost:18080/kdkapp.apk\"}";
    /**
     * The same reply with the version lowered to 1, which the checks answer with no prompt.
     */
    static final String EQUAL = NEWER.replace("\"APP_VersionNum\":2", "\"APP_VersionNum\":1");
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception
    {
        // Fixed port because the app's URLs name localhost:18080; if another process holds the
        // port, the test fails here.
        server.start(18080);
    }

    @After
    public void stopServer() throws Exception
    {
        // Shut down after each test so that the next test can bind the same port.
        server.shutdown();
    }

    static void grantStorage()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    static AlertDialog latestAlert()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Takes the next request, then runs the main looper once OkHttp's thread has posted its outcome. */
    RecordedRequest settle() throws Exception
    {
        // Fails the test if no request arrives within 5 seconds.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        // The sleep gives OkHttp's thread time to post its outcome; idle then runs that work on
        // the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }
}
