package com.amazon.perfc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.amazon.perfc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm";
  public static final int VERSION_CODE = 1022210;
  public static final String VERSION_NAME = "1.022.210";
}
