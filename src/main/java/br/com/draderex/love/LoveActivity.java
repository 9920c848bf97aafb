/*
 * Hosts the Love2D game and bridges Android lifecycle callbacks, intents and permission results to
 * a Lua runtime through TPNEnvironment. Tasks that native code sends through the dispatcher are
 * queued in pendingTasks from a background thread. They run against the game's LuaState only when
 * Lua calls _flushNativeCallbacks, so Lua decides when native events arrive. A launcher-icon
 * splash covers the layout from onCreate until Lua calls _removeSplash. A screen-off receiver
 * pauses the native side, and onResume resumes it only after such a pause.
 */
package br.com.draderex.love;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;
import br.com.draderex.tpnlibrary.TPNRuntimeTaskDispatcher;

import com.crashlytics.android.Crashlytics;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.love2d.android.GameActivity;

public class LoveActivity extends GameActivity {
    /**
     * Shared queue and lock between the dispatcher's background threads and the Lua flush
     * function; it is only touched inside synchronized blocks.
     */
    private final ArrayList<TPNRuntimeTask> pendingTasks = new ArrayList<TPNRuntimeTask>();
    private boolean hadPause = false;
    /**
     * Set only by the screen-off receiver, so onResume calls nativeResume only to undo a
     * nativePause that this class made itself.
     */
    private boolean calledNativePause = false;

    /**
     * Events are maps tagged name "system" with a type such as "applicationStart" or
     * "applicationOpen"; callers may add keys, as handleIntent adds "url".
     */
    private Map<Object, Object> createSystemEvent(String type) {
        Map<Object, Object> event = new HashMap<Object, Object>();
        event.put("name", "system");
        event.put("type", type);
        return(event);
    }

