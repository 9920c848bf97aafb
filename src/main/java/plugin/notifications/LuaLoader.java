/*
 * Schedules local notifications from Lua and shows them when their alarms fire. Lua's
 * scheduleNotification turns a delay in seconds and an options table into an entry keyed by an
 * elapsedRealtime trigger time. Entries are kept sorted, and only one alarm is pending at a time.
 * When that alarm's broadcast reaches onReceive on this same class, the notification prebuilt into
 * the intent is posted and the next entry is armed, so the entries fire as a chain. The shared
 * static state is written to SharedPreferences after each change and reloaded when empty.
 * cancelNotification clears posted notifications, pending alarms and the whole schedule.
 */
package plugin.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "RedundantCast"})
public class LuaLoader extends BroadcastReceiver implements JavaFunction {

    // Intent extra keys that createPendingIntent uses to pass the notification id and the built
    // notification to onReceive.
    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";
    // These fields are static because the system delivers alarms to a receiver instance other than
    // the one Lua loaded. They last only while the process lives, so the schedule is also kept in
    // the SCHEDULE preferences and read back by a new process. notificationTimes holds trigger
    // times in sorted order. notificationMessages maps each time to its content.
    // currentNotification indexes the next entry to arm. mIncrementalNotificationId counts alerts
    // armed in the current chain.
    private static final String SCHEDULE = "plugin.notifications";
    private static int mIncrementalNotificationId = 0;
    private static int currentNotification = 0;
    private static HashMap<Double, CustomNotification> notificationMessages = new HashMap<>();
    private static List<Double> notificationTimes = new ArrayList<>();
    // Alarms armed and not yet cancelled. Rearming and cancelling both cancel every entry here
    // before clearing the list.
    private static List<PendingIntent> pendingIntentsList = new ArrayList<>();

    // time is a stack index. The method converts a delay in seconds into an elapsedRealtime
    // timestamp in milliseconds: with elapsedRealtime at 50,000 and a delay of 30, the result is
    // 80,000. A table argument, meaning a calendar time, is rejected with a Lua error.
    private double calculateTimeToNotify(LuaState luaState, int time) {
        if (luaState.isTable(time)) {
            throw new LuaRuntimeException("Using UTC time for notifications is Not Yet Implemented on Android.");
        } else {
            double seconds = luaState.checkNumber(time);
            return SystemClock.elapsedRealtime() + (1000 * seconds);
        }

    }

    // Reads the delay from argument 1 and the options table from argument 2, builds the entry,
    // then schedules it.
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void createAndScheduleLuaNotification( LuaState L, Context c ) {
        double timeToNotify = calculateTimeToNotify(L, 1);

        CustomNotification notification = createLuaNotification(L, c);
        scheduleLuaNotification(c, timeToNotify, notification);
    }

