package br.com.draderex.love;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.naef.jnlua.LuaState;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would (the launcher activity, then the activity it starts) with a
 * Lua game, and lets tests settle queued callbacks and read Lua values. The games given here
 * should call _flushNativeCallbacks() in love.update, as DESIGN.md says a game does.
 */
public final class GameHarness {
    /** A game body that flushes callbacks every frame; tests append their own code. */
    public static final String FLUSHING = "function love.update(dt) _flushNativeCallbacks() end\n";

    private GameHarness() {
    }

    /**
     * Launches SplashActivity through the launcher intent (with data, when given), follows the
     * activity it starts and returns that activity's controller, created, started, resumed and
     * with window focus, as Android gives the resumed activity.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(String luaGame, Uri data) {
        if (luaGame != null) {
            try {
                File file = File.createTempFile("main", ".lua");
                file.deleteOnExit();
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(luaGame);
                }
                System.setProperty("love.game", file.getPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name).setData(data);
        try {
            ActivityController<Activity> splash = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(launcher.activityInfo.name), main).setup();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            return Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup()
                    .windowFocusChanged(true);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches a game that flushes callbacks every frame and runs the given Lua code first. */
    public static ActivityController<Activity> launch(String lua) {
        return launch(FLUSHING + lua, null);
    }

    /**
     * Waits for work queued on AsyncTask's serial executor (how the dispatcher queues tasks),
     * then runs the main looper for a few frames, twice, so tasks queued by tasks run too.
     */
    public static void settle() {
        for (int round = 0; round < 2; round++) {
            final CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Evaluates a Lua expression on the game's state at the next flush and returns it as a Java
     * object (numbers as Double).
     */
    public static Object eval(final String expression) {
        final Object[] result = new Object[1];
        final RuntimeException[] error = new RuntimeException[1];
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                LuaState lua = runtime.getLuaState();
                try {
                    lua.getGlobal("loadstring");
                    lua.pushString("return " + expression);
                    lua.call(1, 1);
                    lua.call(0, 1);
                    result[0] = lua.toJavaObject(-1, Object.class);
                    lua.pop(1);
                } catch (RuntimeException e) {
                    error[0] = e;
                }
            }
        });
        settle();
        if (error[0] != null) {
            throw error[0];
        }
        return result[0];
    }
}
