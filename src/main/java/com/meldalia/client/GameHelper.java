/*
 * Static helpers that read device and app facts: screen size in pixels and inches, total memory,
 * device name, a persistent hashed device id, the WebView default user agent, string resources
 * looked up by name, a meta-data short name and a normalized OS version string. Only getUuid keeps
 * state, in the "default.settings" shared preferences, so every later call returns the first
 * stored value. getUserAgent builds a WebView, so it has to run on a thread where WebView creation
 * is allowed, such as the main thread.
 */
package com.meldalia.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.util.Formatter;
import java.util.UUID;

public class GameHelper {
	
	public static Point getDisplayPixelSize(Activity activity) {
		Point size = new Point();
        // getRealSize includes the system bar areas, giving the full physical resolution rather
        // than the app window size.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
    	return size;
	}
	
	public static PointF getDisplayInchSize(Activity activity) {
		PointF size = new PointF();
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		Point pixel = getDisplayPixelSize(activity);
		// Inches are pixels divided by dots per inch; for example, 1080 px at an xdpi of 420 gives
		// about 2.57 inches.
		size.x = pixel.x / dm.xdpi;
		size.y = pixel.y / dm.ydpi;
    	return size;
	}
	
	public static long getAvailableMemory(Context context) {
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mi);
	    // totalMem is total RAM in bytes, and 0x100000 is 1,048,576, so the result is in MiB; for
	    // example, 4,294,967,296 bytes gives 4096.
	    return mi.totalMem / 0x100000L;
	}
	
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // This avoids repeating the maker when the model already starts with it: maker "Maker" and
	  // model "Maker Z5" give "Maker Z5". The test is case-sensitive, so model "maker Z5" gives
	  // "Maker maker Z5".
	  if (model.startsWith(manufacturer)) {
	    return model;
	  } else {
	    return manufacturer + " " + model;
	  }
	}

	public static String getUuid(Context context) {
		final String UUID_PREFS = "default.settings";
		final String UUID_KEY = "UUID";
		SharedPreferences prefs = context.getSharedPreferences(UUID_PREFS, Context.MODE_PRIVATE);
		// A stored value wins on every later call, so the id stays stable across launches until
		// the app data is cleared.
		String uuid = prefs.getString(UUID_KEY, null);
		if (uuid != null) {
			return uuid;
		}
		
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A random UUID replaces ANDROID_ID when it is null or equals the fixed value checked
        // here; only the hash of the chosen id is persisted below.
        if (androidId == null || androidId.equals("9774d56d682e549c")) {
            uuid = UUID.randomUUID().toString();
        } else {
            uuid = androidId;
        }
		
		// Store the SHA-1 hash of the id persistently
		try {
		    // getBytes uses the platform default charset; SHA-1 yields 20 bytes, so the stored id
		    // is 40 lowercase hex characters.
		    byte[] data = MessageDigest.getInstance("SHA-1").digest(uuid.getBytes());
		    String hash_uuid = byteArray2Hex(data);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString(UUID_KEY, hash_uuid);
		    // commit writes synchronously, so the value is on disk before the hash is returned.
		    editor.commit();
		    return hash_uuid;
		} catch(Exception e) { 
		    // On failure the unhashed id is returned and nothing is stored, so the next call
		    // computes it again, and a random UUID would then differ.
		    return uuid; 
		}
	}
	
	private static String byteArray2Hex(final byte[] hash) {
	    Formatter formatter = new Formatter();
	    for (byte b : hash) {
	        // %x formats a negative byte as its unsigned value, so -1 becomes "ff" and 10 becomes
	        // "0a".
	        formatter.format("%02x", b);
	    }
	    return formatter.toString();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static String getUserAgent(Context context) {
		// The WebView is built only to read its default user agent string.
		WebView web_view = new WebView(context) ;
		return web_view.getSettings().getUserAgentString();
	}
	
	public static String getStringResourceByName(Context context, String aString) {
		String packageName = context.getPackageName();
		// getIdentifier returns 0 when no string resource has that name, and that case maps to
		// null.
		int resId = context.getResources().getIdentifier(aString, "string", packageName);
		if (resId == 0) {
		  return null;
		} else {
		  return context.getResources().getString(resId);
		}
	}
	
	public static String getAppShortName(Context context) {
		String short_name = "undefined";
    	try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	    	// A missing meta-data bundle throws NullPointerException, which the broad catch
	    	// swallows; a missing or non-string value makes getString return null. Both cases keep
	    	// "undefined".
	    	final String name = ai.metaData.getString("app_short_name");
	    	if (name != null) {
	    		short_name = name;
	    	}
    	} catch (Exception e) {
    	}
    	return short_name;
    }

	/**
	 * Example: SDK_INT 26 passes the O check but is below O_MR1 (27), so the result is "8.0.0";
	 * API 33 and later return the raw release, such as "13", which lacks the major.minor.patch
	 * form.
	 */
	public static String getOsVersion() {
		// Maps the SDK level to a fixed major.minor.0 string up to API 32; later levels report
		// the actual release.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Versions before Android 4.4 are reported as "1.0.0".
			return "1.0.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Android 4.4.0
			return "4.4.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			// Android 5.0.0
			return "5.0.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Android 5.1.0
			return "5.1.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			// Android 6.0.0
			return "6.0.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			// Android 7.0.0
			return "7.0.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Android 7.1.0
			return "7.1.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			// Android 8.0.0
			return "8.0.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			// Android 8.1.0 / API 27
			return "8.1.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// Android 9.0.0 / API 28
			return "9.0.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			// Android 10.0.0 / API 29
			return "10.0.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			// Android 11.0.0 / API 30
			return "11.0.0";
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			// Android 12.0.0 / API 31 and 32
			return "12.0.0";
		}
		// Fallback: the actual release string
		return Build.VERSION.RELEASE;
	}
}
