/*
 * Asks for one runtime permission at a time through a non-cancelable explanation dialog whose only
 * button starts the system request with request code 1. The refusal texts wait in fields until
 * onRequestPermissionsResult needs them. Subclasses call checkNeedPermission and may override the
 * result callback, calling super so that the refusal dialog still appears.
 */
package com.pelrolio.kdkapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Activity that explains a runtime permission before asking for it, and tells the user again when
 * it is refused.
 */
public class BaseActivity extends Activity
{
    /**
     * Refusal texts from the latest checkNeedPermission call that got past the granted check; a
     * later call overwrites them, and they stay null until such a call.
     */
    private String deniedTitle;
    private String deniedMessage;

    public void checkNeedPermission(final String permission, String title, String message, String deniedTitle, String deniedMessage)
    {
        // Already granted: no dialog is shown and the stored refusal texts keep their earlier
        // values.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        this.deniedTitle = deniedTitle;
        this.deniedMessage = deniedMessage;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, 1);
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result counts, matching the single permission asked for; an empty
        // array, as for an interrupted request, shows nothing, and the request code is not read.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            new AlertDialog.Builder(this)
                    .setTitle(deniedTitle)
                    .setMessage(deniedMessage)
                    .setPositiveButton("确定", null)
                    .show();
        }
    }
}
