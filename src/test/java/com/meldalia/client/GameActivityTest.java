package com.meldalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.view.View;

import PACKAGE_NAME.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private GameActivity game;

    @Before
    public void start() throws Exception {
        Launch.install();
        game = (GameActivity) Launch.start();
    }

    @Test
    public void gameScreenIsLandscapeImmersiveAndHandsDeviceConfigurationToNativeCode() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, game.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        Point pixel = GameHelper.getDisplayPixelSize(game);
        String configuration = ShadowLog.getLogsForTag("game").get(0).msg;
        assertTrue(configuration, configuration.contains(" device=" + GameHelper.getDeviceName() + " "));
        assertTrue(configuration, configuration.contains(" uuid=" + GameHelper.getUuid(game) + " "));
        assertTrue(configuration, configuration.contains(" pixels=" + pixel.x + "x" + pixel.y + " "));
    }

    @Test
    public void backIsSwallowedAndLowMemoryShowsToast() {
        game.onBackPressed();
        assertFalse(game.isFinishing());

        game.onLowMemory();
        assertEquals(game.getString(R.string.no_memory_message), ShadowToast.getTextOfLatestToast());
    }
}
