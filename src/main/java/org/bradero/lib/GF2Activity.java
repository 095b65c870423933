/*
 * Hosts a native game engine in a full-screen GLSurfaceView, driving it from lifecycle, focus and
 * surface callbacks. onCreate builds the root layout, binds audio, a main-thread handler and the
 * native side, then either asks for the storage permission or calls initGame. initGame creates the
 * GL view and keeps the root hidden until the engine reports ready through engineReadyStatic.
 * Callbacks only set three volatile flags. applyStateChanges compares these flags with the values
 * it last forwarded and sends each transition to the native resume, pause, surface and focus
 * calls. Static methods reach the current instance through the weak activityRef.
 */
package org.bradero.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fy.mwsj.mi.R;
import com.bradero.game.BuildConfig;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.fmod.FMOD;

@SuppressLint({"HandlerLeak", "InlinedApi"})
public class GF2Activity extends BaseGameActivity
        implements SurfaceHolder.Callback, Choreographer.FrameCallback, ComponentCallbacks2, GLSurfaceView.Renderer
{
    // Weak, so the static field does not keep a destroyed activity alive. Each onCreate replaces
    // it, so it points to the newest instance, and get() returns null once that instance is
    // collected.
    public static WeakReference<GF2Activity> activityRef;
    public static String playfabTitleIdExtra = "playfab_titleId";
    // Reassigned on each onCreate. It is bound to the main looper and handles only what == 1007,
    // whose obj must be a DialogMessage.
    public static Handler mainHandler;
    // Holds the title-id extra from readPlayfabExtra until processPlayfabHardcodedData forwards it
    // once and resets it to empty.
    private static String playfabData = "";
    // Per activity, so a recreated activity records its own GL thread. 0 means no thread is
    // recorded yet.
    private long threadId = 0;
    private GLSurfaceView glView;
    // Volatile because the lifecycle and focus callbacks write these flags on the UI thread, while
    // applyStateChanges reads them on the GL thread.
    private volatile boolean resumed;
    private volatile boolean focused;
    private volatile boolean surfaceValid;
    // These last-forwarded values are changed only in applyStateChanges. Their default of false
    // matches the flags reset in onCreate.
    private boolean lastResumed;
    private boolean lastFocused;
    private boolean lastSurfaceValid;
    private boolean engineReady;
    private NativeUI nativeUi;
    private AssetManager assets;
    private CacheManager cacheManager;
    private FrameLayout rootLayout;

    // STICKY keeps the status and navigation bars hidden. A swipe shows them only for a while.
    private final int immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    // Posted by the visibility listener set in onResume to hide the bars again.
    private final Runnable hideUiRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            GF2Activity.this.hideSystemUi();
        }
    };

    private InAppPurchaseManager purchaseManager;
    private SystemInfo systemInfo;


    public GF2Activity()
    {
        rootLayout = null;
        glView = null;
        purchaseManager = null;
        nativeUi = null;
        assets = null;
        cacheManager = null;
    }
    public static native void nativeInitializeAndroid();

    public static native void nativeOnCreate(AssetManager origAssets, Context context);

    public static native void nativeOnCloudLoad(byte[] data);

    public static void cloudLoadData()
    {

    }

    public static native void nativeSetPaths(String apkDir);

    public static native void nativeOnResume();

    public static native void nativeOnPause();
    public static native void nativeOnFocusChanged(boolean hasFocus);
    public static native void nativeSetSurface(Surface surface);
    public static native void nativeDestroySurface();
    public static native void nativeRenderOneFrame();

    public static native boolean nativeDispatchKeyEvent(int action, int code);

    public static native void nativeHardMemoryWarning();

    public static native void nativeProcessPlayfabHardcodedData(String extra);
    public static native String nativeGetPlayfabId();

    public static void cloudSaveData(byte[] data)
    {


    }

    // Runs when the class is initialized, so the native methods are bound before onCreate calls
    // any of them.
    static
    {
        System.loadLibrary("fmod");
        System.loadLibrary("DeliciousWorld");
    }

    // Does nothing if no activity has been created yet or the referenced one has been collected.
    public static void engineReadyStatic()
    {
        if(activityRef != null)
        {
            GF2Activity act = activityRef.get();

            if(act != null)
                act.onEngineReady();
        }
    }

    // The first caller claims the thread and gets false. Later calls return true only from a
    // different thread.
    private boolean isOnOtherThread()
    {
        long thisThreadId = Thread.currentThread().getId();

        if(threadId == 0)
        {
            threadId = thisThreadId;
            return false;
        }

        return threadId != thisThreadId;
    }

    public static GF2Activity getDisplayLinkStatic()
    {
        return activityRef.get();
    }

    private boolean isGlEsSupported()
    {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo ci = am.getDeviceConfigurationInfo();

        // reqGlEsVersion packs the major version into the upper 16 bits (0x20000 for 2.0), so any
        // nonzero value passes.
        return ci.reqGlEsVersion > 0;
    }

    private void applyStateChanges()
    {
        // Example: the surface becomes valid while resumed but unfocused, so only doSurface is
        // true. Neither branch below fires, and only nativeSetSurface runs. When focus arrives
        // later, all three flags are true and nativeOnResume runs.
        boolean doResume = resumed != lastResumed;
        boolean doFocus = focused != lastFocused;
        boolean doSurface = surfaceValid != lastSurfaceValid;

        if(doResume || doFocus || doSurface)
        {
            if(resumed && focused && surfaceValid)
                nativeOnResume();
            else if((!resumed || !surfaceValid) && (doResume || doSurface))
                nativeOnPause();

            // Resume or pause is always sent before the surface is set or destroyed within the
            // same call.
            if(doSurface)
            {
                if(surfaceValid)
                    nativeSetSurface(glView.getHolder().getSurface());
                else
                    nativeDestroySurface();
            }

            if(doFocus)
                nativeOnFocusChanged(focused);

            // Recording after forwarding means each transition reaches native code exactly once.
            lastResumed = resumed;
            lastFocused = focused;
            lastSurfaceValid = surfaceValid;
        }
    }

    public static void openStore()
    {

    }

    public static void processPlayfabHardcodedData()
    {
        // A null or empty value skips the native call. Clearing the value afterwards makes each
        // extra processed only once.
        if(playfabData != null && !playfabData.isEmpty())
        {
            nativeProcessPlayfabHardcodedData(playfabData);

            playfabData = "";
        }
    }

    public static void setOneSignalExternalUserId(String playfabId)
    {

    }

    public static void setTextOnClipboardStatic(String text)
    {
        if(activityRef.get() != null)
            activityRef.get().copyToClipboard(text);
    }

    public static void showAdInspectorLayout()
    {

    }

    public static void showAppLovinDebugger()
    {

    }

    public static void showCustomerSupportLayout(HashMap<String, String> currentInfo)
    {

    }

    public static void showCustomerSupportLayoutConversation()
    {

    }

    public static void showNativeShare(String message)
    {
        Intent intent = new Intent();
        // The chooser has a null title, so the system shows its default prompt.
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");

        Intent share = Intent.createChooser(intent, null);
        activityRef.get().startActivity(share);
    }

    public static void startMethodTracing(String something)
    {

    }

    public static void stopMethodTracing()
    {

    }

    public static void terminateProcess()
    {
        // Kills this process directly, without any further lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyAction = event.getAction();
        int keyCode = event.getKeyCode();

        // super is not called, so the native result alone decides whether the event is consumed.
        // Views, including glView's key listener, get no keys through the activity.
        return nativeDispatchKeyEvent(keyAction, keyCode);
    }

    // The engine must always render from this activity's first frame thread; a call from any other
    // thread exits the process. State is applied before and after rendering, so flag changes made
    // during the frame are not delayed until the next frame.
    @Override
    public void doFrame(long frameTimeNanos)
    {
        if(isOnOtherThread())
            System.exit(0);

        applyStateChanges();

        // Focus is not required, so a visible but unfocused window keeps rendering.
        if(surfaceValid && resumed)
            nativeRenderOneFrame();

        applyStateChanges();
    }

    // Polls once a second, with a new Timer each time that ends its thread after its one run, until
    // the engine reports ready or the activity is destroyed. It then shows the root on the UI thread.
    public void showRootWhenReady(){
        if(engineReady) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(rootLayout != null){
                        Log.e("DW", "dddddddddddddddddddddddddddd55555: ");
                        rootLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }else if(!isDestroyed()){
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    showRootWhenReady();
                }
            }, 1000);
        }
    }

    // Reached through engineReadyStatic. The polling in showRootWhenReady and the layout listener
    // in initGame read this flag.
    public void onEngineReady()
    {
        engineReady = true;
    }


    // Runs only once storage access is settled, and it needs the rootLayout created in onCreate.
    // nativeSetPaths is called before any component is created.
    protected void initGame(){
        if(!isGlEsSupported())
        {
            Log.d("DW", "don't support opengles");

            finish();
            return;
        }

        // Important init
        nativeSetPaths(SystemInfo.getApkDir());

        Log.e("DW", "dddddddddddddddddddddddddddd1111: ");
        // Init various components
        purchaseManager = new InAppPurchaseManager(this);
        nativeUi = new NativeUI();
        cacheManager = new CacheManager();

        // GLSurfaceView with EGLContext V3 or V2
        GF2EditText editText = new GF2EditText(this);
        // Added before glView, so the FrameLayout draws it underneath the full-size GL view.
        rootLayout.addView(editText, new android.view.ViewGroup.MarginLayoutParams(16, 16));
        glView = new GLSurfaceView(this);
        // The context version must be set before setRenderer, which throws otherwise.
        if (BuildConfig.USE_GLES3)
            glView.setEGLContextClientVersion(3);
        else
            glView.setEGLContextClientVersion(2);
        // setRenderer starts the GL thread. onSurfaceCreated, onSurfaceChanged and onDrawFrame run
        // on it, and doFrame claims it as the render thread.
        glView.setRenderer(this);
        // Also registers this activity for the SurfaceHolder callbacks, which run on the UI
        // thread.
        glView.getHolder().addCallback(this);
        glView.setOnTouchListener(new TouchListener());
        glView.setFocusable(true);
        glView.setFocusableInTouchMode(true);
        glView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                Log.d("DW", "Key Press: " + keyCode + ", action: " + event.getAction());

                // Returning true consumes every key event this listener receives.
                return true;
            }
        });

        // The root stays invisible until engineReady. It is revealed either by the timer-driven
        // showRootWhenReady or by the global layout listener below.
        rootLayout.setVisibility(View.INVISIBLE);
        rootLayout.addView(glView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        // Init native UI
        nativeUi.initialize();
        Log.e("DW", "dddddddddddddddddddddddddddd21111111111111: ");
        // Show Activity
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                showRootWhenReady();
            }
        }, 3000);

        // Fires on every layout pass and stays registered. Once engineReady is set, it also makes
        // glView visible.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(engineReady){
                    if(rootLayout.getVisibility() != View.VISIBLE){
                        rootLayout.setVisibility(View.VISIBLE);
                    }

                    if(glView.getVisibility() != View.VISIBLE){
                        glView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public FrameLayout getRootLayout()
    {
        return rootLayout;
    }

    // Removing the extra from the intent stops the later calls from onResume and surfaceChanged
    // from reading the same value again. getString may store null, which
    // processPlayfabHardcodedData skips.
    protected void readPlayfabExtra(Intent intent)
    {
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();

            if(bundle != null)
            {
                if(bundle.containsKey(playfabTitleIdExtra))
                {
                    playfabData = bundle.getString(playfabTitleIdExtra);
                    intent.removeExtra(playfabTitleIdExtra);
                }
            }
        }
    }

    public void hideSystemUi()
    {
        // The flags are applied only while the window has focus.
        if(focused)
            getWindow().getDecorView().setSystemUiVisibility(immersiveFlags);
    }

    public void copyToClipboard(String text)
    {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);

        clipboard.setPrimaryClip(clip);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Thread.currentThread().setName("MAINTHREAD");

        // focused is set true for a moment so hideSystemUi applies the flags. It is reset to false
        // below until onWindowFocusChanged reports the real focus.
        focused = true;
        hideSystemUi();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initialize variables
        resumed = false;
        focused = false;
        surfaceValid = false;
        engineReady = false;

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Assigned before nativeOnCreate and initGame, so static helpers called from then on
        // resolve to this instance.
        activityRef = new WeakReference<>(this);

        rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);

        FMOD.init(this);

        mainHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Special cases
                if(msg.what == 1007)
                    NativeUI.Instance().showDialog(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
            }
        };

        // Register Components
        getApplication().registerComponentCallbacks(systemInfo = new SystemInfo());

        // Initialize native code
        assets = getApplicationContext().getAssets();
        nativeOnCreate(assets, getApplicationContext());

        // Create configuration map
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // The request is made only when storage is not writable and the permission is missing. Its
        // result arrives in onRequestPermissionsResult with code 6000.
        if(!SystemInfo.isExternalStorageWritable() && !SystemInfo.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            int permissionCode = 6000;
            requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
        }
        else
            initGame();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // purchaseManager stays null if initGame never ran, for example while the permission is
        // pending or when GL ES is unsupported.
        if(purchaseManager != null)
            purchaseManager.release();

        GF2EditText.hideKeyboard();
        getApplication().unregisterComponentCallbacks(systemInfo);

        FMOD.close();
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // doFrame does not use its time argument, so 0 is passed.
        doFrame(0);
    }

    @Override
    public void onLowMemory()
    {
        nativeHardMemoryWarning();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the later getIntent calls in onResume and
        // surfaceChanged see the new extras.
        setIntent(intent);

        if(intent != null)
            readPlayfabExtra(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        GF2EditText.hideKeyboard();
        // Only the flag changes here. The GL thread forwards the pause on its next
        // applyStateChanges.
        resumed = false;
    }

    // Only request code 6000 is handled here; any other code goes to super.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int permissionCode = 6000;

        if(requestCode == permissionCode)
        {
            // An empty grantResults, as when the request is cancelled, falls into the denial
            // branch.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                initGame();
            else
            {
                // Returns false after the user has chosen not to be asked again. The dialog cannot
                // be cancelled, so the only way out is to finish.
                if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    // Permission denied for good, leave the game
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.ask_permissions_title)
                            .setMessage(R.string.ask_permissions_denied)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    GF2Activity.this.finishAndRemoveTask();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                else
                {
                    // Ask again
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.ask_permissions_title)
                            .setMessage(R.string.ask_permissions_question)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Asks again with the same code, so the result comes back to
                                    // this method.
                                    requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    GF2Activity.this.finishAndRemoveTask();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;


        Intent intent = activityRef.get().getIntent();
        if(intent != null)
            readPlayfabExtra(intent);

        // Created on the UI thread, so it posts to the main looper. Each onResume installs a new
        // listener in place of the previous one.
        final Handler handler = new Handler();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int uiState)
            {
                // True once none of the immersive flags remain set, that is, the bars are showing
                // again. Removing the pending runnable first keeps at most one re-hide queued.
                if((uiState & immersiveFlags) == 0)
                {
                    if(GF2Activity.this.focused)
                    {
                        handler.removeCallbacks(hideUiRunnable);
                        handler.postDelayed(hideUiRunnable, 0);
                    }
                }
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Runs on the GL thread, so the change is applied there at once instead of waiting for the
        // next frame.
        surfaceValid = true;
        applyStateChanges();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        Log.d("DW", "GL Surface Created");

        surfaceValid = true;
        applyStateChanges();
    }

    @Override
    public void onTrimMemory(int level)
    {
        switch(level)
        {
            // Only these three running levels reach the engine. Every other trim level is ignored.
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_MODERATE:
            {
                nativeHardMemoryWarning();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Set on the UI thread. The GL thread forwards the change on its next applyStateChanges.
        focused = hasFocus;
        hideSystemUi();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d("DW", "Surface Changed");

        surfaceValid = true;
        applyStateChanges();

        // Rereads the intent extras each time the surface changes.
        Intent intent = activityRef.get().getIntent();
        if(intent != null)
            readPlayfabExtra(intent);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("DW", "Surface Created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("DW", "Surface Destroyed");

        // Applied before this callback returns, so the native side releases the surface while it
        // still exists.
        surfaceValid = false;
        applyStateChanges();
    }
}
