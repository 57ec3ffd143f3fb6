/*
 * Runs the plug-in end to end on Robolectric the way a host app would. The steps are a sign-in
 * through the resolution screen, a request to a local echo server, the leaderboard, an achievement
 * unlock and its screen, a share and a logout. Each step is followed by printStarted or
 * printNative with the number of native lines that step produces. A wrong count either waits ten
 * seconds and fails, or leaves lines unread.
 */
package com.selvinex.googleplaygames;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.common.Scopes;
import com.ideateca.core.framework.NativeApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;

/**
 * The host's part: hands its Activity to the engine, loads the plug-in and runs each job, printing
 * every screen the plug-in starts and every answer that reaches the native side.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * These must equal the request codes the service starts its screens with, as the tests show:
     * 18 for the Play Games screens and the share, 19 for the sign-in resolution.
     */
    static final int GP_DIALOG_REQUEST_CODE = 18;
    static final int RESOLUTION_REQUEST_CODE = 19;

    Activity activity;

    /** A server on this machine that answers with the query, the X-Level header and the body it got. */
    static HttpServer echoServer() throws IOException {
        // Port 0 lets the system choose a free port, read back with getAddress().getPort();
        // backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A missing query or header prints as null. For the request below the echo is
            // fields=rank&access_token=example-token 3 score=10.
            byte[] echo = (exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("X-Level") + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, echo.length);
            exchange.getResponseBody().write(echo);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void run() throws Exception {
        HttpServer server = echoServer();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeApplication.getInstance().setActivity(activity);
        AndroidGooglePlayGamesService service = new AndroidGooglePlayGamesService();
        service.init(1);
        service.initGameClient();

        service.login(null, 2);
        // No account exists yet, so login opens the sign-in screen instead of answering.
        printStarted();
        // The user signs in with a Google account, which then holds a token for the scopes.
        Account account = new Account("player@example.com", "com.google");
        AccountManager accounts = AccountManager.get(activity);
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, "oauth2:" + Scopes.GAMES + " " + Scopes.PLUS_LOGIN, "example-token");
        // Returning RESULT_OK for 19 once the account holds a token lets the service connect,
        // yielding the session line and login callback 2.
        service.handleContent(RESOLUTION_REQUEST_CODE, Activity.RESULT_OK, null);
        printNative(2);

        HashMap<String,Object> headers = new HashMap<String,Object>();
        headers.put("X-Level", 3);
        service.request("http://127.0.0.1:" + server.getAddress().getPort() + "/scores?fields=rank", "POST", "score=10".getBytes(), headers, 3);
        printNative(1);

        service.showLeaderboard("leaderboard-1", 0, 0);
        printStarted();
        // Closing the leaderboard sends nothing, so no printNative follows.
        service.handleContent(GP_DIALOG_REQUEST_CODE, Activity.RESULT_OK, null);
        service.unlockAchievement("achievement-1", true, 4);
        printNative(1);
        service.showAchievements(0);
        printStarted();
        service.handleContent(GP_DIALOG_REQUEST_CODE, Activity.RESULT_OK, null);

        HashMap<String,Object> message = new HashMap<String,Object>();
        message.put("prefilledText", "I reached level 3");
        message.put("url", "https://example.com/game");
        service.shareMessage(message, 5);
        printStarted();
        service.handleContent(GP_DIALOG_REQUEST_CODE, Activity.RESULT_OK, null);
        // The share callback fires only when its screen returns, hence printNative comes after
        // handleContent.
        printNative(1);

        service.logout(6);
        printNative(2);
        service.end();
        server.stop(0);
    }

    void printStarted() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Each call takes the next started screen; if the step started none, started is null and
        // this line throws.
        System.out.println("started for request " + started.requestCode + ": " + started.intent + " " + started.intent.getExtras());
    }

    static void printNative(int count) throws InterruptedException {
        for (int i = 0; i < count; ++i) {
            String call = ShadowNativeSide.next(10000);
            if (call == null) {
                throw new AssertionError("no native callback arrived");
            }
            System.out.println(call);
        }
    }
}
