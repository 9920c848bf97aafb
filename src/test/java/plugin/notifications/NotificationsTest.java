/*
 * Tests the notifications plugin's scheduling from Lua, timing each alert by advancing the main
 * looper's clock so the shadow AlarmManager fires alarms that come due. Before each test the game
 * is launched and any schedule the plugin keeps in its static state is cancelled. armedInSeconds
 * requires exactly one armed alarm and returns its remaining delay, and shown requires exactly one
 * posted notification, read under id 1. The tests show that the single alarm targets the soonest
 * undelivered entry. Once two or more alerts have been delivered, the notification becomes a
 * summary listing them in firing order. newProcess empties the plugin's static fields by
 * reflection, to show that the schedule still goes on afterwards.
 */
package plugin.notifications;

import static br.com.draderex.love.GameHarness.eval;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;

import br.com.draderex.love.GameHarness;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager posted = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void launch() {
        ShadowAlarmManager.setAutoSchedule(true); // the host fires due alarms, as Launch does
        GameHarness.launch("n = require 'plugin.notifications'");
        eval("n.cancelNotification()"); // the plugin's schedule is static: start from none
    }

    private static void waitSeconds(int seconds) {
        // Alarms whose trigger time falls inside the idled span fire during it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The one armed alarm's delay from now, in seconds. */
    private long armedInSeconds() {
        // Requires exactly one alarm, on the elapsed-realtime clock. The delay is rounded to whole
        // seconds: a trigger 9,999 ms ahead gives 10.
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarms.get(0).getType());
        return Math.round((alarms.get(0).getTriggerAtMs() - SystemClock.elapsedRealtime()) / 1000.0);
    }

    private Notification shown() {
        // The plugin posts under id 1, so a later alert replaces the earlier one; the count stays
        // 1 even after several deliveries.
        assertEquals(1, shadowOf(posted).size());
        return shadowOf(posted).getNotification(1);
    }

    private static String text(Notification notification, String key) {
        // If the key is absent, getCharSequence returns null and toString throws, which fails the
        // test.
        return notification.extras.getCharSequence(key).toString();
    }

    /** Empties the plugin's static fields, as in a new process of the app. */
    private static void newProcess() throws IllegalAccessException {
        // Each static non-final field of LuaLoader gets a fresh empty value chosen by its type: 0
        // for int, a new HashMap for HashMap fields and a new ArrayList for any other type.
        for (Field field : LuaLoader.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == int.class ? 0 : field.getType() == HashMap.class ? new HashMap<>() : new ArrayList<>());
            }
        }
    }

    @Test
    public void postsTheScheduledNotificationWhenItsAlarmFires() {
        // iconColor components run from 0 to 1 and are scaled to 255. 0.5 × 255 = 127.5 shows as
        // 128, so {1, 0.5, 0, 1} gives argb(255, 255, 128, 0); led times are kept in milliseconds.
        eval("n.scheduleNotification(10, {alert='Come back', iconColor={1, 0.5, 0, 1}, useLargeIcon=true, led={timeOn=300, timeOff=700}})");
        assertEquals(10, armedInSeconds());
        assertEquals(0, shadowOf(posted).size());
        waitSeconds(10);
        Notification notification = shown();
        assertEquals("Love", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Come back", text(notification, Notification.EXTRA_TEXT));
        assertEquals(Color.argb(255, 255, 128, 0), notification.color);
        assertEquals(300, notification.ledOnMS);
        assertEquals(700, notification.ledOffMS);
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void chainsFromTheSoonestAndCountsTheAlerts() {
        eval("n.scheduleNotification(60, {alert='later'})");
        // Although it is scheduled second, the 10 s entry is the one armed, because it is the
        // soonest.
        eval("n.scheduleNotification(10, {alert='sooner'})");
        assertEquals(10, armedInSeconds());
        waitSeconds(10);
        assertEquals("sooner", text(shown(), Notification.EXTRA_TEXT));
        // After it fires, the later entry is re-armed for the 50 s left of its 60.
        assertEquals(50, armedInSeconds());
        waitSeconds(50);
        Notification notification = shown();
        // The second delivery turns the notification into a summary whose count and lines cover
        // both alerts, in the order they fired.
        assertEquals("You have 2 new alerts", text(notification, Notification.EXTRA_TEXT));
        assertArrayEquals(new CharSequence[] {"sooner", "later"}, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void anEntryAfterDeliveredOnesIsArmedInTurnAndShownOnce() {
        eval("n.scheduleNotification(1, {alert='a'})");
        waitSeconds(1);
        // Entries are timed from the moment they are scheduled: c alone is armed for 30 s, and b,
        // due sooner, then takes the alarm at 10 s.
        eval("n.scheduleNotification(30, {alert='c'})");
        assertEquals(30, armedInSeconds());
        eval("n.scheduleNotification(10, {alert='b'})");
        assertEquals(10, armedInSeconds());
        waitSeconds(10);
        // b's delivery counts the earlier a as well, giving two alerts; c, still pending, is
        // re-armed for the 20 s it has left.
        assertEquals("You have 2 new alerts", text(shown(), Notification.EXTRA_TEXT));
        assertEquals(20, armedInSeconds());
        waitSeconds(20);
        assertArrayEquals(new CharSequence[] {"a", "b", "c"}, shown().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // Once every entry has been delivered, no alarm stays armed.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aNewProcessGoesOnWithTheKeptSchedule() throws Exception {
        eval("n.scheduleNotification(10, {alert='first'})");
        eval("n.scheduleNotification(20, {alert='second', iconColor={0, 0, 1, 1}})");
        // Even with the static fields emptied, the armed alarm still shows "first" and the alarm
        // for "second" is armed, so the schedule does not rest on those fields alone.
        newProcess();
        waitSeconds(10);
        assertEquals("first", text(shown(), Notification.EXTRA_TEXT));
        assertEquals(10, armedInSeconds());
        newProcess();
        // "third", scheduled at 15 s, fires before "second" at 20 s. The summary lists all three
        // by firing time and takes its color from second's iconColor, since the other two have
        // none.
        eval("n.scheduleNotification(5, {alert='third'})");
        assertEquals(5, armedInSeconds());
        waitSeconds(10);
        Notification notification = shown();
        assertEquals("You have 3 new alerts", text(notification, Notification.EXTRA_TEXT));
        assertArrayEquals(new CharSequence[] {"first", "third", "second"}, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals(Color.argb(255, 0, 0, 255), notification.color);
    }

    @Test
    public void cancelClearsPostedAlarmsAndTheSchedule() {
        eval("n.scheduleNotification(1, {alert='a'})");
        eval("n.scheduleNotification(20, {alert='b'})");
        waitSeconds(1);
        // At 1 s, a has fired and b is armed with 19 s left.
        assertEquals(19, armedInSeconds());
        eval("n.cancelNotification()");
        // Cancel removes the posted notification as well as the armed alarm.
        assertEquals(0, shadowOf(posted).size());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        // The new entry is shown alone by its own text, not as a summary, so the delivered a and
        // the pending b were dropped from the schedule too.
        eval("n.scheduleNotification(30, {alert='d'})");
        waitSeconds(30);
        assertEquals("d", text(shown(), Notification.EXTRA_TEXT));
    }

    @Test
    public void rejectsATableTimeAndFallsBackToDefaults() {
        // pcall returns false and the error message; a table as the time argument raises one
        // containing "Not Yet Implemented".
        String error = (String) eval("select(2, pcall(n.scheduleNotification, {}, {alert='x'}))");
        assertTrue(error, error.contains("Not Yet Implemented"));
        eval("n.scheduleNotification(1, {alert='x', iconColor={0.5, 'red'}, led={timeOn='long'}})");
        waitSeconds(1);
        Notification notification = shown();
        // The whole default color is used, not only the bad component: 0.5 on its own would have
        // given 128 for red.
        assertEquals(Color.argb(255, 26, 179, 255), notification.color);
        assertEquals(1000, notification.ledOnMS);
        assertEquals(1000, notification.ledOffMS);
        // Bad led values give 1000 ms on and off, and with useLargeIcon absent there is no large
        // icon.
        assertNull(notification.getLargeIcon());
    }
}
