// Stand-in for the Google Play services client library, which no reachable registry serves.
package com.google.android.gms.games.achievement;

public interface OnAchievementUpdatedListener {
    void onAchievementUpdated(int statusCode, String achievementId);
}
