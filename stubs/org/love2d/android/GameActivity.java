// Stand-in for the LÖVE engine's GameActivity (the engine is not rebuilt): it owns the layout,
// gets the game's Lua state from createLuaState(), runs the game's main.lua (the file named by
// the system property love.game) and then calls love.load() once and love.update(dt) every frame
// while the activity is resumed. Frames are posted on the main looper.
package org.love2d.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

public class GameActivity extends Activity {
    private static final String TAG = "LOVE";
    private static final long FRAME_MILLIS = 16;

    protected ViewGroup mLayout;
    private LuaState lua;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean resumed;
    private boolean nativePaused;
    private boolean framesPosted;
    private boolean loaded;

    private final Runnable frame = new Runnable() {
        public void run() {
            framesPosted = false;
            if (!resumed || nativePaused) {
                return;
            }
            if (!loaded) {
                loaded = true;
                callLove("load");
            }
            callLove("update", FRAME_MILLIS / 1000.0);
            postFrame();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        handleIntent(getIntent());
        lua = createLuaState();
        lua.newTable();
        lua.setGlobal("love");
        String game = System.getProperty("love.game");
        if (game != null) {
            Log.i(TAG, "running " + game);
            lua.getGlobal("dofile");
            lua.pushString(game);
            run(1);
        }
    }

    public ViewGroup getContentView() {
        return mLayout;
    }

    public void enterImmersiveMode() {
        Log.i(TAG, "enterImmersiveMode");
    }

    protected void handleIntent(Intent intent) {
    }

    public LuaState createLuaState() {
        LuaState state = new LuaState();
        state.openLibs();
        return state;
    }

    public void nativePause() {
        Log.i(TAG, "nativePause");
        nativePaused = true;
    }

    public void nativeResume() {
        Log.i(TAG, "nativeResume");
        nativePaused = false;
        postFrame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        postFrame();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private void postFrame() {
        if (resumed && !nativePaused && !framesPosted) {
            framesPosted = true;
            handler.postDelayed(frame, FRAME_MILLIS);
        }
    }

    private void callLove(String name, Object... args) {
        lua.getGlobal("love");
        lua.getField(-1, name);
        lua.insert(-2);
        lua.pop(1);
        if (lua.isNil(-1)) {
            lua.pop(1);
            return;
        }
        for (Object arg : args) {
            lua.pushJavaObject(arg);
        }
        run(args.length);
    }

    /**
     * Calls the function below the top argCount values; a Lua error is logged, as the engine
     * shows it on its error screen.
     */
    private void run(int argCount) {
        try {
            lua.call(argCount, 0);
        } catch (LuaRuntimeException e) {
            Log.e(TAG, "Lua error: " + e.getMessage(), e);
        }
    }
}
