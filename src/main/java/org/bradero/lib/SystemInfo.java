package org.bradero.lib;

import android.content.ComponentCallbacks;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;

/**
 * Answers the engine's questions about the device and the installed app, through the current
 * GF2Activity. Registered as the application's component callbacks; nothing here depends on
 * configuration or memory changes, which GF2Activity handles itself.
 */
public class SystemInfo implements ComponentCallbacks
{
    // The installed apk's path, where the engine reads its packed data.
    public static String getApkDir()
    {
        return GF2Activity.activityRef.get().getApplicationInfo().sourceDir;
    }

    public static String getCacheDir()
    {
        return GF2Activity.activityRef.get().getCacheDir().getAbsolutePath();
    }

    public static boolean isExternalStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isPermissionGranted(String permission)
    {
        return GF2Activity.activityRef.get().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    }

    @Override
    public void onLowMemory()
    {
    }
}
