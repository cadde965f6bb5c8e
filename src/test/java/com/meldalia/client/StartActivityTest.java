/*
 * Checks how StartActivity prepares the game before starting it: on first start bundled assets are
 * copied into external files, some renamed, and libgame.so from nativeLibraryDir into the private
 * lib directory, then GameActivity starts. A downloaded APK at bin/<package>.apk changes this:
 * downloadApk(890, 889) with matching signatures replaces files and library, a different signature
 * is ignored, and downloadApk(889, 890) sends the APK to the platform installer. The archive and
 * both signatures are supplied by the helpers below.
 */
package com.meldalia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        // Paths under getExternalFilesDir(null), where StartActivity writes the game's data files.
        return new File(app.getExternalFilesDir(null), name);
    }

    /**
     * These differ from the bundled assets, so a match proves the file came from the downloaded
     * APK.
     */
    static final byte[] CONFIG = "[game]\nupdated=1\n".getBytes();
    static final byte[] LIBRARY = "library of the update".getBytes();

    /** Writes the APK that the game downloads to <data dir>/bin/<package>.apk, with the entries that StartActivity reads. */
    static File downloadApk(int buildNumber, int javaCodeVersion) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // StartActivity and checkNewVersion look for the archive at this path; mkdirs creates bin,
        // and an earlier archive is overwritten.
        File apk = new File(app.getExternalFilesDir(null), "bin/" + app.getPackageName() + ".apk");
        apk.getParentFile().mkdirs();
        String info = "{ \"BUILD_INFO\": \"update\", \"BUILD_NUMBER\": " + buildNumber
                + ", \"ANDROID_JAVA_CODE_VERSION\": " + javaCodeVersion + " }";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Names and contents pair by index; putNextEntry closes the previous entry, so no
            // closeEntry is needed.
            String[] names = {"assets/GameBuildInfo.json", "assets/bin/config.ini", "assets/bin/key.pem",
                    "assets/resources/update.res", "lib/armeabi-v7a/libgame.so"};
            byte[][] contents = {info.getBytes(), CONFIG, "key".getBytes(), "resource".getBytes(), LIBRARY};
            for (int i = 0; i < names.length; ++i) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
            }
        }
        return apk;
    }

    /** Gives the signatures that Robolectric cannot read from the installed package and the archive. */
    private void sign(File apk, String installed, String downloaded) {
        // The archive's signature is registered for its path and the installed package's is
        // overwritten in place; Signature parses its string as hex, so equal strings make equal
        // signatures.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(downloaded)};
        packageManager.setPackageArchiveInfo(apk.getPath(), archive);
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(installed)};
    }

    private File installedLibrary() {
        // getDir adds the app_ prefix, so this is app_lib/libgame.so in the private data
        // directory.
        return new File(app.getDir("lib", Context.MODE_PRIVATE), "libgame.so");
    }

    @Test
    public void firstStartInstallsFilesAndLibraryThenStartsGame() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        // bin/config.ini is copied as bin/Settings.ini and bin/key.pem as bin/ca.pem.
        assertArrayEquals(asset("bin/config.ini"), read(data("bin/Settings.ini")));
        assertArrayEquals(asset("bin/key.pem"), read(data("bin/ca.pem")));
        assertArrayEquals(asset("GameBuildInfo.json"), read(data("GameBuildInfo.json")));
        assertArrayEquals(asset("resources/base.res"), read(data("resources/base.res")));
        assertArrayEquals(read(new File(System.getProperty("native.dir"), "libgame.so")), read(installedLibrary()));

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        // Only the NO_ANIMATION bit is checked; other flags may be set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(start.isFinishing());
    }

    @Test
    public void failedCopyShowsToastAndLeavesNoBuildInfoSoNextStartRetries() throws Exception {
        // An empty directory holds no libgame.so, so the library copy fails.
        app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("empty").toString();

        Robolectric.buildActivity(StartActivity.class).setup();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot copy internal files"));
        // No GameBuildInfo.json may be written when a copy fails.
        assertFalse(data("GameBuildInfo.json").exists());
    }

    @Test
    public void gameUpdateFromApkWithSameSignatureInstallsItsFilesAndLibrary() throws Exception {
        // Equal hex on both sides, so the update is accepted.
        sign(downloadApk(890, 889), "0a0b", "0a0b");

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertTrue(new String(read(data("GameBuildInfo.json"))).contains("\"BUILD_NUMBER\": 890"));
        assertArrayEquals(CONFIG, read(data("bin/Settings.ini")));
        assertTrue(data("resources/update.res").exists());
        // The archive's lib/armeabi-v7a/libgame.so replaces the library from nativeLibraryDir.
        assertArrayEquals(LIBRARY, read(installedLibrary()));
        assertEquals(GameActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameUpdateWithAnotherSignatureIsRefused() throws Exception {
        sign(downloadApk(890, 889), "0a0b", "0c0d");

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        // A refused update leaves every file as after a first start, and the game still starts.
        assertArrayEquals(asset("GameBuildInfo.json"), read(data("GameBuildInfo.json")));
        assertArrayEquals(asset("bin/config.ini"), read(data("bin/Settings.ini")));
        assertFalse(data("resources/update.res").exists());
        assertArrayEquals(read(new File(System.getProperty("native.dir"), "libgame.so")), read(installedLibrary()));
        assertEquals(GameActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerJavaCodeHandsApkToInstallerThroughFileProvider() throws Exception {
        File apk = downloadApk(889, 890);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        // The APK is first copied into internal files as install.apk.
        assertArrayEquals(read(apk), read(new File(app.getFilesDir(), "install.apk")));
        Intent install = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A content URI rather than a file URI, which newer platforms refuse to pass to another
        // app with FileUriExposedException.
        assertEquals("content://game.update.provider/update/install.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, install.getFlags() & flags);
        assertTrue(start.isFinishing());
    }

    @Test
    public void olderPlatformsGetFileUriToApkThatOthersReadButCannotWrite() throws Exception {
        // On M the intent is expected to carry a file URI instead of the content URI.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        File apk = new File(app.getFilesDir(), "install.apk");
        Files.write(apk.toPath(), LIBRARY);
        // Owner-only at first, so the check below shows getApkInstallIntent granting read to group
        // and others; POSIX permissions need a POSIX file system.
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));

        Intent install = StartActivity.getApkInstallIntent(app, apk);

        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(apk.toPath())));
    }
}
