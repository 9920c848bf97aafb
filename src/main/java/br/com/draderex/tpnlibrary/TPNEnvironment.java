package br.com.draderex.tpnlibrary;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import org.love2d.android.GameActivity;

/**
 * Hold all environment information
 */
public class TPNEnvironment {

    /**
     * All activity listeners
     */
    private static HashSet<TPNActivityListener> activityListeners =
            new HashSet<TPNActivityListener>();

    /**
     * Activity listeners to remove
     */
    private static HashSet<TPNActivityListener> pendingUnregisterActivityListeners =
            new HashSet<TPNActivityListener>();

    /**
     * Activity listeners to register to
     */
    private static HashSet<TPNActivityListener> pendingRegisterActivityListeners =
            new HashSet<TPNActivityListener>();

    /**
     * Current activity
     */
    private static GameActivity currentActivity;

    /**
     * Permission listeners
     */
    private static HashSet<TPNPermissionListener> permissionListeners =
            new HashSet<TPNPermissionListener>();

    /**
     * Request code offset
     */
    private static int requestCodeOffset = 0;

    /**
     * Runtime task dispatcher
     */
    private static TPNRuntimeTaskDispatcher taskDispatcher;

    /**
     * Whether currently is iterating over activityListeners
     */
    private static boolean processingActivityListeners = false;

    /**
     * Dispatches an action to be executed.
     * Logs an error if no dispatcher has been set yet.
     *
     * @param task Task to execute
     */
    public static void dispatchTask(TPNRuntimeTask task) {
        // Tasks sent before setRuntimeTaskDispatcher are not queued. They are dropped after the
        // log line.
        if (taskDispatcher != null) {
            taskDispatcher.send(task);
        } else {
            Log.e("TPLibrary", "Calling dispatch task before initializing");
        }
    }

    /**
     * Returns the activity
     *
     * @return Activity
     */
    public static GameActivity getActivity() {
        return currentActivity;
    }

    /**
     * Sets a variable indicating that a new process is running over the list
     *
     * @param iterating Whether is iterating or not
     */
    private static void iteratingOverActivityListeners(boolean iterating) {
        // While iterating, register and unregister only queue changes, because changing the set
        // mid-loop would throw ConcurrentModificationException. When the loop ends, removals are
        // applied before additions, so a listener unregistered and then registered during one pass
        // stays registered. Unregistering drops a pending registration, so the reverse order
        // leaves it unregistered.
        processingActivityListeners = iterating;
        if (!iterating) {
            if (!pendingUnregisterActivityListeners.isEmpty()) {
                activityListeners.removeAll(pendingUnregisterActivityListeners);
                pendingUnregisterActivityListeners.clear();
            }

            if (!pendingRegisterActivityListeners.isEmpty()) {
                activityListeners.addAll(pendingRegisterActivityListeners);
                pendingRegisterActivityListeners.clear();
            }
        }
    }

    /**
     * Notifies that an activity for result has ended
     *
     * @param requestID Request ID
     * @param resultCode Result code
     * @param intent Resulting intent
     */
    public static void notifyActivityResult(int requestID, int resultCode, Intent intent) {
        iteratingOverActivityListeners(true);
        // Listeners may register or unregister from inside these callbacks. The changes take
        // effect after the loop.
        for (TPNActivityListener activityListener : activityListeners) {
            activityListener.onActivityResult(requestID, resultCode, intent);
        }
        iteratingOverActivityListeners(false);
    }

    /**
     * Notifies all the listeners that the application has been created
     */
    public static void notifyOnCreate() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener activityListener : activityListeners) {
            activityListener.onCreate();
        }
        iteratingOverActivityListeners(false);
    }

    /**
     * Notifies all the listeners that the application is destroyed
     */
    public static void notifyOnDestroy() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener activityListener : activityListeners) {
            activityListener.onDestroy();
        }
        iteratingOverActivityListeners(false);
    }

    /**
     * Notifies all the listeners that the application is in the background
     */
    public static void notifyOnPause() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener activityListener : activityListeners) {
            activityListener.onPause();
        }
        iteratingOverActivityListeners(false);
    }

    /**
     * Notifies all the listeners that the application is in the foreground
     */
    public static void notifyOnResume() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener activityListener : activityListeners) {
            activityListener.onResume();
        }
        iteratingOverActivityListeners(false);
    }

    /**
     * Notifies all the listeners that the application has been started
     */
    public static void notifyOnStart() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener activityListener : activityListeners) {
            activityListener.onStart();
        }
        iteratingOverActivityListeners(false);
    }

    /**
     * Notifies all the listeners that the application has been stopped
     */
    public static void notifyOnStop() {
        iteratingOverActivityListeners(true);
        for (TPNActivityListener activityListener : activityListeners) {
            activityListener.onStop();
        }
        iteratingOverActivityListeners(false);
    }

    /**
     * Notifies the listeners on permission result
     *
     * @param requestCode Request code
     * @param permissions Permission asked
     * @param grantResults Results
     */
    public static void notifyPermissionResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Permission listeners have no deferred queue: the loop runs over a copy, so a listener
        // may unregister itself from inside this callback, as plugin.nativemisc's does.
        for (TPNPermissionListener listener : new ArrayList<TPNPermissionListener>(permissionListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Register a new activity listener.
     * @param listener Listener to add
     * @return request code
     */
    public static int registerActivityListeners(TPNActivityListener listener) {
        // The set ignores duplicates, yet a repeat registration still uses up a request code.
        if (!processingActivityListeners) {
            activityListeners.add(listener);
        } else {
            pendingRegisterActivityListeners.add(listener);
        }
        // The counter is shared with permission listeners, so codes are unique across both. For
        // example, an activity listener then a permission listener get 0 and then 1.
        return requestCodeOffset++;
    }

    /**
     * Register a new permission listener.
     * @param listener Listener to add
     * @return request code
     */
    public static int registerPermissionListeners(TPNPermissionListener listener) {
        permissionListeners.add(listener);
        return requestCodeOffset++;
    }

    /**
     * Utility function for posting runnable
     *
     * @param run Run object
     */
    public static void runOnUiThread(Runnable run) {
        // getActivity is null until setCurrentActivity is called, and calling this before then
        // throws.
        getActivity().runOnUiThread(run);
    }

    /**
     * Updates the current activity being used
     *
     * @param activity Current activity
     */
    public static void setCurrentActivity(GameActivity activity) {
        currentActivity = activity;
    }

    /**
     * Updates the task dispatchers
     *
     * @param dispatcher Dispatcher object
     */
    public static void setRuntimeTaskDispatcher(TPNRuntimeTaskDispatcher dispatcher) {
        taskDispatcher = dispatcher;
    }

    /**
     * Unregister an activity listener.
     * @param listener Listener to remove
     */
    public static void unregisterActivityListeners(TPNActivityListener listener) {
        if (!processingActivityListeners) {
            activityListeners.remove(listener);
        } else {
            // The removal is applied when the current notification loop ends.
            pendingUnregisterActivityListeners.add(listener);
            pendingRegisterActivityListeners.remove(listener);
        }
    }

    /**
     * Unregister a permission listener.
     * @param listener Listener to remove
     */
    public static void unregisterPermissionListeners(TPNPermissionListener listener) {
        permissionListeners.remove(listener);
    }
}
