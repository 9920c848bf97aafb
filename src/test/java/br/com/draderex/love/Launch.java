package br.com.draderex.love;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric (the host's part only): launches the launcher activity as
 * Android would, follows the activity it starts, runs the main looper for love.seconds seconds
 * (default 5) of looper time, then pauses, stops and destroys it. The game is the file named by
 * -Dlove.game; -Dlove.url gives the launch intent a data URI. The device has Play services, and
 * the services the app starts are run. Not a test: run it with
 * mvn test -Dtest=Launch -Dlove.game=examples/main.lua
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // As Android does, alarms that fall due while the looper runs fire their PendingIntents.
        ShadowAlarmManager.setAutoSchedule(true);
        String url = System.getProperty("love.url");
        ActivityController<Activity> game = GameHarness.launch(null, url == null ? null : Uri.parse(url));
        long steps = Long.getLong("love.seconds", 5) * 20;
        for (long i = 0; i < steps; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startServices();
        }
        game.pause().stop().destroy();
    }

    /** Runs each service the app started, as Android does for one its manifest declares. */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
            try {
                if (service != null) {
                    Robolectric.buildService((Class<Service>) Class.forName(service.serviceInfo.name),
                            intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
