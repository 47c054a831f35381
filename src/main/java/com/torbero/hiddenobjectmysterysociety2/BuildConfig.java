package com.torbero.hiddenobjectmysterysociety2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torbero.hiddenobjectmysterysociety2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 413;
  public static final String VERSION_NAME = "2.13";
}
