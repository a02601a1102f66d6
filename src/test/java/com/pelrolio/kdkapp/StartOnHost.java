package com.pelrolio.kdkapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs MainActivity in Robolectric, Android's host here, against the update
 * server stand-in, and prints what the screen shows. Not a test: run it with -Dtest=StartOnHost.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOnHost
{
    @Test
    public void start() throws Exception
    {
        // The user allowed the storage permission, as on a device.
        ServerTestBase.grantStorage();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("页面: " + shadowOf(MainActivityTest.webViewOf(activity)).getLastLoadedUrl());
        for (int i = 0; i < 100 && ServerTestBase.latestAlert() == null && ShadowToast.getTextOfLatestToast() == null; i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (ServerTestBase.latestAlert() != null)
        {
            ShadowAlertDialog alert = shadowOf(ServerTestBase.latestAlert());
            System.out.println("对话框: " + alert.getTitle() + " / " + alert.getMessage());
        }
        else
        {
            System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
