/*
 * Drives GF2Activity on a Robolectric device and compares the engine calls logged under the
 * "Engine" tag with the expected order. The calls are checked across surface, focus, pause and
 * resume changes, the storage permission flow, input, memory trims, the clipboard, share and
 * dialog requests, the playfab extra, immersive mode and teardown. setUp gives each test OpenGL ES
 * 3 and mounted storage before launch, and some tests change this. The surface, newCalls, deny and
 * click helpers fire callbacks or read results the way the window and the user would.
 */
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
        // Child 0 of the root is the GF2EditText and child 1 is the GL view, as the launch test
        // asserts.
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
        // Clearing the log is what limits each look to new calls, because engineCalls() returns
        // everything logged since the test began.
        ShadowLog.clear();
        return calls;
    }

    @Test
    public void launchCreatesEngineSetsApkPathAndShowsRoot()
    {
        GF2Activity activity = launch(launchIntent()).get();

        // At launch the engine only gets created and given the apk path, with nothing about
        // resuming, because no surface exists yet.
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
        // The first valid surface resumes the engine and hands it the surface. Focus, which the
        // activity already had from launch, is reported after that.
        assertEquals(Arrays.asList("nativeOnResume", "nativeSetSurface null", "nativeOnFocusChanged true"), newCalls());

        // A second create or change of the surface sends nothing new, so only the frame's render
        // call shows up.
        surface(activity, true);
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeRenderOneFrame"), newCalls());

        // Losing focus is reported to the engine, but frames keep rendering.
        activity.onWindowFocusChanged(false);
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeOnFocusChanged false", "nativeRenderOneFrame"), newCalls());

        // Once the surface is destroyed the engine is paused and its surface released, and the
        // following frame renders nothing.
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

        // Pausing the activity pauses the engine, and the frame after it renders nothing.
        controller.pause();
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeOnPause"), newCalls());

        // Focus changes still reach the engine while the activity is paused.
        activity.onWindowFocusChanged(false);
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeOnFocusChanged false"), newCalls());

        // After resume without focus, frames render again, but nativeOnResume is held back.
        controller.resume();
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeRenderOneFrame"), newCalls());

        // Focus returning is what sends nativeOnResume, ahead of the focus call and the frame.
        activity.onWindowFocusChanged(true);
        activity.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeOnResume", "nativeOnFocusChanged true", "nativeRenderOneFrame"), newCalls());
    }

    // Draws one frame on a new thread, as a new GL thread does.
    private static void drawOnNewThread(GF2Activity activity) throws InterruptedException
    {
        Thread glThread = new Thread(() -> activity.onDrawFrame(null));
        glThread.start();
        // Joining the thread makes sure the frame's calls are logged before the caller reads them.
        glThread.join();
    }

    @Test
    public void recreatedActivityRendersOnItsNewGlThread() throws InterruptedException
    {
        ActivityController<GF2Activity> controller = launch(launchIntent());
        surface(controller.get(), true);
        // The first activity has drawn on its own thread. The recreated one must still render from
        // a different thread, so rendering must not stay bound to the first GL thread.
        drawOnNewThread(controller.get());

        controller.recreate();
        surface(controller.get(), true);
        newCalls();
        drawOnNewThread(controller.get());
        assertEquals(Arrays.asList("nativeRenderOneFrame"), newCalls());
    }

    @Test
    public void withoutOpenGlEsTheActivityFinishes()
    {
        // A GL ES version of 0 means the device has no OpenGL ES. The activity finishes after
        // nativeOnCreate and never sets the paths.
        device(0, Environment.MEDIA_MOUNTED);
        GF2Activity activity = launch(launchIntent()).get();

        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("nativeOnCreate"), engineCalls());
    }

    @Test
    public void storagePermissionIsAskedAndGrantStartsGame()
    {
        // With removed storage the activity asks for the storage permission with request code
        // 6000, and the game does not start until the result comes back.
        device(GLES3, Environment.MEDIA_REMOVED);
        GF2Activity activity = launch(launchIntent()).get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6000, request.requestCode);
        assertEquals(Arrays.asList("nativeOnCreate"), newCalls());

        // A grant starts the game, and setting the paths is its first engine call.
        activity.onRequestPermissionsResult(6000, STORAGE, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals("nativeSetPaths " + activity.getApplicationInfo().sourceDir, newCalls().get(0));
    }

    private static AlertDialog deny(GF2Activity activity, boolean rationale, int stringId)
    {
        // The rationale flag chooses the message: true gives the ask-again question and false
        // gives the denied notice.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], rationale);
        activity.onRequestPermissionsResult(6000, STORAGE, new int[]{ PackageManager.PERMISSION_DENIED });

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(stringId), shadowOf(dialog).getMessage().toString());
        // A denial only shows the dialog; the activity finishes only after a button is pressed.
        assertFalse(activity.isFinishing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deniedStoragePermissionAsksAgainOrLeaves()
    {
        device(GLES3, Environment.MEDIA_REMOVED);
        GF2Activity activity = launch(launchIntent()).get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        // Accepting the question requests the permission again, as a new request with the same
        // code 6000.
        click(deny(activity, true, com.fy.mwsj.mi.R.string.ask_permissions_question), DialogInterface.BUTTON_POSITIVE);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(6000, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Declining the question finishes the activity.
        click(deny(activity, true, com.fy.mwsj.mi.R.string.ask_permissions_question), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // Clearing the finishing flag lets deny() check again that the next denial does not finish
        // by itself.
        shadowOf(activity).resetIsFinishing();
        // Without a rationale even the OK button finishes the activity, and the paths are never
        // set in this whole flow.
        click(deny(activity, false, com.fy.mwsj.mi.R.string.ask_permissions_denied), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(engineCalls().toString().contains("nativeSetPaths"));
    }

    @Test
    public void keysAndTouchesReachEngine()
    {
        GF2Activity activity = launch(launchIntent()).get();
        newCalls();

        // The back key's up event is passed on and not consumed. It is logged as action 1 and key
        // code 4, ACTION_UP and KEYCODE_BACK.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // A down at (12, 34) is logged as masked action 0, pointer id 0 and its position, and the
        // view consumes it.
        assertTrue(glView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0)));
        assertEquals(Arrays.asList("nativeDispatchKeyEvent 1 4", "nativeOnTouch 0 0 12.0 34.0"), engineCalls());
    }

    @Test
    public void runningMemoryLevelsWarnEngine()
    {
        GF2Activity activity = launch(launchIntent()).get();
        newCalls();

        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Only four of these six calls warn the engine; the test name ties the warnings to the
        // running levels.
        assertEquals(Collections.nCopies(4, "nativeHardMemoryWarning"), engineCalls());
    }

    @Test
    public void engineCallsReachClipboardShareAndDialog()
    {
        GF2Activity activity = launch(launchIntent()).get();

        // The static call reaches the clipboard through the current activity without being handed
        // one.
        GF2Activity.setTextOnClipboardStatic("code 42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        GF2Activity.showNativeShare("play with me");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share starts a chooser that wraps the plain-text send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("play with me", send.getStringExtra(Intent.EXTRA_TEXT));

        DialogMessage dialog = new DialogMessage();
        dialog.title = "Saved";
        dialog.message = "Your game is saved.";
        // Message 1007 carrying a DialogMessage is what the engine posts to show a dialog. The
        // looper must idle before the dialog exists.
        Message.obtain(GF2Activity.mainHandler, 1007, dialog).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Saved", shown.getTitle().toString());
        assertEquals("Your game is saved.", shown.getMessage().toString());
    }

    @Test
    public void playfabExtraReachesEngineOncePerIntent()
    {
        ActivityController<GF2Activity> controller = launch(launchIntent().putExtra(GF2Activity.playfabTitleIdExtra, "A1"));
        newCalls();

        GF2Activity.processPlayfabHardcodedData();
        // The second call sends nothing, so the title id reaches the engine once for each intent.
        GF2Activity.processPlayfabHardcodedData();
        assertEquals(Arrays.asList("nativeProcessPlayfabHardcodedData A1"), newCalls());

        // A new intent with another id makes one more report possible.
        controller.newIntent(launchIntent().putExtra(GF2Activity.playfabTitleIdExtra, "B2"));
        GF2Activity.processPlayfabHardcodedData();
        GF2Activity.processPlayfabHardcodedData();
        assertEquals(Arrays.asList("nativeProcessPlayfabHardcodedData B2"), newCalls());
    }

    @Test
    public void immersiveFlagsComeBackWhenSystemClearsThem()
    {
        GF2Activity activity = launch(launchIntent()).get();
        View decor = activity.getWindow().getDecorView();
        // Launch sets the decor's system UI flags to this value.
        assertEquals(5894, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        // Idling lets the activity's reaction to the visibility change run, which puts the same
        // flags back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5894, decor.getSystemUiVisibility());
    }

    @Test
    public void destroyHidesKeyboard()
    {
        ActivityController<GF2Activity> controller = launch(launchIntent());
        View text = controller.get().getRootLayout().getChildAt(0);
        InputMethodManager imm = controller.get().getSystemService(InputMethodManager.class);
        imm.showSoftInput(text, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Destroying the activity must close the keyboard opened for the text field.
        controller.destroy();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
