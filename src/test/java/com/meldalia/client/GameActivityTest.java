/*
 * Runs the real launch chain to GameActivity and checks what it sets up for the screen and for
 * native code: orientation and immersive flags, the configuration line logged under the game tag,
 * back and low-memory handling, the update exit path and the calls native code makes back into
 * Java.
 */
package com.meldalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import PACKAGE_NAME.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private GameActivity game;

    @Before
    public void start() throws Exception {
        // install must come first, since StartActivity copies libgame.so from the nativeLibraryDir
        // it sets; the cast assumes the chain ends at GameActivity.
        Launch.install();
        game = (GameActivity) Launch.start();
    }

    /** Reads a private field: the web form that GameActivity hands to native code, and its views. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class itself, so a field of a superclass
        // raises NoSuchFieldException; a wrong type shows up as ClassCastException where the
        // result is assigned.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void gameScreenIsLandscapeImmersiveAndHandsDeviceConfigurationToNativeCode() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The mask ignores any other UI flags; all three must be set.
        assertEquals(immersive, game.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        Point pixel = GameHelper.getDisplayPixelSize(game);
        // The first game log entry is the configuration line; the spaces around each key=value
        // keep a value from matching as a mere prefix.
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

    @Test
    public void installNewVersionClearsCacheRestartsLauncherAndExits() throws Exception {
        // No downloaded archive exists yet; the one written next carries build 890.
        assertFalse(game.checkNewVersion());
        StartActivityTest.downloadApk(890, 889);
        assertTrue(game.checkNewVersion());

        // Every permission is allowed, but System.exit becomes a SecurityException naming the
        // status, so the exit in installNewVersion is seen without ending the test JVM; newer JVMs
        // refuse setSecurityManager unless java.security.manager=allow is set.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            game.installNewVersion();
            fail("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Cleared in finally so later tests never run under it.
            System.setSecurityManager(null);
        }

        // Runs the tasks queued on the main looper, so work that installNewVersion posted is done
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = field(field(game, "m_web_view_manager"), "m_web_view");
        assertTrue(shadowOf(web).wasClearCacheCalled());
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(game.isFinishing());
    }

    @Test
    public void gameCallsGoHomeOpenBrowserAndGivePackageName() {
        game.goHome();
        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // assertEquals, not a mask: NEW_TASK must be the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());

        game.loadUrlExternalBrowser("https://games.example.com/news");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://games.example.com/news", view.getDataString());

        assertEquals(PACKAGE_NAME.BuildConfig.APPLICATION_ID, game.getAndroidPackageName());
    }
}
