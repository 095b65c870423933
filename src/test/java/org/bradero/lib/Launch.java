package org.bradero.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the game on a Robolectric device with OpenGL ES 3 and mounted storage, as the
 * launcher starts it, and prints what a person would see and the engine's calls. Run it with
 * {@code mvn -q test -Dtest=Launch}. The tests start the game through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    static final int GLES3 = 0x30000;

    // The device's part: its OpenGL ES version (0 for none) and its external storage state.
    static void device(int glEsVersion, String storageState)
    {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(info);
        ShadowEnvironment.setExternalStorageState(storageState);
    }

    // Created, started, resumed, visible and focused, as after a tap on the launcher icon.
    static ActivityController<GF2Activity> launch(Intent intent)
    {
        return Robolectric.buildActivity(GF2Activity.class, intent).setup().windowFocusChanged(true);
    }

    static Intent launchIntent()
    {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    // What the engine stand-in logged, one call with its arguments per line.
    static List<String> engineCalls()
    {
        List<String> calls = new ArrayList<>();
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
            calls.add(item.msg);
        return calls;
    }

    @Test
    public void run() throws InterruptedException
    {
        device(GLES3, Environment.MEDIA_MOUNTED);
        GF2Activity activity = launch(launchIntent()).get();

        // The reveal timer's first check runs after 3 s on its own thread.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();

        FrameLayout root = activity.getRootLayout();
        System.out.println("Screen: root " + (root.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        for(int i = 0; i < root.getChildCount(); i++)
        {
            View child = root.getChildAt(i);
            System.out.println("  " + child.getClass().getSimpleName() + " " + child.getWidth() + "x" + child.getHeight());
        }
        System.out.println("Engine calls:");
        for(String call : engineCalls())
            System.out.println("  " + call);
    }
}
