// Stand-in for the Google Play services client library, which no reachable registry serves:
// tokens are the ones Android's AccountManager holds for the account and scope string.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws Exception {
        String token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, "com.google"), scope, true);
        // No token throws IOException here, whereas the library throws GoogleAuthException or a
        // subclass.
        if (token == null) {
            throw new IOException("No token for " + scope);
        }
        return token;
    }
}
