/*
 * Launches the game host under Robolectric and checks what it does. Each test starts the app
 * through GameHarness with a small Lua game. It then checks the Android side through shadows, the
 * SDK calls through lines captured by ShadowLog, and the Lua side through values read back with
 * GameHarness.eval. Work handed to Lua runs later, so a test calls settle or eval (which settles)
 * before asserting on anything queued.
 */
package br.com.draderex.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNPermissionListener;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private static final String EVENTS = "events = {}\n"
            + "require('tplove.Runtime'):addEventListener('system', function(e)\n"
            + "  events[#events + 1] = e.type .. (e.url and (' ' .. e.url) or '') end)\n";

    /**
     * Runs before every test so that count() sees only the log lines written by the current test.
     */
    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    /**
     * Counts the entries under a tag whose message starts with the given text; matching a prefix
     * lets a test ignore trailing detail, so 'logException ' plus a class name matches the whole
     * exception text.
     */
    private static long count(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(message)).count();
    }

    @Test
    public void splashAppliesOrientationCallsItsSdksForwardsTheUriAndFinishes() {
        // setup() takes the splash activity through create, start and resume. During these it sets
        // the orientation, calls each of its SDKs once (one log line each) and starts the next
        // activity.
        Uri uri = Uri.parse("game://level/2");
        Intent launch = new Intent(Intent.ACTION_MAIN).setData(uri);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(11, splash.getRequestedOrientation());
        assertEquals(1, count("banner_2", "lenovo"));
        assertEquals(1, count("THAdsManager", "a "));
        assertEquals(1, count("THAdsManager", "b reward"));
        // The intent the splash started must name LoveActivity and carry the same URI, or the game
        // would never see the deep link.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uri, next.getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startSetsUpTheActivityAndSendsApplicationStartAndTheDeepLink() {
        // FLUSHING runs the callbacks each frame and EVENTS records them, so the expected order is
        // applicationOpen with its URI first, then applicationStart.
        ActivityController<Activity> game = GameHarness.launch(GameHarness.FLUSHING + EVENTS,
                Uri.parse("game://open?x=1"));
        LoveActivity activity = (LoveActivity) game.get();
        assertEquals(1, count("Fabric", "with com.crashlytics.android.Crashlytics"));
        assertEquals(11, activity.getRequestedOrientation());
        assertSame(activity, TPNEnvironment.getActivity());
        assertTrue(activity.hasWindowFocus());
        // Immersive sticky mode is tested by masking the decor view's system UI visibility; any
        // non-zero result means the flag is set.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The first child of the content view is the splash image, which stays until the game
        // removes it.
        View splash = activity.getContentView().getChildAt(0);
        assertTrue(splash instanceof ImageView);
        assertEquals("applicationOpen game://open?x=1,applicationStart", GameHarness.eval("table.concat(events, ',')"));

        // _removeSplash is called from Lua, but the view is removed on the main looper, so the
        // looper is idled before the child count is checked.
        GameHarness.eval("_removeSplash()");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getContentView().getChildCount());
    }

    @Test
    public void requireLoadsPluginClassesAndReportsUnknownOnes() {
        // A second require must give back the same table, which has a log function; require of an
        // unknown plugin fails with a message that names the LuaLoader class it looked for.
        GameHarness.launch("crash = require 'plugin.crashlytics'\n"
                + "ok, err = pcall(require, 'plugin.nothere')\n");
        GameHarness.settle();
        assertEquals(true, GameHarness.eval("crash == require('plugin.crashlytics') and type(crash.log) == 'function'"));
        assertEquals(false, GameHarness.eval("ok"));
        assertTrue(((String) GameHarness.eval("err")).contains("Class plugin.nothere.LuaLoader not found."));
    }

    @Test
    public void failingTasksAreReportedAndTheBatchGoesOn() throws InterruptedException {
        GameHarness.launch("done = 0\n");
        // Tasks are sent from another thread. The first raises a Lua error and the second throws a
        // Java exception. The third must still run, so done becomes 1.
        Thread sender = new Thread(() -> {
            TPNEnvironment.dispatchTask(runtime -> {
                runtime.getLuaState().getGlobal("error");
                runtime.getLuaState().pushString("task failed");
                runtime.getLuaState().call(1, 0);
            });
            TPNEnvironment.dispatchTask(runtime -> {
                throw new IllegalStateException("java task failed");
            });
            TPNEnvironment.dispatchTask(runtime -> {
                runtime.getLuaState().pushNumber(1);
                runtime.getLuaState().setGlobal("done");
            });
        });
        sender.start();
        sender.join();
        GameHarness.settle();
        assertEquals(1.0, GameHarness.eval("done"));
        // Each failure is logged once through Crashlytics: the Lua error as a
        // HybridLuaRuntimeException and the Java exception with its message.
        assertEquals(1, count("Crashlytics", "logException " + HybridLuaRuntimeException.class.getName()));
        assertEquals(1, count("Crashlytics", "logException java.lang.IllegalStateException: java task failed"));
    }

    @Test
    public void lifecycleReachesListenersAndScreenOffPausesTheEngine() {
        ActivityController<Activity> game = GameHarness.launch("");
        LoveActivity activity = (LoveActivity) game.get();
        final List<String> calls = new ArrayList<String>();
        TPNActivityListener listener = new TPNActivityListener() {
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                calls.add("result " + requestCode + " " + resultCode);
            }
            public void onCreate() { calls.add("create"); }
            public void onStart() { calls.add("start"); }
            public void onStop() { calls.add("stop"); }
            public void onPause() { calls.add("pause"); }
            public void onResume() { calls.add("resume"); }
            public void onDestroy() { calls.add("destroy"); }
        };
        // The listeners are registered after launch, so the creation of the activity never reaches
        // them.
        TPNPermissionListener permissions = (code, names, results) -> calls.add("permission " + code + " " + names[0]);
        TPNEnvironment.registerActivityListeners(listener);
        TPNEnvironment.registerPermissionListeners(permissions);

        // The screen-off broadcast is delivered once the looper idles, and it must pause the
        // engine exactly once.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("LOVE", "nativePause"));
        // Across this sequence of lifecycle calls the test expects exactly one nativeResume line.
        game.pause().resume().pause().stop().restart().resume();
        assertEquals(1, count("LOVE", "nativeResume"));

        activity.onActivityResult(7, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(9, new String[]{"p"}, new int[]{0});
        game.pause().stop().destroy();
        TPNEnvironment.unregisterActivityListeners(listener);
        TPNEnvironment.unregisterPermissionListeners(permissions);
        // Shows that restart reaches the listeners as start and that RESULT_OK arrives as -1. The
        // permission result is passed on with its code and first name.
        assertEquals("[pause, resume, pause, stop, start, resume, result 7 -1, permission 9 p, pause, stop, destroy]",
                calls.toString());
    }

    @Test
    public void crashlyticsPluginPassesTheLuaValuesOn() {
        GameHarness.launch("local c = require 'plugin.crashlytics'\n"
                + "c.log('hello') c.setString('k', 'v') c.setBool('b', true) c.setFloat('f', 1.5)\n"
                + "c.setInt('i', 7) c.setUserIdentifier('id1') c.setUserName('ann') c.setUserEmail('a@b.c')\n"
                + "local ok, err = pcall(function() error('bad thing') end) c.logLuaException(err, debug.traceback())\n"
                + "crashed = not pcall(c.crash) and not pcall(c.crashWithException)\n"
                + "badType = not pcall(c.setBool, 'b', 'yes')\n");
        // crash and crashWithException must both raise, and setBool must reject a string value.
        assertEquals(true, GameHarness.eval("crashed and badType"));
        for (String message : new String[]{"log Corona: hello", "setString k=v", "setBool b=true", "setFloat f=1.5",
                "setInt i=7", "setUserIdentifier id1", "setUserName ann", "setUserEmail a@b.c",
                "logException plugin.crashlytics.LuaError: " + System.getProperty("love.game") + ":5: bad thing\nstack traceback:",
                "crash"}) {
            assertEquals(message, 1, count("Crashlytics", message));
        }
    }
}