    // "alert" is required, and checkString raises a Lua error without it. The other keys fall back
    // to defaults when nil or unreadable. Each getField pushes a value, so each section ends with
    // pop(1) to keep the stack balanced.
    @NonNull
    private CustomNotification createLuaNotification(LuaState luaState, Context context) {
        luaState.checkType(2, LuaType.TABLE);

        luaState.getField(2, "alert");
        String alertMessage = luaState.checkString(-1);

        luaState.getField(2, "sound");
        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!luaState.isNil(-1)) {
            try {
                String luaSound = luaState.checkString(-1);
                // Only the text before the first dot is used as the raw resource name, so
                // "chime.ogg" looks up the raw resource named chime.
                String[] soundArrayType = luaSound.split("\\.");
                int soundId = context.getResources().getIdentifier(soundArrayType[0], "raw", context.getPackageName());
                // A name with no raw resource gives 0 and keeps the default sound.
                if (soundId != 0) {
                    alertSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
                }
            } catch (Exception e) {
                Log.i("draderexException", "Exception get notification SOUND from lua : " + e);
                alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        luaState.pop(1);

        luaState.getField(2, "iconColor");
        // iconColor holds four numbers from 0 to 1 in RGBA order. Each is scaled by 255 and
        // rounded up, so 0.5 becomes 128. If any element fails to read, the whole list returns to
        // the default 26, 179, 255, 255.
        List<Integer> alertColor = new ArrayList<>(Arrays.asList(26, 179, 255, 255));
        if (!luaState.isNil(-1)) {
            try {
                alertColor.clear();
                for (int i = 1; i < 5; i++) {
                    luaState.rawGet(-1, i);
                    double color = luaState.checkNumber(-1);
                    alertColor.add((int) Math.ceil(255 * color));
                    luaState.pop(1);
                }
            } catch (Exception e) {
                Log.i("draderexException", "Exception get notification ICON COLOR from lua : " + e);
                alertColor = new ArrayList<>(Arrays.asList(26, 179, 255, 255));
            }
        }
        luaState.pop(1);

        luaState.getField(2, "useLargeIcon");
        // toBoolean treats both nil and false as false.
        boolean alertUseLargeIcon = luaState.toBoolean(-1);
        luaState.pop(1);

        luaState.getField(2, "led");
        // led takes timeOn and timeOff in milliseconds, cast to int, with a default of 1000 on and
        // 1000 off. If either value is missing, both fall back to the default.
        List<Integer> notificationLedConfig = new ArrayList<>(Arrays.asList(1000,1000));
        if (!luaState.isNil(-1)) {
            try {
                notificationLedConfig.clear();

                luaState.getField(-1,"timeOn");
                notificationLedConfig.add((int) luaState.checkNumber(-1));
                luaState.pop(1);

                luaState.getField(-1,"timeOff");
                notificationLedConfig.add((int) luaState.checkNumber(-1));
                luaState.pop(1);
            } catch (Exception e) {
                Log.i("draderexException", "Exception get notification LED configurations from lua : " + e);
                notificationLedConfig = new ArrayList<>(Arrays.asList(1000, 1000));
            }
        }
        luaState.pop(1);

        return new CustomNotification(alertMessage, alertSound, alertColor, alertUseLargeIcon, notificationLedConfig);
    }

    // loadSchedule runs first so a new process restores its state before the new entry is added,
    // and saveSchedule at the end keeps the preferences in step with memory.
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void scheduleLuaNotification(Context context, double notificationTime, CustomNotification notificationMessage) {
        loadSchedule(context);
        // Trigger times key the message map, so a duplicate time is bumped by 1 ms until it is
        // free. Two entries at 80,000 become 80,000 and 80,001.
        while (notificationMessages.keySet().contains(notificationTime)) {
            notificationTime++;
        }
        notificationMessages.put(notificationTime, notificationMessage);
        // Only one alarm is pending at a time. If the new time sorts before the last armed entry,
        // or right after it once that one is due (the chain has ended), every alarm is cancelled,
        // the counters go back to the new entry and the chain restarts from it. A later entry is
        // not armed here; it is reached only when onReceive advances the chain.
        if (notificationTimes.add(notificationTime)){
            Collections.sort(notificationTimes);

            int index = notificationTimes.indexOf(notificationTime);
            // && binds tighter than ||, so the third clause applies only when index equals
            // currentNotification, and index is above 0 there, which keeps get(index - 1) in
            // range. For example, with times 10,000 and 20,000 and currentNotification at 1, a new
            // 5,000 lands at index 0 and restarts the chain, while a new 30,000 lands at index 2
            // and waits for the chain.
            if (index == 0 || index < currentNotification || index == currentNotification
                    && notificationTimes.get(index - 1) <= SystemClock.elapsedRealtime()) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                for (PendingIntent pi :
                        pendingIntentsList) {
                    alarmManager.cancel(pi);
                    pi.cancel();
                }
                pendingIntentsList.clear();

                // Both counters go back to index, and scheduleNextNotification raises each to
                // index + 1 as it arms the entry.
                mIncrementalNotificationId = index;
                currentNotification = index;

                scheduleNextNotification(context);

            }

        }
        saveSchedule(context);
    }

    // Writes the schedule and the chain's position to the SCHEDULE preferences.
    private void saveSchedule(Context context) {
        // Each entry stores its time and every content field. The sound is stored as URI text, and
        // color and led as number arrays. A JSONException stops the loop, and the entries already
        // added are still saved.
        JSONArray entries = new JSONArray();
        try {
            for (Double time : notificationTimes) {
                CustomNotification message = notificationMessages.get(time);
                entries.put(new JSONObject().put("time", time).put("message", message.getMessage())
                        .put("sound", message.getSound().toString()).put("color", new JSONArray(message.getColor()))
                        .put("useLargeIcon", message.getUseLargeIcon()).put("led", new JSONArray(message.getNotificationLed())));
            }
        } catch (JSONException e) {
            Log.i("draderexException", "Exception saving notifications : " + e);
        }
        context.getSharedPreferences(SCHEDULE, Context.MODE_PRIVATE).edit()
                .putString("entries", entries.toString()).putInt("current", currentNotification).apply();
    }

