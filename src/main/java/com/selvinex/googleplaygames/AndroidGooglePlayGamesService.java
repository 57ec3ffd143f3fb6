/*
 * Connects native game code to the Google Play games client and reports sign-in state, HTTP
 * results and dialog results back to native code through pointer-taking native methods, each
 * posted with NativeApplication.processEvent. Native code calls init, then initGameClient or
 * login. client.connect leads to onConnected or onConnectionFailed; a failure that can be resolved
 * starts a resolution activity whose result comes back through handleContent, which reconnects.
 * onConnected fetches an OAuth token on a background thread, and processSessionChange publishes
 * the session and completes any pending login callback. A private preference records a past
 * sign-in so the next launch can reconnect without user action.
 */
package com.selvinex.googleplaygames;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.plus.PlusShare;
import com.ideateca.core.framework.NativeApplication;
import com.ideateca.core.util.XMLHttpRequest;
import com.ideateca.core.util.XMLHttpRequestListener;

import java.net.MalformedURLException;
import java.util.HashMap;

public class AndroidGooglePlayGamesService implements  GooglePlayServicesClient.OnConnectionFailedListener,
GooglePlayServicesClient.ConnectionCallbacks {


    /**
     * Holds the last invitation found in a connection hint; onConnected sets it and nothing here
     * clears it.
     */
    public static Invitation multiplayerInvitation;
    /**
     * Optional hook that onConnected runs directly on its own thread right after storing
     * multiplayerInvitation.
     */
    public static Runnable onMultiplayerInvitationCallback;


    /**
     * Request codes let handleContent tell the shared dialog result (leaderboards, achievements,
     * share) apart from a sign-in resolution result.
     */
    private static final int GP_DIALOG_REQUEST_CODE = 18;
    private static final int RESOLUTION_REQUEST_CODE = 19;

    private static final String GP_SIGNED_IN_PREFERENCE = "gp_signedIn";
    /**
     * Mirrors the stored preference: set true on the first successful connection and false after
     * sign-out; when true, initGameClient connects without waiting for login.
     */
    boolean trySilentAuthentication = false;

    @SuppressWarnings("unused")
    private native void nativeSessionChanged(long nativeThisPtr,HashMap<?,?> session, String error);
    @SuppressWarnings("unused")
    private native void nativeCompletionCallback(long callbackPtr,String error);
    @SuppressWarnings("unused")
    private native void nativeLoginCallback(long callbackPtr,HashMap<?,?> session,String error);
    @SuppressWarnings("unused")
    private native void nativeRequestCallback(long callbackPtr,String responseText,String error);

    /**
     * Set by init and cleared by end, so getGamesClient returns null outside that span.
     */
    private static AndroidGooglePlayGamesService sharedInstance = null;
    public static GamesClient getGamesClient()
    {
        return sharedInstance != null? sharedInstance.client :null;
    }

    GamesClient client;

    Activity activity;
    long nativeThisPtr;
    String authToken;
    /**
     * Feeds the token scope string and the session maps; login may replace it. The client itself
     * is built with the fixed Scopes constants in createClient.
     */
    String[] scopes = new String[] {
            "https://www.googleapis.com/auth/games",
            "https://www.googleapis.com/auth/plus.login"
    };
    /**
     * A zero pointer means no native callback is pending; each is zeroed after its single use.
     */
    long loginCallbackPtr = 0;
    long intentCallbackPtr = 0;


    /**
     * Must run before any other method, because activity is read from here on, and it loads the
     * remembered sign-in flag.
     */
    public void init(long nativePtr)
    {
        sharedInstance = this;
        nativeThisPtr = nativePtr;
        activity = NativeApplication.getInstance().getActivity();
        SharedPreferences pref = activity.getPreferences(Activity.MODE_PRIVATE);
        trySilentAuthentication = pref.getBoolean(GP_SIGNED_IN_PREFERENCE,false);
    }

    public void end()
    {
        activity = null;
        sharedInstance = null;
    }

    /**
     * Returns true only for GP_DIALOG_REQUEST_CODE; a resolution result is acted on but still
     * returns false.
     */
    public boolean handleContent(int requestCode, int resultCode, Intent data) {

        boolean processed = false;
        switch (requestCode) {
            case RESOLUTION_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                   // The user finished the resolution step, so connecting again ends in
                   // onConnected or onConnectionFailed.
                   client.connect();
                }
                else {
                    // A cancelled resolution reports a null session with a null error; any other
                    // code, e.g. a failed sign-in, reports GPUtils's text for that code.
                    final boolean cancelled = resultCode == Activity.RESULT_CANCELED;
                    processSessionChange(null, resultCode, cancelled?null:GPUtils.activityResponseCodeToString(resultCode));
                }
                break;
            case GP_DIALOG_REQUEST_CODE:
                // Only shareMessage sets intentCallbackPtr, so closing the leaderboard or
                // achievements dialog usually calls nothing.
                if (intentCallbackPtr != 0) {
                    NativeApplication.getInstance().processEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeCompletionCallback(intentCallbackPtr, null);
                            // Cleared inside the posted runnable, after the call, so the pointer
                            // is used once.
                            intentCallbackPtr = 0;
                        }
                    });
                }
                processed = true;
                break;
        }
        return processed;
    }

    /**
     * Detaches this listener from any previous client and disconnects it before building the
     * replacement, so the old client no longer reports into this service.
     */
    private void createClient() {
        if (client != null) {
            client.unregisterConnectionCallbacks(this);
            client.unregisterConnectionFailedListener(this);
            client.disconnect();
        }

        GamesClient.Builder builder = new GamesClient.Builder(activity,this,this);
        builder.setScopes(Scopes.GAMES,Scopes.PLUS_LOGIN,Scopes.PLUS_ME);
        client =  builder.create();
    }



    /**
     * Stores the token, where null means signed out, then posts one event that notifies the
     * session listener and completes a pending login. A null errorText gives a null error, as
     * after onDisconnected or a cancelled sign-in.
     */
    private void processSessionChange(String authToken, int errorCode, String errorText) {

        this.authToken = authToken;
        if (authToken != null) {
            // Runs on the background thread from onConnected, so the player id is read there. The
            // session map is rebuilt the same way in getSession.
            final HashMap<String,Object> session = GPUtils.createSessionHashmap(authToken,this.scopes,client.getCurrentPlayerId(),0);
            NativeApplication.getInstance().processEvent(new Runnable() {
                public void run() {
                    nativeSessionChanged(nativeThisPtr,session,null);
                    if (loginCallbackPtr != 0) {
                        nativeLoginCallback(loginCallbackPtr,session,null);
                        loginCallbackPtr = 0;
                    }
                }
            });
        }
        else {
            final String errorJSON = errorText != null? GPUtils.makeJSONError(errorCode,errorText):null;

            NativeApplication.getInstance().processEvent(new Runnable() {
                public void run() {
                    nativeSessionChanged(nativeThisPtr,null,errorJSON);
                    if (loginCallbackPtr != 0) {
                        nativeLoginCallback(loginCallbackPtr,null,errorJSON);
                        loginCallbackPtr = 0;
                    }
                }
            });
        }
    }

    /**
     * SIGN_IN_REQUIRED and RESOLUTION_REQUIRED launch the resolution activity, whose result
     * reaches handleContent under RESOLUTION_REQUEST_CODE; every other code is reported at once as
     * a failed session.
     */
    public void onConnectionFailed(ConnectionResult result) {

        switch (result.getErrorCode()) {
            case ConnectionResult.SIGN_IN_REQUIRED:
            case ConnectionResult.RESOLUTION_REQUIRED:
                try {
                    result.startResolutionForResult(activity, RESOLUTION_REQUEST_CODE);
                } catch (Exception ex) {
                    // If the resolution cannot start, the error text joins the code's name and the
                    // exception message.
                    processSessionChange(null, result.getErrorCode(), GPUtils.errorCodeToString(result.getErrorCode()) + " " + ex.getMessage());
                }
                break;
            default:
                processSessionChange(null, result.getErrorCode(), GPUtils.errorCodeToString(result.getErrorCode()));
                break;
        }
    }

    /**
     * The first successful connection persists the sign-in flag. GoogleAuthUtil.getToken blocks on
     * network access, so the token is fetched through the scheduler's background queue rather than
     * on the calling thread.
     */
    public void onConnected(Bundle connectionHint) {

        if (!trySilentAuthentication) {
            trySilentAuthentication = true;
            SharedPreferences pref = activity.getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(GP_SIGNED_IN_PREFERENCE,true).commit();
        }
        NativeApplication.getInstance().getScheduler().scheduleInBackground(new Runnable() {
            public void run() {
                try {
                    // The token scope is the scopes array converted by GPUtils and prefixed with
                    // "oauth2:".
                    String tokenScope = "oauth2:"+GPUtils.scopeArrayToString(AndroidGooglePlayGamesService.this.scopes);
                    String token =  GoogleAuthUtil.getToken(activity,AndroidGooglePlayGamesService.this.client.getCurrentAccountName(), tokenScope);
                    processSessionChange(token, 0, null);
                } catch (Exception ex) {
                    // Any token failure is reported with error code 1 and the exception message.
                    processSessionChange(null, 1, ex.getMessage());
                }
            }
        }, true);


        // The invitation check runs at once and does not wait for the background token fetch.
        if (connectionHint != null) {

            Invitation inv = connectionHint.getParcelable("invitation");
            if (inv != null) {
                multiplayerInvitation = inv;
                if (onMultiplayerInvitationCallback != null) {
                    onMultiplayerInvitationCallback.run();
                }
            }
        }
    }

    /**
     * A disconnect reports a null session with no error text.
     */
    public void onDisconnected() {

        processSessionChange(null, 0,null);
    }

    /**
     * Rebuilds the client each time; it connects only when an earlier session was remembered and
     * otherwise waits for login.
     */
    public void initGameClient() {
        createClient();
        if (trySilentAuthentication) {
            client.connect();
        }
    }


    public boolean isLoggedIn() {
        return client != null && client.isConnected();
    }

    /**
     * Builds a fresh map on each call; null until a token has been obtained.
     */
    public Object getSession() {
        return authToken != null && client != null?GPUtils.createSessionHashmap(this.authToken,this.scopes,client.getCurrentPlayerId(),0):null;
    }


    /**
     * The "scope" option must be an Object array; each element is converted with toString. If any
     * requested scope is new, the user's list replaces scopes outright, so earlier scopes it omits
     * are dropped. For example, asking only for the games scope changes nothing, because it is
     * already present.
     */
    public void login(HashMap<String,Object> options, long callbackPtr) {
        this.loginCallbackPtr = callbackPtr;

        if (options != null && options.containsKey("scope")) {

            Object[] scopeOption =  (Object[])options.get("scope");
            String[] userScopes = new String[scopeOption.length];
            for (int i=0;i<scopeOption.length;++i) {
                userScopes[i] = scopeOption[i].toString();
            }

            // Any scope not already requested forces a new client with the user's scopes
            for (String scope: userScopes) {
                if (!GPUtils.contains(this.scopes, scope)) {
                    this.scopes = userScopes;
                    createClient();
                    break;
                }
            }
        }

        // Covers login being called before initGameClient has built a client.
        if (client == null) {
            createClient();
        }
        // The result arrives later through the connection callbacks, which complete
        // loginCallbackPtr.
        client.connect();


    }

    /**
     * Expects a client to exist already. After sign-out the stored flag is cleared so the next
     * launch does not reconnect silently; native code then gets a null session with no error,
     * followed by the completion callback. When not connected, only the completion callback is
     * posted.
     */
    public void logout(final long callbackPtr) {
        if (client.isConnected()) {
            client.signOut(new OnSignOutCompleteListener() {
                @Override
                public void onSignOutComplete() {
                    if (trySilentAuthentication) {
                        trySilentAuthentication = false;
                        SharedPreferences pref = activity.getPreferences(Activity.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean(GP_SIGNED_IN_PREFERENCE,false).commit();
                    }

                    NativeApplication.getInstance().processEvent(new Runnable() {
                            public void run() {
                                nativeSessionChanged(nativeThisPtr,null,null);
                                if (callbackPtr != 0) {
                                    nativeCompletionCallback(callbackPtr, null);
                                }

                            }
                    });
                }
            });
        }
        else {
            NativeApplication.getInstance().processEvent(new Runnable() {
                public void run() {
                    if (callbackPtr != 0) {
                        nativeCompletionCallback(callbackPtr, null);
                    }
                }
            });
        }


    }


    /**
     * Refuses the call with a JSON error when not connected. Otherwise it sends an asynchronous
     * request carrying the stored token, and each outcome posts one callback: response text on
     * load, or an error on failure or timeout. Abort posts nothing.
     */
    public void request(String urlString, String method, byte[] data, HashMap<String, Object> headers, final long callbackPtr) throws MalformedURLException {
        if(!client.isConnected())
        {
            final String errorJSON = GPUtils.makeJSONError(0, "User is not logged into Google Play Game Services");
            NativeApplication.getInstance().processEvent(new Runnable() {
                public void run() {
                    nativeRequestCallback(callbackPtr, null, errorJSON);
                }
            });
        }
        else {
            final XMLHttpRequest xhr = new XMLHttpRequest(activity);

            // Appends the token as a query parameter: "path" becomes "path?access_token=T" and
            // "path?a=1" becomes "path?a=1&access_token=T".
            urlString += (urlString.contains("?") ? "&" : "?") + "access_token=" + authToken;
            try {
                xhr.open(method,urlString,true,null,null);
            } catch (final Exception ex) {
                NativeApplication.getInstance().processEvent(new Runnable() {
                    public void run() {
                        nativeRequestCallback(callbackPtr, null, GPUtils.makeJSONError(0, ex.toString()));
                    }
                });
                // Stops here, so a request that fails to open is never sent and gets just this one
                // error callback.
                return;
            }
            if (headers != null) {
                for (String key : headers.keySet()) {
                    // Header values of any type are sent as their toString form.
                    xhr.setRequestHeader(key,headers.get(key).toString());
                }
            }
            xhr.addListener(new XMLHttpRequestListener() {
                public void onLoadStart(XMLHttpRequest request) {}
                public void onProgress(XMLHttpRequest request, long loaded, long total) {}

                public void onAbort(XMLHttpRequest request) {}

                public void onError(final XMLHttpRequest request, String error) {
                    NativeApplication.getInstance().processEvent(new Runnable() {
                        public void run() {
                            // The HTTP status is used both as the error code and in the message.
                            nativeRequestCallback(callbackPtr, null, GPUtils.makeJSONError(request.getStatus(), "Connection failed: " + request.getStatus()));
                        }
                    });
                }

                public void onLoad(final XMLHttpRequest xmlHttpRequest) {

                    // Only the text element of the returned text/encoding pair is passed on.
                    final String responseText = xmlHttpRequest.getResponseTextAndEncoding(false)[0];
                    NativeApplication.getInstance().processEvent(new Runnable() {
                        public void run() {
                            nativeRequestCallback(callbackPtr, responseText, null);
                        }
                    });

                }

                public void onTimeout(XMLHttpRequest request, final String error) {
                    NativeApplication.getInstance().processEvent(new Runnable() {
                        public void run() {
                            // Timeouts always report code 1, whatever error text the request
                            // supplied.
                            nativeRequestCallback(callbackPtr, null, GPUtils.makeJSONError(1, "Timeout"));
                        }
                    });
                }

                public void onLoadEnd(XMLHttpRequest request) {}

                public void onReadyStateChange(XMLHttpRequest request, short readyState) {}
            });

            xhr.send(data,false);
        }

    }

    /**
     * An empty or null ID shows all leaderboards. timeScope and callbackPtr are not used; the
     * dialog result returns through handleContent.
     */
    public void showLeaderboard(String leaderboardID, int timeScope, final long callbackPtr) {
        if (leaderboardID != null && leaderboardID.length() != 0) {
            activity.startActivityForResult(client.getLeaderboardIntent(leaderboardID),GP_DIALOG_REQUEST_CODE);
        }
        else {
            activity.startActivityForResult(client.getAllLeaderboardsIntent(),GP_DIALOG_REQUEST_CODE);
        }
    }

    /**
     * callbackPtr is not stored; the dialog's result goes to handleContent under
     * GP_DIALOG_REQUEST_CODE.
     */
    public void showAchievements(long callbackPtr) {
        activity.startActivityForResult(client.getAchievementsIntent(),GP_DIALOG_REQUEST_CODE);
    }

    /**
     * With a callback, the immediate variant reports the unlock status; any status other than
     * STATUS_OK becomes a JSON error carrying that status. With no callback the unlock is sent
     * without any report. showNotification is not read.
     */
    public void unlockAchievement(String achievementID, boolean showNotification, final long callbackPtr) {

        if (callbackPtr != 0) {

            client.unlockAchievementImmediate(new OnAchievementUpdatedListener() {
                    @Override
                    public void onAchievementUpdated(int statusCode, String achievementId) {
                        final String errorJSON = statusCode == GamesClient.STATUS_OK?null:GPUtils.makeJSONError(statusCode,"Error with status: "+statusCode);
                        NativeApplication.getInstance().processEvent(new Runnable() {
                                public void run() {
                                    nativeCompletionCallback(callbackPtr,errorJSON);
                                }
                        });
                    }
                },
                    achievementID);
        }
        else {
            client.unlockAchievement(achievementID);
        }

    }

    /**
     * The message needs "prefilledText" and "url" entries; an empty url leaves the share without a
     * content link. Completion arrives through handleContent, which reports no error whatever the
     * activity's result code.
     */
    public void shareMessage(HashMap<String, Object> message, long callbackPtr) {

        this.intentCallbackPtr = callbackPtr;
        String prefilledText = message.get("prefilledText").toString();

        PlusShare.Builder builder = new PlusShare.Builder(activity)
                .setType("text/plain")
                .setText(prefilledText);

        String url = message.get("url").toString();
        if (url.length() > 0) {
            builder.setContentUrl(Uri.parse(url));
        }

        activity.startActivityForResult(builder.getIntent(), GP_DIALOG_REQUEST_CODE);

    }







}
