/*
 * Reads a push-notification app id from the manifest meta-data when the process starts and
 * initializes OneSignal only if that id is non-empty. The static methods pass tags, an external
 * user id and the device user id lookup straight to OneSignal, so they depend on that
 * initialization having run.
 */
package com.meldalia.client;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.onesignal.OneSignal;

public class ApplicationClass extends Application
{
    @Override
    public void onCreate() {
        super.onCreate();
        // Enable OneSignal lib.
        String app_id = "";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key makes get() or toString() throw
            // NullPointerException, which is caught below and leaves app_id empty.
            app_id = ai.metaData.get("onesignal_appid_for_check_init").toString().trim();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ApplicationClass", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("ApplicationClass", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // The id is trimmed first, so a whitespace-only value also skips initialization.
        if (app_id.length() > 0) {
            OneSignal.initWithContext(this);
            OneSignal.setAppId(app_id);
        }
    }

    public static void SendTag(String key, String value) {
        OneSignal.sendTag(key, value);
    }

    public static void DeleteTag(String key) {
        OneSignal.deleteTag(key);
    }

    public static void SetExternalUserId(String user_id) {
        OneSignal.setExternalUserId(user_id);
    }

    public static String GetOneSignalUserId() {
        return OneSignal.getDeviceState().getUserId();
    }

}
