// Stand-in for the Google Play services client library, which no reachable registry serves.
package com.google.android.gms.common;

public class Scopes {
    public static final String GAMES = "https://www.googleapis.com/auth/games";
    public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final String PLUS_ME = "https://www.googleapis.com/auth/plus.me";
}
