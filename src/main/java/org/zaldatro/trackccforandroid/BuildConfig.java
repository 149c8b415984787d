package org.zaldatro.trackccforandroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.zaldatro.trackccforandroid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 632;
  public static final String VERSION_NAME = "7.7";
}
