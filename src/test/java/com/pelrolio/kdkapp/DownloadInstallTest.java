/*
 * Drives MainActivity's forced update from start to finish against MockWebServer. The NEWER
 * version reply raises a prompt, the positive button downloads the APK from the same server into
 * download/kdkapp.apk behind a progress dialog, and the archive's signature decides whether an
 * install intent is started. Each test queues the version reply before the APK reply, because the
 * server answers requests in queue order.
 */
package com.pelrolio.kdkapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class DownloadInstallTest extends ServerTestBase
{
    /**
     * Body served as the APK; the saved file's bytes are compared with it.
     */
    private static final String APK = "apk bytes";
    /**
     * Where the download is expected to land under the emulated external storage.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "download/kdkapp.apk");
    /**
     * Records the activities started through the application; the tests take them one at a time
     * with getNextStartedActivity.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Shows the forced update prompt from MainActivity's check and presses one of its buttons; the server has the APK's reply ready. */
    private void press(int button, MockResponse apkReply) throws Exception
    {
        // The first reply answers the version check and the second answers the APK request that
        // follows the button press.
        server.enqueue(new MockResponse().setBody(NEWER));
        server.enqueue(apkReply);
        grantStorage();
        Robolectric.setupActivity(MainActivity.class);
        // Waits for the version request so that the update prompt built from its reply is on
        // screen before the click.
        settle();
        latestAlert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The archive that the host reads from download/kdkapp.apk, signed with the given bytes; the app is signed with "01". */
    private void archiveSignedWith(String signature)
    {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The installed app's own signature, which the downloaded archive's signature is compared
        // against.
        pm.getInternalMutablePackageInfo("com.pelrolio.kdk").signatures = new Signature[]{new Signature("01")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.pelrolio.kdk";
        archive.signatures = new Signature[]{new Signature(signature)};
        // Registered under the exact absolute path, so a lookup of the downloaded file finds this
        // PackageInfo.
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    private ProgressDialog downloadFrom(MockResponse reply) throws Exception
    {
        press(AlertDialog.BUTTON_POSITIVE, reply);
        // Captured right after the click and before settle, while the progress dialog is still the
        // latest dialog shown.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits for the APK request and lets the download's outcome reach the main thread.
        RecordedRequest request = settle();
        assertEquals("/kdkapp.apk", request.getPath());
        // Closed once the download ends, whether it succeeded or failed.
        assertFalse(progress.isShowing());
        return progress;
    }

    @Test
    public void forcedUpdateDownloadsAndHandsTheApkToTheInstaller() throws Exception
    {
        archiveSignedWith("01");
        ProgressDialog progress = downloadFrom(new MockResponse().setBody(APK));
        // The 9-byte body has a known length, so 9 of 9 bytes gives 900 / 9 = 100 percent.
        assertEquals(100, progress.getProgress());
        assertArrayEquals(APK.getBytes(), Files.readAllBytes(apk.toPath()));

        // The most recent start comes first: the installer, then the unknown-sources screen before it.
        Intent install = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().toString().startsWith("content://com.pelrolio.kdk.fileprovider/"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.getNextStartedActivity().getAction());
    }

    @Test
    public void otherSignatureOrFailedDownloadReachesNoInstaller() throws Exception
    {
        archiveSignedWith("02");
        downloadFrom(new MockResponse().setBody(APK));
        // The unknown-sources screen still opens, but with a mismatched signature nothing is
        // started after it.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.getNextStartedActivity().getAction());
        assertNull(app.getNextStartedActivity());

        // Deleted first so the 404 case can show that a failed download leaves no file behind.
        apk.delete();
        downloadFrom(new MockResponse().setResponseCode(404));
        assertNull(app.getNextStartedActivity());
        assertFalse(apk.exists());
    }

    @Test
    public void cancelClosesThePromptAndDownloadsNothing() throws Exception
    {
        press(AlertDialog.BUTTON_NEGATIVE, new MockResponse());
        assertFalse(latestAlert().isShowing());
        // Allows half a second for any stray download request to arrive before counting; only the
        // version request is expected.
        Thread.sleep(500);
        assertEquals(1, server.getRequestCount());
    }
}
