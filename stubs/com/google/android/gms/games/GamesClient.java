// Stand-in for Google Play Games' client (the game service and sign-in are not rebuilt): it counts
// as signed in and logs the calls. It keeps the invitation listener it is given (public, so that a
// test can deliver an Invitation as the service would); an achievement unlock is answered on the
// main looper with status 0 (OK) and the achievement id.
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

public class GamesClient {
    private static final int STATUS_OK = 0;

    public static OnInvitationReceivedListener invitationListener;

    public void registerInvitationListener(OnInvitationReceivedListener listener) {
        Log.i("PlayGames", "registerInvitationListener");
        invitationListener = listener;
    }

    public void unlockAchievementImmediate(final OnAchievementUpdatedListener listener, final String achievementId) {
        Log.i("PlayGames", "unlockAchievementImmediate " + achievementId);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAchievementUpdated(STATUS_OK, achievementId));
    }
}