    // In a new process the fields are empty: reads back the kept schedule and the alarm it armed.
    private void loadSchedule(Context context) {
        // Preferences are read only while the list is empty, so an in-memory schedule is never
        // overwritten by the stored one.
        if (!notificationTimes.isEmpty()) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(SCHEDULE, Context.MODE_PRIVATE);
        try {
            JSONArray entries = new JSONArray(preferences.getString("entries", "[]"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                double time = entry.getDouble("time");
                notificationTimes.add(time);
                notificationMessages.put(time, new CustomNotification(entry.getString("message"),
                        Uri.parse(entry.getString("sound")), toList(entry.getJSONArray("color")),
                        entry.getBoolean("useLargeIcon"), toList(entry.getJSONArray("led"))));
            }
        } catch (JSONException e) {
            Log.i("draderexException", "Exception reading notifications : " + e);
        }
        // Both counters come back as the one stored value. The armed PendingIntent was created
        // with the raised id counter as its request code, and the saved "current" is that same
        // number. FLAG_NO_CREATE therefore returns that alarm, or null if none exists, without
        // creating one, so later cancels can still reach it.
        currentNotification = mIncrementalNotificationId = preferences.getInt("current", 0);
        PendingIntent armed = PendingIntent.getBroadcast(context, mIncrementalNotificationId,
                new Intent(context, LuaLoader.class), PendingIntent.FLAG_NO_CREATE);
        if (armed != null) {
            pendingIntentsList.add(armed);
        }
    }

    // Reads each element as an int, keeping array order.
    private static List<Integer> toList(JSONArray array) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    // Arms the entry at currentNotification, if one remains, and raises both counters before
    // building, so the text and the request code see the new count: arming index 2 makes both 3.
    // Once the chain has passed the last entry it does nothing.
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void scheduleNextNotification(Context context) {
        if (currentNotification < notificationTimes.size()){
            double currentNotificationTime = notificationTimes.get(currentNotification);
            CustomNotification currentMessage = notificationMessages.get(currentNotificationTime);

            currentNotification++;
            mIncrementalNotificationId++;
            Notification notification = createNotification(currentMessage, currentNotificationTime, context);
            PendingIntent pendingIntent = createPendingIntent(context, notification);
            scheduleNotification(context, currentNotificationTime, pendingIntent);
        }
    }

    // Loads the kept schedule first so a new process still holds the stored alarm in
    // pendingIntentsList to cancel. It then empties the schedule and saves that empty state.
    public void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        loadSchedule(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (PendingIntent pi :
                pendingIntentsList) {
            alarmManager.cancel(pi);
            pi.cancel();
        }
        pendingIntentsList.clear();

        notificationMessages.clear();
        notificationTimes.clear();
        mIncrementalNotificationId = 0;
        currentNotification = 0;
        saveSchedule(context);
    }

    // Builds the notification when its entry is armed, not when it fires, using the counters as
    // scheduleNextNotification raised them. For the first entry in a chain it shows that entry's
    // message; for later ones it shows "You have N new alerts", where N is the raised id counter,
    // for example 3 for the third entry.
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    Notification createNotification(CustomNotification notification, double notificationTime, Context context) {
        int labelId = context.getApplicationInfo().labelRes;
        String packageName = context.getPackageName();
        int iconTrayId = context.getResources().getIdentifier("notificationicon", "drawable", packageName);
        int largeIconId = context.getResources().getIdentifier("corona_statusbar_icon_default", "drawable", packageName);

        // A tap opens the app's launch activity with NotificationType set to "local", and
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance. With request code 0 and
        // FLAG_UPDATE_CURRENT, all notifications share one PendingIntent whose extras are
        // refreshed.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        launchIntent.putExtra("NotificationType", "local");
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String currentText;

        if (currentNotification == 1){
            currentText = notification.getMessage();
        }else {
            currentText = "You have " + mIncrementalNotificationId + " new alerts";
        }

        List<Integer> colors = notification.getColor();
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(context.getString(labelId))
                .setContentText(currentText)
                .setSmallIcon(iconTrayId)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setSound(notification.getSound())
                .setLights(Color.WHITE, notification.getNotificationLed().get(0), notification.getNotificationLed().get(1));

        // Grouping calls exist from API 20. Every notification after the first in a chain is
        // marked as the group summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            builder.setGroupSummary(currentNotification > 1);
            builder.setGroup("draderexNotification");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // setColor exists from API 21. The stored list is R, G, B, A, so alpha comes from
            // index 3.
            int realColor = Color.argb(colors.get(3), colors.get(0), colors.get(1), colors.get(2));
            builder.setColor(realColor);
        }


        Notification.InboxStyle notificationInbox = new Notification.InboxStyle();
        notificationInbox.setBigContentTitle( context.getString( labelId ));

        if (notification.getUseLargeIcon()){
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
            builder.setLargeIcon(largeIcon);
        }
        if (currentNotification > 1)
            notificationInbox.setSummaryText(currentNotification + " new alerts ");

        // The inbox lists the messages of every entry from the first in sorted order up to this
        // one, so the third entry shows three lines.
        for (int i = 0; i <= notificationTimes.indexOf(notificationTime); i++ ){
            notificationInbox.addLine(notificationMessages.get(notificationTimes.get(i)).getMessage());
        }

        builder.setStyle(notificationInbox);
        return builder.build();
    }

