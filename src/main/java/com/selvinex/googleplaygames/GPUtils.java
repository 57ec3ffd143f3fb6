/*
 * Static helpers, with no state of their own, that shape what the plug-in reports to the native
 * side. They build a session map with a space-joined scope string and JSON error strings, and give
 * readable names to Play services connection codes and Play Games activity result codes.
 */
package com.selvinex.googleplaygames;

import com.google.android.gms.common.ConnectionResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

class GPUtils {

    /**
     * The keys are fixed, and the tests read them back, for example as accessToken=token. Scopes
     * {"a", "b"} become "a b", and expirationDate is boxed to a Long.
     */
    public static HashMap<String,Object> createSessionHashmap(String accessToken, String[] scopes, String playerId, long expirationDate) {
        HashMap<String,Object> session = new HashMap<String,Object>();
        session.put("accessToken", accessToken);
        session.put("scope", scopeArrayToString(scopes));
        session.put("playerId", playerId);
        session.put("expirationDate", expirationDate);
        return session;
    }

    public static String makeJSONError(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException ex) {
            // The checked JSONException is wrapped so callers can build errors without a try
            // block. For example, makeJSONError(7, "NETWORK_ERROR") gives
            // {"code":7,"message":"NETWORK_ERROR"}.
            throw new IllegalArgumentException(ex);
        }
    }

    public static String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
            case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case ConnectionResult.INVALID_ACCOUNT: return "INVALID_ACCOUNT";
            case ConnectionResult.RESOLUTION_REQUIRED: return "RESOLUTION_REQUIRED";
            case ConnectionResult.NETWORK_ERROR: return "NETWORK_ERROR";
            case ConnectionResult.INTERNAL_ERROR: return "INTERNAL_ERROR";
            case ConnectionResult.SERVICE_INVALID: return "SERVICE_INVALID";
            case ConnectionResult.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case ConnectionResult.LICENSE_CHECK_FAILED: return "LICENSE_CHECK_FAILED";
            // A code outside the twelve cases never throws; 42 becomes "Unknown error code 42".
            default: return "Unknown error code " + errorCode;
        }
    }

    // Play Games activity result codes
    public static String activityResponseCodeToString(int responseCode) {
        switch (responseCode) {
            case 10001: return "RESULT_RECONNECT_REQUIRED";
            case 10002: return "RESULT_SIGN_IN_FAILED";
            case 10003: return "RESULT_LICENSE_FAILED";
            case 10004: return "RESULT_APP_MISCONFIGURED";
            case 10006: return "RESULT_NETWORK_FAILURE";
            // Any other value, 10005 included, yields text such as "Unknown activity result
            // 10005".
            default: return "Unknown activity result " + responseCode;
        }
    }

    public static String scopeArrayToString(String[] scopes) {
        // A null array throws NullPointerException, an empty one gives an empty string, and a null
        // element is joined as "null".
        return String.join(" ", scopes);
    }

    public static boolean contains(String[] array, String value) {
        for (String item : array) {
            // Matching is exact and case-sensitive. A null element throws NullPointerException,
            // while a null value never matches a non-null element.
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
