package com.meldalia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private Application app;

    @Before
    public void install() {
        Launch.install();
        app = RuntimeEnvironment.getApplication();
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private File data(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }

    private File installedLibrary() {
        return new File(app.getDir("lib", Context.MODE_PRIVATE), "libgame.so");
    }

    @Test
    public void firstStartInstallsFilesAndLibraryThenStartsGame() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertArrayEquals(asset("bin/config.ini"), read(data("bin/Settings.ini")));
        assertArrayEquals(asset("bin/key.pem"), read(data("bin/ca.pem")));
        assertArrayEquals(asset("GameBuildInfo.json"), read(data("GameBuildInfo.json")));
        assertArrayEquals(asset("resources/base.res"), read(data("resources/base.res")));
        assertArrayEquals(read(new File(System.getProperty("native.dir"), "libgame.so")), read(installedLibrary()));

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(start.isFinishing());
    }

    @Test
    public void failedCopyShowsToastAndLeavesNoBuildInfoSoNextStartRetries() throws Exception {
        app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("empty").toString();

        Robolectric.buildActivity(StartActivity.class).setup();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot copy internal files"));
        assertFalse(data("GameBuildInfo.json").exists());
    }
}