    // The broadcast targets this class and carries the built notification. The request code is the
    // raised id counter, so each armed entry gets its own PendingIntent. Every notification is
    // posted with id 1, so each one replaces the previous one in the tray.
    public PendingIntent createPendingIntent(Context context, Notification notification){
        Intent notificationIntent = new Intent(context, LuaLoader.class);
        notificationIntent.putExtra(NOTIFICATION_ID, 1);
        notificationIntent.putExtra(NOTIFICATION, notification);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, mIncrementalNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntentsList.add(pendingIntent);
        return pendingIntent;
    }

    // Required function, called when the plugin is loaded by Lua
    @Override
    public int invoke(LuaState luaState) {
        // Argument 1 is the module name. register leaves the module table on the stack as the one
        // returned value.
        luaState.register(luaState.checkString(1), new NamedJavaFunction[]{
                new JF( "cancelNotification", new JavaFunction() {
                    @Override public int invoke(LuaState L) {
                        cancelNotification( TPNEnvironment.getActivity().getApplicationContext() );
                        return 0;
                    }
                }),

                new JF("scheduleNotification", new JavaFunction() {
                    @Override public int invoke(LuaState L) {
                        // Scheduling needs API 16, so below that the call does nothing.
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                            createAndScheduleLuaNotification(L, TPNEnvironment.getActivity().getApplicationContext());
                        }
                        return 0;
                    }
                })

        });
        return 1;
    }

    // The system creates the receiver instance, possibly in a new process, so the schedule is
    // reloaded after posting and before the next entry is armed, then saved with the advanced
    // position.
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);

        notificationManager.notify(id, notification);
        loadSchedule(context);
        scheduleNextNotification(context);
        saveSchedule(context);
    }

    // triggerTime is the absolute elapsedRealtime timestamp, truncated to ms. ELAPSED_REALTIME does
    // not wake the device, so the alert may arrive when the device next wakes.
    public void scheduleNotification(Context context, double triggerTime, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, (long) triggerTime, pendingIntent);
    }

    // Holds one entry's content: the message, sound URI, RGBA colour list, large-icon flag and LED
    // on/off times. It is set only through the constructor.
    private class CustomNotification{
        private String message;
        private Uri sound;
        private List<Integer> color;
        private Boolean useLargeIcon;
        private List<Integer> notificationLed;


        CustomNotification (String luaMessage, Uri luaSound, List<Integer> luaColor, Boolean luaTypeLargeIcon, List<Integer> luaLedConfig){
            message = luaMessage;
            sound = luaSound;
            color= luaColor;
            useLargeIcon = luaTypeLargeIcon;
            notificationLed = luaLedConfig;
        }

        public List<Integer> getColor() {
            return color;
        }

        public String getMessage() {
            return message;
        }

        List<Integer> getNotificationLed() {
            return notificationLed;
        }

        public Uri getSound() {
            return sound;
        }

        Boolean getUseLargeIcon() {
            return useLargeIcon;
        }
    }
}