    /**
     * Builds the game's LuaState with the standard libraries, the Java plugin loader and two
     * globals that Lua calls: _flushNativeCallbacks and _removeSplash.
     */
    public LuaState createLuaState() {
        final LuaState lua = new LuaState();
        // open the usual standard libraries
        lua.openLibs();

        // registers our loader after all other loaders
        lua.getGlobal("package");
        lua.getField(-1, "loaders");
        lua.pushJavaFunction(JavaLuaPluginLoader.getInstance());
        // With the function on top, index -2 is the loaders table, and length(-2) counts its
        // entries, so if there are four loaders the plugin loader lands at index 5 and is tried
        // last; rawSet pops the function.
        lua.rawSet(-2, lua.length(-2) + 1);
        // Pops loaders and package, leaving the stack as it was before.
        lua.pop(2);

        lua.pushJavaFunction(new JavaFunction() {
            @Override
            public int invoke(LuaState lua) {
                // The lock is held while tasks run, so a task dispatched meanwhile blocks on its
                // background thread, is added after the clear below and runs on the next flush
                // instead of being lost.
                synchronized (pendingTasks) {
                    if (!pendingTasks.isEmpty()) {
                        // Tasks get the state built in createLuaState through this runtime, not
                        // the invoke argument.
                        TPNRuntime runtime = new TPNRuntime() {
                            @Override
                            public LuaState getLuaState() {
                               return lua;
                            }
                        };
                        for (TPNRuntimeTask task : pendingTasks) {
                            // Each task is isolated: a failure is logged and the loop moves on to
                            // the rest of the queue.
                            try {
                                task.executeUsing(runtime);
                            } catch (LuaRuntimeException e) {
                                // Lua errors are wrapped in HybridLuaRuntimeException before
                                // logging; other exceptions are logged as they are.
                                Crashlytics.logException(new HybridLuaRuntimeException(e));
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                        pendingTasks.clear();
                    }
                    return 0;
                }
            }
        });
        lua.setGlobal("_flushNativeCallbacks");
        lua.pushJavaFunction(new JavaFunction() {
            @Override
            public int invoke(LuaState lua) {
                // Called on the Lua thread, but views may only change on the UI thread, so the
                // removal is posted there.
                if (customSplash != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked again because two quick calls can post two runnables; the
                            // second finds customSplash null and does nothing.
                            if (customSplash != null && mLayout != null) {
                                mLayout.removeView(customSplash);
                            }
                            customSplash = null;
                        }
                    });
                }
                return 0;
            }
        });
        lua.setGlobal("_removeSplash");
        return(lua);
    }

    public void enterImmersiveMode() {
        super.enterImmersiveMode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and later, hides the status and navigation bars with sticky immersive
            // flags; older versions keep only what the superclass does.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Only intents that carry a data URI become "applicationOpen" events; the URI goes in as a
     * string under "url".
     */
    protected void handleIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            final Map<Object, Object> event = createSystemEvent("applicationOpen");
            event.put("url", data.toString());
            TPNEnvironment.dispatchTask(LuaTools.createRuntimeEventDispatchTask(event));
        }
    }

    protected void logException(UnsatisfiedLinkError e) {
        Crashlytics.logException(e);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TPNEnvironment.notifyActivityResult(requestCode, resultCode, data);
    }

    /**
     * Crashlytics starts first, so crashes in the steps below are reported as well.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).build());
        int requestedOrientation = getResources().getInteger(R.integer.screen_orientation);
        // Orientation is requested only when it differs from the configured value, which avoids a
        // needless change request.
        if (getRequestedOrientation() != requestedOrientation) {
            setRequestedOrientation(requestedOrientation);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
            // user landscape is only available from API level 18
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        TPNEnvironment.setCurrentActivity(this);
        // Installed before super.onCreate, so tasks dispatched during startup are queued. send
        // never runs a task itself; it hands the enqueue to AsyncTask, so the caller never blocks
        // on the lock while a flush is running.
        TPNEnvironment.setRuntimeTaskDispatcher(new TPNRuntimeTaskDispatcher() {
            public void send(final TPNRuntimeTask task) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized(pendingTasks) {
                            pendingTasks.add(task);
                        }
                    }
                });
            }
        });
        super.onCreate(savedInstanceState);
        // The splash fills the parent and shows the launcher icon scaled to fit; it stays until
        // Lua calls _removeSplash.
        customSplash = new ImageView(this);
        customSplash.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        customSplash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        customSplash.setImageResource(R.mipmap.ic_launcher);
        mLayout.addView(customSplash);
        TPNEnvironment.notifyOnCreate();
        // Queued like any other task, so Lua sees "applicationStart" on its first flush.
        TPNEnvironment.dispatchTask(LuaTools.createRuntimeEventDispatchTask(createSystemEvent("applicationStart")));

        // The filter lists only ACTION_SCREEN_OFF; the action check below also ignores any other
        // intent.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    calledNativePause = true;
                    nativePause();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
    }
    
    protected void onDestroy() {
        super.onDestroy();
        TPNEnvironment.notifyOnDestroy();
        TPNEnvironment.setCurrentActivity(null);
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    protected void onPause() {
        super.onPause();
        TPNEnvironment.notifyOnPause();
        hadPause = true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TPNEnvironment.notifyPermissionResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        TPNEnvironment.notifyOnResume();
        // Resumes only after a screen-off pause; the flag is reset on every resume, so a later
        // ordinary resume does not call nativeResume again.
        if (calledNativePause) {
            nativeResume();
        }
        calledNativePause = false;
        hadPause = false;
    }

    protected void onStart() {
        super.onStart();
        TPNEnvironment.notifyOnStart();
    }

    protected void onStop() {
        super.onStop();
        TPNEnvironment.notifyOnStop();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-enter immersive mode whenever the window regains focus.
            enterImmersiveMode();
        }
    }

    /**
     * Written on the UI thread and read from the Lua thread in _removeSplash; null once it has
     * been removed.
     */
    private ImageView customSplash;
    private BroadcastReceiver receiver;
}
