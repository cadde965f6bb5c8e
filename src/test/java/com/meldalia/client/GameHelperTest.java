/*
 * Checks GameHelper's static helpers against a fresh Robolectric application: how the uuid follows
 * from ANDROID_ID and is kept, how manufacturer and model are joined, and lookups of string
 * resources by name.
 */
package com.meldalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import PACKAGE_NAME.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GameHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uuidIsStoredSha1OfAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // Robolectric gives each test a new application, so this is the first getUuid call; the
        // value it returns is kept, and the new ANDROID_ID set next does not change it.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", GameHelper.getUuid(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "def");
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", GameHelper.getUuid(app));
    }

    @Test
    public void uuidOfTheListedAndroidIdIsRandom() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String uuid = GameHelper.getUuid(app);
        // For this listed id the uuid must still be 40 lowercase hex digits but must differ from
        // the fixed value below.
        assertTrue(uuid, uuid.matches("[0-9a-f]{40}"));
        assertNotEquals("41e29575c7361b2924f701502ca6d932b45b9e51", uuid);
    }

    @Test
    public void deviceNameNamesManufacturerOnce() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme X1");
        // A model that already starts with the manufacturer is used as is; a shorter model gets
        // the manufacturer and a space in front.
        assertEquals("Acme X1", GameHelper.getDeviceName());
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", GameHelper.getDeviceName());
    }

    @Test
    public void stringResourceByNameAndShortName() {
        assertEquals(app.getString(R.string.no_memory_message), GameHelper.getStringResourceByName(app, "no_memory_message"));
        // An unknown name gives null, not an exception.
        assertNull(GameHelper.getStringResourceByName(app, "no_such_string"));
        assertEquals("game", GameHelper.getAppShortName(app));
    }
}
