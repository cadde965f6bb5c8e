/*
 * Stand-in for the push SDK (com.onesignal.OneSignal). The served SDK is an AAR whose POM Maven
 * cannot resolve, and its work needs Google Play services and the push servers. This one
 * registers the device locally: a user id made once and kept in the app's SharedPreferences.
 * Tags and the external user id are remembered and logged; nothing is sent anywhere.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OneSignal {
    private static final String TAG = "OneSignal";
    private static final String PREFS = "onesignal";
    private static final String USER_ID_KEY = "user_id";

    private static Context appContext;
    private static String userId;
    private static String externalUserId;
    private static final Map<String, String> tags = new HashMap<>();

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String appId) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        userId = prefs.getString(USER_ID_KEY, null);
        if (userId == null) {
            // The SDK gets its user id from the push servers; here a random UUID is made on the
            // first setAppId and reused from preferences after.
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(USER_ID_KEY, userId).commit();
        }
        Log.d(TAG, "Registered app " + appId + " as user " + userId);
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
        Log.d(TAG, "sendTag " + key + "=" + value);
    }

    public static void deleteTag(String key) {
        tags.remove(key);
        Log.d(TAG, "deleteTag " + key);
    }

    public static void setExternalUserId(String id) {
        externalUserId = id;
        Log.d(TAG, "setExternalUserId " + externalUserId);
    }

    public static OSDeviceState getDeviceState() {
        return userId == null ? null : new OSDeviceState(userId);
    }
}
