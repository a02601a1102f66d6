package com.pelrolio.kdkapp;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's log lines to Android's log.
 */
public class LoggerHelper
{
    public static void i(Context context, String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void e(Context context, String tag, String message)
    {
        Log.e(tag, message);
    }
}
