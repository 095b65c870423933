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

    // Fires the surface callbacks that the GL view's holder holds, as the window does. The view's
    // own callback is left out: its GL thread needs an EGL driver that the host has not.
    private static void surface(GF2Activity activity, boolean valid)
    {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(glView(activity)).getFakeSurfaceHolder();
        for(SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            if(callback instanceof View)
                continue;
            if(valid)
            {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 1, 640, 480);
            }
            else
                callback.surfaceDestroyed(holder);
        }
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

    @Test
    public void surfaceAndFocusChangesReachEngineByTheRules()
    {
        GF2Activity activity = launch(launchIntent()).get();
        newCalls();

        surface(activity, true);
        assertEquals(Arrays.asList("nativeOnResume", "nativeSetSurface null", "nativeOnFocusChanged true"), newCalls());

        surface(activity, true);
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeRenderOneFrame"), newCalls());

        activity.onWindowFocusChanged(false);
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeOnFocusChanged false", "nativeRenderOneFrame"), newCalls());

        surface(activity, false);
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeOnPause", "nativeDestroySurface"), newCalls());
    }

    @Test
    public void leavingResumedPausesStopsFramesAndResumeNeedsFocus()
    {
        ActivityController<GF2Activity> controller = launch(launchIntent());
        GF2Activity activity = controller.get();
        surface(activity, true);
        newCalls();

        controller.pause();
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeOnPause"), newCalls());

        activity.onWindowFocusChanged(false);
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeOnFocusChanged false"), newCalls());

        controller.resume();
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeRenderOneFrame"), newCalls());

        activity.onWindowFocusChanged(true);
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeOnResume", "nativeOnFocusChanged true", "nativeRenderOneFrame"), newCalls());
    }
}
