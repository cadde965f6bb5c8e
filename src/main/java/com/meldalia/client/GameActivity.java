/*
 * Hosts the native game library as an SDL activity. On create it locks landscape, gathers device
 * facts through GameHelper and hands them to native code through setDeviceConfiguration, then
 * creates the GameWebView overlay and applies immersive full-screen flags. Libraries are loaded
 * from absolute paths under the app's private "lib" directory, with the last entry of getLibraries
 * serving as the main shared object. The public methods expose going home, restarting through
 * StartActivity after a version check, opening a browser and reading the package name.
 */
package com.meldalia.client;

import PACKAGE_NAME.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity 
{
	private static String TAG = "GameActivity";
    private GameWebView m_web_view_manager;

	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        // Landscape mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Must follow super.onCreate, which in SDLActivity loads the libraries through
        // loadLibraries; setDeviceConfiguration is native and needs libgame.so to be loaded.
        setupDeviceConfiguration();
		// The GameWebView constructor also calls native code (initModalFormFieldJNI) and posts its
		// view creation to run after this method returns.
		m_web_view_manager = new GameWebView(this);

        // Applied here for the first window and again on each focus gain in onWindowFocusChanged.
        setImmersiveModeWindowFlags();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// This only logs; the restart itself still goes ahead.
    	if (isChangingConfigurations()) {
    		Log.w(TAG, "Attention! The Activity is restarted through a configuration change. This can lead to a crash in the dynamic library.");
    	}
    }

    /**
     * Loads every library from getLibraries() by its absolute path; load failures are only logged.
     */
    @Override
    public void loadLibraries() {
        for (String lib : getLibraries()) {
            try {
                // System.load needs an absolute path, which getLibraries supplies. A missing or
                // bad file is caught and only logged, so startup continues, and native calls such
                // as setDeviceConfiguration would then throw UnsatisfiedLinkError.
                System.load(lib);
            } catch(Throwable t) {
                Log.d(TAG,"Exception: "+t.toString());
            }
        }
    }

    /**
     * @return the last library of getLibraries(), or "libnotfound.so" if there is none.
     */
    @Override
    protected String getMainSharedObject() {
        String[] libs = getLibraries();
        // With the single entry from getLibraries this is "<private lib dir>/libgame.so"; the
        // fallback name is used only for an empty array.
        String lastLib = libs.length > 0 ? libs[libs.length - 1] : "libnotfound.so";
        return lastLib;
    }

    /**
     * @return absolute paths of the shared libraries in the app's private "lib" directory.
     */
    @Override
    protected String[] getLibraries() {
        // getDir creates the directory if it is absent, and the trailing '/' lets file names be
        // appended directly.
        String private_pkg_dir = getDir("lib", Context.MODE_PRIVATE).getAbsolutePath() + '/';
        return new String[] {
                private_pkg_dir + "libgame.so"
        };
    }
    
    @Override
    public void onLowMemory() {
    	Toast.makeText(this, R.string.no_memory_message, Toast.LENGTH_SHORT).show();
    	super.onLowMemory();
    }

    private void setupDeviceConfiguration() {

        String os = GameHelper.getOsVersion();
        String device_name = GameHelper.getDeviceName();
		String uuid = GameHelper.getUuid(this);
		String user_agent = GameHelper.getUserAgent(this);
		// Total device memory in MiB, as computed by GameHelper (bytes divided by 2^20).
		long ram = GameHelper.getAvailableMemory(this);
		PointF inch = GameHelper.getDisplayInchSize(this);
		Point pixel = GameHelper.getDisplayPixelSize(this);
		
        Log.d(TAG, "Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
		Log.d(TAG, "OS: " + os);
		Log.d(TAG, "Device name: " + device_name);
        Log.d(TAG, "UUID: " + uuid);
		Log.d(TAG, "User agent: " + user_agent);
		Log.d(TAG, "RAM: " + Long.toString(ram));
		Log.d(TAG, "Screen size: " + Float.toString(inch.x) + "x" + Float.toString(inch.y));
		Log.d(TAG, "Screen resolution: " + Integer.toString(pixel.x) + "x" + Integer.toString(pixel.y));

		// Argument order matters to the native signature: pixel width and height, then inch width
		// and height, then the user agent and RAM.
		setDeviceConfiguration(os, device_name, uuid, pixel.x, pixel.y, inch.x, inch.y, user_agent, ram);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setImmersiveModeWindowFlags();
        }
    }

    public void goHome() {
        // Sends the user to the launcher, leaving this activity in the background instead of
        // finishing it.
        Intent start = new Intent(Intent.ACTION_MAIN);

        start.addCategory(Intent.CATEGORY_HOME);
        start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(start);
    }

    public void installNewVersion() {
        Log.d(TAG, "installNewVersion");
		// The web cache is cleared only when a new version is reported; the restart below happens
		// either way.
		if (checkNewVersion()) {
			m_web_view_manager.clearCache();
		}
		
        // StartActivity is launched without animation, this activity finishes, and the whole
        // process exits with status 0, so native library state starts fresh in the next process.
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        Runtime.getRuntime().exit(0);
    }

    public boolean checkNewVersion() {
        Log.d(TAG, "checkNewVersion");
		return StartActivity.checkNewVersion(this);
	}

	public void loadUrlExternalBrowser(String aUrl){
        Log.d(TAG,"Opening url: "+ aUrl);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
        startActivity(i);
    }

    public String getAndroidPackageName() {
        return getApplicationContext().getPackageName();
	}
    
    private void setImmersiveModeWindowFlags() {
        // The immersive flags exist only from API 19, so older devices keep their normal system
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                    View.SYSTEM_UI_FLAG_FULLSCREEN|
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * The empty body swallows the back key, so back never finishes the game activity.
     */
    @Override
    public void onBackPressed() {
        // Capture back button event
    }

    /**
     * Implemented in the native library; ram is in MiB and the display values come from
     * GameHelper.
     */
    private static native void setDeviceConfiguration(String os_ver, String dev_name, String uuid, int disp_px_width, int disp_px_height, float disp_inch_width, float disp_inch_height, String user_agent, long ram);
}
