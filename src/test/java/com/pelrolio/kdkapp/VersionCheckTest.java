/*
 * Calls the version check directly on a plain BaseActivity with storage already granted, so each
 * check goes straight to the version request. The tests cover a newer reply raising the update
 * prompt, an equal reply raising nothing, an HTTP error giving a toast, and the check refusing to
 * run off the main thread.
 */
package com.pelrolio.kdkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class VersionCheckTest extends ServerTestBase
{
    private BaseActivity activity;

    @Before
    public void setUp()
    {
        grantStorage();
        // A bare BaseActivity keeps MainActivity's own start-up check out of the server's request
        // queue.
        activity = Robolectric.setupActivity(BaseActivity.class);
    }

    @Test
    public void newerVersionShowsThePromptEvenWithoutTheUnusedName() throws Exception
    {
        // APP_NAME is removed together with its comma, so the JSON stays valid without that key.
        server.enqueue(new MockResponse().setBody(NEWER.replace("\"APP_NAME\":\"kdkapp\",", "")));
        VerUpdateManager.getInstance().checkVerUpdate(activity);
        settle();
        assertEquals("发现新版本", shadowOf(latestAlert()).getTitle().toString());
        // The prompt's message is the reply's APP_VersionDesc.
        assertEquals("修复问题", shadowOf(latestAlert()).getMessage().toString());
    }

    @Test
    public void equalVersionShowsNothingAndHttpErrorToasts() throws Exception
    {
        server.enqueue(new MockResponse().setBody(EQUAL));
        VerUpdateManager.getInstance().checkVerUpdate(activity);
        settle();
        // Neither a dialog nor a toast appears, so an equal version is silent.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A 500 reply takes the failure path, which shows a toast instead of a dialog.
        server.enqueue(new MockResponse().setResponseCode(500));
        VerUpdateManager.getInstance().checkVerUpdate(activity);
        settle();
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
                    // Runs on a plain thread without a looper; the exception is kept and checked
                    // after join.
                    manager.checkVerUpdate(activity);
                } catch (Throwable e) {
                    thrown.set(e);
                }
            }
        });
        thread.start();
        thread.join();
        // Only the start of the message is fixed; if nothing was thrown, thrown.get() is null and
        // the test fails there.
        assertTrue(thrown.get().getMessage().startsWith("必须在UI主线程中调用"));
    }
}
