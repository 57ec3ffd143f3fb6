/*
 * Robolectric tests that drive AndroidGooglePlayGamesService through its public methods as the
 * engine would, checking each answer as a text line that ShadowNativeSide queues for each native
 * callback. start() gives every test a fresh service on the activity. reset() ends it and clears
 * the static invitation and the call queue, so nothing leaks into the next test. Sign-in is
 * steered through Android's AccountManager, which the stubbed GamesClient and GoogleAuthUtil read,
 * and the screens the service opens are read back from the activity's shadow.
 */
package com.selvinex.googleplaygames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.plus.PlusShare;
import com.ideateca.core.framework.NativeApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AndroidGooglePlayGamesServiceTest {

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AccountManager accounts = AccountManager.get(activity);
    AndroidGooglePlayGamesService service;

    @Before
    public void start() {
        NativeApplication.getInstance().setActivity(activity);
        service = new AndroidGooglePlayGamesService();
        service.init(1);
        service.initGameClient();
    }

    @After
    public void reset() {
        service.end();
        // The invitation is static and would outlive the service; clearing the queue drops late
        // lines before the next test.
        AndroidGooglePlayGamesService.multiplayerInvitation = null;
        ShadowNativeSide.calls.clear();
    }

    void addAccount() {
        Account account = new Account("player@example.com", "com.google");
        accounts.addAccountExplicitly(account, null, null);
        // The token is filed under this exact scope string, and the stubbed GoogleAuthUtil finds
        // it only when asked for the same string.
        accounts.setAuthToken(account, "oauth2:" + Scopes.GAMES + " " + Scopes.PLUS_LOGIN, "token");
    }

    void signIn() throws Exception {
        addAccount();
        // With an account present, login connects at once, so two lines follow: the session, then
        // login callback 2.
        service.login(null, 2);
        assertTrue(next().startsWith("nativeSessionChanged 1 {"));
        assertTrue(next().startsWith("nativeLoginCallback 2 {"));
    }

    String next() throws InterruptedException {
        String call = ShadowNativeSide.next(10000);
        assertNotNull("no native callback arrived", call);
        return call;
    }

    void assertNoMoreCalls() throws InterruptedException {
        assertNull(ShadowNativeSide.next(300));
    }

    ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void loginStartsSignInAndReportsTheSession() throws Exception {
        service.login(null, 2);
        // There is no account yet, so the sign-in screen opens with request code 19. Adding an
        // account and answering RESULT_OK for 19 completes the login.
        assertEquals(19, started().requestCode);
        addAccount();
        service.handleContent(19, Activity.RESULT_OK, null);
        String session = next();
        assertTrue(session, session.startsWith("nativeSessionChanged 1 {") && session.contains("accessToken=token"));
        assertFalse(session.contains("playerId=null"));
        assertTrue(next().startsWith("nativeLoginCallback 2 {"));
        assertTrue(service.isLoggedIn());
        assertEquals("token", ((HashMap<?,?>) service.getSession()).get("accessToken"));
    }

    @Test
    public void signedInSessionReconnectsSilentlyAtStart() throws Exception {
        signIn();
        // Ending and starting again imitates a restart: the kept sign-in reconnects and reports a
        // session without any login call.
        service.end();
        start();
        assertTrue(next().startsWith("nativeSessionChanged 1 {"));
        assertTrue(service.isLoggedIn());
    }

    @Test
    public void logoutClosesTheSessionAndStopsSilentSignIn() throws Exception {
        signIn();
        service.logout(6);
        assertEquals("nativeSessionChanged 1 null null", next());
        assertEquals("nativeCompletionCallback 6 null", next());
        // Callback 0 gets no line, and a logout while already signed out sends only completion 7,
        // with no session change.
        service.logout(0);
        service.logout(7);
        assertEquals("nativeCompletionCallback 7 null", next());
        service.end();
        start();
        // After this restart nothing arrives and the service stays signed out, so logging out also
        // keeps silent sign-in from running at the next start.
        assertFalse(service.isLoggedIn());
        assertNoMoreCalls();
    }

    @Test
    public void requestSendsTheTokenHeadersAndBody() throws Exception {
        HttpServer server = HostExample.echoServer();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/scores";
        signIn();
        HashMap<String,Object> headers = new HashMap<String,Object>();
        headers.put("X-Level", 3);
        // The echo server answers with query, header and body. The service adds access_token=token
        // to the query, X-Level echoes as 3, the body as score=10, and the trailing null is the
        // error.
        service.request(url, "POST", "score=10".getBytes(), headers, 3);
        assertEquals("nativeRequestCallback 3 access_token=token 3 score=10 null", next());
        service.request(url + "?a=1", "GET", null, null, 4);
        // Here a=1 is kept and joined with &. The missing header echoes as null and the absent
        // body as an empty string, hence the two spaces.
        assertEquals("nativeRequestCallback 4 a=1&access_token=token null  null", next());
        server.stop(0);
    }

    @Test
    public void leaderboardAndAchievementScreensReturnWithoutCallbacks() throws Exception {
        service.showLeaderboard("board", 0, 5);
        ShadowActivity.IntentForResult board = started();
        assertEquals(18, board.requestCode);
        assertEquals("board", board.intent.getStringExtra(GamesClient.EXTRA_LEADERBOARD_ID));
        service.showLeaderboard("", 0, 5);
        assertNull(started().intent.getStringExtra(GamesClient.EXTRA_LEADERBOARD_ID));
        // Returning from code 18 gives true yet sends nothing, even with 5 as the last argument.
        assertTrue(service.handleContent(18, Activity.RESULT_OK, null));
        assertNoMoreCalls();
    }

    @Test
    public void unlockAnswersWithItsCallbackOnly() throws Exception {
        service.unlockAchievement("first", true, 4);
        assertEquals("nativeCompletionCallback 4 null", next());
        service.unlockAchievement("second", true, 0);
        service.showAchievements(0);
        // Callback 0 sends no line, but the unlock still counts: both ids appear on the screen in
        // unlock order.
        assertEquals(Arrays.asList("first", "second"), started().intent.getStringArrayListExtra(GamesClient.EXTRA_UNLOCKED));
        service.unlockAchievement("", true, 5);
        assertEquals("nativeCompletionCallback 5 {\"code\":3001,\"message\":\"Error with status: 3001\"}", next());
        assertNoMoreCalls();
    }

    @Test
    public void shareCompletesOnce() throws Exception {
        HashMap<String,Object> message = new HashMap<String,Object>();
        message.put("prefilledText", "Level 3");
        message.put("url", "https://example.com/game");
        service.shareMessage(message, 5);
        Intent share = started().intent;
        assertEquals("Level 3", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("https://example.com/game"), share.getParcelableExtra(PlusShare.EXTRA_CONTENT_URL));
        service.handleContent(18, Activity.RESULT_OK, null);
        assertEquals("nativeCompletionCallback 5 null", next());
        // The first return under code 18 completes the share; a second finds nothing pending and
        // sends no line.
        service.handleContent(18, Activity.RESULT_OK, null);
        assertNoMoreCalls();
    }

    @Test
    public void invitationInTheLaunchIntentIsKeptOnConnect() throws Exception {
        Invitation invitation = new Invitation() {
            public int describeContents() { return 0; }
            public void writeToParcel(Parcel out, int flags) {}
        };
        final boolean[] ran = {false};
        AndroidGooglePlayGamesService.onMultiplayerInvitationCallback = () -> ran[0] = true;
        // The stubbed GamesClient hands the launch intent's extras to onConnected as the hint,
        // where the service finds the invitation under the key invitation.
        activity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("invitation", invitation)).setup().get();
        start();
        signIn();
        AndroidGooglePlayGamesService.onMultiplayerInvitationCallback = null;
        assertSame(invitation, AndroidGooglePlayGamesService.multiplayerInvitation);
        assertTrue(ran[0]);
    }

    @Test
    public void signInResults() throws Exception {
        service.login(null, 2);
        // A cancelled sign-in returns false and answers both callbacks with a null session and a
        // null error.
        assertFalse(service.handleContent(19, Activity.RESULT_CANCELED, null));
        assertEquals("nativeSessionChanged 1 null null", next());
        assertEquals("nativeLoginCallback 2 null null", next());
        // A failure result reaches only the session line, carrying its code and name; login
        // callback 2 already got its answer.
        service.handleContent(19, 10002, null);
        assertEquals("nativeSessionChanged 1 null {\"code\":10002,\"message\":\"RESULT_SIGN_IN_FAILED\"}", next());
        assertFalse(service.handleContent(99, Activity.RESULT_OK, null));
        assertNoMoreCalls();
    }

    @Test
    public void connectionFailures() throws Exception {
        service.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
        assertEquals("nativeSessionChanged 1 null {\"code\":7,\"message\":\"NETWORK_ERROR\"}", next());
        service.onConnectionFailed(new ConnectionResult(ConnectionResult.RESOLUTION_REQUIRED, null));
        // The resolution is null, so the stub's startResolutionForResult throws, and its message
        // follows the code name.
        assertEquals("nativeSessionChanged 1 null {\"code\":6,\"message\":\"RESOLUTION_REQUIRED No resolution for error 6\"}", next());
    }

    @Test
    public void loginScopes() throws Exception {
        GamesClient client = AndroidGooglePlayGamesService.getGamesClient();
        HashMap<String,Object> options = new HashMap<String,Object>();
        options.put("scope", new Object[] {Scopes.GAMES});
        addAccount();
        service.login(options, 2);
        next();
        next();
        // A login whose scope the client already has keeps the same GamesClient; asking for
        // plus.me builds a new one.
        assertSame(client, AndroidGooglePlayGamesService.getGamesClient());
        options.put("scope", new Object[] {Scopes.PLUS_ME});
        service.login(options, 3);
        assertNotSame(client, AndroidGooglePlayGamesService.getGamesClient());
        next();
        // The first of the two lines goes unchecked. The login fails with code 1 because the
        // account holds a token only for games plus plus.login.
        String login = next();
        assertTrue(login, login.startsWith("nativeLoginCallback 3 null {\"code\":1,") && login.contains("plus.me"));
    }

    @Test
    public void requestErrorsAnswerOnce() throws Exception {
        service.request("http://127.0.0.1/", "GET", null, null, 3);
        assertEquals("nativeRequestCallback 3 null {\"code\":0,\"message\":\"User is not logged into Google Play Game Services\"}", next());
        signIn();
        service.request("no url", "GET", null, null, 4);
        assertTrue(next().startsWith("nativeRequestCallback 4 null {\"code\":0,\"message\":\"java.net.MalformedURLException"));
        // Binding port 0 and closing the socket leaves a port with no listener. The connection
        // therefore fails, and the stub's status 0 shows as Connection failed: 0.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        service.request("http://127.0.0.1:" + closed.getLocalPort() + "/", "GET", null, null, 5);
        assertEquals("nativeRequestCallback 5 null {\"code\":0,\"message\":\"Connection failed: 0\"}", next());
        assertNoMoreCalls();
    }
}
