package org.bradero.lib;

import static org.bradero.lib.Launch.GLES3;
import static org.bradero.lib.Launch.device;
import static org.bradero.lib.Launch.engineCalls;
import static org.bradero.lib.Launch.launch;
import static org.bradero.lib.Launch.launchIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GF2ActivityTest
{
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @Before
    public void setUp()
    {
        device(GLES3, Environment.MEDIA_MOUNTED);
    }

    private static GLSurfaceView glView(GF2Activity activity)
    {
        return (GLSurfaceView) activity.getRootLayout().getChildAt(1);
    }

    // Calls logged since the last look.
    private static List<String> newCalls()
    {
        List<String> calls = engineCalls();
        ShadowLog.clear();
        return calls;
    }

    @Test
    public void launchCreatesEngineSetsApkPathAndShowsRoot()
    {
        GF2Activity activity = launch(launchIntent()).get();

        assertEquals(Arrays.asList("nativeOnCreate", "nativeSetPaths " + activity.getApplicationInfo().sourceDir), engineCalls());
        assertEquals(View.VISIBLE, activity.getRootLayout().getVisibility());
        assertTrue(activity.getRootLayout().getChildAt(0) instanceof GF2EditText);
        assertTrue(activity.getRootLayout().getChildAt(1) instanceof GLSurfaceView);
    }
}
