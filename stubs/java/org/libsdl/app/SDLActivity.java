/*
 * Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity), which no registry serves.
 * It loads the libraries that getLibraries() names and logs where SDL would run the main
 * shared object's entry point; it draws nothing and runs no native main loop.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLibraries();
        Log.d(TAG, "Running main of " + getMainSharedObject());
    }

    public void loadLibraries() {
        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
    }

    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    protected String getMainSharedObject() {
        // Fixed here; SDL derives it from the last entry of getLibraries() under nativeLibraryDir.
        return "libmain.so";
    }
}
