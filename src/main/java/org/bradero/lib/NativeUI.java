package org.bradero.lib;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows the engine's dialogs on the current activity. initialize() makes this the instance that
 * Instance() returns.
 */
public class NativeUI
{
    private static NativeUI instance;

    public static NativeUI Instance()
    {
        return instance;
    }

    public void initialize()
    {
        instance = this;
    }

    public void showDialog(String title, String message)
    {
        Activity activity = GF2Activity.activityRef.get();

        if(activity != null)
        {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
