/*
 * Brings the app up under Robolectric for every test class, plus a test that runs the same launch
 * with logs printed. install must run first, since StartActivity copies libgame.so from
 * nativeLibraryDir; start then follows explicit intents from the launcher entry.
 */
package com.meldalia.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The device's part, under Robolectric: installs the app as Android's installer would, launches it
 * from its launch intent and follows the activities that it starts. Run only by name
 * (mvn -q test -Dtest=Launch); the tests take the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Points nativeLibraryDir at the libgame.so that the build made, and mounts external storage. */
    static void install() {
        // An unset native.dir system property leaves this null.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the launcher activity, then each activity of the app that the running one starts; returns the last. */
    static Activity start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // getNextStartedActivity removes the intent it returns, so each one is followed once; a
        // null intent or one without a component ends the loop, and with no launch intent the
        // result is null.
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs the activity through create, start and resume before its next intent is
            // read.
            activity = Robolectric.buildActivity(next, intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        install();
        start();
    }
}
