package PACKAGE_NAME;

/** Automatically generated file. Do not modify! */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cl.funzone.game.client";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.66.889";
  public static final int VERSION_CODE = 889;
}
