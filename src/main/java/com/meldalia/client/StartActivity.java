/*
 * Starts the game after bringing its unpacked files up to date by comparing three build
 * descriptions: the JSON bundled in assets, the copy already unpacked into the app's data
 * directory, and the one inside an APK placed under that directory's bin folder. When assets are
 * newer than the unpacked copy, config, key, resource files and the native library are copied out
 * of the app itself. A found APK with a higher Java code version is handed to the system
 * installer. With only a higher build number, its library and resources are unpacked instead,
 * provided its signers match the installed package's. Build info is re-read after every unpack, so
 * later comparisons see the new files, and GameActivity is launched last.
 */
package com.meldalia.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {
  private static final String TAG = "GameStartActivity";
  private static final String mBuildInfoJsonFileName = "GameBuildInfo.json";
  private static final String mSharedObjectFileName = "libgame.so";
  /**
   * Both paths are set in onCreate before initBuildInfo and initFiles, which build every source
   * and destination path from them.
   */
  private String mNewApkPath = "";
  private String mExternalDataDir = null;

  /**
   * Snapshots from assets, the unpacked data directory and the found APK; initBuildInfo replaces
   * all three together.
   */
  private BuildInfo mAssetsBuildInfo;
  private BuildInfo mInstalledBuildInfo;
  private BuildInfo mExternalBuildInfo;

  /**
   * The -1 defaults mark a missing or unreadable JSON, so an absent install compares lower than
   * any real build (e.g. installed -1 vs assets 5 triggers an unpack).
   */
  private static class BuildInfo {
    public String BUILD_INFO = "uninitialized";
    public int BUILD_NUMBER = -1;
    public int ANDROID_JAVA_CODE_VERSION = -1;

    @Override
    public String toString() {
      return   "{ 'BUILD_INFO': " + BUILD_INFO
          + ", 'BUILD_NUMBER': " + BUILD_NUMBER
          + ", 'ANDROID_JAVA_CODE_VERSION': " + ANDROID_JAVA_CODE_VERSION + " }";
    }
  }

  /**
   * Truncates or creates the target and its parent directories, then counts copied bytes; success
   * also requires the file length on disk to match that count after fsync. Any IOException yields
   * false and may leave a partial file.
   */
  public static boolean copyFileFromAsset(Context context,
                                          final String fileName,
                                          final String pathTo) {
    boolean success = false;
    InputStream in = null;
    FileOutputStream out = null;
    try {
      in = context.getAssets().open(fileName);
      File targetFile = new File(pathTo);
      targetFile.getParentFile().mkdirs();
      targetFile.createNewFile();
      out = new FileOutputStream(targetFile, false);
      long byteCount = copy(in, out);
      out.getFD().sync();
      if (byteCount == targetFile.length()) {
        success = true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      closeSilently(in);
      closeSilently(out);
    }
    return success;
  }

  /**
   * Same contract as copyFileFromAsset, reading a named entry of an already open zip; the caller
   * keeps ownership of the ZipFile.
   */
  public static boolean copyFileFromZip(ZipFile zipFile,
                                        final String fileName,
                                        final String pathTo) {
    boolean success = false;
    InputStream in = null;
    FileOutputStream out = null;
    try {
      ZipEntry ze = zipFile.getEntry(fileName);
      in = zipFile.getInputStream(ze);
      File targetFile = new File(pathTo);
      targetFile.getParentFile().mkdirs();
      targetFile.createNewFile();
      out = new FileOutputStream(targetFile, false);
      long byteCount = copy(in, out);
      out.getFD().sync();
      if (byteCount == targetFile.length()) {
        success = true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      closeSilently(in);
      closeSilently(out);
    }
    return success;
  }

  private static final int COPY_BUFFER_SIZE = 4096;

  /**
   * Neither stream is closed here; the returned total is what callers compare against the written
   * file's length.
   */
  private static long copy(InputStream in, OutputStream out) throws IOException {
    long size = 0;
    byte[] buffer = new byte[COPY_BUFFER_SIZE];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
      size += read;
    }
    out.flush();
    return size;
  }

  /**
   * Accepts null so finally blocks can call it whether or not the stream was ever opened.
   */
  private static void closeSilently(Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (IOException t) {
      // do nothing
    }
  }

  /**
   * The APK is first copied over install.apk in the app's private files directory and the
   * installer is pointed at that copy. If the copy fails the method returns without launching
   * anything.
   */
  public static void installApk(final Context context, final File apkFile) {
    final String localInstallPath = context.getFilesDir() + "/" + "install.apk";
    InputStream in = null;
    FileOutputStream out = null;
    try {
      in = new FileInputStream(apkFile);
      File targetFile = new File(localInstallPath);
      targetFile.createNewFile();
      out = new FileOutputStream(targetFile, false);
      copy(in, out);
      out.getFD().sync();
    } catch (IOException e) {
      e.printStackTrace();
      return;
    } finally {
      closeSilently(in);
      closeSilently(out);
    }

    File installFile = new File(localInstallPath);
    Intent intent = getApkInstallIntent(context, installFile);
    context.startActivity(intent);
  }

  /**
   * NEW_TASK is added because the context passed in need not be an Activity.
   */
  public static Intent getApkInstallIntent(Context context, File file) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Only levels above M take the content URI path, so M itself still gets a file URI.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      final String type = "application/vnd.android.package-archive";
      // FileProvider rejects files outside its configured paths, so this authority has to be the
      // one the provider is registered under.
      Uri apkUri = FileProvider.getUriForFile(context, GameHelper.getAppShortName(context) + ".update.provider", file);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setDataAndType(apkUri, type);
    } else {
      intent.setDataAndType(getApkUri(file), "application/vnd.android.package-archive");
    }
    return intent;
  }

  /**
   * Marks the file world-readable so another process can read it from private storage; a failed
   * chmod is only logged and the URI is returned anyway.
   */
  private static Uri getApkUri(File file) {
    try {
      if (new ProcessBuilder("chmod", "644", file.toString()).start().waitFor() != 0) {
        Log.e(TAG, "chmod failed for " + file);
      }
    } catch (IOException | InterruptedException e) {
      Log.e(TAG, "chmod failed for " + file, e);
    }
    return Uri.fromFile(file);
  }

  /**
   * Always returns <dataDir>/bin/<package>.apk whether or not the file exists; callers check
   * existence themselves.
   */
  private static String detectNewApkPath(final Context context) {
    final String packageName = context.getApplicationContext().getPackageName();
    final String newApkPath = detectExternalDirPath(context) + "/bin/" + packageName + ".apk";
    final File newApkFile = new File(newApkPath);
    if (newApkFile.exists()) {
      Log.d(TAG, "new apk is available = " + newApkPath);
    }
    return newApkPath;
  }

  /**
   * Despite the name, the result falls back to the internal files directory when storage is not
   * mounted or getExternalFilesDir returns null.
   */
  private static String detectExternalDirPath(final Context context) {
    String externalDirPath = null;
    String state = Environment.getExternalStorageState();
    if (state.equals(Environment.MEDIA_MOUNTED)) {
      File externalStorageAppData = context.getExternalFilesDir(null);
      if (externalStorageAppData != null) {
        externalDirPath = externalStorageAppData.getAbsolutePath();
      }
    }

    if (externalDirPath == null) {
      File internalStorageAppData = context.getFilesDir();
      externalDirPath = internalStorageAppData.getAbsolutePath();
    }
    Log.d(TAG, "external storage path = " + externalDirPath);
    return externalDirPath;
  }

  /**
   * Reads the whole stream as UTF-8 text and returns null on either a read or a parse failure; the
   * stream is left open for the caller.
   */
  private static JSONObject getJSONObject(final InputStream jsonInputStream) {
    JSONObject resultJSON = null;
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int length;
      while ((length = jsonInputStream.read(buffer)) != -1) {
        byteArrayOutputStream.write(buffer, 0, length);
      }

      // Generate json string
      String extractJSONString = byteArrayOutputStream.toString("UTF-8");
      Log.d(TAG, "Parse json\n" + extractJSONString);
      resultJSON = new JSONObject(extractJSONString);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return resultJSON;
  }

  /**
   * Returns true when the found APK has a higher Java code version or build number than the
   * unpacked files. With no APK both sides can be -1, and -1 < -1 is false.
   */
  public static boolean checkNewVersion(final Context context) {
    Log.d(TAG, "checkNewVersion");
    boolean result = false;
    final String externalDirPath = detectExternalDirPath(context);
    final String newApkPath = detectNewApkPath(context);

    final BuildInfo buildInfoInstalled = initBuildInfoFromExternalStorage(context, externalDirPath);
    final BuildInfo buildInfoNew = initBuildInfoFromApk(context, newApkPath);

    if (buildInfoInstalled.ANDROID_JAVA_CODE_VERSION < buildInfoNew.ANDROID_JAVA_CODE_VERSION
        || buildInfoInstalled.BUILD_NUMBER < buildInfoNew.BUILD_NUMBER) {
      result = true;
      Log.d(TAG, "New version available!");
    }
    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    // Order matters: the directory and APK path must exist before initBuildInfo reads from them.
    mExternalDataDir = detectExternalDirPath(this);
    mNewApkPath = detectNewApkPath(this);
    initBuildInfo();

    // E.g. first launch: installed info is -1, assets say 5, so everything is unpacked from the
    // app's own assets and the snapshots are refreshed.
    if (mAssetsBuildInfo.BUILD_NUMBER > mInstalledBuildInfo.BUILD_NUMBER) {
      initFiles(null);
    }

    // A higher Java code version needs a full APK install, so this activity finishes without
    // starting the game.
    if (mInstalledBuildInfo.ANDROID_JAVA_CODE_VERSION < mExternalBuildInfo.ANDROID_JAVA_CODE_VERSION) {
      installNewApkVersion();
      finish();
    } else {
      // A higher build number alone only replaces the native library and resources taken from the
      // found APK.
      if (mInstalledBuildInfo.BUILD_NUMBER < mExternalBuildInfo.BUILD_NUMBER) {
        installNewSoVersion();
      }
      startGameActivity();
    }
  }

  private void startGameActivity() {
    Log.d(TAG, "Start build " + mInstalledBuildInfo.BUILD_INFO);

    final Intent intent = new Intent(StartActivity.this, GameActivity.class);
    // The no-animation flag and overridePendingTransition(0, 0) suppress the transition; finish
    // drops this launcher from the back stack.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    overridePendingTransition(0, 0);
    finish();
  }

  private void installNewApkVersion() {
    Log.d(TAG, "install new apk");
    // Skips only when neither the Java code version nor the build number is higher. This guard
    // matters because initFiles also calls here after a failed zip unpack.
    if (mInstalledBuildInfo.ANDROID_JAVA_CODE_VERSION >= mExternalBuildInfo.ANDROID_JAVA_CODE_VERSION
        && mInstalledBuildInfo.BUILD_NUMBER >= mExternalBuildInfo.BUILD_NUMBER) {
      Log.d(TAG, "Cannot install new apk: already has been installed new version.");
    } else {
      installApk(this, new File(mNewApkPath));
    }
  }

  private void installNewSoVersion() {
    Log.d(TAG, "install new shared object");
    File file = new File(mNewApkPath);
    // Nothing is unpacked from an APK whose signers differ from the installed package's.
    if (!hasMatchingSignature(file)) {
      Log.e(TAG, "Apk signature does not match installed package: " + mNewApkPath);
      return;
    }
    try {
      ZipFile zipFile = new ZipFile(file);
      initFiles(zipFile);
      closeSilently(zipFile);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Compares signer sets without regard to order; false when either side has no signatures or the
   * package lookup fails.
   */
  private boolean hasMatchingSignature(final File apkFile) {
    final PackageManager packageManager = getPackageManager();
    final PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
      return false;
    }
    try {
      final PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
        return false;
      }
      return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
          .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Keeps entries whose names contain ".res" and trims everything before "resources", e.g.
   * "assets/resources/a.res" becomes "resources/a.res". That asset-relative name is the form
   * initFiles uses as a key before it re-adds "assets/".
   */
  private ArrayList<String> getResListFromZip(final ZipFile zipFile) {
    ArrayList<String> result = new ArrayList<>();
    Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
    while(zipEntries.hasMoreElements()){
      final String name = zipEntries.nextElement().getName();
      if (name.contains(".res")) {
        Log.d(TAG, "getResListFromZip: " + name);
        result.add(name.substring(name.indexOf("resources")));
      }
    }
    return result;
  }

  private ArrayList<String> getResListFromAssets(final Context context, final String path) {
    ArrayList<String> result = new ArrayList<>();
    AssetManager assets = context.getAssets();
    try {
      String[] list = assets.list(path);
      // Names without ".res" are treated as directories and listed recursively, so results are
      // paths relative to the asset root.
      for (String assetName : list) {
        final String assetPath = path + "/" + assetName;
        if (assetName.contains(".res")) {
          Log.d(TAG, "getResListFromAssets: " + assetName);
          result.add(assetPath);
        } else {
          result.addAll(getResListFromAssets(context, assetPath));
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * With a null zip the app's own assets and installed native library are the source; otherwise
   * the given APK is.
   */
  private void initFiles(final ZipFile zipFile) {
    if (zipFile != null) {
      Log.d(TAG, "init files from zip");
    } else {
      Log.d(TAG, "init files from assets");
    }

    Map<String, String> assetsNameToPathMap = new HashMap<>();

    // Two files are renamed on the way out: config.ini becomes Settings.ini and key.pem becomes
    // ca.pem.
    assetsNameToPathMap.put("bin/config.ini", mExternalDataDir + "/" + "bin" + "/" + "Settings.ini");
    assetsNameToPathMap.put("bin/key.pem", mExternalDataDir + "/" + "bin" + "/" + "ca.pem");
    assetsNameToPathMap.put("GameBuildInfo.json", mExternalDataDir + "/" + mBuildInfoJsonFileName);

    ArrayList<String> resourceList = (zipFile != null ? getResListFromZip(zipFile) : getResListFromAssets(this, "resources"));
    for (String resource : resourceList) {
      assetsNameToPathMap.put(resource, mExternalDataDir + "/" + resource);
    }

    boolean isCopied = true;
    // HashMap order is unspecified, so the build info JSON may be written before other files fail;
    // the deletion below covers that.
    for (Map.Entry<String, String> entry : assetsNameToPathMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();

      // Zip entries live under "assets/", hence the prefix only on that path.
      boolean copyResult = (zipFile == null ? copyFileFromAsset(this, key, value) : copyFileFromZip(zipFile, "assets/" + key, value));
      if (!copyResult) {
        Log.d(TAG, "Cannot copy file " + key + " to " + value);
      }
      isCopied &= copyResult;
    }

    final boolean copyResult = installLibrary(zipFile, mSharedObjectFileName, getDir("lib", MODE_PRIVATE).getAbsolutePath() + "/" + mSharedObjectFileName);
    isCopied &= copyResult;

    // Deleting the unpacked build JSON resets the installed build to -1, so the next launch tries
    // the unpack again.
    if (!isCopied) {
      File buildMetadataFile = new File(mExternalDataDir + "/" + mBuildInfoJsonFileName);
      if (buildMetadataFile.exists()) {
        buildMetadataFile.delete();
      }
      Toast.makeText(this, "Cannot copy internal files.\nPlease try again or reinstall app", Toast.LENGTH_SHORT).show();

      // When unpacking from an APK fails, installing that APK is tried instead, and the snapshots
      // are not refreshed.
      if (zipFile != null) {
        installNewApkVersion();
        return;
      }
    }

    initBuildInfo();
  }

  /**
   * Fields are filled in order, so a missing key leaves it and the ones after it at their defaults
   * while earlier ones stay set. A null stream returns all defaults.
   */
  private static BuildInfo parseBuildInfo(final InputStream inputStream) {
    BuildInfo buildInfo = new BuildInfo();
    if (inputStream != null) {
      JSONObject json = getJSONObject(inputStream);
      if (json != null) {
        try {
          buildInfo.BUILD_INFO = json.getString("BUILD_INFO");
          buildInfo.BUILD_NUMBER = json.getInt("BUILD_NUMBER");
          buildInfo.ANDROID_JAVA_CODE_VERSION = json.getInt("ANDROID_JAVA_CODE_VERSION");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        Log.e(TAG, "getJSONObject() return null pointer to JSON!");
      }
    }
    return buildInfo;
  }

  /**
   * A missing asset JSON leaves the defaults, which blocks any unpack from assets.
   */
  private static BuildInfo initBuildInfoFromAssets(final Context context) {
    Log.d(TAG, "init build info from assets");
    BuildInfo buildInfo = new BuildInfo();
    AssetManager assets = context.getAssets();
    try {
      InputStream inputStream = assets.open(mBuildInfoJsonFileName);
      buildInfo = parseBuildInfo(inputStream);
      closeSilently(inputStream);
    } catch (IOException e) {
      e.printStackTrace();
    }
    Log.d(TAG, "Assets build info = " + buildInfo.toString());
    return buildInfo;
  }

  /**
   * The JSON here is the one initFiles writes last-known-good, or deletes on failure.
   */
  private static BuildInfo initBuildInfoFromExternalStorage(final Context context, final String externalDirPath) {
    Log.d(TAG, "init build info from path " + externalDirPath);
    BuildInfo buildInfo = new BuildInfo();
    final String buildInfoJSONPath = externalDirPath + "/" + mBuildInfoJsonFileName;
    File buildInfoJSON = new File(buildInfoJSONPath);
    if (buildInfoJSON.exists()) {
      try {
        InputStream inputStream = new FileInputStream(buildInfoJSON);
        buildInfo = parseBuildInfo(inputStream);
        closeSilently(inputStream);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }
    Log.d(TAG, "Installed build info = " + buildInfo.toString());
    return buildInfo;
  }

  /**
   * Reads assets/GameBuildInfo.json from inside the APK; a missing APK gives defaults, so no
   * update path triggers.
   */
  private static BuildInfo initBuildInfoFromApk(final Context context, final String newApkPath) {
    Log.d(TAG, "init build info from apk");
    BuildInfo buildInfo = new BuildInfo();
    File apkFile = new File(newApkPath);
    if (apkFile.exists()) {
      ZipFile zipFile = null;
      try {
        zipFile = new ZipFile(apkFile);
        buildInfo = parseBuildInfo(zipFile.getInputStream(zipFile.getEntry("assets/" + mBuildInfoJsonFileName)));
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        closeSilently(zipFile);
      }
    }
    Log.d(TAG, "Apk build info = " + buildInfo.toString());
    return buildInfo;
  }

  private void initBuildInfo() {
    Log.d(TAG, "init build info");

    mAssetsBuildInfo = initBuildInfoFromAssets(this);
    mInstalledBuildInfo = initBuildInfoFromExternalStorage(this, mExternalDataDir);
    mExternalBuildInfo = initBuildInfoFromApk(this, mNewApkPath);
  }

  /**
   * Order is the device's preference, which installLibrary uses to pick the first matching
   * lib/<abi>/ entry.
   */
  public String[] supportedAbis() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (Build.SUPPORTED_ABIS.length > 0) {
        return Build.SUPPORTED_ABIS;
      }
    }
    // Fallback for older API levels
    if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
      return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }
    return new String[]{Build.CPU_ABI};
  }

  /**
   * Makes up to five attempts, each deleting and recreating the target before copying. An attempt
   * is retried when the file can't be reset, the copy throws, or the length on disk differs from
   * the bytes copied.
   */
  public boolean installLibrary(final ZipFile apkSourceZipFile, final String libName, final String pathTo) {
    final int maxAttempts = 5;

    File installLibFile = new File(pathTo);

    for (int i = 0; i < maxAttempts; ++i) {
      try {
        if (installLibFile.exists() && !installLibFile.delete()) {
          continue;
        }
        if (!installLibFile.exists() && (!installLibFile.createNewFile())) {
          continue;
        }
      } catch (IOException e) {
        continue;
      }

      InputStream inputStream = null;
      FileOutputStream outputStream = null;

      try {
        if (apkSourceZipFile == null) {
          // Without a zip the library is copied from the directory where the platform installed
          // this app's native libraries.
          final String resolvedApkSourceFile = getApplicationInfo().nativeLibraryDir + "/" + libName;
          File apkSourceFile = new File(resolvedApkSourceFile);
          inputStream = new FileInputStream(apkSourceFile);
        } else {
          ZipEntry ze = null;
          for (String abi : supportedAbis()) {
            ze = apkSourceZipFile.getEntry("lib/" + abi + "/" + libName);
            if (ze != null) {
              break;
            }
          }
          inputStream = apkSourceZipFile.getInputStream(ze);
        }
        outputStream = new FileOutputStream(installLibFile);
        long copySize = copy(inputStream, outputStream);
        outputStream.getFD().sync();
        if (copySize != installLibFile.length()) {
          continue;
        }
      } catch (IOException e) {
        continue;
      } finally {
        closeSilently(inputStream);
        closeSilently(outputStream);
      }

      // The copy is made readable and executable by everyone and writable by its owner before
      // success is reported.
      installLibFile.setReadable(true, false);
      installLibFile.setExecutable(true, false);
      installLibFile.setWritable(true);

      return true;
    }

    Log.e(TAG, "FATAL! Couldn't install the library " + libName);
    return false;
  }
}
