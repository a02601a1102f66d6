package com.pelrolio.kdkapp;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a throwable into text for the log.
 */
public class ExceptionCrashHandler
{
    public static String getFormatStackTrace(Throwable e)
    {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
