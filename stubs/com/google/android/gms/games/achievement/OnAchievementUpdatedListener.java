// Stand-in for Google Play Games' achievement-updated listener (game service, not rebuilt).
package com.google.android.gms.games.achievement;

public interface OnAchievementUpdatedListener {
    void onAchievementUpdated(int statusCode, String achievementId);
}
