// Stand-in for the Google Play services games client, which no reachable registry serves.
// The signed-in player is the device's first Google account in Android's AccountManager;
// achievements are unlocked in this client only.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class GamesClient implements GooglePlayServicesClient {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    public static final String EXTRA_UNLOCKED = "unlocked";
    private static final String ACCOUNT_TYPE = "com.google";

    private final Context context;
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private final Set<String> unlocked = new LinkedHashSet<String>();
    private Account account;

    private GamesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /**
     * Connects synchronously with the first account and calls onConnected before returning; the
     * library's connect is asynchronous and reports through the callbacks later.
     */
    public void connect() {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, null, null, null, null);
            if (failedListener != null) {
                failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser));
            }
            return;
        }
        account = accounts[0];
        if (callbacks != null) {
            callbacks.onConnected(context instanceof Activity ? ((Activity) context).getIntent().getExtras() : null);
        }
    }

    public boolean isConnected() {
        return account != null;
    }

    public void disconnect() {
        account = null;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        if (callbacks == listener) {
            callbacks = null;
        }
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        if (failedListener == listener) {
            failedListener = null;
        }
    }

    public String getCurrentAccountName() {
        return account.name;
    }

    /**
     * Derives a name-based UUID from the account name, whereas the library returns the player ID
     * that Play Games assigns.
     */
    public String getCurrentPlayerId() {
        return UUID.nameUUIDFromBytes(account.name.getBytes()).toString();
    }

    public void signOut(OnSignOutCompleteListener listener) {
        account = null;
        listener.onSignOutComplete();
    }

    public void unlockAchievement(String id) {
        if (id.length() > 0) {
            unlocked.add(id);
        }
    }

    /**
     * Calls the listener at once on the calling thread; the library reports the update only after
     * its servers answer.
     */
    public void unlockAchievementImmediate(OnAchievementUpdatedListener listener, String id) {
        unlockAchievement(id);
        listener.onAchievementUpdated(id.length() > 0 ? STATUS_OK : STATUS_ACHIEVEMENT_UNKNOWN, id);
    }

    public Intent getAchievementsIntent() {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_UNLOCKED, new ArrayList<String>(unlocked));
    }

    public Intent getLeaderboardIntent(String id) {
        return getAllLeaderboardsIntent().putExtra(EXTRA_LEADERBOARD_ID, id);
    }

    public Intent getAllLeaderboardsIntent() {
        return new Intent(ACTION_SHOW_LEADERBOARD);
    }

    public static class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        // Scopes are asked for when a token is fetched (GoogleAuthUtil).
        public Builder setScopes(String... scopes) {
            return this;
        }

        public GamesClient create() {
            return new GamesClient(context, callbacks, failedListener);
        }
    }
}
