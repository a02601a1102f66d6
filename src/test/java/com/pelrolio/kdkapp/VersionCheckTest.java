package com.pelrolio.kdkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest
{
    static final String NEWER = "{\"APP_NAME\":\"kdkapp\",\"APP_VersionNum\":2,\"APP_VersionDesc\":\"修复问题\",\"APP_IfForceUpdate\":true,\"APP_Download_URL\":\"http://localhost:18080/kdkapp.apk\"}";

    private final MockWebServer server = new MockWebServer();
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception
    {
        server.start(18080);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.setupActivity(BaseActivity.class);
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    /** Runs the main looper until OkHttp's thread has posted the reply's outcome. */
    static void settle(MockWebServer server) throws Exception
    {
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS) != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionShowsThePrompt() throws Exception
    {
        server.enqueue(new MockResponse().setBody(NEWER));
        VerUpdateManager.getInstance().checkVerUpdate(activity);
        settle(server);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void equalVersionShowsNothingAndHttpErrorToasts() throws Exception
    {
        server.enqueue(new MockResponse().setBody(NEWER.replace("\"APP_VersionNum\":2", "\"APP_VersionNum\":1")));
        VerUpdateManager.getInstance().checkVerUpdate(activity);
        settle(server);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        server.enqueue(new MockResponse().setResponseCode(500));
        VerUpdateManager.getInstance().checkVerUpdate(activity);
        settle(server);
        assertEquals("版本检测失败了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offTheMainThreadThrows() throws Exception
    {
        final VerUpdateManager manager = VerUpdateManager.getInstance();
        final AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.checkVerUpdate(activity);
                } catch (Throwable e) {
                    thrown.set(e);
                }
            }
        });
        thread.start();
        thread.join();
        assertTrue(thrown.get().getMessage().startsWith("必须在UI主线程中调用"));
    }
}
