package com.meldelix.gotm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meldelix.gotm";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.473";
  public static final int VERSION_CODE = 1000473;
}
